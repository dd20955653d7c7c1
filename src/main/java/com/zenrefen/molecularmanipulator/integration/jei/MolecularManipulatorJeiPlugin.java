/*
 * Registers the mod's content with JEI through the IModPlugin hooks, which JEI calls in a fixed
 * order: subtypes, ingredients, categories, recipes, then the runtime callback. Ingredient types
 * are registered before the categories and recipes that fill slots with them, and the soul
 * converter waits for the runtime, once every ingredient type is known.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import appeng.api.integrations.jei.IngredientConverters;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.crafting.MatterRecipeIndex;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The mod's JEI plugin: its ingredients, subtypes, categories and their recipes. */
@JeiPlugin
public final class MolecularManipulatorJeiPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        // The id JEI tells this plugin apart by.
        return MolecularManipulator.id("jei_plugin");
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Lets JEI treat folded building packages with different data as different entries.
        registration.registerSubtypeInterpreter(ModContent.FOLDED_BUILDING_PACKAGE.get(), FoldedBuildingPackageSubtypeInterpreter.INSTANCE);
    }

    @Override
    public void registerIngredients(IModIngredientRegistration registration) {
        StarSignalJeiIngredient.register(registration);
        AeStackJeiIngredient.register(registration);
        // Hands the AE stack ingredient to AE2's own JEI integration through its converter
        // registry.
        IngredientConverters.register(AeStackJeiIngredient.INSTANCE);
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // Every category gets the same GUI helper for its icon and drawables.
        registration.addRecipeCategories(new LanternSimulationJeiCategory(gui), new TwinSingularityObservationRingJeiCategory(gui),
                new StarOrreryStructureJeiCategory(gui), new MatterFabricationJeiCategory(gui));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Lantern simulation has exactly one recipe.
        registration.addRecipes(LanternSimulationJeiCategory.TYPE, List.of(LanternSimulationJeiCategory.recipe()));
        registration.addRecipes(TwinSingularityObservationRingJeiCategory.TYPE, TwinSingularityObservationRingJeiCategory.recipes());
        registration.addRecipes(StarOrreryStructureJeiCategory.TYPE, StarOrreryStructureJeiRecipe.recipes());
        // The recipes the client received from the server.
        registration.addRecipes(MatterFabricationJeiCategory.TYPE, MatterRecipeIndex.get(Minecraft.getInstance().level).fabrication()
                .stream().map(RecipeHolder::value).toList());
    }

    /** Soul ingredients exist only once JEI knows every type, IF Souls' among them. */
    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        SoulJeiConverter.register(runtime.getIngredientManager());
    }
}
