package com.zenrefen.molecularmanipulator.recipelock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.zenrefen.molecularmanipulator.recipelock.RecipeLocksTest.FOUNDATION;
import static com.zenrefen.molecularmanipulator.recipelock.RecipeLocksTest.load;
import static com.zenrefen.molecularmanipulator.recipelock.RecipeLocksTest.lock;
import static com.zenrefen.molecularmanipulator.recipelock.RecipeLocksTest.unlock;
import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.click;
import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.playerAt;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

/** A locked recipe in play: the vanilla stations refuse it to a player, or a machine bound to his team, until the team has the research. */
class RecipeLocksInPlayTest {
    private static final String REQUIRES = "\"" + FOUNDATION + "\"";

    /** A data pack's recipes that make a diamond of one stone. */
    private interface StoneToDiamond<I extends RecipeInput> extends Recipe<I> {
        @Override
        default boolean matches(I input, Level level) {
            return input.getItem(0).is(Items.STONE);
        }

        @Override
        default ItemStack assemble(I input, HolderLookup.Provider registries) {
            return new ItemStack(Items.DIAMOND);
        }

        @Override
        default boolean canCraftInDimensions(int width, int height) {
            return true;
        }

        @Override
        default ItemStack getResultItem(HolderLookup.Provider registries) {
            return new ItemStack(Items.DIAMOND);
        }

        @Override
        default RecipeSerializer<?> getSerializer() {
            return null;
        }
    }

    private record Craft() implements StoneToDiamond<CraftingInput>, CraftingRecipe {
    }

    private record Cut() implements StoneToDiamond<SingleRecipeInput>, StonecutterRecipe {
    }

    private record Smelt() implements StoneToDiamond<SingleRecipeInput>, SmeltingRecipe {
        @Override
        public int getCookingTime() {
            return 2;
        }
    }

    private static <T extends Recipe<?>> RecipeHolder<T> recipe(String name, T recipe) {
        return new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("molecularmanipulator_test", name), recipe);
    }

    private static void clickSlot(ServerPlayer player, int slot) {
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
    }

    @AfterEach
    void reload() {
        TestGame.get().server().reloadResources();
    }

    @Test
    void aCraftingGridRefusesALockedResultUntilTheTeamHasTheResearch() {
        RecipeHolder<Craft> craft = recipe("craft_diamond", new Craft());
        ServerLevel level = load(craft);
        ServerPlayer player = playerAt(level, new BlockPos(2300, 120, 1500), "crafter");
        // As a crafting table opens it.
        AbstractContainerMenu menu = player.containerMenu = MenuType.CRAFTING.create(1, player.getInventory());
        menu.setCarried(new ItemStack(Items.STONE));
        clickSlot(player, 1);
        assertTrue(menu.getSlot(0).getItem().is(Items.DIAMOND));

        // A data pack's lock comes in by /reload while the result is shown.
        load(lock("craft", REQUIRES, "all", craft));
        clickSlot(player, 0);
        assertTrue(menu.getCarried().isEmpty(), "the shown result is refused");
        clickSlot(player, 1);
        clickSlot(player, 1);
        assertTrue(menu.getSlot(0).getItem().isEmpty(), "the grid gives no locked result");

        unlock(level, player, FOUNDATION);
        clickSlot(player, 1);
        clickSlot(player, 1);
        clickSlot(player, 0);
        assertTrue(menu.getCarried().is(Items.DIAMOND));
        assertTrue(menu.getSlot(1).getItem().isEmpty(), "the craft used the stone");
    }

    @Test
    void aStonecutterGivesNoLockedResultUntilTheTeamHasTheResearch() {
        RecipeHolder<Cut> cut = recipe("cut_diamond", new Cut());
        ServerLevel level = load(cut, lock("cut", REQUIRES, "all", cut));
        ServerPlayer player = playerAt(level, new BlockPos(2400, 120, 1500), "cutter");
        AbstractContainerMenu menu = player.containerMenu = MenuType.STONECUTTER.create(2, player.getInventory());
        menu.setCarried(new ItemStack(Items.STONE));
        clickSlot(player, 0);
        assertTrue(menu.clickMenuButton(player, 0), "the locked recipe is listed");
        assertTrue(menu.getSlot(1).getItem().isEmpty());

        unlock(level, player, FOUNDATION);
        menu.clickMenuButton(player, 0);
        clickSlot(player, 1);
        assertTrue(menu.getCarried().is(Items.DIAMOND));
    }

    @Test
    void aFurnaceBoundToATeamSmeltsNoLockedRecipeUntilTheTeamHasTheResearch() {
        RecipeHolder<Smelt> smelt = recipe("smelt_diamond", new Smelt());
        ServerLevel level = load(smelt, lock("smelt", REQUIRES, "all", smelt));
        BlockPos pos = new BlockPos(2500, 120, 1500);
        ServerPlayer player = playerAt(level, pos, "smelter");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FURNACE));
        click(player, pos);
        var furnace = (AbstractFurnaceBlockEntity) level.getBlockEntity(pos);
        // As hoppers fill it.
        furnace.setItem(1, new ItemStack(Items.COAL));
        furnace.setItem(0, new ItemStack(Items.STONE));
        for (int tick = 0; tick < 5; tick++) level.tick();
        assertEquals(1, furnace.getItem(1).getCount(), "no fuel burnt for a locked smelt");
        assertTrue(furnace.getItem(2).isEmpty());

        unlock(level, player, FOUNDATION);
        // The input's smelt was timed while it was locked: the furnace's default 200 ticks.
        for (int tick = 0; tick < 200; tick++) level.tick();
        assertTrue(furnace.getItem(2).is(Items.DIAMOND));
    }
}
