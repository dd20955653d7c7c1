/*
 * Gives a Fabrication Well port's block entity its menu type; BuildingMenu does the work, and this
 * class only supplies TYPE and the host.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPortBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** A Fabrication Well port's menu. */
public final class MatterFabricationPortMenu extends BuildingMenu {
    /**
     * AE2's MenuTypeBuilder opens it for hosts of this block entity class; buildUnregistered
     * leaves registering TYPE to the caller.
     */
    public static final MenuType<MatterFabricationPortMenu> TYPE = MenuTypeBuilder.create(MatterFabricationPortMenu::new, MatterFabricationPortBlockEntity.class)
            .buildUnregistered(MolecularManipulator.id("matter_fabrication_port"));

    private MatterFabricationPortMenu(int id, Inventory playerInventory, MatterFabricationPortBlockEntity host) {
        super(TYPE, id, playerInventory, host);
    }
}
