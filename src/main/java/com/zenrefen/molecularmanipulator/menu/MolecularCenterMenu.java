package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.AEBaseMenu;
import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** The Sequence Array controller's menu. */
public final class MolecularCenterMenu extends AEBaseMenu {
    public static final MenuType<MolecularCenterMenu> TYPE = MenuTypeBuilder.create(MolecularCenterMenu::new, MolecularCenterBlockEntity.class)
            .buildUnregistered(MolecularManipulator.id("molecular_center"));

    private MolecularCenterMenu(int id, Inventory playerInventory, MolecularCenterBlockEntity host) {
        super(TYPE, id, playerInventory, host);
    }
}
