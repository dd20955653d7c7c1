/*
 * Gives the Omni Computation core's block entity its menu type; BuildingMenu does the work, and
 * this class only supplies TYPE and the host.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** The Omni Computation core's menu. */
public final class OmniComputationMenu extends BuildingMenu {
    /**
     * buildUnregistered leaves registering TYPE to the caller.
     */
    public static final MenuType<OmniComputationMenu> TYPE = MenuTypeBuilder.create(OmniComputationMenu::new, OmniComputationCoreBlockEntity.class)
            .buildUnregistered(MolecularManipulator.id("omni_computation"));

    private OmniComputationMenu(int id, Inventory playerInventory, OmniComputationCoreBlockEntity host) {
        super(TYPE, id, playerInventory, host);
    }
}
