/*
 * Popup for choosing which wireless hub the menu's block entity connects to, laid out from an OSQ
 * layout file and driven entirely by menu.wirelessState. Every control is a PanelButton whose
 * layout offset is added to the panel origin set by position(). Both render and mouseClicked first
 * call updateControls, which drops a stale selection and recomputes button activity and row labels
 * from the state. Paging, connecting and disconnecting go out through menu request methods, and
 * the refreshed state arrives on a later frame. Scrolling and keys handle paging, focus cycling
 * and closing, and every input event reports itself handled.
 */
package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.block.SequenceWirelessHubBlock;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;
import com.zenrefen.molecularmanipulator.menu.BuildingMenu;
import com.zenrefen.molecularmanipulator.menu.SequenceWirelessMenuState;
import com.zenrefen.molecularmanipulator.registry.WirelessContent;
import com.mojang.blaze3d.platform.Lighting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.glfw.GLFW;

final class SequenceWirelessPanel extends AbstractContainerEventHandler implements Renderable, NarratableEntry {
    static final int WIDTH = 280;
    static final int HEIGHT = 288;
    static final int EDGE_WIDTH = 22;
    static final int EDGE_GAP = 4;

    /**
     * Each panel loads its own OsqUi; sideButton loads a separate one.
     */
    private final OsqUi ui = loadUi();
    private final ItemStack hubIcon = new ItemStack(WirelessContent.HUB_ITEM.get());
    private final BuildingMenu menu;
    private final Font font;
    private final Runnable close;
    private final List<PanelButton> buttons = new ArrayList<>();
    /**
     * The row buttons are a subset of buttons, one per PAGE_SIZE slot, and a row's index is its
     * position on the current page.
     */
    private final List<PanelButton> rows = new ArrayList<>();
    private final PanelButton connect;
    private final PanelButton disconnect;
    private final PanelButton previous;
    private final PanelButton next;
    /**
     * Holds the selected hub id as a string, or null. Because it is stored by value, it survives
     * state refreshes until updateControls finds no matching entry on the page.
     */
    private String selected;
    /**
     * The panel's top-left corner in screen coordinates, set by position.
     */
    private int x;
    private int y;

    SequenceWirelessPanel(BuildingMenu menu, Font font, Runnable close) {
        this.menu = menu;
        this.font = font;
        this.close = close;
        // The sidebar entries are hidden here because the sidebar button is built separately by
        // sideButton.
        ui.hide(entry -> "sidebar".equals(entry.id) || "sidebar".equals(entry.ownerId));
        disconnect = add("disconnect", tr("disconnect"), menu::requestWirelessDisconnect);
        // Creation order sets the order of children() and of Tab/arrow focus cycling: disconnect,
        // then the rows, then prev, next, cancel and connect.
        for (int i = 0; i < SequenceWirelessMenuState.PAGE_SIZE; i++) {
            int row = i;
            PanelButton button = add("row" + i, Component.empty(), () -> select(row));
            button.row = i;
            rows.add(button);
        }
        previous = add("prev", Component.translatable("gui.molecularmanipulator.previous_page"), () -> changePage(-1));
        next = add("next", Component.translatable("gui.molecularmanipulator.next_page"), () -> changePage(1));
        add("cancel", tr("cancel"), close);
        connect = add("connect", tr("connect"), this::connect);
    }

    private static OsqUi loadUi() {
        return new OsqUi(OsqLayout.load(MolecularManipulator.id("osq_light/popup/wireless_selector.json")));
    }

    /**
     * The button's skin state is "active" while the supplier reports the panel open, and "normal"
     * otherwise.
     */
    static Button sideButton(int left, int top, BooleanSupplier open, Runnable action) {
        OsqUi ui = loadUi();
        Button button = ui.button("sidebar", left, top, () -> tr("title"), action);
        ui.state(button, () -> open.getAsBoolean() ? "active" : "normal");
        button.setTooltip(Tooltip.create(tr("tooltip")));
        return button;
    }

    /**
     * This must run before rendering or clicks, because buttons hold absolute positions; until
     * then the panel sits at 0,0.
     */
    void position(int left, int top) {
        x = left;
        y = top;
        for (PanelButton button : buttons) {
            button.setPosition(x + button.localX, y + button.localY);
        }
    }

    private PanelButton add(String id, Component label, Runnable action) {
        PanelButton button = new PanelButton(id, label, action);
        buttons.add(button);
        return button;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return buttons;
    }

    private void select(int row) {
        // A row past the end of a short last page is ignored.
        if (row < menu.wirelessState.entries().size()) {
            selected = menu.wirelessState.entries().get(row).binding().hubId().toString();
        }
    }

    private void connect() {
        // Connecting requires the flag set by updateControls, so a selection that is already the
        // current hub is not re-sent.
        if (selected != null && connect.active) {
            menu.requestWirelessConnect(selected);
        }
    }

    private void changePage(int offset) {
        var state = menu.wirelessState;
        // The target page is clamped to the range 0 to pages() - 1. On page 0 an offset of -1
        // clamps back to 0, so no request is sent.
        int page = Math.clamp(state.page() + offset, 0, state.pages() - 1);
        if (page != state.page()) {
            // The selection is cleared because the new page lists different entries.
            selected = null;
            menu.requestWirelessPage(page);
        }
    }

    private boolean selected(SequenceWirelessMenuState.Entry entry) {
        return entry.binding().hubId().toString().equals(selected);
    }

    private boolean current(SequenceWirelessMenuState.Entry entry) {
        var current = menu.wirelessState.current();
        // Entries are matched to the current link by whole binding equality, not by hub id alone.
        return current != null && current.binding().equals(entry.binding());
    }

    private void updateControls() {
        var state = menu.wirelessState;
        // A selection whose hub no longer appears on this page is discarded.
        if (state.entries().stream().noneMatch(this::selected)) {
            selected = null;
        }
        disconnect.active = state.canConfigure() && state.bound();
        previous.active = state.canConfigure() && state.page() > 0;
        next.active = state.canConfigure() && state.page() + 1 < state.pages();
        connect.active = state.canConfigure() && state.entries().stream()
                .anyMatch(entry -> selected(entry) && !current(entry));
        for (int i = 0; i < rows.size(); i++) {
            PanelButton button = rows.get(i);
            // Rows beyond the entry count are hidden. For example, 3 entries show rows 0 to 2.
            button.visible = i < state.entries().size();
            button.active = button.visible && state.canConfigure();
            if (!button.visible) {
                continue;
            }
            var entry = state.entries().get(i);
            // The row's message combines name, detail and status, while renderRow draws those
            // parts separately.
            button.setMessage(Component.empty().append(entry.name()).append(" ")
                    .append(detail(entry)).append(" ").append(status(entry)));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        updateControls();
        var state = menu.wirelessState;
        // The background takes the origin as arguments, while the foreground is drawn under a pose
        // translated to x,y, so it uses panel-local coordinates.
        ui.background(g, font, x, y);
        g.pose().pushPose();
        g.pose().translate(x, y, 0F);
        ui.foreground(g, font);
        g.pose().popPose();
        renderHubThumbnail(g, x + 12, y + 10);
        text(g, menu.getBlockEntity() == null ? Component.empty()
                : menu.getBlockEntity().getBlockState().getBlock().getName(),
                35F, 30F, 196F, 7.5F, ui.palette.ink3);
        // Shows the current hub's name; without one, it shows "unavailable_target" when still
        // bound, otherwise "unbound".
        Component name = state.current() != null ? state.current().name()
                : tr(state.bound() ? "unavailable_target" : "unbound");
        text(g, name, 20F, 75F, 174F, 9F, ui.palette.ink);
        // The link state's lower-cased enum name selects the translation key, and both connected
        // states use the ok colour.
        right(g, state.bound() ? Component.translatable(
                "gui.molecularmanipulator.quantum_state." + state.linkState().name()
                        .toLowerCase(Locale.ROOT)) : Component.empty(),
                260F, 54F, 148F, 7.5F, connected(state.linkState()) ? ui.palette.ok : ui.palette.ink3);
        if (state.entries().isEmpty()) {
            // With no entries, the panel shows "empty" if it can configure, "loading" while no
            // result has arrived, and "denied" otherwise.
            text(g, tr(state.canConfigure() ? "empty" : state.result().isEmpty() ? "loading" : "denied"),
                    22F, 153F, 236F, 9F, ui.palette.ink2);
            text(g, tr(state.canConfigure() ? "empty_hint" : "ownership_hint"),
                    22F, 172F, 236F, 7.5F, ui.palette.ink3);
        }
        // The page is shown 1-based, so page 0 of 3 reads as 1 of 3.
        centered(g, tr("page", state.page() + 1, state.pages()), 38F, 235F, 204F, 7.5F, ui.palette.ink3);
        text(g, tr(state.result().isEmpty() ? "hint" : "result." + state.result()),
                12F, 252F, 256F, 7.5F, ui.palette.ink3);
        for (PanelButton button : buttons) {
            button.render(g, mouseX, mouseY, partialTick);
        }
        // Only the first hovered or focused row gets a tooltip. It is lifted 20 units in z so it
        // draws over the row buttons rendered just before.
        for (int i = 0; i < state.entries().size(); i++) {
            var entry = state.entries().get(i);
            if (rows.get(i).isHoveredOrFocused()) {
                g.pose().pushPose();
                g.pose().translate(0F, 0F, 20F);
                g.renderComponentTooltip(font, List.of(entry.name(), detail(entry), status(entry)), mouseX, mouseY);
                g.pose().popPose();
                break;
            }
        }
    }

    private void renderRow(GuiGraphics g, PanelButton button, SequenceWirelessMenuState.Entry entry) {
        int top = button.localY;
        // The sprite state is chosen in priority order: disabled, then selected ("active"), then
        // hover, then normal.
        String state = !button.active ? "disabled" : selected(entry) ? "active"
                : button.isHoveredOrFocused() ? "hover" : "normal";
        var surface = button.surface;
        surface.sprite = ui.sprite("row_" + state);
        surface.x = button.getX();
        surface.y = button.getY();
        surface.w = button.getWidth();
        surface.h = button.getHeight();
        OsqLayout.drawSprite(g, surface, 0, 0);
        int ink = ui.palette.controlText("row", state, button.active);
        // The number is counted across pages: page 1, row 2 shows PAGE_SIZE + 3.
        text(g, Component.literal(Integer.toString(menu.wirelessState.page() * SequenceWirelessMenuState.PAGE_SIZE + button.row + 1)),
                20F, top + 17, 17F, 9F, ink);
        // The text helper adds the panel origin itself, but the thumbnail needs screen
        // coordinates, so x and y are added here.
        renderHubThumbnail(g, x + 42, y + top + 10);
        text(g, entry.name(), 66F, top + 13, 148F, 9F, ink);
        text(g, detail(entry), 66F, top + 28, 190F, 7.5F, ink);
        right(g, status(entry), 258F, top + 13, 39F, 7.5F, ink);
    }

    private Component status(SequenceWirelessMenuState.Entry entry) {
        // Status priority: selected wins over connected, which wins over online/offline.
        return tr(selected(entry) ? "selected" : current(entry) ? "connected"
                : entry.online() ? "online" : "offline");
    }

    private static Component detail(SequenceWirelessMenuState.Entry entry) {
        GlobalPos target = entry.binding().target();
        ResourceLocation dimension = target.dimension().location();
        // The three vanilla dimensions get translated names; any other dimension shows its raw id.
        Component dimensionName = switch (dimension.toString()) {
            case "minecraft:overworld" -> tr("overworld");
            case "minecraft:the_nether" -> tr("nether");
            case "minecraft:the_end" -> tr("end");
            default -> Component.literal(dimension.toString());
        };
        return Component.empty().append(dimensionName)
                .append("  " + target.pos().toShortString());
    }

    /**
     * Draws the hub item with the model of the online hub block state. The first flush writes out
     * pending GUI batches before the lighting changes. The +8 offsets centre a 16-pixel icon, and
     * z 150 lifts it above the panel. The negative y scale flips the model for the GUI's downward
     * y axis.
     */
    private void renderHubThumbnail(GuiGraphics g, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        BlockState state = WirelessContent.HUB.get().defaultBlockState()
                .setValue(SequenceWirelessHubBlock.ONLINE, true);
        BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
        g.flush();
        g.pose().pushPose();
        try {
            g.pose().translate(x + 8, y + 8, 150F);
            g.pose().scale(16F, -16F, 16F);
            if (model.usesBlockLight()) Lighting.setupFor3DItems(); else Lighting.setupForFlatItems();
            minecraft.getItemRenderer().render(hubIcon, ItemDisplayContext.GUI, false,
                    g.pose(), g.bufferSource(), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, model);
            // Flushing here draws the item with this lighting before the finally block resets it.
            g.flush();
        } finally {
            // The finally block restores the pose and 3D item lighting even if rendering throws.
            g.pose().popPose();
            Lighting.setupFor3DItems();
        }
    }

    private static boolean connected(MolecularCenterBlockEntity.QuantumLinkState state) {
        return state == MolecularCenterBlockEntity.QuantumLinkState.CONNECTED
                || state == MolecularCenterBlockEntity.QuantumLinkState.CONNECTED_BUILD_ONLY;
    }

    private void text(GuiGraphics g, Component value, float left, float centerY, float width, float size, int color) {
        text(g, value, left, centerY, width, size, color, "left");
    }

    private void centered(GuiGraphics g, Component value, float left, float centerY, float width, float size, int color) {
        text(g, value, left, centerY, width, size, color, "center");
    }

    private void right(GuiGraphics g, Component value, float right, float centerY, float width, float size, int color) {
        // The right edge is converted to a left edge of right - width.
        text(g, value, right - width, centerY, width, size, color, "right");
    }

    private void text(GuiGraphics g, Component value, float left, float centerY, float width, float size,
            int color, String align) {
        var entry = new OsqLayout.Entry();
        entry.x = left;
        entry.centerY = centerY;
        entry.w = width;
        entry.size = size;
        entry.fontId = Style.DEFAULT_FONT.toString();
        // The colour is passed as an 8-digit hex string, so the alpha byte is kept.
        entry.color = String.format("#%08X", color);
        entry.alignment = align;
        ui.layout.renderSingleLine(g, font, entry, value, x, y);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Controls are refreshed before dispatch so that clicks see current active flags.
        // Returning true keeps the click from reaching whatever lies behind the panel.
        updateControls();
        super.mouseClicked(mouseX, mouseY, button);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (vertical != 0) {
            // Scrolling up (positive) moves to the previous page.
            changePage(vertical > 0 ? -1 : 1);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close.run();
            return true;
        }
        if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            changePage(key == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_TAB || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
            // Focus cycles through visible, active buttons in creation order, wrapping with
            // floorMod. With nothing focused, the index is -1, so Down/Tab lands on the first
            // button and Up/Shift-Tab on floorMod(-2, n), the second-to-last.
            var focusables = buttons.stream().filter(button -> button.visible && button.active).toList();
            if (!focusables.isEmpty()) {
                int index = focusables.indexOf(getFocused());
                int step = key == GLFW.GLFW_KEY_UP
                        || (key == GLFW.GLFW_KEY_TAB && (modifiers & GLFW.GLFW_MOD_SHIFT) != 0) ? -1 : 1;
                setFocused(focusables.get(Math.floorMod(index + step, focusables.size())));
            }
            return true;
        }
        // Other keys go to the focused child, but the event is still reported handled.
        super.keyPressed(key, scan, modifiers);
        return true;
    }

    @Override
    public NarrationPriority narrationPriority() {
        return NarrationPriority.FOCUSED;
    }

    @Override
    public void updateNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, tr("title"));
        output.add(NarratedElementType.HINT, tr("hint"));
        if (getFocused() instanceof PanelButton button) {
            // The focused button's narration is nested under the panel's title and hint.
            button.updateNarration(output.nest());
        }
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.molecularmanipulator.wireless_selector." + key, args);
    }

    /**
     * Takes its geometry from the layout control with the same id and hides the layout entries
     * that control owns, so the static layout does not draw over the live button. A row of -1
     * marks a non-row button, and surface is reused on every frame by renderRow.
     */
    private final class PanelButton extends OsqUi.SkinButton {
        private final int localX;
        private final int localY;
        private final OsqLayout.Entry surface = new OsqLayout.Entry();
        private int row = -1;

        private PanelButton(String id, Component label, Runnable action) {
            // SkinButton is an inner class of OsqUi, so its constructor is invoked through this
            // panel's ui instance.
            ui.super(ui.layout.findControl(id), 0, 0, () -> label, action);
            var entry = ui.layout.findControl(id);
            localX = Math.round(entry.x);
            localY = Math.round(entry.y);
            ui.hide(value -> ui.layout.owns(entry, value));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            if (row >= 0) {
                // A row slot without an entry draws nothing.
                if (row < menu.wirelessState.entries().size()) {
                    renderRow(g, this, menu.wirelessState.entries().get(row));
                }
            } else {
                super.renderWidget(g, mouseX, mouseY, partialTick);
            }
        }
    }
}
