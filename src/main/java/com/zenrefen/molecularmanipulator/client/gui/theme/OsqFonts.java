/*
 * Draws, measures and wraps small labels by styling components with a font resource and scaling
 * Minecraft's Font output from its native size to a requested size. Whether the font's splitter is
 * Modern UI's class decides the native size and baseline: they are read reflectively from that
 * library, or else taken from lineHeight and a fixed 7. Width, wrap and glyph results sit in
 * bounded least-recently-used caches. Before using them, draw, widthF, wrap and metricsGeneration
 * call metricContext, which empties those caches whenever the font, splitter, language, base size,
 * GUI scale or unicode option changes; the last three are tracked only on the Modern UI path.
 * clearInkMetrics empties the caches on demand and bumps the generation that OsqIconInk watches.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/** Small-label text using Modern UI through MC's Component -> Font drawing path. */
public final class OsqFonts {
    private OsqFonts() {}

    /** Fallback for Minecraft's fixed 9px reference font; Modern paths use {@link ModernMetrics}. */
    public static float baselineFromTop(ResourceLocation fontId) {
        // The id is not consulted, so every font gets the same baseline, which draw multiplies by
        // the scale and subtracts.
        return 7.0F;
    }

    /**
     * Detects Modern UI by comparing the splitter's class name as a string, so this class needs no
     * compile-time link to that library.
     */
    private static boolean usesModernText(Font font) {
        return font.getSplitter().getClass().getName().equals("icyllis.modernui.mc.text.ModernStringSplitter");
    }

    /**
     * Divides the requested size by the font's native size, which is Modern UI's base size or else
     * lineHeight. For a requested 7.5, a base size of 8 gives 0.9375 and a lineHeight of 9 gives
     * about 0.833.
     */
    private static float renderingScale(Font font, float size) {
        float baseSize = usesModernText(font) ? ModernMetrics.size() : font.lineHeight;
        return OsqFontMetrics.scale(size, baseSize);
    }

    /** Reads Modern UI's layout fields reflectively, falling back to defaults when they are unavailable. */
    private static final class ModernMetrics {
        /**
         * Both fields are looked up once, when this nested class is first used. Every reference to
         * it sits behind a usesModernText check, so it is only loaded on that path.
         */
        private static final Field SIZE = field("TextLayoutProcessor", "sBaseFontSize");
        private static final Field BASELINE = field("TextLayout", "sBaselineOffset");

        /**
         * Loads the class without initialising it and looks up a public field; a missing class or
         * field, or a linkage error, yields null, which read turns into the fallback.
         */
        private static Field field(String owner, String name) {
            try {
                return Class.forName("icyllis.modernui.mc.text." + owner, false,
                        OsqFonts.class.getClassLoader()).getField(name);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        /**
         * Reads the static value with a null receiver; an absent field or denied access returns
         * the fallback instead.
         */
        private static float read(Field field, float fallback) {
            if (field == null) return fallback;
            try {
                return field.getFloat(null);
            } catch (IllegalAccessException ignored) {
                return fallback;
            }
        }

        /**
         * A non-finite or non-positive base size would break the division in OsqFontMetrics.scale,
         * so it is replaced by 8.
         */
        static float size() {
            float size = read(SIZE, 8.0F);
            return Float.isFinite(size) && size > 0 ? size : 8.0F;
        }

        static float baseline() {
            return OsqFontMetrics.baseline(read(BASELINE, 7.0F));
        }
    }

    /**
     * The third constructor argument makes this LinkedHashMap access-ordered, so each get moves an
     * entry to the end. An insert that pushes the size past limit evicts the least recently used
     * entry, which keeps WIDTHS at 2048 entries at most.
     */
    private static <K, V> Map<K, V> bounded(int limit) {
        return new LinkedHashMap<>(limit, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> entry) { return size() > limit; }
        };
    }
    /**
     * Caches parsed ids by their string; unlike the other caches it is unbounded and nothing here
     * clears it.
     */
    private static final Map<String, ResourceLocation> IDS = new HashMap<>();
    private record WidthKey(ResourceLocation font, String text, float size) {}
    private record WrapKey(ResourceLocation font, String text, float size, float width) {}
    private record GlyphKey(ResourceLocation font, String text) {}

    private static final Map<WidthKey, Float> WIDTHS = bounded(2048);
    private static final Map<WrapKey, List<String>> WRAPS = bounded(256);
    private static final Map<GlyphKey, Component> GLYPHS = bounded(256);

    /**
     * Snapshot of the context the caches were filled under; metricContext compares the current
     * context against it.
     */
    private static Object metricFont;
    private static Object metricSplitter;
    private static Object metricLanguage;
    private static int metricBaseSize;
    private static long metricGuiScale;
    private static long metricsGeneration;
    private static boolean metricUnicode;
    /**
     * Counts explicit clears only and is exposed as resourceGeneration, whereas metricsGeneration
     * also rises on every detected context change.
     */
    private static long generation;

    public static long resourceGeneration() {
        return generation;
    }

    /**
     * Refreshes the context first, so a caller comparing the returned value with a stored one sees
     * every change to the caches' inputs.
     */
    public static long metricsGeneration(Font font) {
        metricContext(font);
        return metricsGeneration;
    }

    /** Invalidates caches that depend on the current font metrics. */
    public static void clearInkMetrics() {
        // Bumping generation makes OsqIconInk drop its measured centres on its next lookup.
        generation++;
        metricsGeneration++;
        OsqSlotGhosts.clear();
        WIDTHS.clear();
        WRAPS.clear();
        GLYPHS.clear();
        // Nulling the snapshot forces the next metricContext call to mismatch, record the context
        // again and raise metricsGeneration once more.
        metricFont = metricSplitter = metricLanguage = null;
    }

    /**
     * Font, splitter and language are compared by identity, and base size and GUI scale by their
     * raw bits. Any replaced object or changed value therefore clears all three caches.
     */
    private static void metricContext(Font font) {
        Object splitter = font.getSplitter();
        Object language = Language.getInstance();
        boolean modern = usesModernText(font);

        // On the non-Modern path, base size, GUI scale and unicode stay 0, 0 and false, so only
        // the font, splitter or language can trigger a clear there.
        int baseSize = modern ? Float.floatToIntBits(ModernMetrics.size()) : 0;

        Minecraft client = modern ? Minecraft.getInstance() : null;
        long guiScale = client == null ? 0
                : Double.doubleToLongBits(client.getWindow().getGuiScale());
        boolean unicode = client != null
                && client.options.forceUnicodeFont().get();
        if (metricFont != font
                || metricSplitter != splitter
                || metricLanguage != language
                || metricBaseSize != baseSize
                || metricGuiScale != guiScale
                || metricUnicode != unicode) {
            WIDTHS.clear();
            WRAPS.clear();
            GLYPHS.clear();
            metricsGeneration++;
            metricFont = font;
            metricSplitter = splitter;
            metricLanguage = language;
            metricBaseSize = baseSize;
            metricGuiScale = guiScale;
            metricUnicode = unicode;
        }
    }

    /**
     * Caches a one-code-point component styled with the font, which the letter-spaced draw loop
     * reuses.
     */
    private static Component glyph(String text, ResourceLocation font) {
        return GLYPHS.computeIfAbsent(new GlyphKey(font, text),
                key -> styled(Component.literal(key.text), key.font));
    }

    /**
     * Offset of the baseline from the drawing slot's vertical centre for centred text,
     * scaled to the requested size.
     */
    public static float centeredBaselineOffset(Component text, ResourceLocation fontId, float size) {
        // Uses the client's current font rather than a passed one, and text and fontId are not
        // read. With Modern defaults of baseline 7 and size 8, the offset is 7 - 4 = 3 native
        // units, matching the fixed non-Modern 3 before it is scaled to size.
        Font font = Minecraft.getInstance().font;
        float offset = usesModernText(font)
                ? ModernMetrics.baseline() - ModernMetrics.size() / 2.0F
                : 3.0F;
        return offset * renderingScale(font, size);
    }

    /**
     * Each string returns the same ResourceLocation instance on every call; if parse throws,
     * computeIfAbsent stores nothing.
     */
    public static ResourceLocation id(String fontId) {
        return IDS.computeIfAbsent(fontId, ResourceLocation::parse);
    }

    /** Styles a translatable/literal component with an OSQ font resource. */
    public static Component styled(Component text, ResourceLocation font) {
        // Copies first, so the caller's component is left unchanged.
        return text.copy().withStyle(Style.EMPTY.withFont(font));
    }

    public static void draw(GuiGraphics g, Font font, Component text, ResourceLocation fontId,
                            float size, float x, float baseline, int argb, float letterSpacing) {
        // Refreshed first so the glyph cache used below matches this font.
        metricContext(font);
        float scale = renderingScale(font, size);
        float nativeBaseline = usesModernText(font) ? ModernMetrics.baseline()
                : baselineFromTop(fontId);
        g.pose().pushPose();
        // The pose maps native units to the screen, and shifting by the native baseline times
        // scale puts the text's baseline at the given y. Example: lineHeight 9 and size 7.5 give a
        // scale of 0.833, so a baseline of 7 puts the top at y - 5.83.
        g.pose().translate(x, baseline - nativeBaseline * scale, 0);
        g.pose().scale(scale, scale, 1);
        // Spacing under 0.05 in magnitude counts as none, and the whole component is drawn in one
        // call.
        if (Math.abs(letterSpacing) < 0.05F) {
            g.drawString(font, styled(text, fontId), 0, 0, argb, false);
        } else {
            // Only the plain string and the font style survive in this path; iterating by code
            // point keeps surrogate pairs whole.
            String s = text.getString();
            float cx = 0;
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                i += Character.charCount(cp);
                Component c = glyph(ch, fontId);
                g.pose().pushPose(); g.pose().translate(cx, 0, 0);
                g.drawString(font, c, 0, 0, argb, false); g.pose().popPose();
                // The advance is in native units inside the scaled pose, so spacing given in
                // screen units is divided by scale: spacing 1 at scale 0.5 adds 2 native units.
                cx += font.getSplitter().stringWidth(c) + letterSpacing / scale;
            }
        }
        g.pose().popPose();
    }

    /**
     * Rounds up at the fixed size 7.5 and, unlike widthF, neither refreshes the context nor caches
     * the result.
     */
    public static int width(Font font, Component text, ResourceLocation fontId) {
        return (int) Math.ceil(font.getSplitter().stringWidth(styled(text, fontId))
                * renderingScale(font, 7.5F));
    }

    public static float widthF(Font font, String text, ResourceLocation fontId) {
        return widthF(font, text, fontId, 7.5F);
    }

    /**
     * The result is in screen units at the requested size. The key holds the font id rather than
     * the Font, which is why metricContext must run first to clear entries measured with a
     * different Font.
     */
    public static float widthF(Font font, String text, ResourceLocation fontId, float size) {
        metricContext(font);
        WidthKey key = new WidthKey(fontId, text, size);
        Float cached = WIDTHS.get(key);
        if (cached != null) return cached;
        float width = font.getSplitter().stringWidth(styled(Component.literal(text), fontId))
                * renderingScale(font, size);
        WIDTHS.put(key, width);
        return width;
    }

    public static List<String> wrap(Font font, String text, ResourceLocation fontId,
                                    float maxWidth) {
        return wrap(font, text, fontId, 7.5F, maxWidth);
    }

    /**
     * Every candidate line is measured through widthF, so those measurements land in WIDTHS too.
     * The returned list is immutable and shared by later cache hits.
     */
    public static List<String> wrap(Font font, String text, ResourceLocation fontId, float size,
                                    float maxWidth) {
        metricContext(font);
        WrapKey key = new WrapKey(fontId, text, size, maxWidth);
        List<String> cached = WRAPS.get(key);
        if (cached != null) return cached;
        List<String> result = wrapText(text, maxWidth, value -> widthF(font, value, fontId, size));
        WRAPS.put(key, result);
        return result;
    }

    /**
     * A token is an alphanumeric run joined by . , : / + _ or - (so 3.5 and v1.2 stay whole), a
     * run of horizontal whitespace, a lone newline, or any other single character, such as one CJK
     * ideograph.
     */
    private static final Pattern TOKENS = Pattern.compile(
            "[A-Za-z0-9]+(?:[.,:/+_-][A-Za-z0-9]+)*|[^\\S\\n]+|\\n|.", Pattern.UNICODE_CHARACTER_CLASS);
    /**
     * Punctuation that must not start a line: it is glued to the preceding non-blank token and
     * never triggers a character-level break.
     */
    private static final String CLOSING = "，。；：、！？）】》」』,.!?;:%";

    /**
     * Wraps mixed Chinese/English words as tokens: Latin/numbers break only between tokens
     * unless a single token is too wide, while CJK ideographs remain dense.
     */
    static List<String> wrapText(String text, float maxWidth, ToDoubleFunction<String> measure) {
        ArrayList<String> tokens = new ArrayList<>();
        Matcher matcher = TOKENS.matcher(text);
        while (matcher.find()) {
            String token = matcher.group();
            int last = tokens.size() - 1;
            // Example: in "world," the word matches on its own and the comma arrives as a
            // single-character token, which is then appended to it.
            if (CLOSING.contains(token) && last >= 0 && !tokens.get(last).isBlank()) {
                tokens.set(last, tokens.get(last) + token);
            } else {
                tokens.add(token);
            }
        }

        ArrayList<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String token : tokens) {
            // A newline always ends the current line, even an empty one, so text holding just one
            // newline yields a single empty line.
            if (token.equals("\n")) { out.add(line.toString().stripTrailing()); line.setLength(0); continue; }
            // Flushes when appending would overflow, stripping trailing spaces from the flushed
            // line.
            if (!line.isEmpty() && measure.applyAsDouble(line + token) > maxWidth) {
                out.add(line.toString().stripTrailing()); line.setLength(0);
            }
            // Whitespace that would begin a line is dropped.
            if (line.isEmpty() && token.isBlank()) continue;
            // A token wider than maxWidth on its own is broken between code points. Closing
            // punctuation never starts the new line, so it may overflow to stay attached, and
            // lines flushed mid-token are not stripped.
            if (measure.applyAsDouble(token) > maxWidth) {
                for (int i = 0; i < token.length(); ) {
                    int cp = token.codePointAt(i); i += Character.charCount(cp);
                    String character = new String(Character.toChars(cp));
                    if (!line.isEmpty() && measure.applyAsDouble(line + character) > maxWidth
                            && !CLOSING.contains(character)) {
                        out.add(line.toString()); line.setLength(0);
                    }
                    line.append(character);
                }
            } else {
                line.append(token);
            }
        }
        if (!line.isEmpty()) out.add(line.toString().stripTrailing());
        // Empty text yields an empty list.
        return List.copyOf(out);
    }
}
