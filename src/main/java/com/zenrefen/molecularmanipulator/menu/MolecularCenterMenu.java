/*
 * Gives the Sequence Array controller's block entity its menu type and lets the client change the
 * structure's effect level. requestMachineEffect sends the level as a client action, which
 * MachineEffectMenuAccess.apply handles on the server for this host.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** The Sequence Array controller's menu. */
public final class MolecularCenterMenu extends BuildingMenu {
    public static final MenuType<MolecularCenterMenu> TYPE = MenuTypeBuilder.create(MolecularCenterMenu::new, MolecularCenterBlockEntity.class)
            .buildUnregistered(MolecularManipulator.id("molecular_center"));

    private MolecularCenterMenu(int id, Inventory playerInventory, MolecularCenterBlockEntity host) {
        super(TYPE, id, playerInventory, host);
        // Runs on the server when the client's effect action arrives.
        registerClientAction(MachineEffectMenuAccess.ACTION, Integer.class, level -> MachineEffectMenuAccess.apply(this, host, level));
    }

    /** Sets the structure's effect level, or INHERIT for the client's own setting. */
    public void requestMachineEffect(int level) {
        if (isClientSide()) sendClientAction(MachineEffectMenuAccess.ACTION, level);
    }
}
