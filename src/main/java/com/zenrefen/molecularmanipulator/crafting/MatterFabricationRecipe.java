/*
 * Describes one Matter Fabrication recipe and how it is read from data packs, sent over the
 * network and matched. CODEC reads the JSON fields into the record, and Serializer sends the same
 * codec to clients. The compact constructor copies the lists. matches checks only the item stacks
 * of a MatterFabricationRecipeInput against the ingredient and catalyst rows, through
 * Input.presentIn. getResultItem and assemble show the first item result to the vanilla recipe
 * system; fluid and AE outputs are carried only as record fields.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.stacks.GenericStack;

import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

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
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A recipe run by the Matter Fabrication well: item, fluid and AE inputs become item, fluid and AE
 * outputs over processingTime ticks at aePerTick. Catalysts must be present but are not used up.
 * sourceRecipeId names the recipe this one stands for, whose recipe locks apply to it too.
 */
public record MatterFabricationRecipe(
        List<ItemStack> results,
        FluidStack fluidResult,
        List<GenericStack> aeOutputs,
        int processingTime,
        double aePerTick,
        List<Input> ingredients,
        List<Input> catalysts,
        FluidStack fluidInput,
        List<GenericStack> aeInputs,
        @Nullable ResourceLocation sourceRecipeId) implements Recipe<MatterFabricationRecipeInput> {
    /** processing_time and ae_per_tick are required; a missing list is empty and a missing fluid is none. */
    public static final MapCodec<MatterFabricationRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ItemStack.CODEC.listOf().optionalFieldOf("results", List.of()).forGetter(MatterFabricationRecipe::results),
            FluidStack.CODEC.optionalFieldOf("fluid_result", FluidStack.EMPTY).forGetter(MatterFabricationRecipe::fluidResult),
            GenericStack.CODEC.listOf().optionalFieldOf("ae_outputs", List.of()).forGetter(MatterFabricationRecipe::aeOutputs),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("processing_time").forGetter(MatterFabricationRecipe::processingTime),
            Codec.doubleRange(0, Double.MAX_VALUE).fieldOf("ae_per_tick").forGetter(MatterFabricationRecipe::aePerTick),
            Input.CODEC.listOf().optionalFieldOf("ingredients", List.of()).forGetter(MatterFabricationRecipe::ingredients),
            Input.CODEC.listOf().optionalFieldOf("catalysts", List.of()).forGetter(MatterFabricationRecipe::catalysts),
            FluidStack.CODEC.optionalFieldOf("fluid_input", FluidStack.EMPTY).forGetter(MatterFabricationRecipe::fluidInput),
            GenericStack.CODEC.listOf().optionalFieldOf("ae_inputs", List.of()).forGetter(MatterFabricationRecipe::aeInputs),
            ResourceLocation.CODEC.optionalFieldOf("source_recipe_id").forGetter(recipe -> Optional.ofNullable(recipe.sourceRecipeId())))
            .apply(instance, (results, fluidResult, aeOutputs, time, rate, ingredients, catalysts, fluidInput, aeInputs, source) ->
                    new MatterFabricationRecipe(results, fluidResult, aeOutputs, time, rate, ingredients, catalysts,
                            fluidInput, aeInputs, source.orElse(null))));

    /**
     * List.copyOf makes each list immutable and rejects null elements, so a recipe built in code
     * fails here if a list holds null. The fluid stacks are kept as given.
     */
    public MatterFabricationRecipe {
        results = List.copyOf(results);
        aeOutputs = List.copyOf(aeOutputs);
        ingredients = List.copyOf(ingredients);
        catalysts = List.copyOf(catalysts);
        aeInputs = List.copyOf(aeInputs);
    }

    /** One input row: count items that the ingredient accepts. */
    public record Input(Ingredient ingredient, int count) {
        /**
         * count may be left out and then means 1; 0 or a negative count fails decoding.
         */
        public static final Codec<Input> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Ingredient.CODEC.fieldOf("ingredient").forGetter(Input::ingredient),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(Input::count))
                .apply(instance, Input::new));

        /**
         * Adds up the counts of every stack the ingredient accepts, across all input slots. For
         * example, a row needing 4 with accepted stacks of 3 and 2 finds 5 and passes. Nothing is
         * taken away, so one stack can count toward several rows.
         */
        private boolean presentIn(MatterFabricationRecipeInput input) {
            int found = 0;
            for (ItemStack stack : input.items()) {
                if (ingredient.test(stack)) found += stack.getCount();
            }
            return found >= count;
        }
    }

    /** Every ingredient and catalyst row finds its count among the input stacks. */
    @Override
    public boolean matches(MatterFabricationRecipeInput input, Level level) {
        // Catalysts are checked exactly like ingredients. Fluid and AE inputs and the level play
        // no part in matching, and a recipe with no rows matches any input.
        return ingredients.stream().allMatch(row -> row.presentIn(input))
                && catalysts.stream().allMatch(row -> row.presentIn(input));
    }

    @Override
    public ItemStack assemble(MatterFabricationRecipeInput input, HolderLookup.Provider registries) {
        // Copies, so changes by the caller never reach the stack held in results.
        return getResultItem(registries).copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // There is no crafting grid, so no size is ruled out.
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // A recipe whose outputs are only fluid or AE reports the empty stack.
        return results.isEmpty() ? ItemStack.EMPTY : results.getFirst();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModContent.MATTER_FABRICATION_RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModContent.MATTER_FABRICATION_RECIPE_TYPE.get();
    }

    public static final class Serializer implements RecipeSerializer<MatterFabricationRecipe> {
        @Override
        public MapCodec<MatterFabricationRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, MatterFabricationRecipe> streamCodec() {
            // Network sync encodes through the same map codec, with registry access, so both sides
            // read the same fields and defaults.
            return ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        }
    }
}
