/*
 * Describes a recipe lock as a data-driven recipe: the research nodes it requires, whether all or
 * any of them are needed, and a selector for the recipes it applies to. Both codecs run error()
 * after decoding, so malformed declarations are rejected at load instead of reaching
 * RecipeLockIndex. The same codec also backs the network stream codec. As a recipe it never
 * matches and produces nothing; it only carries lock data for RecipeLockIndex to collect.
 */
package com.zenrefen.molecularmanipulator.recipelock;

import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipeInput;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Data-driven declaration that one or more research nodes are required to use
 * matching recipes.
 */
public record RecipeLockRecipe(List<ResourceLocation> requires, String mode, Selector match)
        implements Recipe<MatterFabricationRecipeInput> {
    /**
     * List.copyOf makes the list unmodifiable and throws on null elements.
     */
    public RecipeLockRecipe { requires = List.copyOf(requires); }

    /**
     * Four positive criteria narrow the match, and excludeIds removes ids from it; RecipeLockIndex
     * requires all non-empty criteria to hold together.
     */
    public record Selector(List<ResourceLocation> recipeIds,
                           List<String> recipeIdRegex,
                           List<ResourceLocation> recipeTypes,
                           List<String> namespaces,
                           List<ResourceLocation> excludeIds) {
        public Selector {
            recipeIds = List.copyOf(recipeIds);
            recipeIdRegex = List.copyOf(recipeIdRegex);
            recipeTypes = List.copyOf(recipeTypes);
            namespaces = List.copyOf(namespaces);
            excludeIds = List.copyOf(excludeIds);
        }

        /**
         * Every field is optional and defaults to an empty list; the validate step then rejects a
         * selector that leaves all four positive criteria empty.
         */
        public static final Codec<Selector> CODEC = RecordCodecBuilder.<Selector>create(
                selectorInstance -> selectorInstance.group(
                ResourceLocation.CODEC.listOf().optionalFieldOf("recipe_ids", List.of())
                        .forGetter(Selector::recipeIds),
                Codec.STRING.listOf().optionalFieldOf("recipe_id_regex", List.of())
                        .forGetter(Selector::recipeIdRegex),
                ResourceLocation.CODEC.listOf().optionalFieldOf("recipe_types", List.of())
                        .forGetter(Selector::recipeTypes),
                Codec.STRING.listOf().optionalFieldOf("namespaces", List.of())
                        .forGetter(Selector::namespaces),
                ResourceLocation.CODEC.listOf().optionalFieldOf("exclude_ids", List.of())
                        .forGetter(Selector::excludeIds)).apply(selectorInstance, Selector::new))
                .validate(selector -> {
                    String error = selector.error();
                    return error == null ? DataResult.success(selector)
                                         : DataResult.error(() -> error);
                });

        /**
         * Returns the first problem found as a message, or null when the selector is usable.
         */
        public String error() {
            if (recipeIds.isEmpty() && recipeIdRegex.isEmpty()
                    && recipeTypes.isEmpty() && namespaces.isEmpty()) {
                return "recipe_lock.match needs at least one positive selector";
            }
            for (String namespace : namespaces) {
                // Building with a placeholder path tests only whether the namespace's characters
                // are legal.
                if (namespace.isEmpty() || ResourceLocation.tryBuild(namespace, "probe") == null) {
                    return "Invalid recipe namespace: " + namespace;
                }
            }
            for (String regex : recipeIdRegex) {
                try {
                    // The pattern is compiled here only to surface syntax errors at load;
                    // RecipeLockIndex compiles it again for matching.
                    Pattern.compile(regex);
                } catch (PatternSyntaxException e) {
                    return "Invalid recipe_id_regex: " + e.getDescription();
                }
            }
            return null;
        }
    }

    /**
     * requires and match are mandatory, and mode falls back to "all" when absent.
     */
    public static final MapCodec<RecipeLockRecipe> CODEC =
            RecordCodecBuilder.<RecipeLockRecipe>mapCodec(recipeInstance -> recipeInstance.group(
            ResourceLocation.CODEC.listOf().fieldOf("requires").forGetter(RecipeLockRecipe::requires),
            Codec.STRING.optionalFieldOf("mode", "all").forGetter(RecipeLockRecipe::mode),
            Selector.CODEC.fieldOf("match").forGetter(RecipeLockRecipe::match)).apply(
            recipeInstance, RecipeLockRecipe::new)).validate(recipe -> {
                String error = recipe.error();
                return error == null ? DataResult.success(recipe)
                                     : DataResult.error(() -> error);
            });

    public String error() {
        if (requires.isEmpty()) return "recipe_lock.requires cannot be empty";
        if (!"all".equals(mode) && !"any".equals(mode)) return "recipe_lock.mode must be all or any";
        // Checked because direct construction can pass a null match, even though the codec always
        // supplies one.
        return match == null ? "Missing recipe_lock.match" : match.error();
    }

    /**
     * Always false, so this recipe can never be crafted.
     */
    @Override public boolean matches(MatterFabricationRecipeInput input, Level level) { return false; }
    @Override public ItemStack assemble(MatterFabricationRecipeInput input,
                                        HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    public boolean canCraftInDimensions(int width, int height) { return false; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    /**
     * Marked special, which keeps the declaration out of the vanilla recipe book.
     */
    public boolean isSpecial() { return true; }
    @Override public RecipeSerializer<?> getSerializer() { return ModContent.RECIPE_LOCK_RECIPE_SERIALIZER.get(); }
    @Override public RecipeType<?> getType() { return ModContent.RECIPE_LOCK_RECIPE_TYPE.get(); }

    public static final class Serializer implements RecipeSerializer<RecipeLockRecipe> {
        @Override public MapCodec<RecipeLockRecipe> codec() { return CODEC; }

        /**
         * Wraps the same validated codec, so declarations sent to clients are checked the same way
         * as when loaded from data.
         */
        public StreamCodec<RegistryFriendlyByteBuf, RecipeLockRecipe> streamCodec() {
            return ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        }
    }
}
