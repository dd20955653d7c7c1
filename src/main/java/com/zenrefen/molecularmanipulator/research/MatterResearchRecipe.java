/*
 * Defines one research as a recipe loaded from JSON that never crafts anything. Its codec enforces
 * the value ranges, and its serializer reuses that codec for network sync. The compact constructor
 * makes every collection immutable, so a loaded definition cannot change in place.
 * withPrerequisiteLevels builds a variant with a different prerequisite level map.
 */
package com.zenrefen.molecularmanipulator.research;

import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipeInput;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * One research a Matter Fabrication well can run: its cost rows, duration and energy rate, the
 * recipes it unlocks, and what must be researched first. prerequisiteLevels asks a research to
 * have been completed at least that many times; depths holds the cost rows of each depth the
 * research can be taken to.
 */
public record MatterResearchRecipe(
        String title,
        List<ResourceLocation> prerequisites,
        List<Cost> ingredients,
        int duration,
        double aePerTick,
        List<ResourceLocation> unlocks,
        List<String> requiredMods,
        int sortOrder,
        int stage,
        List<List<Cost>> depths,
        Map<ResourceLocation, Integer> prerequisiteLevels) implements Recipe<MatterFabricationRecipeInput> {
    /** title, duration and ae_per_tick are required; the rest default to empty or 0. */
    public static final MapCodec<MatterResearchRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("title").forGetter(MatterResearchRecipe::title),
            ResourceLocation.CODEC.listOf().optionalFieldOf("prerequisites", List.of()).forGetter(MatterResearchRecipe::prerequisites),
            Cost.CODEC.listOf().optionalFieldOf("ingredients", List.of()).forGetter(MatterResearchRecipe::ingredients),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("duration").forGetter(MatterResearchRecipe::duration),
            Codec.doubleRange(0, Double.MAX_VALUE).fieldOf("ae_per_tick").forGetter(MatterResearchRecipe::aePerTick),
            ResourceLocation.CODEC.listOf().optionalFieldOf("unlocks", List.of()).forGetter(MatterResearchRecipe::unlocks),
            Codec.STRING.listOf().optionalFieldOf("required_mods", List.of()).forGetter(MatterResearchRecipe::requiredMods),
            Codec.INT.optionalFieldOf("sort_order", 0).forGetter(MatterResearchRecipe::sortOrder),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("stage", 0).forGetter(MatterResearchRecipe::stage),
            Cost.CODEC.listOf().listOf().optionalFieldOf("depths", List.of()).forGetter(MatterResearchRecipe::depths),
            Codec.unboundedMap(ResourceLocation.CODEC, Codec.intRange(0, Integer.MAX_VALUE))
                    .optionalFieldOf("prerequisite_levels", Map.of()).forGetter(MatterResearchRecipe::prerequisiteLevels))
            .apply(instance, MatterResearchRecipe::new));

    /**
     * List.copyOf rejects null elements and returns an unmodifiable copy, so later changes to the
     * caller's lists never reach the record.
     */
    public MatterResearchRecipe {
        prerequisites = List.copyOf(prerequisites);
        ingredients = List.copyOf(ingredients);
        unlocks = List.copyOf(unlocks);
        requiredMods = List.copyOf(requiredMods);
        // Each depth row is copied too, and the outer list from toList is unmodifiable.
        depths = depths.stream().map(List::copyOf).toList();
        // A LinkedHashMap copy keeps the order in which the levels were given, which Map.copyOf
        // would not.
        prerequisiteLevels = Collections.unmodifiableMap(new LinkedHashMap<>(prerequisiteLevels));
    }

    /**
     * Copies every other component unchanged; the new map passes through the compact constructor,
     * so it is copied and made unmodifiable as well.
     */
    public MatterResearchRecipe withPrerequisiteLevels(Map<ResourceLocation, Integer> levels) {
        return new MatterResearchRecipe(title, prerequisites, ingredients, duration, aePerTick, unlocks, requiredMods,
                sortOrder, stage, depths, levels);
    }

    /** One cost row: stock that the ingredient accepts. */
    public record Cost(Ingredient ingredient) {
        /**
         * A cost reads and writes exactly as a bare ingredient; the record adds no fields of its
         * own.
         */
        public static final Codec<Cost> CODEC = Ingredient.CODEC.xmap(Cost::new, Cost::ingredient);
    }

    /** Research definitions only carry data: they never match an input or craft an item. */
    @Override public boolean matches(MatterFabricationRecipeInput input, Level level) { return false; }
    @Override public ItemStack assemble(MatterFabricationRecipeInput input, HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    @Override public boolean canCraftInDimensions(int width, int height) { return false; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    /**
     * Vanilla leaves special recipes out of the recipe book, so these definitions do not appear
     * there.
     */
    @Override public boolean isSpecial() { return true; }
    /**
     * Both lookups go through the holders in ModContent, so they resolve only after registration.
     */
    @Override public RecipeSerializer<?> getSerializer() { return ModContent.MATTER_RESEARCH_RECIPE_SERIALIZER.get(); }
    @Override public RecipeType<?> getType() { return ModContent.MATTER_RESEARCH_RECIPE_TYPE.get(); }

    /**
     * Registered in ModContent as the matter_research serializer, the same name as the recipe's
     * type.
     */
    public static final class Serializer implements RecipeSerializer<MatterResearchRecipe> {
        @Override public MapCodec<MatterResearchRecipe> codec() { return CODEC; }
        /**
         * The network form is built from the same codec, so clients decode exactly the fields and
         * ranges the JSON form checks.
         */
        @Override public StreamCodec<RegistryFriendlyByteBuf, MatterResearchRecipe> streamCodec() {
            return ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        }
    }
}
