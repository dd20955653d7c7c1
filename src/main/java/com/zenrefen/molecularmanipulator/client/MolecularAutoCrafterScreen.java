/*
 * Screen for the molecular auto crafter: a grid of nine pattern slots, each with a config button
 * and a start/stop button, a toolbar with help, output mode and output directions, and a six-face
 * output picker page that takes the grid's place. init builds the layout through OsqUi and
 * registers widgets whose labels, states and icons are suppliers reading the menu's enabledMask,
 * outputSides and outputMode. refresh runs at the end of init and on every containerTick to sync
 * active and visible flags, tooltips and slot positions. Opening or closing the direction page
 * flips directionsOpen and calls rebuildWidgets, which runs init again so the window can be
 * resized.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.orientation.RelativeSide;
import appeng.client.gui.style.ScreenStyle;
import appeng.menu.AEBaseMenu;

import com.zenrefen.molecularmanipulator.blockentity.MolecularAutoCrafterBlockEntity;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;
import com.zenrefen.molecularmanipulator.menu.MolecularAutoCrafterMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFW;

/** Nine-slot toggles and per-slot configuration, plus output mode and output direction controls. */
public final class MolecularAutoCrafterScreen extends ResponsiveContainerScreen<MolecularAutoCrafterMenu> {
    /**
     * Pixels added to the window height, and to the y of shifted entries, while the direction page
     * is open.
     */
    private static final int DIRECTIONS_EXTRA_HEIGHT = 14;

    private OsqUi ui;
    /**
     * Survives rebuildWidgets because init only resets it when the mode is not ADJACENT.
     */
    private boolean directionsOpen;
    private final List<Button> sideButtons = new ArrayList<>();
    /**
     * Indexed by pattern slot 0 to 8, like runs below; refresh toggles their active and visible
     * flags.
     */
    private final Button[] configs = new Button[9];
    private final Button[] runs = new Button[9];
    private Button directionControl;
    private Button outputModeControl;
    /**
     * Last tooltip components applied to the output mode, direction and side buttons; refresh
     * compares against them with equals and calls setTooltip only when the text changes.
     */
    private Component outputModeTooltip;
    private Component directionTooltip;
    private final Component[] sideTooltips = new Component[6];

    public MolecularAutoCrafterScreen(MolecularAutoCrafterMenu menu, Inventory inventory, Component title, ScreenStyle style) {
        super(menu, inventory, title, style);
    }

    @Override
    protected void init() {
        // init creates new buttons, so the caches are cleared and the first refresh always sets
        // their tooltips.
        directionTooltip = null;
        outputModeTooltip = null;
        Arrays.fill(sideTooltips, null);
        // Directions only apply to adjacent output; network mode never shows the face picker.
        if (!adjacent()) {
            directionsOpen = false;
        }
        ui = new OsqUi("seq_autocrafter");
        // Runs after the new OsqUi exists and before super.init, so the enlarged image size and
        // shifted entries are in place when the base screen lays out.
        configureDirectionPage();
        super.init();
        ui.inventory(menu);
        ui.slots(menu.getPatternSlots(), "res");
        sideButtons.clear();
        // On the direction page the title band shows the direction page title instead of the block name.
        ui.text("block.molecularmanipulator.molecular_auto_crafter",
            () -> directionsOpen ? tr("output_directions") : menu.getMachine().getBlockState().getBlock().getName());
        for (int i = 0; i < 9; i++) {
            int index = i;
            // Bit index of the enabled mask is the slot index; with enabledMask 0b101, slots 1 and
            // 3 show "stop" and the others "start". Shift binds tighter than &, so 1 << index is
            // computed first.
            this.configs[i] = this.addScreenWidget(ui.button("cfg" + i, this.leftPos, this.topPos,
                () -> tr("select_slot", index + 1), () -> this.menu.requestConfig(index)));
            this.runs[i] = this.addScreenWidget(ui.button("run" + i, this.leftPos, this.topPos,
                () -> tr((this.menu.enabledMask & 1 << index) != 0 ? "stop_slot" : "start_slot", index + 1),
                () -> this.menu.requestToggle(index)));
            ui.state(this.runs[i], () -> (this.menu.enabledMask & 1 << index) != 0 ? "active" : "normal");
            ui.icon(this.runs[i], () -> (this.menu.enabledMask & 1 << index) != 0
                ? "pause"
                : "play");
        }
        var help =
            this.addScreenWidget(ui.button("tool0", this.leftPos, this.topPos, () -> tr("help"), this::openGuide));
        help.setTooltip(Tooltip.create(tr("help")));
        this.outputModeControl = this.addScreenWidget(ui.button("tool1", this.leftPos, this.topPos, this::outputModeLabel,
            this.menu::requestOutputModeToggle));
        ui.icon(outputModeControl, () -> adjacent() ? "out" : "net");
        var direction = this.addScreenWidget(ui.button("tool2", this.leftPos, this.topPos,
            () -> tr("output_directions"), this::toggleDirections));
        ui.state(direction, () -> directionsOpen ? "active" : "normal");
        this.directionControl = direction;
        for (int i = 0; i < 6; i++) {
            // OUTPUT_SIDES are relative sides; outputSide turns each into a world Direction, whose
            // 3D data value picks the bit in outputSides, e.g. UP has value 1 and tests bit 0b10.
            var side = OsqNeighborDirections.OUTPUT_SIDES[i];
            var button = addScreenWidget(ui.button(OsqNeighborDirections.IDS[i], this.leftPos, this.topPos,
                () -> OsqNeighborDirections.label(side),
                () -> this.menu.requestOutputSideToggle(outputSide(side).get3DDataValue())));
            ui.state(button, () -> (this.menu.outputSides & 1 << outputSide(side).get3DDataValue()) != 0
                ? "active" : "normal");
            ui.itemIcon(button, () -> OsqNeighborDirections.icon(this.menu.getMachine().getLevel(),
                this.menu.getMachine().getBlockPos(),
                outputSide(side)));
            this.sideButtons.add(button);
        }
        // Entries of kind "tip" are never shown, "dirs" only on the direction page, and "slots"
        // and "res" only off it; everything else stays visible.
        ui.visible = e -> {
            if ("tip".equals(e.kind)) {
                return false;
            }
            if ("dirs".equals(e.id)) {
                return this.directionsOpen;
            }
            return !"slots".equals(e.id) && !"res".equals(e.id) || !this.directionsOpen;
        };
        refresh();
    }

    /**
     * Depends on the machine's current block state, so a rotated block maps the same relative side
     * to a different world face.
     */
    private Direction outputSide(RelativeSide side) {
        return OsqNeighborDirections.worldSide(this.menu.getMachine().getBlockState(), side);
    }

    private boolean adjacent() {
        return this.menu.outputMode == MolecularAutoCrafterBlockEntity.OutputMode.ADJACENT;
    }

    private Component outputModeLabel() {
        return tr("output_mode", tr(adjacent() ? "output_adjacent" : "output_network"));
    }

    /**
     * Always starts from the layout's base size, so closing the page restores the normal height on
     * the next init.
     */
    private void configureDirectionPage() {
        /* While the direction page is open, grow the window and push the inventory and external entries down. */
        this.imageWidth = this.ui.layout.width;
        this.imageHeight = this.ui.layout.height;
        if (!directionsOpen) {
            return;
        }
        this.imageHeight += DIRECTIONS_EXTRA_HEIGHT;
        var window = this.ui.layout.find("window");
        window.h += DIRECTIONS_EXTRA_HEIGHT;
        for (var entry : this.ui.layout.draw) {
            if ("inv".equals(entry.id) || entry.external) {
                entry.y += DIRECTIONS_EXTRA_HEIGHT;
            }
        }
    }

    /**
     * Does nothing in network mode, where the direction button is also inactive.
     */
    private void toggleDirections() {
        if (adjacent()) {
            this.directionsOpen = !this.directionsOpen;
            rebuildWidgets();
        }
    }

    private void openGuide() {
        OsqGuide.open("molecular_auto_crafter");
    }

    /**
     * Called every tick; it may rebuild the widgets, in which case it returns at once because the
     * rebuilt init calls refresh again.
     */
    private void refresh() {
        boolean adjacent = adjacent();
        // Leaving ADJACENT mode closes the direction page.
        if (!adjacent && this.directionsOpen) {
            this.directionsOpen = false;
            rebuildWidgets();
            return;
        }
        this.directionControl.active = adjacent;
        // Explain *why* it is greyed out — in NETWORK mode there are no faces to pick.
        var directionHint = tr(adjacent ? "output_directions_hint" : "directions_network_hint");
        if (!directionHint.equals(this.directionTooltip)) {
            this.directionControl.setTooltip(Tooltip.create(directionHint));
            this.directionTooltip = directionHint;
        }
        // The output mode tooltip shows the current mode and a hint; it is only rebuilt when it changes.
        var tooltip = outputModeLabel().copy().append("\n").append(tr("output_mode_hint"));
        if (!tooltip.equals(this.outputModeTooltip)) {
            this.outputModeControl.setTooltip(Tooltip.create(tooltip));
            this.outputModeTooltip = tooltip;
        }
        // sideButtons holds the six face buttons in OUTPUT_SIDES order, so index i matches
        // OUTPUT_SIDES[i] and sideTooltips[i].
        for (int i = 0; i < this.sideButtons.size(); i++) {
            var button = this.sideButtons.get(i);
            button.visible = this.directionsOpen;
            if (this.directionsOpen) {
                var side = OsqNeighborDirections.OUTPUT_SIDES[i];
                // Tooltip includes the resolved world side, not just the relative name.
                var hint = OsqNeighborDirections.tooltip(this.menu.getMachine().getLevel(),
                    this.menu.getMachine().getBlockPos(), side, outputSide(side), this.menu.outputSides);
                if (!hint.equals(this.sideTooltips[i])) {
                    button.setTooltip(Tooltip.create(hint));
                    this.sideTooltips[i] = hint;
                }
            }
        }
        // Config and run buttons are usable only when the matching pattern slot holds an item.
        for (int i = 0; i < 9; i++) {
            boolean present = this.menu.getPatternSlots().get(i).hasItem();
            this.runs[i].active = present;
            this.configs[i].active = present;
            this.configs[i].visible = this.runs[i].visible = !this.directionsOpen;
        }
        // Reposition the pattern slots every tick; move them off-screen while the direction page is open.
        ui.slots(menu.getPatternSlots(), "res");
        if (this.directionsOpen) {
            for (var slot : this.menu.getPatternSlots()) {
                // Far outside the window, so hidden pattern slots can't be hovered or clicked
                // while the picker covers them.
                slot.x = -1000;
                slot.y = -1000;
            }
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        refresh();
    }

    /**
     * Package-private read access to the page state.
     */
    boolean directionsOpen() {
        return directionsOpen;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // An open wireless panel handles keys, including Escape, itself.
        if (wirelessPanelOpen()) {
            return super.keyPressed(key, scanCode, modifiers);
        }
        // Escape first closes the direction page and is consumed; a second Escape reaches super
        // and closes the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && this.directionsOpen) {
            this.directionsOpen = false;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    /**
     * Right-clicking a pattern slot requests the same pattern configuration as pressing its config button.
     */
    @Override
    protected void slotClicked(Slot slot, int slotIdx, int mouseButton, ClickType type) {
        // indexOf is -1 for player inventory slots, which fall through to normal handling.
        int i = this.menu.getPatternSlots().indexOf(slot);
        // Button 1 is the right mouse button; only a plain pickup click opens configuration.
        if (i >= 0 && mouseButton == 1 && type == ClickType.PICKUP) {
            this.menu.requestConfig(i);
            return;
        }
        super.slotClicked(slot, slotIdx, mouseButton, type);
    }

    public void drawBG(GuiGraphics g, int x, int y, int mx, int my, float pt) {
        // Skips drawing until init has created the ui.
        if (ui != null) {
            ui.background(g, this.font, x, y);
        }
    }

    public void drawFG(GuiGraphics g, int ox, int oy, int mx, int my) {
        if (ui != null) {
            ui.foreground(g, this.font);
        }
    }

    /**
     * Prefixes every key, so tr("help") looks up "gui.molecularmanipulator.auto_craft_help" with
     * the given format arguments.
     */
    private static Component tr(String key, Object... args) {
        return OsqUi.tr("gui.molecularmanipulator.auto_craft_" + key, args);
    }
}
