/*
 * Links the auto crafter's screen to the machine on the server. Screen buttons call the request
 * methods, which on the client send a named client action; the handlers registered in the
 * constructor then run on the server and change the machine or the pattern slots. On the server,
 * broadcastChanges copies the machine's enabled mask, output sides and output mode into the
 * GuiSync fields, which AE2 sends to the client for the screen to read.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.MolecularAutoCrafterBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The Molecular Auto Crafter's menu: its nine pattern slots, their run state and its output. */
public final class MolecularAutoCrafterMenu extends BuildingMenu {
    /**
     * Client action names; the request methods and the registered handlers must use the same
     * strings.
     */
    private static final String CONFIG = "auto_craft_config";
    private static final String TOGGLE = "auto_craft_toggle";
    private static final String OUTPUT_MODE = "auto_craft_output_mode";
    private static final String OUTPUT_SIDE = "auto_craft_output_side";
    public static final MenuType<MolecularAutoCrafterMenu> TYPE = MenuTypeBuilder
            .create(MolecularAutoCrafterMenu::new, MolecularAutoCrafterBlockEntity.class)
            .buildUnregistered(MolecularManipulator.id("molecular_auto_crafter"));

    /**
     * Copied from the machine on every server broadcast; 0 on the client until the first sync.
     */
    @GuiSync(0)
    public int enabledMask;
    @GuiSync(1)
    public int outputSides;
    @GuiSync(2)
    public MolecularAutoCrafterBlockEntity.OutputMode outputMode = MolecularAutoCrafterBlockEntity.OutputMode.NETWORK;
    private final MolecularAutoCrafterBlockEntity machine;
    private final List<Slot> patternSlots = new ArrayList<>();

    private MolecularAutoCrafterMenu(int id, Inventory playerInventory, MolecularAutoCrafterBlockEntity machine) {
        super(TYPE, id, playerInventory, machine);
        this.machine = machine;
        for (int slot = 0; slot < MolecularAutoCrafterBlockEntity.PATTERN_SLOTS; slot++) {
            // Slot i of patternSlots wraps slot i of the machine's pattern inventory, so screen
            // indices and machine indices agree.
            patternSlots.add(addSlot(new Slot(machine.getPatterns().toContainer(), slot, 0, 0)));
        }
        createPlayerInventorySlots(playerInventory);
        // These handlers run on the server when a matching client action arrives.
        registerClientAction(CONFIG, Integer.class, this::configure);
        registerClientAction(TOGGLE, Integer.class, machine::toggleSlot);
        registerClientAction(OUTPUT_MODE, machine::toggleOutputMode);
        registerClientAction(OUTPUT_SIDE, Integer.class, machine::toggleOutputSide);
    }

    public List<Slot> getPatternSlots() {
        return patternSlots;
    }

    public MolecularAutoCrafterBlockEntity getMachine() {
        return machine;
    }

    public void requestConfig(int slot) {
        // Does nothing on the server.
        if (isClientSide()) sendClientAction(CONFIG, slot);
    }

    public void requestToggle(int slot) {
        if (isClientSide()) sendClientAction(TOGGLE, slot);
    }

    public void requestOutputModeToggle() {
        if (isClientSide()) sendClientAction(OUTPUT_MODE);
    }

    /** direction is the world direction's 3D data value. */
    public void requestOutputSideToggle(int direction) {
        if (isClientSide()) sendClientAction(OUTPUT_SIDE, direction);
    }

    /** Sets up a slot with the pattern in hand, taking back the one it held. */
    private void configure(Integer slot) {
        // The index comes from the client, so it is checked before use.
        if (slot < 0 || slot >= patternSlots.size()) return;
        ItemStack held = getCarried();
        // Swaps hand and slot: holding pattern A over a slot with B leaves B in hand and A in the
        // slot; an empty hand takes the pattern out.
        setCarried(patternSlots.get(slot).getItem());
        patternSlots.get(slot).set(held);
    }

    @Override
    public void broadcastChanges() {
        // Only the server reads the machine; the client gets these values through GuiSync.
        if (isServerSide()) {
            enabledMask = machine.getEnabledMask();
            outputSides = machine.getOutputSides();
            outputMode = machine.getOutputMode();
        }
        // Called after the fields are set, so this broadcast carries the new values.
        super.broadcastChanges();
    }
}
