/*
 * Loads a screen's GUI layout from a JSON resource into an ordered list of draw entries, then
 * paints those entries and answers geometric questions about them. load reads the resource, and
 * the constructor copies each JSON object into an Entry; when the client language starts with
 * "en_" it uses the English x offset and width instead. render walks the list in order, queuing
 * consecutive sprite and holo entries in a batch and flushing the batch before any other kind of
 * entry. Text is drawn through drawFittedText, which first shrinks a line and then truncates it to
 * fit its width. find, findControl, layerOf and owns relate controls to the primitives drawn after
 * them, using draw order and rectangle containment.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The OSQ GUI layout: an ordered draw list loaded from a JSON resource.
 * Later entries render in front of earlier ones.
 */
public final class OsqLayout {

    /** One ordered draw-list entry. */
    public static final class Entry {
        /**
         * render has branches only for sprite, holo, reflection, fill and text; any other type
         * falls through the switch and draws nothing there.
         */
        public String type;        // sprite | holo | reflection | fill | text | item
        public String sprite, id, kind, text, lang, fontId, color, item;
        public String alignment = "left";
        public JsonArray langArgs;
        public float x, y, w, h, baseline, size, letterSpacing, opacity = 1f;
        public int[] pad = {0, 0, 0, 0};
        public Float drawX, drawY, centerY;
        /**
         * The cache keys hold the string that was last parsed, so spriteId() and color() parse
         * again only after the public sprite or color field has been reassigned.
         */
        private String spriteSource, colorSource;
        private ResourceLocation spriteId;
        private int parsedColor;
        private String componentText, componentLang;
        private JsonArray componentArgs;
        private Component component;
        /**
         * Parses sprite into a ResourceLocation and reuses that result while sprite still equals
         * the string it came from. A null sprite on the first call matches the null key and
         * returns null without parsing.
         */
        private ResourceLocation spriteId() {
            if (!Objects.equals(spriteSource, sprite)) {
                spriteId = ResourceLocation.parse(sprite);
                spriteSource = sprite;
            }
            return spriteId;
        }
        /**
         * Uses the same caching as spriteId() through argb. While color is still null,
         * Objects.equals(null, null) holds, so the method returns 0 without parsing.
         */
        private int color() {
            if (!Objects.equals(colorSource, color)) {
                parsedColor = argb(color);
                colorSource = color;
            }
            return parsedColor;
        }
        public boolean external;   // skipped by render; drawn elsewhere
        /**
         * Rebuilds the component whenever text, lang or langArgs differ from the values used for
         * the last build. Each lang argument is read as a string, and a null lang produces the
         * literal text. Keeping a deep copy of langArgs means that edits made in place to the same
         * array are also detected.
         */
        public Component staticText() {
            if (component == null || !Objects.equals(componentText, text) ||
                    !Objects.equals(componentLang, lang) ||
                    !Objects.equals(componentArgs, langArgs)) {
                Object[] values = langArgs == null ? new Object[0]
                        : langArgs.asList().stream().map(JsonElement::getAsString).toArray();
                component = lang == null ? Component.literal(text)
                        : Component.translatable(lang, values);
                componentText = text;
                componentLang = lang;
                componentArgs = langArgs == null ? null : langArgs.deepCopy();
            }
            return component;
        }
        /** Surface material (e.g. "window", "card", "feature"); null draws the
         * plain sprite. */
        public String material;
        /**
         * The two tab surfaces are sprite entries built by tabSurface from nested JSON objects.
         * joinedTab is never read from JSON here; OsqMaterialSurface uses it to draw a body panel
         * joined to a tab header.
         */
        public Entry tabSurface, tabSingleSurface, joinedTab;
        public String tabTextColor;
        public String tabPanel;
        public String aeIcon, ownerId;   // ownerId: explicit owning control id
        public boolean requiresSelection;
        public boolean dynamic, wrap; // dynamic: filled in at runtime; wrap: multi-line text
    }

    public final String screen, family;
    public final boolean english;
    /**
     * width and height come from the two-element "size" array and leftRoom from "left_room".
     */
    public final int width, height, leftRoom;
    public final List<Entry> draw = new ArrayList<>();

    /**
     * The keys screen, family, size, left_room and draw are required. For draw entries, type is
     * always required, and each type-specific block below reads further keys unconditionally. Gson
     * returns null for an absent key, so a missing key fails at the getAs call.
     */
    private OsqLayout(JsonObject o) {
        screen = o.get("screen").getAsString();
        family = o.get("family").getAsString();
        JsonArray size = o.getAsJsonArray("size");
        width = size.get(0).getAsInt();
        height = size.get(1).getAsInt();
        leftRoom = o.get("left_room").getAsInt();
        Minecraft client = Minecraft.getInstance();
        // english is true only when a client and its options exist and the language code starts
        // with "en_", as in "en_us". It selects draw_x_en and width_en below.
        english = client != null && client.options != null &&
                client.options.languageCode.startsWith("en_");
        for (JsonElement el : o.getAsJsonArray("draw")) {
            JsonObject d = el.getAsJsonObject();
            Entry e = new Entry();
            e.type = d.get("type").getAsString();
            if (d.has("sprite") && !d.get("sprite").isJsonNull())
                e.sprite = d.get("sprite").getAsString();
            if (d.has("id")) e.id = d.get("id").getAsString();
            if (d.has("owner")) e.ownerId = d.get("owner").getAsString();
            if (d.has("ae_icon")) e.aeIcon = d.get("ae_icon").getAsString();
            if (d.has("tab_panel")) e.tabPanel = d.get("tab_panel").getAsString();
            if (d.has("tab_text_color")) e.tabTextColor = d.get("tab_text_color").getAsString();
            if (d.has("tab_surface")) e.tabSurface = tabSurface(d.getAsJsonObject("tab_surface"));
            if (d.has("tab_single_surface"))
                e.tabSingleSurface = tabSurface(d.getAsJsonObject("tab_single_surface"));
            if (d.has("draw_x")) e.drawX = d.get("draw_x").getAsFloat();
            if (d.has("draw_y")) e.drawY = d.get("draw_y").getAsFloat();
            // Because this line runs after draw_x is read, draw_x_en replaces draw_x for English
            // clients.
            if (english && d.has("draw_x_en")) e.drawX = d.get("draw_x_en").getAsFloat();
            if (d.has("k")) e.kind = d.get("k").getAsString();
            if (d.has("material")) e.material = d.get("material").getAsString();
            if (d.has("rect")) {
                JsonArray r = d.getAsJsonArray("rect");
                e.x = r.get(0).getAsFloat();
                e.y = r.get(1).getAsFloat();
                e.w = r.get(2).getAsFloat();
                e.h = r.get(3).getAsFloat();
            }
            // pad needs at least four integers, ordered left, top, right, bottom; drawSprite
            // subtracts pad[0] and pad[1] from the origin and adds the opposite pairs to the size.
            if (d.has("pad")) for (int i = 0; i < 4; i++)
                e.pad[i] = d.getAsJsonArray("pad").get(i).getAsInt();
            e.requiresSelection = d.has("requires_selection") &&
                    d.get("requires_selection").getAsBoolean();
            e.external = d.has("external") && d.get("external").getAsBoolean();
            // Text entries overwrite x and w that a rect may have set, and they need text, x,
            // baseline, width, size, font_id, color, letter_spacing, opacity and dynamic.
            if ("text".equals(e.type)) {
                e.text = d.get("text").getAsString();
                e.x = d.get("x").getAsFloat();
                e.baseline = d.get("baseline").getAsFloat();
                String widthKey = english && d.has("width_en") ? "width_en" : "width";
                e.w = d.get(widthKey).getAsFloat();
                e.size = d.get("size").getAsFloat();
                e.fontId = d.get("font_id").getAsString();
                e.color = d.get("color").getAsString();
                e.letterSpacing = d.get("letter_spacing").getAsFloat();
                e.opacity = d.get("opacity").getAsFloat();
                e.dynamic = d.get("dynamic").getAsBoolean();
                if (d.has("center_y")) e.centerY = d.get("center_y").getAsFloat();
                if (d.has("align")) e.alignment = d.get("align").getAsString();
                e.wrap = d.has("wrap") && d.get("wrap").getAsBoolean();
                if (d.has("lang")) e.lang = d.get("lang").getAsString();
                if (d.has("lang_args")) e.langArgs = d.getAsJsonArray("lang_args");
            }
            if ("item".equals(e.type)) {
                e.item = d.get("item").getAsString();
                e.x = d.get("x").getAsFloat();
                e.y = d.get("y").getAsFloat();
            }
            if ("fill".equals(e.type)) e.color = d.get("color").getAsString();
            // Invisible controls keep no pad.
            if ("ctl".equals(e.kind) || "edge".equals(e.kind)) e.pad = new int[4];
            draw.add(e);
        }
    }

    /**
     * Builds a sprite entry from the object's sprite and rect, plus an optional material. pad
     * stays all zeros and drawX and drawY stay null, so the surface draws exactly at its rect.
     */
    private static Entry tabSurface(JsonObject json) {
        Entry entry = new Entry();
        entry.type = "sprite";
        entry.sprite = json.get("sprite").getAsString();
        if (json.has("material")) entry.material = json.get("material").getAsString();
        JsonArray rect = json.getAsJsonArray("rect");
        entry.x = rect.get(0).getAsFloat(); entry.y = rect.get(1).getAsFloat();
        entry.w = rect.get(2).getAsFloat(); entry.h = rect.get(3).getAsFloat();
        return entry;
    }

    /** Reads a layout JSON through the resource manager. */
    public static OsqLayout load(ResourceLocation file) {
        // Any failure here, including a missing resource, malformed JSON or an absent required
        // key, is rethrown as IllegalStateException naming the file.
        try (Reader r = Minecraft.getInstance().getResourceManager()
                .openAsReader(file)) {
            return new OsqLayout(JsonParser.parseReader(r).getAsJsonObject());
        } catch (Exception ex) {
            throw new IllegalStateException("osq gui layout " + file, ex);
        }
    }

    /** Always loads the light layout; {@code dark} is currently unused. */
    public static OsqLayout forTheme(String screen, boolean dark) {
        // For example, screen "main" resolves to molecularmanipulator:osq_light/layout/main.json.
        return load(ResourceLocation.fromNamespaceAndPath(
                "molecularmanipulator", "osq_light/layout/" + screen + ".json"));
    }

    /** "#FF521A38" → 0xFF521A38 (alpha included). */
    public static int argb(String hex) {
        // Drops the first character and parses the rest as hexadecimal into a long, so values
        // above 0x7FFFFFFF do not overflow; the cast then keeps the low 32 bits. Six digits such
        // as "#521A38" give 0x00521A38, which has an alpha of zero.
        return (int) Long.parseLong(hex.substring(1), 16);
    }

    /**
     * Paints the layout in draw order; entries rejected by filter or marked
     * external are skipped.
     */
    public void render(GuiGraphics g, Font font, int leftPos, int topPos,
                       Predicate<Entry> filter) {
        render(g, font, leftPos, topPos, filter, Map.of());
    }

    /**
     * tabSurfaces maps an entry to a replacement that is drawn in its place, and only the sprite
     * and holo branches consult it. External and filtered entries are skipped before any flush.
     */
    public void render(GuiGraphics g, Font font, int leftPos, int topPos,
                       Predicate<Entry> filter,
                       Map<Entry, Entry> tabSurfaces) {
        // The batch is closed by try-with-resources once the loop ends, which draws any sprites
        // still queued.
        try (OsqSpriteRenderer.Batch spriteBatch = OsqSpriteRenderer.batch()) {
        for (Entry e : draw) {
            if (e.external) continue;
            if (!filter.test(e)) continue;
            // Flushing before any entry that is not a sprite or holo preserves draw order, because
            // queued sprites must reach the screen before fills, reflections or text that belong
            // in front of them.
            if (!"sprite".equals(e.type) && !"holo".equals(e.type)) spriteBatch.flush();
            switch (e.type) {
                case "sprite", "holo" -> {
                    if (e.sprite != null)
                        drawSprite(g, tabSurfaces.getOrDefault(e, e), leftPos, topPos);
                }
                case "reflection" -> {
                    // The reflection receives both its screen position and its layout-relative
                    // position, which is the same offset without leftPos and topPos.
                    float x = e.drawX == null ? e.x : e.drawX;
                    float y = e.drawY == null ? e.y : e.drawY;
                    if (e.sprite != null)
                        OsqReflectionLayer.draw(g, e.spriteId(), Math.round(leftPos + x), Math.round(topPos + y),
                                Math.round(e.w), Math.round(e.h), Math.round(x), Math.round(y), e.opacity);
                }
                // Each edge is rounded separately; for example, leftPos 100, x 10.4 and w 5.4 fill
                // from 110 to 116.
                case "fill" -> g.fill(
                        Math.round(leftPos + e.x), Math.round(topPos + e.y),
                        Math.round(leftPos + e.x + e.w), Math.round(topPos + e.y + e.h),
                        e.color());
                case "text" -> {
                    Component value = e.staticText();
                    ResourceLocation face = OsqFonts.id(e.fontId);
                    int color = OsqPalette.withAlpha(e.color(), e.opacity);
                    // Wrapped text goes through renderText, which splits it into lines and draws
                    // each line with the same fitting.
                    if (e.wrap) renderText(g, font, e, value, leftPos, topPos);
                    else drawFittedText(g, font, value, face, e, leftPos, topPos, color);
                }
            }
        }
        }
    }

    /**
     * Translates to the entry's top-left minus the left and top pad, then draws at a rounded
     * integer size that includes the padding. A scale then stretches that rounded size back to the
     * fractional one; for example, w 10.4 with no pad draws 10 wide and scales by 1.04. Blending
     * is enabled for translucent sprites, and the pose push and pop keep the translation local to
     * this call.
     */
    public static void drawSprite(GuiGraphics g, Entry e, int leftPos, int topPos) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.pose().pushPose();
        float byDrawX = e.drawX == null ? e.x : e.drawX;
        float byDrawY = e.drawY == null ? e.y : e.drawY;
        float x = leftPos + byDrawX - e.pad[0], y = topPos + byDrawY - e.pad[1];
        g.pose().translate(x, y, 0);
        int drawWidth = Math.round(e.w) + e.pad[0] + e.pad[2];
        int drawHeight = Math.round(e.h) + e.pad[1] + e.pad[3];
        // A zero or negative size skips drawing, which also avoids dividing by zero in the scale.
        if (drawWidth > 0 && drawHeight > 0) {
            // Scale the rounded pixel size back to the exact fractional size.
            g.pose().scale((e.w + e.pad[0] + e.pad[2]) / drawWidth,
                    (e.h + e.pad[1] + e.pad[3]) / drawHeight, 1f);
            if (e.material == null) OsqSpriteRenderer.draw(g, e.spriteId(), 0, 0, drawWidth, drawHeight);
            else OsqMaterialSurface.draw(g, e, e.spriteId(), drawWidth, drawHeight);
        }
        g.pose().popPose();
    }

    /**
     * Returns the first entry in draw order with this id, or null.
     */
    public Entry find(String id) {
        for (Entry e : draw) if (id.equals(e.id)) return e;
        return null;
    }

    /**
     * Considers only entries of kind ctl or edge, and throws with the screen name instead of
     * returning null.
     */
    public Entry findControl(String id) {
        return draw.stream().filter(e -> id.equals(e.id)
                && ("ctl".equals(e.kind) || "edge".equals(e.kind)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException(
                        screen + ": no control " + id));
    }

    /**
     * The comparison allows a difference of less than 0.8 on each of x, y, w and h. Only lhs is
     * checked for text or item, whose x and w hold text positions rather than a rectangle.
     */
    public static boolean sameRect(Entry lhs, Entry rhs) {
        return !"text".equals(lhs.type) && !"item".equals(lhs.type)
                && Math.abs(lhs.x - rhs.x) < 0.8f && Math.abs(lhs.y - rhs.y) < 0.8f
                && Math.abs(lhs.w - rhs.w) < 0.8f && Math.abs(lhs.h - rhs.h) < 0.8f;
    }

    /** The most recent popup/tooltip whose rectangle contains the owned
     * primitive, or null if the primitive belongs to its ordinary static layer. */
    public Entry layerOf(Entry entry) {
        // An entry that is not in the list has no layer; this covers entries built by tabSurface
        // or renderText.
        if (!draw.contains(entry)) return null;
        // The probe point is x and baseline for text and the centre of the rectangle for
        // everything else; for example, rect 10,20,30,40 probes (25,40).
        float x = "text".equals(entry.type) ? entry.x : entry.x + entry.w / 2f;
        float y = "text".equals(entry.type) ? entry.baseline : entry.y + entry.h / 2f;
        Entry layer = null;
        // Only entries drawn earlier can sit beneath this one. The last pop or tip whose half-open
        // rectangle contains the point wins, so nested popups resolve to the most recent one.
        for (Entry candidate : draw) {
            if (candidate == entry) break;
            if (("pop".equals(candidate.kind) || "tip".equals(candidate.kind))
                    && x >= candidate.x && x < candidate.x + candidate.w
                    && y >= candidate.y && y < candidate.y + candidate.h) layer = candidate;
        }
        return layer;
    }

    /**
     * The checks run in a fixed order: draw order first, then popup layer, then an explicit
     * ownerId, then geometry. An ownerId decides the result outright, whatever the geometry.
     */
    public boolean owns(Entry control, Entry primitive) {
        if (primitive == control) return true;
        int controlIndex = draw.indexOf(control);
        // A primitive missing from the list has index -1, which is at or below any valid control
        // index, so it is never owned.
        if (controlIndex >= 0 && draw.indexOf(primitive) <= controlIndex) return false;
        // A control only owns primitives in its own popup layer.
        if (layerOf(control) != layerOf(primitive)) return false;
        if (primitive.ownerId != null) return primitive.ownerId.equals(control.id);
        float x = primitive.drawX == null ? primitive.x : primitive.drawX;
        // Text is anchored at centerY when that is set and otherwise at its baseline.
        float y = "text".equals(primitive.type)
                ? (primitive.centerY == null ? primitive.baseline : primitive.centerY)
                : (primitive.drawY == null ? primitive.y : primitive.drawY);
        // The text anchor must lie inside the control, with the bottom edge inclusive.
        if ("text".equals(primitive.type))
            return x >= control.x && x < control.x + control.w
                    && y >= control.y && y <= control.y + control.h;
        // A sprite is owned if it matches the control's rect, or if its path contains "/icons/"
        // and it starts inside the control and ends within 1 unit past its right and bottom edges.
        // Fill and reflection primitives are never owned by geometry.
        return "sprite".equals(primitive.type) && (sameRect(primitive, control)
                || primitive.sprite != null && primitive.sprite.contains("/icons/")
                && x >= control.x && y >= control.y
                && x + primitive.w <= control.x + control.w + 1f
                && y + primitive.h <= control.y + control.h + 1f);
    }

    public Entry findText(String lang) {
        for (Entry e : draw) if ("text".equals(e.type) && lang.equals(e.lang)) return e;
        return null;
    }

    /**
     * Returns the dynamic text entries in draw order as an unmodifiable list.
     */
    public List<Entry> dynamicTexts() {
        return draw.stream().filter(e -> "text".equals(e.type) && e.dynamic).toList();
    }

    /**
     * Wraps the text to w + 0.5 and draws each line through a scratch Entry that copies only
     * position, width, size and alignment. Its letterSpacing therefore stays 0, and its baseline
     * and centerY are rewritten for every line.
     */
    public void renderText(GuiGraphics g, Font font, Entry e, Component value,
                           int leftPos, int topPos) {
        ResourceLocation face = OsqFonts.id(e.fontId);
        int color = OsqPalette.withAlpha(e.color(), e.opacity);
        if (e.wrap && e.w > 0) {
            List<String> lines = OsqFonts.wrap(font, value.getString(), face, e.size, e.w + 0.5f);
            Entry one = new Entry();
            one.x = e.x; one.drawX = e.drawX; one.w = e.w;
            one.size = e.size; one.alignment = e.alignment;
            for (int i = 0; i < lines.size(); i++) {
                // Lines are spaced 1.45 times the size apart; with size 8, the third line sits
                // 23.2 below the baseline.
                one.baseline = e.baseline + i * e.size * 1.45f;
                // With centerY set, the block is centred on it; three lines at size 8 get offsets
                // of -11.6, 0 and +11.6.
                one.centerY = e.centerY == null ? null
                        : e.centerY + (i - (lines.size() - 1) / 2f) * e.size * 1.45f;
                drawFittedText(g, font, Component.literal(lines.get(i)),
                        face, one, leftPos, topPos, color);
            }
        } else {
            drawFittedText(g, font, value, face, e, leftPos, topPos, color);
        }
    }

    public void renderSingleLine(GuiGraphics g, Font font, Entry e, Component value,
                                 int leftPos, int topPos) {
        // Entries marked wrap still go through renderText; all others draw a single fitted line.
        if (e.wrap) { renderText(g, font, e, value, leftPos, topPos); return; }
        drawFittedText(g, font, value, OsqFonts.id(e.fontId), e, leftPos, topPos,
                OsqPalette.withAlpha(e.color(), e.opacity));
    }

    /** Draws one line, shrinking it down to a minimum size of 7.5 and
     * truncating it with an ellipsis when it still does not fit. */
    private static void drawFittedText(GuiGraphics g, Font font, Component value,
            ResourceLocation face, Entry e, int leftPos, int topPos, int color) {
        String text = value.getString();
        float natural = textWidth(font, text, face, e.size, e.letterSpacing);
        // minimum is the smallest scale that keeps the rendered size at least 7.5; size 10 gives
        // 0.75, and sizes of 7.5 or less give 1, which means no shrinking.
        float minimum = e.size > 7.5f ? 7.5f / e.size : 1f;
        if (e.w > 0 && natural * minimum > e.w + 0.5f) {
            String ellipsis = "…";
            // fitWidth is the unscaled width available at the minimum scale; for example, w 60
            // with minimum 0.75 gives 80.
            float fitWidth = e.w / minimum;
            int lower = 0;
            int upper = text.codePointCount(0, text.length());
            // This is a binary search over code-point counts for the longest prefix that fits
            // together with the ellipsis. Rounding middle up guarantees that lower = middle makes
            // progress. Cutting by code points keeps surrogate pairs whole.
            while (lower < upper) {
                int middle = (lower + upper + 1) / 2;
                String candidate = text.substring(0, text.offsetByCodePoints(0, middle)) + ellipsis;
                if (textWidth(font, candidate, face, e.size, e.letterSpacing) <= fitWidth) lower = middle;
                else upper = middle - 1;
            }
            // If even the ellipsis alone is wider than fitWidth, the line becomes empty.
            text = textWidth(font, ellipsis, face, e.size, e.letterSpacing) > fitWidth ? ""
                    : text.substring(0, text.offsetByCodePoints(0, lower)) + ellipsis;
            value = Component.literal(text);
            natural = textWidth(font, text, face, e.size, e.letterSpacing);
        }
        // The line shrinks only when it is wider than w + 0.5, and never below minimum; for
        // example, natural 70, w 60 and minimum 0.75 give a scale of about 0.857.
        float scale = e.w > 0 && natural > e.w + 0.5f ? Math.max(minimum, e.w / natural) : 1f;
        // Alignment uses the scaled width.
        float x = textX(e, natural * scale);
        float baseline = e.centerY == null ? e.baseline
                : e.centerY + OsqFonts.centeredBaselineOffset(value, face, e.size) * scale;
        // The shrunk path translates first and then scales around the new origin, so the screen
        // position is not scaled along with the glyphs.
        if (scale < 1f) {
            g.pose().pushPose();
            g.pose().translate(leftPos + x, topPos + baseline, 0);
            g.pose().scale(scale, scale, 1f);
            OsqFonts.draw(g, font, value, face, e.size, 0, 0, color, e.letterSpacing);
            g.pose().popPose();
        } else {
            OsqFonts.draw(g, font, value, face, e.size,
                    leftPos + x, topPos + baseline, color, e.letterSpacing);
        }
    }

    /**
     * Adds letterSpacing once per gap between adjacent code points and clamps the result at zero;
     * for example, "abc" at width 15 with spacing 1 gives 17.
     */
    private static float textWidth(Font font, String text, ResourceLocation face,
                                   float size, float letterSpacing) {
        return Math.max(0f, OsqFonts.widthF(font, text, face, size)
                + Math.max(0, text.codePointCount(0, text.length()) - 1) * letterSpacing);
    }

    /**
     * Slack is clamped at zero, so text wider than the box keeps its left anchor, and any
     * alignment other than center or right is treated as left. For example, w 50, width 30 and
     * center give x + 10.
     */
    public static float textX(Entry e, float width) {
        float byDrawX = e.drawX == null ? e.x : e.drawX;
        float slack = Math.max(0, e.w - width);
        return switch (e.alignment) {
            case "center" -> byDrawX + slack / 2f;
            case "right" -> byDrawX + slack;
            default -> byDrawX;
        };
    }

}
