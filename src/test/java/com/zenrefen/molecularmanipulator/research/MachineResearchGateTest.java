/*
 * Checks MachineResearchGate in two settings: the shipped data pack's machine research, and a
 * hand-built recipe. The gate adds the sequence-array and omni-computation researches as
 * prerequisites, and met tests a list of available researches against their reached levels.
 */
package com.zenrefen.molecularmanipulator.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.TestGame;

import net.minecraft.world.item.crafting.RecipeHolder;

class MachineResearchGateTest {
    /**
     * PLAIN already requires SEQUENCE at level 5 and has no COMPUTATION entry, which shows which
     * entry apply keeps and which it adds.
     */
    private static final MatterResearchRecipe PLAIN = new MatterResearchRecipe("t", List.of(), List.of(), 1, 1, List.of(),
            List.of(), 0, 0, List.of(), Map.of(MachineResearchGate.SEQUENCE, 5));

    @Test
    void machineResearchFromTheDataPackNeedsBothGateResearches() {
        var definitions = MatterResearchApi.definitions(TestGame.get().server().overworld());
        var probe = definitions.stream().filter(holder -> holder.id().equals(MolecularManipulator.id("research/machine/probe")))
                .findFirst().orElseThrow().value();
        var gate = definitions.stream().filter(holder -> holder.id().equals(MachineResearchGate.SEQUENCE))
                .findFirst().orElseThrow().value();

        // The sequence array offers three depths, so its explicit 0 stays; the omni computation offers none.
        assertEquals(Map.of(MachineResearchGate.SEQUENCE, 0, MachineResearchGate.COMPUTATION, 3), probe.prerequisiteLevels());
        assertEquals(4, probe.stage());
        assertEquals(3, gate.depths().size());
        assertEquals(0, gate.stage());
        assertEquals(Map.of(), gate.prerequisiteLevels());
    }

    @Test
    void gateLevelsAndCompletions() {
        // apply keeps the recipe's own SEQUENCE level of 5 rather than overwriting it, and adds
        // COMPUTATION at 3.
        assertEquals(Map.of(MachineResearchGate.SEQUENCE, 5, MachineResearchGate.COMPUTATION, 3),
                MachineResearchGate.apply(PLAIN).prerequisiteLevels());

        var available = List.of(new RecipeHolder<>(MachineResearchGate.SEQUENCE, PLAIN),
                new RecipeHolder<>(MachineResearchGate.COMPUTATION, PLAIN));
        // met needs both gate researches available at a high enough level. Both at 3 passes,
        // COMPUTATION at 2 fails, and with only SEQUENCE available even level 9 fails.
        assertTrue(MachineResearchGate.met(available, id -> 3));
        assertFalse(MachineResearchGate.met(available, id -> id.equals(MachineResearchGate.SEQUENCE) ? 3 : 2));
        assertFalse(MachineResearchGate.met(available.subList(0, 1), id -> 9));
    }
}
