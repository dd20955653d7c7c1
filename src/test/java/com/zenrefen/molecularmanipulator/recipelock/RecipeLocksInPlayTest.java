/*
 * Tests recipe locks that need FOUNDATION, using small recipes that turn one stone into a diamond
 * for the crafting table, the stonecutter and the furnace. The load and lock helpers install the
 * recipes and their locks. The tests then drive vanilla menus by slot clicks, a furnace by level
 * ticks, and AE2 providers by direct pattern pushes. Each test checks the refusal, then unlocks
 * the team and checks success. The pattern test also shows that the unowned machine is refused
 * until it is bound. After each test the server reloads its resources, so the next test starts
 * from the packs on disk.
 */
package com.zenrefen.molecularmanipulator.recipelock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.ids.AEComponents;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.EncodedCraftingPattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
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

/** A locked recipe in play: vanilla stations and AE2 machines refuse it to a player, or a machine bound to his team, until the team has the research. */
class RecipeLocksInPlayTest {
    /**
     * The FOUNDATION id wrapped in JSON quotes, as the lock helper's requirement value.
     */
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

    /**
     * Each record joins the stone-to-diamond defaults with one vanilla station's recipe interface,
     * which fixes the input type that station uses.
     */
    private record Craft() implements StoneToDiamond<CraftingInput>, CraftingRecipe {
    }

    private record Cut() implements StoneToDiamond<SingleRecipeInput>, StonecutterRecipe {
    }

    private record Smelt() implements StoneToDiamond<SingleRecipeInput>, SmeltingRecipe {
        @Override
        public int getCookingTime() {
            // Only a smelt timed while the recipe is unlocked uses this 2; the furnace test relies
            // on the locked one getting the default instead.
            return 2;
        }
    }

    private static <T extends Recipe<?>> RecipeHolder<T> recipe(String name, T recipe) {
        return new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("molecularmanipulator_test", name), recipe);
    }

    private static void clickSlot(ServerPlayer player, int slot) {
        // A PICKUP click with button 0 is a left click: it takes the slot's stack, or puts down
        // the carried one.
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
        // Slot 0 is the result slot, so slot 1 is the first grid slot.
        clickSlot(player, 1);
        assertTrue(menu.getSlot(0).getItem().is(Items.DIAMOND));

        // A data pack's lock comes in by /reload while the result is shown.
        load(lock("craft", REQUIRES, "all", craft));
        // Clicking the result slot must hand over nothing, even though the result was computed
        // before the lock arrived.
        clickSlot(player, 0);
        assertTrue(menu.getCarried().isEmpty(), "the shown result is refused");
        // Taking the stone out and putting it back forces the grid to recompute its result under
        // the lock.
        clickSlot(player, 1);
        clickSlot(player, 1);
        assertTrue(menu.getSlot(0).getItem().isEmpty(), "the grid gives no locked result");

        unlock(level, player, FOUNDATION);
        // The same pick-up and put-back recomputes the result after the unlock, then the result is
        // taken.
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
        // Slot 0 is the cutter's input and slot 1 is its result. Button 0 selects the first listed
        // recipe.
        AbstractContainerMenu menu = player.containerMenu = MenuType.STONECUTTER.create(2, player.getInventory());
        menu.setCarried(new ItemStack(Items.STONE));
        clickSlot(player, 0);
        assertTrue(menu.clickMenuButton(player, 0), "the locked recipe is listed");
        assertTrue(menu.getSlot(1).getItem().isEmpty());

        unlock(level, player, FOUNDATION);
        // Selecting the recipe again recomputes the result now that the team has the research.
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
        // Placed by the player, so the furnace is bound to his team.
        place(player, pos, Items.FURNACE);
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

    @Test
    void aPatternProviderAndAnAssemblerRefuseALockedPatternsPushForAnUnownedMachine() {
        RecipeHolder<Craft> craft = recipe("assemble_diamond", new Craft());
        ServerLevel level = load(craft, lock("assemble", REQUIRES, "all", craft));
        BlockPos unownedProvider = new BlockPos(2600, 120, 1500);
        // Three blocks east, so the two provider-and-assembler pairs do not touch.
        BlockPos unownedAssembler = unownedProvider.east(3);
        ServerPlayer owner = playerAt(level, unownedProvider, "assembler");
        // The owner already has the research, so any refusal below comes from a machine not being
        // bound to his team.
        unlock(level, owner, FOUNDATION);
        // An unowned provider beside the owner's assembler, and the owner's provider beside an unowned assembler.
        level.setBlockAndUpdate(unownedProvider, AEBlocks.PATTERN_PROVIDER.defaultBlockState());
        place(owner, unownedProvider.above(), AEBlocks.MOLECULAR_ASSEMBLER.asItem());
        place(owner, unownedAssembler.below(), AEBlocks.PATTERN_PROVIDER.asItem());
        level.setBlockAndUpdate(unownedAssembler, AEBlocks.MOLECULAR_ASSEMBLER.defaultBlockState());
        ItemStack encoded = AEItems.CRAFTING_PATTERN.stack();
        // The pattern points at the locked crafting recipe by the recipe's id.
        encoded.set(AEComponents.ENCODED_CRAFTING_PATTERN, new EncodedCraftingPattern(craft.id()));
        IPatternDetails pattern = PatternDetailsHelper.decodePattern(encoded, level);

        assertFalse(push(level, unownedProvider, pattern), "the unowned provider refuses");
        // This pushes through the owner's provider below, so the refusal comes from the unowned
        // assembler above it.
        assertFalse(push(level, unownedAssembler.below(), pattern), "the unowned assembler refuses");

        // The owner binds both to his team, sneaking with an empty hand.
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The sneak flag is left on, as this test ends after these pushes.
        owner.setShiftKeyDown(true);
        click(owner, unownedProvider);
        click(owner, unownedAssembler);
        assertTrue(push(level, unownedProvider, pattern));
        assertTrue(push(level, unownedAssembler.below(), pattern));
    }

    private static void place(ServerPlayer player, BlockPos pos, Item item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        click(player, pos);
    }

    /** As the grid's crafting CPU pushes a pattern with its inputs to a provider offering it. */
    private static boolean push(ServerLevel level, BlockPos provider, IPatternDetails pattern) {
        // One stone, the single input that the stone-to-diamond crafting recipe needs.
        KeyCounter stone = new KeyCounter();
        stone.add(AEItemKey.of(Items.STONE), 1);
        // The result is whether the provider's logic accepted the push.
        return ((PatternProviderBlockEntity) level.getBlockEntity(provider)).getLogic().pushPattern(pattern, new KeyCounter[] {stone});
    }
}
