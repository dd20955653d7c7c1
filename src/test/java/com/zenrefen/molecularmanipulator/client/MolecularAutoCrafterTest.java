/*
 * Builds an auto crafter on a powered grid whose drive holds three diamonds and three stone, and
 * checks where its crafts land. Slot 0 gets a crafting pattern for a test recipe that turns one
 * diamond and one stone into two obsidian. The recipe is put into the server's recipe manager
 * before any pattern refers to it. crafter sets the player and level fields that ticks and the
 * assertions use, so each test calls it first. A full run is three crafts: 6 obsidian, no diamonds
 * and no stone left.
 */
package com.zenrefen.molecularmanipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import appeng.api.config.Actionable;
import appeng.api.ids.AEComponents;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.EncodedCraftingPattern;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.MolecularAutoCrafterBlockEntity;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The auto crafter crafts its running slots' patterns from its grid's storage into the grid or the chosen sides. */
public class MolecularAutoCrafterTest {
    private static final ResourceLocation RECIPE = ResourceLocation.fromNamespaceAndPath("molecularmanipulator_test", "obsidian");
    private static final AEItemKey DIAMOND = AEItemKey.of(Items.DIAMOND);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);
    private static final AEItemKey OBSIDIAN = AEItemKey.of(Items.OBSIDIAN);

    /** A data pack's shapeless recipe: a diamond and a stone make two obsidian. */
    private record Obsidian() implements CraftingRecipe {
        @Override
        public boolean matches(CraftingInput input, Level level) {
            return false;
        }

        @Override
        public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
            // Each craft yields two obsidian, so the three diamond and stone pairs make 6.
            return new ItemStack(Items.OBSIDIAN, 2);
        }

        /**
         * Any grid of at least two cells fits: 2 by 1 gives 2 and passes, 1 by 1 gives 1 and
         * fails.
         */
        @Override
        public boolean canCraftInDimensions(int width, int height) {
            return width * height >= 2;
        }

        @Override
        public ItemStack getResultItem(HolderLookup.Provider registries) {
            return new ItemStack(Items.OBSIDIAN, 2);
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return null;
        }

        @Override
        public NonNullList<Ingredient> getIngredients() {
            // NonNullList.of takes the fill value first, so Ingredient.EMPTY is not an entry: the
            // list is the diamond and the stone.
            return NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.DIAMOND), Ingredient.of(Items.STONE));
        }
    }

    /** Adds the recipe to the game's recipes once. */
    @BeforeAll
    static void addRecipe() {
        var manager = TestGame.get().server().getRecipeManager();
        // Returns early when the key is known, so the @BeforeAll run and every obsidianPattern
        // call add the recipe only once.
        if (manager.byKey(RECIPE).isPresent()) return;
        // replaceRecipes takes the whole set, so the existing recipes are copied in and the new
        // one is appended.
        var recipes = new ArrayList<RecipeHolder<?>>(manager.getRecipes());
        recipes.add(new RecipeHolder<>(RECIPE, new Obsidian()));
        manager.replaceRecipes(recipes);
    }

    /** A crafting pattern encoded with the recipe, which is added to the game's recipes first. */
    public static ItemStack obsidianPattern() {
        // Calls addRecipe first, so the recipe exists even when this runs before this class's
        // @BeforeAll.
        addRecipe();
        ItemStack pattern = AEItems.CRAFTING_PATTERN.stack();
        // The encoded pattern holds only the recipe's id.
        pattern.set(AEComponents.ENCODED_CRAFTING_PATTERN, new EncodedCraftingPattern(RECIPE));
        return pattern;
    }

    /**
     * Set by crafter and read by ticks and the tests; as instance fields they belong to each
     * test's own instance.
     */
    private ServerPlayer player;
    private ServerLevel level;

    /** A crafter with a drive of three diamonds and three stone beside it on a powered grid, its pattern in slot 0. */
    private MolecularAutoCrafterBlockEntity crafter(String name, BlockPos pos) {
        player = MachineScreensTest.player(name);
        level = player.serverLevel();
        MachineScreensTest.place(player, ModContent.MOLECULAR_AUTO_CRAFTER.get(), pos);
        // The drive goes east of the crafter, and the cell is put in by using it on the drive as a
        // player would.
        level.setBlockAndUpdate(pos.east(), AEBlocks.DRIVE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AEItems.ITEM_CELL_1K));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.east()), Direction.UP, pos.east(), false));
        for (int tick = 0; tick < 2; tick++) level.tick();
        var machine = (MolecularAutoCrafterBlockEntity) level.getBlockEntity(pos);
        var grid = machine.getMainNode().getGrid();
        // 10,000 units of power, then the drive is stocked through the grid's storage as the
        // player.
        grid.getEnergyService().injectPower(10000, Actionable.MODULATE);
        storage(machine).insert(DIAMOND, 3, Actionable.MODULATE, IActionSource.ofPlayer(player));
        storage(machine).insert(STONE, 3, Actionable.MODULATE, IActionSource.ofPlayer(player));

        // The player opens the crafter and sets slot 0 up with the pattern on the cursor.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        // The pattern goes on the cursor, then requestConfig(0) sets slot 0 up with it; the slot
        // starts paused, as the first test's 5 ticks show.
        player.containerMenu.setCarried(obsidianPattern());
        screen().getMenu().requestConfig(0);
        return machine;
    }

    private static MolecularAutoCrafterScreen screen() {
        return (MolecularAutoCrafterScreen) Minecraft.getInstance().screen;
    }

    private static MEStorage storage(MolecularAutoCrafterBlockEntity machine) {
        return machine.getMainNode().getGrid().getStorageService().getInventory();
    }

    private void ticks(int count) {
        for (int tick = 0; tick < count; tick++) level.tick();
    }

    @Test
    void aRunningSlotCraftsItsPatternIntoTheGridAndAPausedOneNothing() {
        MolecularAutoCrafterBlockEntity machine = crafter("grid crafter", new BlockPos(3200, 64, -3200));
        // Five ticks with slot 0 paused craft nothing: 3 diamonds stay and no obsidian appears.
        ticks(5);
        assertEquals(3, storage(machine).getAvailableStacks().get(DIAMOND));
        assertEquals(0, storage(machine).getAvailableStacks().get(OBSIDIAN));

        // Toggling slot 0 starts it; three crafts use all 3 diamonds and 3 stone and store 6
        // obsidian.
        screen().getMenu().requestToggle(0);
        ticks(5);
        var stored = storage(machine).getAvailableStacks();
        assertEquals(6, stored.get(OBSIDIAN));
        assertEquals(0, stored.get(DIAMOND));
        assertEquals(0, stored.get(STONE));
    }

    @Test
    void inAdjacentModeTheOutputsGoToTheEnabledSidesInventoryAndAFullOneLeavesTheInputs() {
        BlockPos pos = new BlockPos(3200, 64, -3240);
        MolecularAutoCrafterBlockEntity machine = crafter("side crafter", pos);
        level.setBlockAndUpdate(pos.west(), Blocks.CHEST.defaultBlockState());
        var chest = (ChestBlockEntity) level.getBlockEntity(pos.west());
        // Every chest slot holds 64 stone, so the chest can take no obsidian.
        for (int slot = 0; slot < chest.getContainerSize(); slot++) chest.setItem(slot, new ItemStack(Items.STONE, 64));
        // Output goes to adjacent mode, the west side is enabled by its 3D data value, and slot 0
        // is started.
        screen().getMenu().requestOutputModeToggle();
        screen().getMenu().requestOutputSideToggle(Direction.WEST.get3DDataValue());
        screen().getMenu().requestToggle(0);

        // While the chest is full nothing is crafted, so the grid keeps 3 diamonds and 3 stone.
        ticks(30);
        assertEquals(3, storage(machine).getAvailableStacks().get(DIAMOND));
        assertEquals(3, storage(machine).getAvailableStacks().get(STONE));

        chest.clearContent();
        ticks(30);
        // Once emptied, the chest's first slot gets all 6 obsidian, and the grid keeps none.
        assertEquals(6, chest.getItem(0).getCount(), chest.getItem(0).toString());
        assertEquals(Items.OBSIDIAN, chest.getItem(0).getItem());
        assertEquals(0, storage(machine).getAvailableStacks().get(DIAMOND));
        assertEquals(0, storage(machine).getAvailableStacks().get(OBSIDIAN));
    }

    @Test
    void aCraftingPatternStillCraftsAfterTheWorldIsSavedAndLoaded() {
        BlockPos pos = new BlockPos(3200, 64, -3280);
        MolecularAutoCrafterBlockEntity machine = crafter("reloaded crafter", pos);
        // Slot 0 is started before saving, so its running state must survive the reload for any
        // craft to happen.
        screen().getMenu().requestToggle(0);

        // Saved, its chunk unloaded, then read back from the saved tag as the chunk loads again.
        var registries = level.registryAccess();
        // saveWithFullMetadata writes the id and position with the data, which loadStatic needs to
        // build a new block entity.
        var saved = machine.saveWithFullMetadata(registries);
        machine.onChunkUnloaded();
        // The reloaded block entity replaces the old one at pos, and the checks go through it.
        level.setBlockEntity(BlockEntity.loadStatic(pos, machine.getBlockState(), saved, registries));
        ticks(5);
        var loaded = (MolecularAutoCrafterBlockEntity) level.getBlockEntity(pos);
        // Five ticks after loading, the reloaded crafter has stored all 6 obsidian in the grid.
        assertEquals(6, storage(loaded).getAvailableStacks().get(OBSIDIAN));
    }
}
