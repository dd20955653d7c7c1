/*
 * Defines a research node that is loaded from recipe data: a title, a required level from 1 to 9,
 * a nonnegative information cost and a list of prerequisite node IDs. CODEC reads and writes the
 * JSON fields with exact-integer checks, and STREAM_CODEC reuses that same codec for network sync,
 * so both paths enforce one set of rules. The recipe methods make it inert for crafting: it never
 * matches input and yields an empty stack, so it serves only as a data carrier found through the
 * recipe manager.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipeInput;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.math.BigDecimal;
import java.util.List;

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

public record StarResearchNodeRecipe(
        String title,
        int requiredLevel,
        long informationCost,
        List<ResourceLocation> prerequisites) implements Recipe<MatterFabricationRecipeInput> {
    /**
     * Accepts a number only if it is an exact 64-bit integer. The number's text is parsed as a
     * BigDecimal and narrowed with longValueExact, so 3.0 decodes to 3. A value of 3.5 or one
     * above Long.MAX_VALUE throws ArithmeticException, and NaN throws NumberFormatException; both
     * become a DataResult error.
     */
    private static final Codec<Long> EXACT_LONG = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Long, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).flatMap(number -> {
                try {
                    return DataResult.success(Pair.of(new BigDecimal(number.toString()).longValueExact(), ops.empty()));
                } catch (ArithmeticException | NumberFormatException invalid) {
                    return DataResult.error(() -> "Expected an exact 64-bit integer: " + number);
                }
            });
        }

        @Override
        public <T> DataResult<T> encode(Long value, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, ops.createLong(value));
        }
    };
    /**
     * Range-checks the long before narrowing it, so the intValue conversion never truncates; a
     * value of 12 fails here instead of becoming some other level.
     */
    private static final Codec<Integer> LEVEL = EXACT_LONG.validate(value -> value >= 1 && value <= 9
            ? DataResult.success(value) : DataResult.error(() -> "required_level must be in 1..9"))
            .xmap(Long::intValue, Integer::longValue);
    private static final Codec<Long> COST = EXACT_LONG.validate(value -> value >= 0
            ? DataResult.success(value) : DataResult.error(() -> "information_cost must be nonnegative"));

    /**
     * prerequisites may be omitted, and then it decodes as an empty list; the other three fields
     * are required.
     */
    public static final MapCodec<StarResearchNodeRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("title").forGetter(StarResearchNodeRecipe::title),
            LEVEL.fieldOf("required_level").forGetter(StarResearchNodeRecipe::requiredLevel),
            COST.fieldOf("information_cost").forGetter(StarResearchNodeRecipe::informationCost),
            ResourceLocation.CODEC.listOf().optionalFieldOf("prerequisites", List.of())
                    .forGetter(StarResearchNodeRecipe::prerequisites))
            .apply(instance, StarResearchNodeRecipe::new));
    /**
     * The network form runs the map codec with registry access, so a packet carrying an
     * out-of-range level or a negative cost fails to decode just as a data file would.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StarResearchNodeRecipe> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());

    public StarResearchNodeRecipe {
        // `List.copyOf` makes an immutable copy and rejects null elements.
        prerequisites = List.copyOf(prerequisites);
    }

    /**
     * Repeats the codec's checks for records built directly in code, which bypass CODEC. It
     * returns the first failing message in the order title, level, cost, or null when the record
     * is usable; StarResearchNodes.build records this message before any prerequisite error.
     */
    public String error() {
        if (title == null) return "Missing node title";
        if (requiredLevel < 1 || requiredLevel > 9) return "required_level must be in 1..9";
        if (informationCost < 0) return "information_cost must be nonnegative";
        return null;
    }

    /**
     * Always false, so this recipe is never selected for a crafting input.
     */
    @Override public boolean matches(MatterFabricationRecipeInput input, Level level) { return false; }
    @Override public ItemStack assemble(MatterFabricationRecipeInput input, HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    @Override public boolean canCraftInDimensions(int width, int height) { return false; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    @Override public boolean isSpecial() { return true; }
    @Override public RecipeSerializer<?> getSerializer() { return ModContent.STAR_RESEARCH_RECIPE_SERIALIZER.get(); }
    @Override public RecipeType<?> getType() { return ModContent.STAR_RESEARCH_RECIPE_TYPE.get(); }

    public static final class Serializer implements RecipeSerializer<StarResearchNodeRecipe> {
        @Override public MapCodec<StarResearchNodeRecipe> codec() { return CODEC; }
        @Override public StreamCodec<RegistryFriendlyByteBuf, StarResearchNodeRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
