// Stand-in for Minecraft's AbstractFurnaceBlockEntity: a furnace's input, fuel and result slots and its cook progress.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    int cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The stand-in game has no smelting recipe type, so no recipe is ever current: the furnace cannot burn and its
     * progress stays at zero.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        if (!canBurn(level.registryAccess(), null, furnace.items, furnace.items.get(2).getMaxStackSize(), furnace)) furnace.cookingProgress = 0;
    }

    /** A smelt's length in ticks. */
    private static int getTotalCookTime(Level level, AbstractFurnaceBlockEntity furnace) {
        return 200;
    }

    /** A recipe, an input and room in the result slot. */
    private static boolean canBurn(RegistryAccess registries, RecipeHolder<?> recipe, NonNullList<ItemStack> inventory, int maxStackSize,
            AbstractFurnaceBlockEntity furnace) {
        return recipe != null && !inventory.get(0).isEmpty() && inventory.get(2).getCount() < maxStackSize;
    }
}
