/*
 * Gives the Fabrication Well controller's block entity its menu type; BuildingMenu does the work,
 * and this class only supplies TYPE and the host.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** The Fabrication Well controller's menu. */
public final class MatterFabricationMenu extends BuildingMenu {
    /**
     * AE2's MenuTypeBuilder opens it for hosts of this block entity class; buildUnregistered
     * leaves registering TYPE to the caller.
     */
    public static final MenuType<MatterFabricationMenu> TYPE = MenuTypeBuilder.create(MatterFabricationMenu::new, MatterFabricationBlockEntity.class)
            .buildUnregistered(MolecularManipulator.id("matter_fabrication"));

    private MatterFabricationMenu(int id, Inventory playerInventory, MatterFabricationBlockEntity host) {
        super(TYPE, id, playerInventory, host);
    }
}
