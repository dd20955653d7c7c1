/*
 * Boots the test game, starts StandInJei and checks what the mod's plugin registered with it. It
 * expects the four categories in registration order, one orrery recipe per level and a single
 * lantern recipe. It also checks that folded building packages are told apart by subtype.
 * List.copyOf over keySet makes the order part of the check, so it holds only while the categories
 * map keeps insertion order. A fresh L1 package must yield the type's id as its subtype data, so
 * packages of different types count as different ingredients.
 */
package com.zenrefen.molecularmanipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingType;
import com.zenrefen.molecularmanipulator.integration.jei.LanternSimulationJeiCategory;
import com.zenrefen.molecularmanipulator.integration.jei.MatterFabricationJeiCategory;
import com.zenrefen.molecularmanipulator.integration.jei.StarOrreryStructureJeiCategory;
import com.zenrefen.molecularmanipulator.integration.jei.TwinSingularityObservationRingJeiCategory;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import host.StandInJei;
import mezz.jei.api.ingredients.subtypes.UidContext;

class JeiPluginTest {
    @Test
    void jeiFindsThePluginWhichRegistersEachCategoryWithItsRecipesAndTellsPackagesApartByType() {
        TestGame.get();
        StandInJei jei = StandInJei.running();
        assertEquals(List.of(LanternSimulationJeiCategory.TYPE, TwinSingularityObservationRingJeiCategory.TYPE,
                StarOrreryStructureJeiCategory.TYPE, MatterFabricationJeiCategory.TYPE), List.copyOf(jei.categories.keySet()));
        // One orderable orrery structure a level, L1 to L3.
        assertEquals(3, jei.recipes.get(StarOrreryStructureJeiCategory.TYPE).size());
        assertEquals(1, jei.recipes.get(LanternSimulationJeiCategory.TYPE).size());
        assertEquals(BuildingType.STAR_ORRERY_L1.id, jei.subtypes.get(ModContent.FOLDED_BUILDING_PACKAGE.get())
                .getSubtypeData(BuildingPackage.fresh(BuildingType.STAR_ORRERY_L1), UidContext.Ingredient));
    }
}
