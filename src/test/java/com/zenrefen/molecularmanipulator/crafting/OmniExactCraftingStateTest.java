/*
 * Checks that exact crafting state keeps task counts as BigInteger while exposing long windows. A
 * task bound to another task with a scale is folded into that base task's remaining count. Windows
 * and output progress are clamped so they fit in a long.
 */
package com.zenrefen.molecularmanipulator.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;
import net.minecraft.world.item.Items;

class OmniExactCraftingStateTest {
    private static IPatternDetails pattern(AEItemKey definition) {
        return new AEProcessingPattern(definition, new GenericStack[] {new GenericStack(AEItemKey.of(Items.IRON_BLOCK), 1)},
                new GenericStack[] {new GenericStack(AEItemKey.of(Items.GOLD_BLOCK), 1)});
    }

    @Test
    void scaledTasksFoldOntoTheirBaseAndWindowsStayInALong() {
        var base = pattern(AEItemKey.of(Items.STONE));
        var doubled = pattern(AEItemKey.of(Items.DIAMOND));
        // 2^70 is past Long.MAX_VALUE (2^63 − 1), so every long view of it has to clamp.
        var huge = BigInteger.TWO.pow(70);
        var state = OmniExactCraftingState.create(Map.of(base, BigInteger.valueOf(5), doubled, huge), Map.of());

        var bindings = new IdentityHashMap<IPatternDetails, OmniExactCraftingState.TaskScale>();
        bindings.put(base, new OmniExactCraftingState.TaskScale(base, BigInteger.ONE));
        // Each of doubled's 2^70 crafts counts as 4 base crafts, so base ends at 2^72 + 5 and
        // doubled at zero.
        bindings.put(doubled, new OmniExactCraftingState.TaskScale(base, BigInteger.valueOf(4)));
        state.applyNormalizedTasks(state.normalizeExactTasks(bindings));
        assertEquals(huge.shiftLeft(2).add(BigInteger.valueOf(5)), state.remaining(base));
        assertEquals(BigInteger.ZERO, state.remaining(doubled));
        // A count past a long gives a window of Long.MAX_VALUE − 1, one below the maximum.
        assertEquals(Long.MAX_VALUE - 1, OmniExactCraftingState.window(state.remaining(base)));

        state.setOutputRemaining(huge);
        assertEquals(Long.MAX_VALUE - 1, state.outputProgress().window());
        // Delivering Long.MAX_VALUE is reported as at most the window, Long.MAX_VALUE − 1.
        assertEquals(Long.MAX_VALUE - 1, state.outputProgress().delivered(Long.MAX_VALUE));
        assertEquals(huge.subtract(BigInteger.valueOf(Long.MAX_VALUE)), state.outputProgress().remaining());
        state.setOutputRemaining(BigInteger.TEN);
        // With 10 remaining, delivered(7) gives 3.
        assertEquals(3, state.outputProgress().delivered(7));
    }
}
