/*
 * Checks that recipe-lock declarations decode from recipe JSON and then decide whether AE2
 * inscriber recipes may run, for a player or for a machine, based on the research a team has
 * unlocked. Locks reach the shared running server in two ways: load() swaps the recipe manager's
 * contents in place, and a world data pack is read by reloadResources. unlock() grants research by
 * writing to the level's StarComputationResearchData under the player's team. Every test ends with
 * a resource reload, so locks added by one test never reach the next, and each test uses its own
 * coordinates and player name.
 */
package com.zenrefen.molecularmanipulator.recipelock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationResearchData;

import appeng.api.config.Actionable;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.recipes.handlers.InscriberRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;

public class RecipeLocksTest {
    /**
     * These ids are the nodes the lock JSON names as "molecularmanipulator:foundation" and
     * "molecularmanipulator:material", so unlocking FOUNDATION satisfies a lock that requires that
     * string.
     */
    static final ResourceLocation FOUNDATION = MolecularManipulator.id("foundation");
    private static final ResourceLocation MATERIAL = MolecularManipulator.id("material");
    /**
     * PRINT and LOGIC are the same stone-to-diamond recipe under different ids. Locks match by
     * recipe id, so a lock on one leaves the other free.
     */
    private static final RecipeHolder<InscriberRecipe> PRINT = press("silicon_print");
    private static final RecipeHolder<InscriberRecipe> LOGIC = press("logic_print");

    private static RecipeHolder<InscriberRecipe> press(String name) {
        return new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("ae2", "inscriber/" + name),
                new InscriberRecipe(Ingredient.of(Items.STONE), new ItemStack(Items.DIAMOND), Ingredient.EMPTY, Ingredient.EMPTY));
    }

    /** A lock declaration as a data pack's recipe JSON gives it, read by the serializer the started mod registered. */
    static RecipeHolder<?> lock(String name, String requires, String mode, RecipeHolder<?> target) {
        // Only the side effect matters here: the game must be started before the JSON's type is
        // looked up. The returned value is unused.
        TestGame.get();
        // requires is pasted raw between the brackets, so callers pass already-quoted ids joined
        // by commas, and an empty string yields an empty array. For example, lock("print",
        // foundation id in quotes, "all", PRINT) gives requires
        // ["molecularmanipulator:foundation"], mode "all" and recipe_ids
        // ["ae2:inscriber/silicon_print"].
        return RecipeManager.fromJson(MolecularManipulator.id("lock/" + name), JsonParser.parseString("{\"type\": \"molecularmanipulator:recipe_lock\", "
                + "\"requires\": [" + requires + "], \"mode\": \"" + mode + "\", \"match\": {\"recipe_ids\": [\"" + target.id() + "\"]}}"));
    }

    /** The data pack's recipes and these, as after a reload with a pack that adds them. */
    static ServerLevel load(RecipeHolder<?>... added) {
        var manager = TestGame.get().server().getRecipeManager();
        // The current recipes are copied and extended, then replaced as a whole. The shipped
        // recipes therefore stay loaded beside the added ones until reload() restores the
        // data-pack set.
        List<RecipeHolder<?>> recipes = new ArrayList<>(manager.getRecipes());
        recipes.addAll(List.of(added));
        manager.replaceRecipes(recipes);
        return TestGame.get().server().overworld();
    }

    /** Writes the recipe into a pack folder of the world's datapacks/, as a player drops the pack there. */
    public static Path packRecipe(String pack, String name, String json) throws IOException {
        // The file goes to datapacks/<pack>/data/molecularmanipulator/recipe/<name>.json under the
        // world folder, so the next reloadResources reads it as a recipe. The caller must delete
        // it afterwards.
        Path file = TestGame.get().server().getWorldPath(LevelResource.DATAPACK_DIR).resolve(pack + "/data/molecularmanipulator/recipe/" + name + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        return file;
    }

    static void unlock(ServerLevel level, ServerPlayer player, ResourceLocation node) {
        // The unlock is stored under the team that FtbTeamOwnership resolves for the player, so
        // checks made for that team see it.
        StarComputationResearchData.get(level).addUnlock(FtbTeamOwnership.forPlayer(player), node);
    }

    @AfterEach
    void reload() {
        // Reloading restores the recipes the data packs declare and drops anything load()
        // injected, so locks never leak between tests.
        TestGame.get().server().reloadResources();
    }

    @Test
    void aDeclarationDecodesAndOneWithAnUnknownModeOrNoRequirementIsRefused() {
        // The JSON gives only recipe_ids, and the decoded selector fills its four other lists with
        // empty lists.
        var decoded = (RecipeLockRecipe) lock("print", "\"molecularmanipulator:foundation\"", "any", PRINT).value();
        assertEquals(new RecipeLockRecipe(List.of(FOUNDATION), "any", new RecipeLockRecipe.Selector(List.of(PRINT.id()), List.of(), List.of(), List.of(), List.of())),
                decoded);
        // Mode "most" is neither "any" nor "all" and is refused. An empty requires array is
        // refused too. Each refusal comes out of fromJson as an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> lock("bad_mode", "\"molecularmanipulator:foundation\"", "most", PRINT));
        assertThrows(IllegalArgumentException.class, () -> lock("no_requirement", "", "all", PRINT));
    }

    @Test
    void anEngineOnTheMachinesGridLendsItsTeamsResearch() {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos core = new BlockPos(1900, 120, 1500);
        var engine = StarComputationEngineTest.build(level, core);
        ServerPlayer owner = StarComputationEngineTest.playerAt(level, core, "lender");
        // This click on the core is the step that ties the engine to the lender's team. The menu
        // it opens is closed at once.
        StarComputationEngineTest.click(owner, core);
        owner.closeContainer();
        // An unowned inscriber beside the engine's observation port, on its powered grid.
        level.setBlockAndUpdate(core.offset(0, 0, -2), AEBlocks.INSCRIBER.defaultBlockState());
        var inscriber = (InscriberBlockEntity) level.getBlockEntity(core.offset(0, 0, -2));
        engine.getMainNode().getGrid().getEnergyService().injectPower(1000, Actionable.MODULATE);
        // The inscriber joined the engine's grid through the adjacent observation port. Lending
        // research depends on this shared grid.
        assertSame(engine.getMainNode().getGrid(), inscriber.getMainNode().getGrid());
        load(PRINT, lock("print", "\"molecularmanipulator:foundation\"", "all", PRINT));

        // As the inscriber's task check asks of the recipe it found.
        assertFalse(RecipeLocks.allowed(inscriber, PRINT.value()));
        unlock(level, owner, FOUNDATION);
        assertTrue(RecipeLocks.allowed(inscriber, PRINT.value()));
    }

    @Test
    void anyNeedsOneListedNodeAndAllNeedsEveryOne() {
        String both = "\"molecularmanipulator:foundation\", \"molecularmanipulator:material\"";
        // Both locks need the same two nodes, but PRINT's uses mode any and LOGIC's uses mode all.
        ServerLevel level = load(PRINT, LOGIC, lock("print", both, "any", PRINT), lock("logic", both, "all", LOGIC));
        ServerPlayer player = StarComputationEngineTest.playerAt(level, new BlockPos(2000, 120, 1500), "modes");
        unlock(level, player, FOUNDATION);

        // With only foundation unlocked, any is met and all is not. Unlocking material then meets
        // all.
        assertTrue(RecipeLocks.allowedForPlayer(player, PRINT));
        assertFalse(RecipeLocks.allowedForPlayer(player, LOGIC));
        unlock(level, player, MATERIAL);
        assertTrue(RecipeLocks.allowedForPlayer(player, LOGIC));
    }

    @Test
    void aDataPackReloadRebuildsTheLockIndex() {
        ServerLevel level = load(PRINT, lock("print", "\"molecularmanipulator:foundation\"", "all", PRINT));
        ServerPlayer player = StarComputationEngineTest.playerAt(level, new BlockPos(2100, 120, 1500), "reloader");
        // While the lock is loaded, the level reports rules, and the player, who has unlocked
        // nothing, is refused.
        assertTrue(RecipeLocks.hasRules(level));
        assertFalse(RecipeLocks.allowedForPlayer(player, PRINT));

        // The shipped data packs declare no locks.
        TestGame.get().server().reloadResources();
        // After the reload the index holds no rules, and the same player may use PRINT because no
        // lock names it any more.
        assertFalse(RecipeLocks.hasRules(level));
        assertTrue(RecipeLocks.allowedForPlayer(player, PRINT));
    }

    @Test
    void aLockShippedInAWorldDataPackRefusesItsRecipe() throws IOException {
        var server = TestGame.get().server();
        Path lock = packRecipe("locks", "print_lock", "{\"type\": \"molecularmanipulator:recipe_lock\", \"requires\": [\"molecularmanipulator:foundation\"], "
                + "\"mode\": \"all\", \"match\": {\"recipe_ids\": [\"" + PRINT.id() + "\"]}}");
        try {
            // The player drops the pack into the world's datapacks folder and runs /reload.
            server.reloadResources();
            ServerPlayer player = StarComputationEngineTest.playerAt(server.overworld(), new BlockPos(2200, 120, 1500), "packer");
            // The world pack's lock refuses PRINT, while LOGIC, which no lock names, stays
            // allowed.
            assertFalse(RecipeLocks.allowedForPlayer(player, PRINT));
            assertTrue(RecipeLocks.allowedForPlayer(player, LOGIC));
        } finally {
            // Only the recipe file is removed, so the reload after this test no longer loads the
            // lock. The pack folders remain.
            Files.delete(lock);
        }
    }
}
