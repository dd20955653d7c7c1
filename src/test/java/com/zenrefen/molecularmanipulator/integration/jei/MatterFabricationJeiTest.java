/*
 * Tests the JEI integration against StandInJei. They check that the plugin registers the AE stack
 * ingredient type, its converter and the fabrication category with the server's loaded recipes.
 * They check that a recipe added through a data pack appears in the category after an operator's
 * /reload. They also check the stack tooltip's text, and which wrapped renderer the category
 * claims for drawing item decorations.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipe;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocksTest;

import appeng.api.integrations.jei.IngredientConverters;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import host.StandInJei;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.common.ingredients.DecoratingIngredientRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;

class MatterFabricationJeiTest {
    @Test
    void thePluginRegistersTheAeStackIngredientAndTheCategoryWithTheLoadedRecipes() {
        // Collects every MatterFabricationRecipe value from the server's recipe manager, in the
        // manager's order.
        List<MatterFabricationRecipe> loaded = TestGame.get().server().getRecipeManager().getRecipes().stream()
                .map(RecipeHolder::value).filter(MatterFabricationRecipe.class::isInstance).map(MatterFabricationRecipe.class::cast).toList();
        StandInJei jei = StandInJei.running();
        assertTrue(jei.getRegisteredIngredientTypes().contains(AeStackJeiIngredient.TYPE));
        assertSame(AeStackJeiIngredient.INSTANCE, IngredientConverters.getConverter(AeStackJeiIngredient.TYPE));
        assertTrue(jei.categories.get(MatterFabricationJeiCategory.TYPE) instanceof MatterFabricationJeiCategory);
        assertEquals(1, loaded.size());
        // The category must hold exactly the loaded recipes, in the same order.
        assertEquals(loaded, jei.recipes.get(MatterFabricationJeiCategory.TYPE));
    }

    @Test
    void aRecipeAddedInAWorldDataPackIsInTheCategoryAfterAnOperatorRunsReload() throws Exception {
        MinecraftServer server = TestGame.get().server();
        // Writes a recipe that turns 4 stone into 1 obsidian, taking 20 ticks at 8 AE per tick.
        // The returned path is what the finally block deletes.
        Path file = RecipeLocksTest.packRecipe("fabrication", "matter_fabrication/obsidian", "{\"type\": \"molecularmanipulator:matter_fabrication\", \"processing_time\": 20, \"ae_per_tick\": 8, "
                + "\"ingredients\": [{\"ingredient\": {\"item\": \"minecraft:stone\"}, \"count\": 4}], \"results\": [{\"id\": \"minecraft:obsidian\", \"count\": 1}]}");
        ServerPlayer operator = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "operator"));
        server.getPlayerList().placeNewPlayer(operator);
        // Vanilla's reload command needs permission level 2, so the operator is given that level.
        operator.setPermissionLevel(2);
        try {
            server.getCommands().getDispatcher().execute("reload", new CommandSourceStack(operator));
            // orElseThrow fails the test if the reload did not load the new recipe.
            Object added = server.getRecipeManager().byKey(MolecularManipulator.id("matter_fabrication/obsidian")).orElseThrow().value();
            assertTrue(StandInJei.running().recipes.get(MatterFabricationJeiCategory.TYPE).contains(added));
        } finally {
            // Deleting the file and reloading again keeps the obsidian recipe from reaching other
            // tests, such as the one that expects exactly one loaded recipe.
            Files.delete(file);
            server.getCommands().getDispatcher().execute("reload", new CommandSourceStack(operator));
        }
    }

    @Test
    void theTooltipNamesTheStackAndItsAmount() {
        TestGame.get();
        List<String> lines = AeStackJeiIngredient.INSTANCE.getTooltip(new GenericStack(AEItemKey.of(Items.DIAMOND), 12345), null)
                .stream().map(line -> line.getString()).toList();
        // The amount is printed with digit grouping, so 12345 shows as "Needs 12,345".
        assertEquals(List.of(Items.DIAMOND.getDefaultInstance().getHoverName().getString(), "Needs 12,345"), lines);
    }

    /** The mixin is not applied here: it asks the category about the renderer its target wraps. */
    @Test
    void theCategoryClaimsOnlyTheAeStackRendererThatJeiDecorates() throws ReflectiveOperationException {
        TestGame.get();
        // The wrapped renderer sits in a private field, so it is read by reflection, the same way
        // the mixin's target would hand it over.
        Field delegate = DecoratingIngredientRenderer.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        assertTrue(MatterFabricationJeiCategory.rendersItemDecorations((IIngredientRenderer<?>) delegate.get(
                new DecoratingIngredientRenderer<>(AeStackJeiIngredient.INSTANCE, List.of()))));
        // A renderer for a different ingredient type, wrapped the same way, is not claimed.
        assertFalse(MatterFabricationJeiCategory.rendersItemDecorations((IIngredientRenderer<?>) delegate.get(
                new DecoratingIngredientRenderer<>(new StarSignalJeiIngredient(), List.of()))));
    }
}
