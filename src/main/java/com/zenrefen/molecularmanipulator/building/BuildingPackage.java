/*
 * Stores folded-building state as one compound under a single key in a package item's custom data,
 * and reads it back. Every reader goes through data(), which gives an empty compound for any other
 * item or a missing key, so type, archive and reservation return null instead of failing. data()
 * hands back a copy, so every writer reads the compound, changes one field and writes the whole
 * compound back through set(), which keeps fields written earlier. fresh() starts a package with
 * its type and template version, sealed() adds an archive id and block count, and
 * reserve()/clearReservation() toggle the reservation id that blocksClick() checks.
 */
package com.zenrefen.molecularmanipulator.building;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Reads and writes the folded building data stored in a package item's custom data. */
public final class BuildingPackage {
    private static final String KEY = "folded_building";
    private BuildingPackage() {}

    public static CompoundTag data(ItemStack stack) {
        // Non-package stacks yield an empty compound, so every accessor sees missing keys rather
        // than another item's data.
        if (!stack.is(ModContent.FOLDED_BUILDING_PACKAGE.get())) return new CompoundTag();
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getCompound(KEY);
    }
    public static BuildingType type(ItemStack stack) {
        // A missing type key reads as an empty string, which byId rejects; the exception becomes
        // null so callers only test for null.
        try { return BuildingType.byId(data(stack).getString("type")); }
        catch (IllegalArgumentException ignored) { return null; }
    }
    public static UUID archive(ItemStack stack) {
        CompoundTag data = data(stack);
        return data.hasUUID("archive") ? data.getUUID("archive") : null;
    }
    public static UUID reservation(ItemStack stack) {
        CompoundTag data = data(stack);
        return data.hasUUID("reservation") ? data.getUUID("reservation") : null;
    }

    /**
     * Blocks the click when a reserved package would be touched in any of three ways: the clicked
     * slot, the stack on the cursor, or, for a SWAP click, the player-inventory slot whose index
     * arrives in button. The bounds checks stop out-of-range ids or buttons from indexing slots.
     */
    public static boolean blocksClick(Player player, AbstractContainerMenu menu, int id,
            int button, ClickType click) {
        if (id >= 0 && id < menu.slots.size() && reservation(menu.getSlot(id).getItem()) != null) {
            return true;
        }
        return reservation(menu.getCarried()) != null || (click == ClickType.SWAP
                && button >= 0 && button < player.getInventory().getContainerSize()
                && reservation(player.getInventory().getItem(button)) != null);
    }

    public static ItemStack fresh(BuildingType type) {
        ItemStack stack = new ItemStack(ModContent.FOLDED_BUILDING_PACKAGE.get());
        CompoundTag data = new CompoundTag();
        data.putString("type", type.id);
        data.putInt("template", BuildingType.TEMPLATE_VERSION);
        set(stack, data);
        return stack;
    }

    /**
     * Builds on fresh() so a sealed package also carries type and template version; data() then
     * re-reads that compound from the new stack.
     */
    public static ItemStack sealed(BuildingType type, UUID archive, int blocks) {
        ItemStack stack = fresh(type);
        CompoundTag data = data(stack);
        data.putUUID("archive", archive);
        data.putInt("blocks", blocks);
        set(stack, data);
        return stack;
    }

    /**
     * Read, change, write back, so type, archive and block count survive.
     */
    public static void reserve(ItemStack stack, UUID recipe) {
        CompoundTag data = data(stack); data.putUUID("reservation", recipe); set(stack, data);
    }
    public static void clearReservation(ItemStack stack) {
        CompoundTag data = data(stack); data.remove("reservation"); set(stack, data);
    }
    /**
     * The whole KEY entry is replaced by the given compound, so callers must pass the complete
     * compound they got from data().
     */
    private static void set(ItemStack stack, CompoundTag data) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(KEY, data));
    }
}
