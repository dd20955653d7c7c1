// Stand-in for AE2's EncodedCraftingPattern: what a crafting pattern item holds, the id of its recipe among it.
package appeng.crafting.pattern;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only the recipe id; AE2's also encodes the inputs and result.
 */
public record EncodedCraftingPattern(ResourceLocation recipeId) {
    public static final Codec<EncodedCraftingPattern> CODEC = RecordCodecBuilder.create(builder -> builder.group(
            ResourceLocation.CODEC.fieldOf("recipe").forGetter(EncodedCraftingPattern::recipeId))
            .apply(builder, EncodedCraftingPattern::new));
}
