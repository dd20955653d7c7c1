/*
 * Describes one ring-level upgrade as data: the level, the total energy, the per-tick rate, a
 * condition tree and an auto-build flag. It is decoded through CODEC and sent over the network
 * with that same codec. Validation happens in layers: the numeric fields go through an
 * exact-integer codec and bounded double codecs, each nesting depth of conditions has its own
 * codec, and Condition.error walks the whole tree to check types, sizes, thresholds and target
 * ids. The Recipe overrides make it inert for ordinary crafting. The record-level error() repeats
 * the bounds for instances built directly in code.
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
import java.util.Set;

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
 * Definition of one upgrade to computation ring level N.
 * Values are bounded, target ids syntax-checked and the condition tree's nesting,
 * size, threshold and target limits are validated.
 * <p>
 * Leaf condition types: {@code ftb_quests}, {@code machines}, {@code research},
 * {@code nodes} and {@code anchors} (tiers {@code reference}, {@code quantum},
 * {@code terminal}).
 * <p>
 * {@code all}, {@code any} and {@code at_least} use {@code children}; leaves use
 * {@code targets}. {@code required} must lie between 1 and the number of entries.
 */
public record StarComputationUpgradeRecipe(
        int level,
        double energy,
        double aePerTick,
        Condition conditions,
        boolean autoBuild
) implements Recipe<MatterFabricationRecipeInput> {

    /**
     * MAX_DEPTH bounds both the codec nesting and the error recursion; MAX_ELEMENTS counts
     * conditions and targets together in one budget.
     */
    public static final int MAX_DEPTH = 32;
    public static final int MAX_ELEMENTS = 1024;

    /**
     * These names are valid group types and are also the only accepted values of match.
     */
    private static final Set<String> GROUPS = Set.of("all", "any", "at_least");
    private static final Set<String> LEAVES = Set.of(
            "ftb_quests", "machines", "research", "nodes", "anchors");
    private static final Set<String> ANCHOR_TIERS = Set.of("reference", "quantum", "terminal");

    private static final class Numbers {
        // No saturation casts; decimal text rejects 4.9 as well as 2147483648.
        private static final Codec<Integer> INTEGER = new Codec<>() {
            @Override
            public <T> DataResult<Pair<Integer, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).flatMap(number -> {
                    try {
                        // The number's text is parsed as a BigDecimal, so 5.0 decodes to 5 because
                        // its fraction is zero; a NaN or Infinity text fails to parse and is
                        // reported as an error.
                        return DataResult.success(Pair.<Integer, T>of(
                                new BigDecimal(number.toString()).intValueExact(), ops.empty()));
                    } catch (ArithmeticException | NumberFormatException invalid) {
                        return DataResult.error(() -> "Expected an exact 32-bit integer: " + number);
                    }
                });
            }

            @Override
            public <T> DataResult<T> encode(Integer value, DynamicOps<T> ops, T prefix) {
                // Encoding writes a plain int, so values round-trip unchanged.
                return ops.mergeToPrimitive(prefix, ops.createInt(value));
            }
        };

        /**
         * The range check is applied after exact decoding: for integer(1, 9), 9.0 passes, while 10
         * and 8.5 fail.
         */
        private static Codec<Integer> integer(int minimum, int maximum) {
            return INTEGER.validate(value -> value >= minimum && value <= maximum
                    ? DataResult.success(value)
                    : DataResult.error(() -> "Expected integer in " + minimum + ".." + maximum + ": " + value));
        }
    }

    /**
     * Zero energy is allowed here, whereas RATE below requires a strictly positive value.
     */
    private static final Codec<Double> ENERGY = Codec.DOUBLE.validate(value ->
            Double.isFinite(value) && value >= 0 ? DataResult.success(value)
                    : DataResult.error(() -> "energy must be finite and >= 0"));

    private static final Codec<Double> RATE = Codec.DOUBLE.validate(value ->
            Double.isFinite(value) && value > 0 ? DataResult.success(value)
                    : DataResult.error(() -> "ae_per_tick must be finite and > 0 (including zero-energy upgrades)"));

    /**
     * auto_build is optional and defaults to false; the conditions field runs the full tree
     * validation as part of decoding.
     */
    public static final MapCodec<StarComputationUpgradeRecipe> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Numbers.integer(1, 9).fieldOf("level")
                            .forGetter(StarComputationUpgradeRecipe::level),
                    ENERGY.fieldOf("energy")
                            .forGetter(StarComputationUpgradeRecipe::energy),
                    RATE.fieldOf("ae_per_tick")
                            .forGetter(StarComputationUpgradeRecipe::aePerTick),
                    Condition.CODEC.fieldOf("conditions")
                            .forGetter(StarComputationUpgradeRecipe::conditions),
                    Codec.BOOL.optionalFieldOf("auto_build", false)
                            .forGetter(StarComputationUpgradeRecipe::autoBuild)
            ).apply(instance, StarComputationUpgradeRecipe::new));

    /** Creates a recipe without automatic building. */
    public StarComputationUpgradeRecipe(int level, double energy, double aePerTick,
                                        Condition conditions) {
        // Delegates to the canonical constructor with autoBuild set to false.
        this(level, energy, aePerTick, conditions, false);
    }

    public record Target(String id, int count, String title) {
        /**
         * count defaults to 1 and title defaults to empty; a blank id is rejected here, while id
         * checks that depend on the parent condition type live in Condition.error.
         */
        public static final Codec<Target> CODEC = RecordCodecBuilder.<Target>create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Target::id),
                Numbers.integer(1, Integer.MAX_VALUE).optionalFieldOf("count", 1)
                        .forGetter(Target::count),
                Codec.STRING.optionalFieldOf("title", "").forGetter(Target::title)
        ).apply(instance, Target::new)).validate(target -> target.id().isBlank()
                ? DataResult.error(() -> "Upgrade target id cannot be empty")
                : DataResult.success(target));
    }

    /**
     * match defaults to "all" and is only validated, not interpreted, here; required defaults to
     * 1, and same_machine and formed both default to true.
     */
    public record Condition(String type, List<Condition> children, List<Target> targets,
                            String match, int required, boolean sameMachine, boolean formed,
                            String title) {
        // A separate codec per depth, so parsing stops beyond MAX_DEPTH levels.
        public static final Codec<Condition> CODEC = codec(0);

        public Condition {
            // List.copyOf throws on a null list or a null element, so every Condition holds
            // non-null lists, including those built in code.
            children = List.copyOf(children);
            targets = List.copyOf(targets);
        }

        private static Codec<Condition> codec(int depth) {
            // Below MAX_DEPTH, the next depth's codec is built lazily on first use; at MAX_DEPTH,
            // the child codec fails on any element, so an empty children list still decodes but
            // any deeper node is rejected.
            Codec<Condition> child = depth < MAX_DEPTH
                    ? Codec.lazyInitialized(() -> codec(depth + 1))
                    : Codec.STRING.comapFlatMap(
                    ignored -> DataResult.error(() -> "Upgrade condition nesting exceeds " + MAX_DEPTH),
                    ignored -> "too_deep");
            return RecordCodecBuilder.<Condition>create(instance -> instance.group(
                    Codec.STRING.fieldOf("type").forGetter(Condition::type),
                    child.listOf().optionalFieldOf("children", List.of())
                            .forGetter(Condition::children),
                    Target.CODEC.listOf().optionalFieldOf("targets", List.of())
                            .forGetter(Condition::targets),
                    Codec.STRING.optionalFieldOf("match", "all").forGetter(Condition::match),
                    Numbers.integer(1, Integer.MAX_VALUE).optionalFieldOf("required", 1)
                            .forGetter(Condition::required),
                    Codec.BOOL.optionalFieldOf("same_machine", true)
                            .forGetter(Condition::sameMachine),
                    Codec.BOOL.optionalFieldOf("formed", true).forGetter(Condition::formed),
                    Codec.STRING.optionalFieldOf("title", "").forGetter(Condition::title)
            ).apply(instance, Condition::new)).validate(condition -> {
                // Each nested level calls error(), which restarts at depth 0 and walks its whole
                // subtree, so descendants are rechecked at every ancestor.
                var error = condition.error();
                return error == null ? DataResult.success(condition)
                        : DataResult.error(() -> error);
            });
        }

        public boolean group() {
            return GROUPS.contains(type);
        }

        public String error() {
            // The one-cell array serves as a shared mutable counter across the recursive calls.
            return error(0, new int[]{0});
        }

        private String error(int depth, int[] elements) {
            // The node is counted before its other checks; depth may reach MAX_DEPTH, which
            // matches the deepest level the codec accepts.
            if (depth > MAX_DEPTH || ++elements[0] > MAX_ELEMENTS) {
                return "Upgrade condition tree is too large";
            }
            if (type == null || match == null) return "Upgrade type and match cannot be null";
            if (!group() && !LEAVES.contains(type)) return "Unknown upgrade condition type: " + type;
            if (!GROUPS.contains(match)) return "Unknown upgrade target match: " + match;
            if (title == null) return "Upgrade condition title cannot be null";

            // Example: a group with 3 children and required set to 4 fails with the message
            // "1..3".
            int size = group() ? children.size() : targets.size();
            if (size == 0) return group()
                    ? "Combination children cannot be empty" : "Condition targets cannot be empty";
            if (group() ? !targets.isEmpty() : !children.isEmpty()) {
                return "Use children for groups and targets for leaves, not both";
            }
            if (required < 1 || required > size) return "Upgrade required threshold must be in 1.." + size;
            for (Target target : targets) {
                // Each target also consumes one unit of the shared element budget.
                if (++elements[0] > MAX_ELEMENTS) return "Upgrade condition tree is too large";
                if (target.id() == null || target.id().isBlank()
                        || target.count() < 1 || target.title() == null) {
                    return "Upgrade targets need an id, positive count and non-null title";
                }
                if (type.equals("anchors") && !ANCHOR_TIERS.contains(target.id())) {
                    return "Unknown upgrade anchor tier: " + target.id();
                }
                // Example: "0x1A2B" and "ff" pass, while "0x" alone, "g1" or 17 hex digits fail.
                if (type.equals("ftb_quests") && !target.id().matches("(?:0[xX])?[0-9a-fA-F]{1,16}")) {
                    return "FTB quest id must be a hexadecimal string of 1..16 digits (optional 0x prefix): " + target.id();
                }
                // For machines, one leading "#" is stripped before the id is parsed, so "#a:b" is
                // checked as "a:b"; a bare "#" leaves a blank id and is rejected.
                String catalogId = type.equals("machines") && target.id().startsWith("#")
                        ? target.id().substring(1) : target.id();
                // ResourceLocation.tryParse returns null for invalid syntax; nodes ids only
                // receive the general target checks above.
                if ((type.equals("machines") || type.equals("research"))
                        && (catalogId.isBlank()
                        || ResourceLocation.tryParse(catalogId) == null)) {
                    return "Invalid upgrade target resource id: " + target.id();
                }
            }
            // Children are checked after the node's own targets, and the first error found
            // depth-first is returned.
            for (Condition child : children) {
                var error = child.error(depth + 1, elements);
                if (error != null) return error;
            }
            return null;
        }
    }

    /**
     * Returns null when the recipe is valid, and applies the same bounds as the codecs to directly
     * constructed instances.
     */
    public String error() {
        if (level < 1 || level > 9 || !Double.isFinite(energy) || energy < 0
                || !Double.isFinite(aePerTick) || aePerTick <= 0) {
            return "Invalid upgrade level, energy or rate";
        }
        return conditions == null ? "Missing upgrade conditions" : conditions.error();
    }

    // Special recipe; never matched or assembled by regular crafting.
    @Override public boolean matches(MatterFabricationRecipeInput input, Level level) { return false; }
    @Override public ItemStack assemble(MatterFabricationRecipeInput input, HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    @Override public boolean canCraftInDimensions(int width, int height) { return false; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    @Override public boolean isSpecial() { return true; }
    @Override public RecipeSerializer<?> getSerializer() { return ModContent.STAR_ORRERY_UPGRADE_RECIPE_SERIALIZER.get(); }
    @Override public RecipeType<?> getType() { return ModContent.STAR_ORRERY_UPGRADE_RECIPE_TYPE.get(); }

    public static final class Serializer implements RecipeSerializer<StarComputationUpgradeRecipe> {
        @Override public MapCodec<StarComputationUpgradeRecipe> codec() { return CODEC; }

        /**
         * Because the stream codec is built from CODEC, decoding a received recipe runs the same
         * validation steps.
         */
        @Override
        public StreamCodec<RegistryFriendlyByteBuf, StarComputationUpgradeRecipe> streamCodec() {
            // Sends the entire CODEC-validated structure.
            return ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        }
    }
}
