package com.zenrefen.molecularmanipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingType;
import com.zenrefen.molecularmanipulator.integration.jei.LanternSimulationJeiCategory;
import com.zenrefen.molecularmanipulator.integration.jei.MolecularManipulatorJeiPlugin;
import com.zenrefen.molecularmanipulator.integration.jei.StarOrreryStructureJeiCategory;
import com.zenrefen.molecularmanipulator.integration.jei.TwinSingularityObservationRingJeiCategory;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.world.item.ItemStack;

class JeiPluginTest {
    @Test
    void thePluginRegistersEachCategoryWithItsRecipesAndTellsPackagesApartByType() {
        TestGame.get();
        MolecularManipulatorJeiPlugin plugin = new MolecularManipulatorJeiPlugin();
        List<RecipeType<?>> categories = new ArrayList<>();
        plugin.registerCategories(new IRecipeCategoryRegistration() {
            @Override public IJeiHelpers getJeiHelpers() { return () -> stack -> null; }
            @Override public void addRecipeCategories(IRecipeCategory<?>... added) {
                for (IRecipeCategory<?> category : added) categories.add(category.getRecipeType());
            }
        });
        Map<RecipeType<?>, Integer> recipes = new HashMap<>();
        plugin.registerRecipes(new IRecipeRegistration() {
            @Override public <T> void addRecipes(RecipeType<T> type, List<T> added) { recipes.put(type, added.size()); }
        });
        assertEquals(List.of(LanternSimulationJeiCategory.TYPE, TwinSingularityObservationRingJeiCategory.TYPE,
                StarOrreryStructureJeiCategory.TYPE), categories);
        // One orderable orrery structure a level, L1 to L3.
        assertEquals(3, recipes.get(StarOrreryStructureJeiCategory.TYPE));
        assertEquals(1, recipes.get(LanternSimulationJeiCategory.TYPE));

        List<ISubtypeInterpreter<ItemStack>> interpreters = new ArrayList<>();
        plugin.registerItemSubtypes((item, interpreter) -> interpreters.add(interpreter));
        assertEquals(BuildingType.STAR_ORRERY_L1.id,
                interpreters.getFirst().getSubtypeData(BuildingPackage.fresh(BuildingType.STAR_ORRERY_L1), UidContext.Ingredient));
    }
}
