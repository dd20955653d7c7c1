/*
 * Client screen for a terminal's list of bound block targets: each tick it compares the menu's
 * directory entries with a snapshot and, on change, rebuilds a cached display record per entry.
 * Five fixed row slots, each an invisible card-sized open button plus a remove button, are reused
 * for whichever entries the pixel scroll offset puts in view. Slot i maps to entry firstRow() + i,
 * and clicks send that absolute index to the menu's open or remove request. Scroll changes from
 * the wheel, the scrollbar or its keys all pass through setScroll, which clamps and refreshes the
 * slots. Drawing is split: the background pass paints cards, hover highlights and the capacity
 * bar, and the foreground pass paints icons and text using layout coordinates relative to the
 * panel.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.client.gui.style.ScreenStyle;

import com.zenrefen.molecularmanipulator.client.gui.theme.OsqFonts;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqPalette;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqScrollList;
import com.zenrefen.molecularmanipulator.menu.BuildingTerminalMenu;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.lwjgl.glfw.GLFW;

public final class BuildingTerminalScreen extends ResponsiveContainerScreen<BuildingTerminalMenu> {
    /**
     * Prefix for every translation key; tr appends the suffix.
     */
    private static final String KEY = "gui.molecularmanipulator.building_terminal.";

    /**
     * Number of reusable row widget slots, so no more than five entries are shown at once.
     */
    private static final int VISIBLE_ROWS = 5;
    /**
     * Pixel height of one row; the scroll offset divided by this gives the first visible entry.
     */
    private static final int ROW_HEIGHT = 49;
    /**
     * Vertical offset of the row header's center inside a card, shared by the icon, slot
     * background, "?" placeholder and name so they line up.
     */
    private static final int ROW_HEADER_CENTER = 13;
    /**
     * Visible list height, equal to five rows of 49 pixels, passed to OsqScrollList to work out
     * the scroll range.
     */
    private static final int LIST_HEIGHT = 245;

    private static final ResourceLocation ROW_FONT = Style.DEFAULT_FONT;
    private static final ResourceLocation DETAIL_FONT = Style.DEFAULT_FONT;

    /**
     * Display data resolved once per directory change so drawing and tooltips do not repeat
     * registry and text work every frame.
     */
    private record RowView(BuildingTerminalMenu.Entry entry, ItemStack icon, Component name, Component detail) {
        static RowView of(BuildingTerminalMenu.Entry e) {
            // An unknown block id falls back to air, which gives an empty icon, the raw id as
            // name, and a "?" placeholder in drawRows.
            Block block = BuiltInRegistries.BLOCK.getOptional(e.block()).orElse(Blocks.AIR);
            ItemStack stack = block == Blocks.AIR ? ItemStack.EMPTY : new ItemStack(block);
            Component name = stack.isEmpty() ? Component.literal(e.block().toString()) : stack.getHoverName();
            ResourceLocation dim = e.target().dimension().location();
            // A vanilla dimension falls back to its path alone, such as "the_nether", while any
            // other namespace keeps the full id.
            String fallback = dim.getNamespace().equals("minecraft") ? dim.getPath() : dim.toString();
            MutableComponent dimension = Component.translatableWithFallback(dim.toLanguageKey("dimension"), fallback);
            BlockPos p = e.target().pos();
            MutableComponent pos = Component.literal("(" + p.getX() + ", " + p.getY() + ", " + p.getZ() + ")");
            return new RowView(e, stack, name, tr("position", dimension, pos));
        }
    }

    /**
     * Parallel to lastEntries: index i here is the display record for entry i there.
     */
    private final List<RowView> rows = new ArrayList<>();
    /**
     * Slot i always shows entry firstRow() + i; these arrays are filled in init and only toggled
     * afterwards.
     */
    private final Button[] openButtons = new Button[VISIBLE_ROWS];
    private final Button[] removeButtons = new Button[VISIBLE_ROWS];

    /**
     * Snapshot used to detect directory changes; it is reset in init so the first sync sees the
     * current entries as new.
     */
    private List<BuildingTerminalMenu.Entry> lastEntries = List.of();
    private DirectoryScrollbar scrollbar;
    private OsqUi ui;
    private ItemStack terminalIcon;
    /**
     * Scroll offset in pixels, kept between 0 and maxScroll() and not necessarily a multiple of
     * ROW_HEIGHT.
     */
    private int scroll;

    public BuildingTerminalScreen(BuildingTerminalMenu menu, Inventory inv, Component title, ScreenStyle style) {
        super(menu, inv, title, style);
    }

    @Override
    protected void init() {
        // The layout supplies the screen size, so it must exist and set imageWidth and imageHeight
        // before super.init positions the screen and before any widget reads leftPos or topPos.
        ui = new OsqUi("building_access_terminal");
        imageWidth = ui.layout.width;
        imageHeight = ui.layout.height;
        super.init();
        terminalIcon = ModContent.BUILDING_ACCESS_TERMINAL.get().getDefaultInstance();
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            // Effectively final copy of the loop index for the lambdas.
            int row = i;
            OsqLayout.Entry card = ui.layout.findControl("row." + i);
            // The open button covers the whole card and draws nothing itself; the card look comes
            // from drawBG.
            openButtons[i] = addScreenWidget(new RowButton(card, () -> openRow(row)));
            removeButtons[i] = addScreenWidget(ui.button("remove." + i, leftPos, topPos,
                    () -> tr("action.remove"), () -> removeRow(row)));
            ui.state(removeButtons[i], () -> "danger");
        }
        scrollbar = addScreenWidget(new DirectoryScrollbar(ui.layout.findControl("scrollbar")));
        lastEntries = List.of();
        rows.clear();
        syncRows();
        // Needed even after syncRows: with an empty directory, syncRows sees entries equal to the
        // empty snapshot and returns early, and without this call the five slots would stay
        // visible.
        rebuildRows();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Polling every tick is cheap because syncRows stops at the equality check when nothing
        // changed.
        syncRows();
    }

    private void syncRows() {
        List<BuildingTerminalMenu.Entry> entries = menu.directory.entries();
        if (entries.equals(lastEntries)) {
            return;
        }
        // A copy, so later changes to the menu's list still compare unequal to the snapshot.
        lastEntries = List.copyOf(entries);
        rows.clear();
        for (BuildingTerminalMenu.Entry e : lastEntries) {
            rows.add(RowView.of(e));
        }
        rebuildRows();
    }

    private int firstRow() {
        // Integer division picks the row that contains the offset, e.g. scroll 120 gives row 2;
        // the remaining pixels within that row do not shift the cards.
        return scroll / ROW_HEIGHT;
    }

    private int maxScroll() {
        return OsqScrollList.maxScroll(rows.size(), LIST_HEIGHT, ROW_HEIGHT);
    }

    private int visibleRowCount() {
        // E.g. 7 entries with first row 3 gives min(5, 4) = 4 slots in use.
        return Math.min(VISIBLE_ROWS, rows.size() - firstRow());
    }

    private void setScroll(double next) {
        int clamped = OsqScrollList.clamp(next, rows.size(), LIST_HEIGHT, ROW_HEIGHT);
        // Skips the slot refresh when clamping leaves the offset unchanged, e.g. scrolling further
        // at either end.
        if (scroll == clamped) {
            return;
        }
        scroll = clamped;
        rebuildRows();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Mouse positions are converted to logical coordinates relative to the screen's top-left
        // so they can be compared with layout entries.
        double localX = logicalMouseX(mouseX) - leftPos;
        double localY = logicalMouseY(mouseY) - topPos;
        // ui is null until init runs; the wheel scrolls the list only while the pointer is inside
        // the "panel.3" layout area.
        OsqLayout.Entry panel = ui == null ? null : ui.layout.find("panel.3");
        if (panel != null && scrollY != 0
                && localX >= panel.x && localX < panel.x + panel.w
                && localY >= panel.y && localY < panel.y + panel.h) {
            setScroll(OsqScrollList.scroll(scroll, scrollY, rows.size(), LIST_HEIGHT, ROW_HEIGHT));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags on the focused scrollbar get converted coordinates; each delta is the difference
        // of two converted positions, so it matches the logical scale rather than raw pixels.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && isDragging() && getFocused() == scrollbar) {
            return scrollbar.mouseDragged(logicalMouseX(mouseX), logicalMouseY(mouseY), button,
                    logicalMouseX(mouseX) - logicalMouseX(mouseX - dragX),
                    logicalMouseY(mouseY) - logicalMouseY(mouseY - dragY));
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private void openRow(int row) {
        int entry = firstRow() + row;
        // The slot may be stale if the list shrank since the last refresh, so indexes past the end
        // are ignored.
        if (entry < rows.size()) {
            menu.requestOpen(entry);
        }
    }

    private void removeRow(int row) {
        int entry = firstRow() + row;
        if (entry < rows.size()) {
            menu.requestRemove(entry);
        }
    }

    private void rebuildRows() {
        // The list may have shrunk, e.g. after a removal, so the old offset can exceed the new
        // maxScroll.
        scroll = OsqScrollList.clamp(scroll, rows.size(), LIST_HEIGHT, ROW_HEIGHT);
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            Button open = openButtons[i];
            Button remove = removeButtons[i];
            boolean active = i < visibleRowCount();
            remove.active = active;
            remove.visible = active;
            open.active = active;
            open.visible = active;
            // Hidden slots also drop their tooltips so stale text cannot appear for an empty slot.
            if (!active) {
                open.setTooltip(null);
                remove.setTooltip(null);
                continue;
            }
            RowView row = rows.get(firstRow() + i);
            open.setMessage(row.name());
            open.setTooltip(Tooltip.create(tr("tooltip.row", row.name(), statusLabel(row.entry().status()),
                    row.detail(), tr("action.open_hint"))));
            remove.setTooltip(Tooltip.create(tr("tooltip.remove", row.name())));
        }
        // The scrollbar is usable only when the entries are taller than the 245-pixel list.
        scrollbar.active = maxScroll() > 0;
    }

    @Override
    public void drawBG(GuiGraphics g, int left, int top, int mouseX, int mouseY, float pt) {
        if (ui == null) {
            return;
        }
        ui.background(g, font, left, top);
        g.pose().pushPose();
        // Everything below uses layout coordinates relative to the screen's top-left corner.
        g.pose().translate(left, top, 0);
        for (int i = 0; i < visibleRowCount(); i++) {
            OsqLayout.Entry card = ui.layout.find("card." + i);
            boolean hovered = openButtons[i].isHoveredOrFocused();
            OsqLayout.drawSprite(g, card, 0, 0);
            if (hovered) {
                // A hovered or focused card gets a 12% accent tint inset by one pixel plus a full
                // accent outline.
                fill(g, card.x + 1F, card.y + 1F, card.w - 2F, card.h - 2F,
                        OsqPalette.withAlpha(color("accent"), 0.12F));
                g.renderOutline(Math.round(card.x), Math.round(card.y), Math.round(card.w), Math.round(card.h),
                        color("accent"));
            }
            ui.slotBackground(g, card.x + 8F, card.y + ROW_HEADER_CENTER - 9F);
        }
        fill(g, 285, 98, 98, 2, color("feature_track"));
        // Capacity bar: multiplying by 98F first keeps float division, so the fill grows smoothly
        // with rows.size() / MAX_BINDINGS instead of truncating to zero.
        fill(g, 285, 98, 98F * rows.size() / BuildingTerminal.MAX_BINDINGS, 2, color("level"));
        g.pose().popPose();
    }

    @Override
    public void drawFG(GuiGraphics g, int offsetX, int offsetY, int mouseX, int mouseY) {
        if (ui == null) {
            return;
        }
        drawIcons(g);
        // Renders the buffered item icons before the text pass so text is drawn over them.
        g.flush();

        text(g, tr("title"), 12F, 19F, 304F, 13F, "ink", "left");
        small(g, tr("subtitle"), 12F, 30F, 304F, "muted", "left");

        label(g, tr("list"), 17F, 47F, 110F, "ink");
        small(g, tr("action.open_hint"), 155F, 47F, 104F, "muted", "right");
        if (rows.isEmpty()) {
            drawEmpty(g);
        } else {
            drawRows(g);
        }

        drawSummary(g);
        drawHelp(g);
        centered(g, tr("scroll_hint"), 17F, 329F, 366F, "ink2");
        centered(g, tr("remove_note"), 17F, 340F, 366F, "muted");
    }

    private void drawIcons(GuiGraphics g) {
        if (rows.isEmpty()) {
            g.pose().pushPose();
            // With no entries, the terminal item is shown at double size as the empty-state
            // picture.
            g.pose().translate(122F, 111F, 0F);
            g.pose().scale(2F, 2F, 1F);
            g.renderItem(terminalIcon, 0, 0);
            g.pose().popPose();
            return;
        }

        for (int i = 0; i < visibleRowCount(); i++) {
            RowView row = rows.get(firstRow() + i);
            OsqLayout.Entry card = ui.layout.find("card." + i);
            if (!row.icon().isEmpty()) {
                // Icons sit one pixel right of the slot background drawn in drawBG and are
                // centered on the header line.
                g.renderItem(row.icon(), Math.round(card.x) + 9, Math.round(card.y) + ROW_HEADER_CENTER - 8);
            }
        }
    }

    private void drawRows(GuiGraphics g) {
        for (int i = 0; i < visibleRowCount(); i++) {
            RowView row = rows.get(firstRow() + i);
            OsqLayout.Entry card = ui.layout.find("card." + i);
            int x = Math.round(card.x);
            int y = Math.round(card.y);
            if (row.icon().isEmpty()) {
                centered(g, Component.literal("?"), x + 9, y + ROW_HEADER_CENTER, 16F, "muted");
            }

            OsqLayout.Entry removeSlot = ui.layout.findControl("remove." + i);
            String statusColor = statusColor(row.entry().status());
            Component status = statusLabel(row.entry().status());
            float statusWidth = OsqFonts.widthF(font, status.getString(), DETAIL_FONT);
            // The status text ends 6 pixels left of the remove button; its colored dot sits a
            // further 6 pixels left.
            float statusX = removeSlot.x - 6F - statusWidth;
            float bottomY = removeSlot.y
                    + OsqUi.controlCenter("button", "danger", removeSlot.h, false);
            // The name starts 32 pixels in, past the icon, so 40 pixels are taken from the card
            // width.
            float nameWidth = card.w - 40F;
            // The position text runs from the card's left padding to 12 pixels before the status
            // dot.
            float posWidth = statusX - 12F - (x + 8);

            centered(g, ellipsize(row.name(), ROW_FONT, nameWidth), x + 32, y + ROW_HEADER_CENTER,
                    nameWidth, "ink2", "left");
            centered(g, ellipsize(row.detail(), DETAIL_FONT, posWidth), x + 8, bottomY, posWidth, "muted", "left");
            fill(g, statusX - 6F, bottomY - 1.5F, 2F, 2F, color(statusColor));
            centered(g, status, statusX, bottomY, statusWidth, statusColor, "left");
        }
    }

    private void drawSummary(GuiGraphics g) {
        // Counted from lastEntries, which always matches rows one for one.
        long ready = lastEntries.stream()
                .filter(e -> e.status() == BuildingTerminalMenu.Status.READY)
                .count();
        label(g, tr("summary"), 285F, 48F, 98F, "feature_muted");
        text(g, Component.literal(Integer.toString(rows.size())), 284F, 78F, 60F, 26F, "feature_ink", "left");
        text(g, Component.literal("/ 64"), 345F, 76F, 38F, 9F, "feature_muted", "right");
        small(g, tr("list"), 285F, 90F, 98F, "feature_muted", "left");
        // Entries not ready are the total minus the ready count.
        small(g, tr("availability", ready, rows.size() - ready), 285F, 113F, 98F, "feature_ink", "left");
    }

    private void drawHelp(GuiGraphics g) {
        float y = 141F;
        label(g, tr("help.title"), 285F, y, 98F, "ink");
        label(g, tr("help.bind"), 285F, y + 19F, 98F, "accent");
        y = helpBody(g, tr("help.bind_click"), y + 32F);
        y = helpBody(g, tr("help.bind_item"), y);

        label(g, tr("help.access"), 285F, y + 5F, 98F, "accent");
        y = helpBody(g, tr("help.dimension"), y + 18F);
        y = helpBody(g, tr("help.chunk"), y);
        helpBody(g, tr("help.no_force_load"), y);
    }

    /**
     * Returns the y for the next block: 11 pixels per wrapped line plus a 3-pixel gap, e.g. two
     * lines starting at 160 return 185.
     */
    private float helpBody(GuiGraphics g, Component value, float y) {
        for (String line : OsqFonts.wrap(font, value.getString(), DETAIL_FONT, 98F)) {
            small(g, Component.literal(line), 285F, y, 98F, "ink2", "left");
            y += 11F;
        }
        return y + 3F;
    }

    private void drawEmpty(GuiGraphics g) {
        text(g, tr("empty.title"), 25F, 166F, 226F, 9F, "ink2", "center");
        wrapped(g, tr("empty.hint.bind"), 35F, 187F, 206F);
        wrapped(g, tr("empty.hint.open"), 35F, 220F, 206F);
    }

    private int color(String role) {
        // Colors are looked up by role as "color." entries in the layout, so every role used here
        // must exist there.
        return OsqLayout.argb(ui.layout.find("color." + role).color);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    private static Component statusLabel(BuildingTerminalMenu.Status status) {
        return tr("status." + status.name().toLowerCase(Locale.ROOT));
    }

    private static String statusColor(BuildingTerminalMenu.Status status) {
        // A switch expression over the enum with no default, so a new Status constant stops
        // compilation until it gets a color.
        return switch (status) {
            case READY -> "accent";
            case UNLOADED, WRONG_DIMENSION -> "warning";
            case MISSING, DENIED -> "error";
            case INCOMPLETE -> "muted";
        };
    }

    private static void fill(GuiGraphics g, float x, float y, float w, float h, int color) {
        // Converts position and size to rounded corner coordinates, as GuiGraphics.fill expects.
        g.fill(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), color);
    }

    private void small(GuiGraphics g, Component component, float x, float baseline, float w, String role,
            String alignment) {
        text(g, component, x, baseline, w, 7.5F, role, alignment);
    }

    private void label(GuiGraphics g, Component component, float x, float baseline, float w, String role) {
        text(g, component, x, baseline, w, 7.5F, role, "left");
    }

    private void text(GuiGraphics g, Component component, float x, float baseline, float w, float size,
            String role, String alignment) {
        // A throwaway layout entry that places one line by its baseline; centered() builds the
        // same entry but places it by centerY.
        OsqLayout.Entry entry = new OsqLayout.Entry();
        entry.x = x;
        entry.baseline = baseline;
        entry.w = w;
        entry.size = size;
        entry.fontId = "minecraft:default";
        entry.color = ui.layout.find("color." + role).color;
        entry.alignment = alignment;
        ui.layout.renderSingleLine(g, font, entry, component, 0, 0);
    }

    private void centered(GuiGraphics g, Component component, float x, float centerY, float w, String role) {
        centered(g, component, x, centerY, w, role, "center");
    }

    private void centered(GuiGraphics g, Component component, float x, float centerY, float w, String role,
            String alignment) {
        OsqLayout.Entry entry = new OsqLayout.Entry();
        entry.x = x;
        entry.centerY = centerY;
        entry.w = w;
        entry.size = 7.5F;
        entry.fontId = "minecraft:default";
        entry.color = ui.layout.find("color." + role).color;
        entry.alignment = alignment;
        ui.layout.renderSingleLine(g, font, entry, component, 0, 0);
    }

    private void wrapped(GuiGraphics g, Component value, float x, float y, float width) {
        for (String line : OsqFonts.wrap(font, value.getString(), DETAIL_FONT, width)) {
            small(g, Component.literal(line), x, y, width, "muted", "center");
            y += 10F;
        }
    }

    private Component ellipsize(Component component, ResourceLocation fontId, float width) {
        String value = component.getString();
        if (OsqFonts.widthF(font, value, fontId) <= width) {
            return component;
        }
        // Binary search over code points for the longest prefix that still fits with "…" appended;
        // counting code points keeps surrogate pairs together.
        int low = 0;
        int high = value.codePointCount(0, value.length());
        while (low < high) {
            // Rounding the midpoint up guarantees progress when low becomes middle. With 10 code
            // points where 6 fit: 5 fits, 8 fails, 6 fits, 7 fails, ending at 6.
            int middle = (low + high + 1) / 2;
            String candidate = value.substring(0, value.offsetByCodePoints(0, middle)) + "…";
            if (OsqFonts.widthF(font, candidate, fontId) <= width) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        // If not even one code point fits, the result is "…" alone.
        return Component.literal(value.substring(0, value.offsetByCodePoints(0, low)) + "…");
    }

    private final class RowButton extends Button {
        RowButton(OsqLayout.Entry card, Runnable action) {
            super(leftPos + Math.round(card.x), topPos + Math.round(card.y),
                    Math.round(card.w), Math.round(card.h), Component.empty(),
                    button -> action.run(), DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float pt) {
        }
    }

    /**
     * Vertical scrollbar for the directory list; supports clicking, dragging and the arrow, Home and End keys.
     */
    private final class DirectoryScrollbar extends AbstractWidget {
        /**
         * Distance from the thumb's top to the pointer at click time, kept so dragging does not
         * make the thumb jump.
         */
        private double grabOffset;

        DirectoryScrollbar(OsqLayout.Entry track) {
            super(leftPos + Math.round(track.x), topPos + Math.round(track.y),
                    Math.round(track.w), Math.round(track.h), tr("scroll_hint"));
        }

        private int thumbHeight() {
            // The thumb shrinks in proportion to the visible share, at least 12 pixels, e.g. a
            // 200-pixel track with 20 entries gives 200 * 5 / 20 = 50; with five or fewer entries
            // it fills the track.
            return Math.max(12, getHeight() * VISIBLE_ROWS / Math.max(VISIBLE_ROWS, rows.size()));
        }

        private int thumbY() {
            return getY() + (maxScroll() == 0 ? 0
                    : (int) Math.round((double) (getHeight() - thumbHeight()) * scroll / maxScroll()));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float pt) {
            fill(g, getX(), getY(), getWidth(), getHeight(), color("hair"));
            fill(g, getX(), thumbY(), getWidth(), thumbHeight(), color(active ? "accent" : "disabled"));
            if (active && isHoveredOrFocused()) {
                g.renderOutline(getX() - 1, thumbY(), getWidth() + 2, thumbHeight(), color("accent"));
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // A click inside the thumb keeps the grab point; a click on the bare track centers the
            // thumb on the pointer.
            grabOffset = mouseY >= thumbY() && mouseY < thumbY() + thumbHeight()
                    ? mouseY - thumbY() : thumbHeight() / 2D;
            scrollFromMouse(mouseY);
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
            scrollFromMouse(mouseY);
        }

        private void scrollFromMouse(double mouseY) {
            if (active) {
                // Inverse of thumbY: turns the thumb's top position back into a scroll offset and
                // lets setScroll clamp it.
                setScroll((mouseY - getY() - grabOffset) * maxScroll() / (getHeight() - thumbHeight()));
            }
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (!active) {
                return false;
            }
            switch (keyCode) {
                // Up and Down move by exactly one row height; Home and End jump to the ends.
                case GLFW.GLFW_KEY_UP -> setScroll(scroll - ROW_HEIGHT);
                case GLFW.GLFW_KEY_DOWN -> setScroll(scroll + ROW_HEIGHT);
                case GLFW.GLFW_KEY_HOME -> setScroll(0);
                case GLFW.GLFW_KEY_END -> setScroll(maxScroll());
                default -> {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
            if (active) {
                // Usage help is narrated only while there is something to scroll.
                output.add(NarratedElementType.USAGE, tr("scroll_usage"));
            }
        }
    }

}
