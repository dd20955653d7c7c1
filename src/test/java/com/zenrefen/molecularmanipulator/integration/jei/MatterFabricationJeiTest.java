package com.zenrefen.molecularmanipulator.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipe;

import appeng.api.integrations.jei.IngredientConverters;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import host.StandInJei;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.common.ingredients.DecoratingIngredientRenderer;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;

class MatterFabricationJeiTest {
    @Test
    void thePluginRegistersTheAeStackIngredientAndTheCategoryWithTheLoadedRecipes() {
        List<MatterFabricationRecipe> loaded = TestGame.get().server().getRecipeManager().getRecipes().stream()
                .map(RecipeHolder::value).filter(MatterFabricationRecipe.class::isInstance).map(MatterFabricationRecipe.class::cast).toList();
        StandInJei jei = StandInJei.running();
        assertTrue(jei.getRegisteredIngredientTypes().contains(AeStackJeiIngredient.TYPE));
        assertSame(AeStackJeiIngredient.INSTANCE, IngredientConverters.getConverter(AeStackJeiIngredient.TYPE));
        assertTrue(jei.categories.get(MatterFabricationJeiCategory.TYPE) instanceof MatterFabricationJeiCategory);
        assertEquals(1, loaded.size());
        assertEquals(loaded, jei.recipes.get(MatterFabricationJeiCategory.TYPE));
    }

    @Test
    void theTooltipNamesTheStackAndItsAmount() {
        TestGame.get();
        List<String> lines = AeStackJeiIngredient.INSTANCE.getTooltip(new GenericStack(AEItemKey.of(Items.DIAMOND), 12345), null)
                .stream().map(line -> line.getString()).toList();
        assertEquals(List.of(Items.DIAMOND.getDefaultInstance().getHoverName().getString(), "Needs 12,345"), lines);
    }

    /** The mixin is not applied here: it asks the category about the renderer its target wraps. */
    @Test
    void theCategoryClaimsOnlyTheAeStackRendererThatJeiDecorates() throws ReflectiveOperationException {
        TestGame.get();
        Field delegate = DecoratingIngredientRenderer.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        assertTrue(MatterFabricationJeiCategory.rendersItemDecorations((IIngredientRenderer<?>) delegate.get(
                new DecoratingIngredientRenderer<>(AeStackJeiIngredient.INSTANCE, List.of()))));
        assertFalse(MatterFabricationJeiCategory.rendersItemDecorations((IIngredientRenderer<?>) delegate.get(
                new DecoratingIngredientRenderer<>(new StarSignalJeiIngredient(), List.of()))));
    }
}
