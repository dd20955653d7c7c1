/*
 * Checks StarResearchNodes.Catalog, the validated view of research node recipes. The shipped nodes
 * and upgrade recipes must load cleanly at server start, and a reload must yield a fresh catalog
 * that is then cached. Broken nodes are reported with errors that spread to every node depending
 * on them.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.TestGame;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

class StarResearchNodesTest {
    private static ResourceLocation id(String path) {
        return MolecularManipulator.id(path);
    }

    @Test
    void theShippedNodesAndUpgradesLoadAtServerStartAndReloadRebuildsTheCatalog() {
        MinecraftServer server = TestGame.get().server();
        StarResearchNodes.Catalog catalog = StarResearchNodes.catalog(server.overworld());

        // Node paths are sorted so the check does not depend on the map's order.
        assertEquals(List.of("foundation", "material", "quantum", "terminal", "transfinite"),
                catalog.nodes().keySet().stream().map(ResourceLocation::getPath).sorted().toList());
        assertEquals(Map.of(), catalog.errors());
        StarResearchNodeRecipe transfinite = catalog.nodes().get(id("transfinite"));
        assertEquals(9, transfinite.requiredLevel());
        assertEquals(List.of(id("quantum"), id("terminal")), transfinite.prerequisites());
        // canUnlock takes a node, a level and the set already unlocked. Material opens at level 3
        // with nothing unlocked, while quantum stays shut even at level 9.
        assertTrue(catalog.canUnlock(id("material"), 3, Set.of()));
        assertFalse(catalog.canUnlock(id("quantum"), 9, Set.of()));

        // Only upgrade recipes without an error are keyed by level. The TreeMap sorts the levels,
        // and a second valid recipe at the same level would replace the first.
        Map<Integer, StarComputationUpgradeRecipe> upgrades = new TreeMap<>();
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            if (holder.value() instanceof StarComputationUpgradeRecipe upgrade && upgrade.error() == null) {
                upgrades.put(upgrade.level(), upgrade);
            }
        }
        assertEquals(List.of(4, 5, 6, 7, 8, 9), List.copyOf(upgrades.keySet()));

        server.reloadResources();
        StarResearchNodes.Catalog reloaded = StarResearchNodes.catalog(server.overworld());
        // The reload yields a new catalog instance with equal nodes, and the next call returns
        // that same instance again.
        assertNotSame(catalog, reloaded);
        assertSame(reloaded, StarResearchNodes.catalog(server.overworld()));
        assertEquals(catalog.nodes(), reloaded.nodes());
    }

    @Test
    void aBrokenNodeAndEverythingBehindItAreReportedAsErrors() {
        // A fresh manager holds only these five nodes. The second constructor argument is the
        // required level, so bad_level has 0.
        RecipeManager manager = new RecipeManager();
        manager.replaceRecipes(List.of(
                new RecipeHolder<>(id("bad_level"), new StarResearchNodeRecipe("t", 0, 1, List.of())),
                new RecipeHolder<>(id("orphan"), new StarResearchNodeRecipe("t", 2, 1, List.of(id("nowhere")))),
                new RecipeHolder<>(id("behind_bad"), new StarResearchNodeRecipe("t", 2, 1, List.of(id("bad_level")))),
                new RecipeHolder<>(id("loop_a"), new StarResearchNodeRecipe("t", 2, 1, List.of(id("loop_b")))),
                new RecipeHolder<>(id("loop_b"), new StarResearchNodeRecipe("t", 2, 1, List.of(id("loop_a"))))));
        StarResearchNodes.Catalog catalog = StarResearchNodes.catalog(manager, 0);

        // Each fault has its own message: a level outside 1..9, an id no recipe declares, a
        // prerequisite that is itself invalid, and a loop between two nodes.
        assertEquals("required_level must be in 1..9", catalog.error(id("bad_level")));
        assertEquals("Missing prerequisite: " + id("nowhere"), catalog.error(id("orphan")));
        assertEquals("Invalid prerequisite: " + id("bad_level"), catalog.error(id("behind_bad")));
        assertTrue(catalog.error(id("loop_a")).startsWith("Cyclic"));
        // The built-in node stays, valid.
        assertEquals(null, catalog.error(id("material")));
        // The invalid node is refused even at level 9 with nothing else required.
        assertFalse(catalog.canUnlock(id("bad_level"), 9, Set.of()));
    }
}
