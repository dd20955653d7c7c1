// Stand-in for AE2's PatternDetailsHelper: encodes processing patterns, and decodes processing and crafting pattern items itself or through the registered decoders.
package appeng.api.crafting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import appeng.api.stacks.AEItemKey;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternDetailsHelper {
    private static final List<IPatternDetailsDecoder> DECODERS = new CopyOnWriteArrayList<>();

    private PatternDetailsHelper() {
    }

    public static void registerDecoder(IPatternDetailsDecoder decoder) {
        DECODERS.add(decoder);
    }

    /** A processing pattern item that holds the inputs and outputs. */
    public static net.minecraft.world.item.ItemStack encodeProcessingPattern(List<appeng.api.stacks.GenericStack> inputs,
            List<appeng.api.stacks.GenericStack> outputs) {
        net.minecraft.world.item.ItemStack stack = appeng.core.definitions.AEItems.PROCESSING_PATTERN.stack();
        stack.set(appeng.api.ids.AEComponents.ENCODED_PROCESSING_PATTERN,
                new appeng.crafting.pattern.EncodedProcessingPattern(List.copyOf(inputs), List.copyOf(outputs)));
        return stack;
    }

    @Nullable
    public static IPatternDetails decodePattern(net.minecraft.world.item.ItemStack stack, Level level) {
        return stack.isEmpty() ? null : decodePattern(AEItemKey.of(stack), level);
    }

    /** An encoded processing or crafting pattern (null when its recipe is gone), else the first decoder that knows the item; null when none does. */
    @Nullable
    public static IPatternDetails decodePattern(AEItemKey what, Level level) {
        if (what == null) return null;
        var processing = what.get(appeng.api.ids.AEComponents.ENCODED_PROCESSING_PATTERN);
        if (processing != null && what.getItem() == appeng.core.definitions.AEItems.PROCESSING_PATTERN.asItem()) {
            return new appeng.crafting.pattern.AEProcessingPattern(what,
                    processing.sparseInputs().toArray(appeng.api.stacks.GenericStack[]::new),
                    processing.sparseOutputs().toArray(appeng.api.stacks.GenericStack[]::new));
        }
        var crafting = what.get(appeng.api.ids.AEComponents.ENCODED_CRAFTING_PATTERN);
        if (crafting != null && what.getItem() == appeng.core.definitions.AEItems.CRAFTING_PATTERN.asItem()) {
            var recipe = level.getRecipeManager().byKey(crafting.recipeId()).orElse(null);
            return recipe != null && recipe.value() instanceof net.minecraft.world.item.crafting.CraftingRecipe craftingRecipe
                    ? new appeng.crafting.pattern.AECraftingPattern(what, craftingRecipe, level.registryAccess()) : null;
        }
        for (IPatternDetailsDecoder decoder : DECODERS) {
            if (decoder.isEncodedPattern(what.toStack())) return decoder.decodePattern(what, level);
        }
        return null;
    }
}
