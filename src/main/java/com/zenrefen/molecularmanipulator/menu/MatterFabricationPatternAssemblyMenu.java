/*
 * Gives a Fabrication Well pattern assembly's block entity its menu type; BuildingMenu does the
 * work, and this class only supplies TYPE and the host.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPatternAssemblyBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** A Fabrication Well pattern assembly's menu. */
public final class MatterFabricationPatternAssemblyMenu extends BuildingMenu {
    /**
     * AE2's MenuTypeBuilder opens it for hosts of this block entity class; buildUnregistered
     * leaves registering TYPE to the caller, and the id must stay unique.
     */
    public static final MenuType<MatterFabricationPatternAssemblyMenu> TYPE = MenuTypeBuilder.create(MatterFabricationPatternAssemblyMenu::new, MatterFabricationPatternAssemblyBlockEntity.class)
            .buildUnregistered(MolecularManipulator.id("matter_fabrication_pattern_assembly"));

    private MatterFabricationPatternAssemblyMenu(int id, Inventory playerInventory, MatterFabricationPatternAssemblyBlockEntity host) {
        super(TYPE, id, playerInventory, host);
    }
}
