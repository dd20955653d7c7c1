// Stand-in for AE2's EncodedCraftingPattern: what a crafting pattern item holds, the id of its recipe among it.
package appeng.crafting.pattern;

import net.minecraft.resources.ResourceLocation;

public record EncodedCraftingPattern(ResourceLocation recipeId) {
}
