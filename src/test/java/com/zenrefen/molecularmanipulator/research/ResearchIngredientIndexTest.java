/*
 * Checks ResearchIngredientIndex. candidateStock narrows an AE2 inventory to the keys that some
 * cost row might accept, and matches maps each of those keys to a BitSet of the rows it satisfies.
 */
package com.zenrefen.molecularmanipulator.research;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

class ResearchIngredientIndexTest {
    /** Accepts only stone that has a custom name. */
    private static final Ingredient NAMED_STONE = new Ingredient(new ItemStack[] {new ItemStack(Items.STONE)}) {
        @Override
        public boolean test(ItemStack stack) {
            return stack.is(Items.STONE) && stack.get(DataComponents.CUSTOM_NAME) != null;
        }

        @Override
        public boolean isCustom() {
            return true;
        }
    };

    @Test
    void plainRowsMatchByItemAndCustomRowsByStack() {
        var index = new ResearchIngredientIndex(List.of(new MatterResearchRecipe.Cost(Ingredient.of(Items.STONE)),
                new MatterResearchRecipe.Cost(NAMED_STONE)));
        ItemStack named = new ItemStack(Items.STONE);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("core sample"));
        AEItemKey plain = AEItemKey.of(Items.STONE);
        AEItemKey sample = AEItemKey.of(named);
        KeyCounter inventory = new KeyCounter();
        inventory.add(plain, 4);
        inventory.add(sample, 2);
        // Diamond matches no row, so candidateStock leaves it out. Both stone keys stay with their
        // counts of 4 and 2.
        inventory.add(AEItemKey.of(Items.DIAMOND), 7);

        var stock = ResearchIngredientIndex.candidateStock(inventory, List.of(index));
        assertEquals(Map.of(plain, 4L, sample, 2L), stock);
        BitSet both = new BitSet();
        both.set(0, 2);
        // Bit i stands for row i. Plain stone fits only row 0, the long value 1. Named stone is
        // still stone, so it fits both rows, bits 0 and 1.
        assertEquals(Map.of(plain, BitSet.valueOf(new long[] {1}), sample, both),
                index.matches(stock, ResearchIngredientIndex.indexStock(stock)));
    }
}
