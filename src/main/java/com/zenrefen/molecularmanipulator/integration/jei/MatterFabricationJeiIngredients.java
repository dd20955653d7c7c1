/*
 * Static helpers for showing Matter Fabrication GenericStacks in JEI: one checks that AE2 can draw
 * the stack's key type, the other builds its two-line tooltip.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.GenericStack;

import com.zenrefen.molecularmanipulator.client.DisplayNumbers;

import java.util.List;

import net.minecraft.network.chat.Component;

/** How the AE stacks of the Matter Fabrication recipes show in JEI. */
final class MatterFabricationJeiIngredients {
    private MatterFabricationJeiIngredients() {
    }

    /** Whether AE2 has a renderer for the stack's key type to draw its icon. */
    static boolean hasKeyRenderer(GenericStack stack) {
        return AEKeyRendering.has(stack.what().getType());
    }

    /** The key's name and the amount the recipe needs or makes. */
    static List<Component> tooltip(GenericStack stack) {
        // DisplayNumbers.exact is used so the tooltip gives the full amount rather than a
        // shortened one.
        return List.of(stack.what().getDisplayName(),
                Component.translatable("gui.molecularmanipulator.jei_required_count", DisplayNumbers.exact(stack.amount())));
    }
}
