/*
 * Gives the Molecular Manipulator's block entity its menu type; BuildingMenu does the work, and
 * this class only supplies TYPE and the host.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.MolecularManipulatorBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** The Molecular Manipulator's menu. */
public final class MolecularManipulatorMenu extends BuildingMenu {
    /**
     * buildUnregistered leaves registering TYPE to the caller.
     */
    public static final MenuType<MolecularManipulatorMenu> TYPE = MenuTypeBuilder.create(MolecularManipulatorMenu::new, MolecularManipulatorBlockEntity.class)
            .buildUnregistered(MolecularManipulator.id("molecular_manipulator"));

    private MolecularManipulatorMenu(int id, Inventory playerInventory, MolecularManipulatorBlockEntity host) {
        super(TYPE, id, playerInventory, host);
    }
}
