/*
 * Builds, caches and syncs a per-node list of the recipes that research nodes gate, each with its
 * resolved outputs. ServerCache.get gathers loaded recipes, matter fabrication recipes and ids
 * named by recipe locks into one id-sorted map. It then asks RecipeLocks which nodes each recipe
 * requires and files a shared Entry under each such node, up to the per-node cap. The result is
 * reused until the recipe manager, its recipe collection, the reload generation or the node
 * directory object changes. writeToPacket and the buffer constructor mirror each other field for
 * field, and the record constructors reject oversized or inconsistent data on both sides.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.menu.guisync.PacketWritable;

import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipe;
import com.zenrefen.molecularmanipulator.crafting.MatterRecipeIndex;
import com.zenrefen.molecularmanipulator.crafting.PatternRecipeReloads;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLockRecipe;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/** Recipes listed per research node, with their resolved outputs, synced as a packet. */
public record StarComputationRecipeCatalog(List<List<StarComputationRecipeCatalog.Entry>> nodes)
        implements PacketWritable {
    /**
     * Both caps are enforced when building and when decoding; ServerCache stops filling a node at
     * eight entries, so the constructor never throws for it.
     */
    public static final int MAX_RECIPES_PER_NODE = 8;
    public static final int MAX_OUTPUTS_PER_RECIPE = 13;
    public static final StarComputationRecipeCatalog EMPTY = new StarComputationRecipeCatalog(List.of());

    /**
     * Each node list is size-checked and then copied immutably, so a catalog built from a packet
     * or from the cache cannot exceed the per-node cap.
     */
    public StarComputationRecipeCatalog {
        nodes = nodes.stream().map(entries -> {
            if (entries.size() > MAX_RECIPES_PER_NODE) throw new IllegalArgumentException("Too many entropy recipes");
            return List.copyOf(entries);
        }).toList();
    }

    public StarComputationRecipeCatalog(RegistryFriendlyByteBuf buffer) {
        this(readNodes(buffer));
    }

    /**
     * Out-of-range indexes, including negatives and any index on EMPTY, yield an empty list
     * instead of throwing.
     */
    public List<Entry> recipes(int node) {
        return node >= 0 && node < nodes.size() ? nodes.get(node) : List.of();
    }

    @Override
    public void writeToPacket(RegistryFriendlyByteBuf buffer) {
        // Layout is the node count, then for each node an entry count, and for each entry the id,
        // presence flag, output count and each output; readNodes must read in exactly this order.
        buffer.writeVarInt(nodes.size());
        for (var entries : nodes) {
            buffer.writeVarInt(entries.size());
            for (var entry : entries) {
                buffer.writeResourceLocation(entry.id());
                buffer.writeBoolean(entry.present());
                buffer.writeVarInt(entry.outputs().size());
                for (var output : entry.outputs()) GenericStack.STREAM_CODEC.encode(buffer, output);
            }
        }
    }

    private static List<List<Entry>> readNodes(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // Every node takes at least one byte for its entry count, so a count larger than the
        // remaining bytes cannot be valid and is rejected before the list is allocated.
        if (count < 0 || count > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid research node count: " + count);
        }
        var result = new ArrayList<List<Entry>>(count);
        for (int i = 0; i < count; i++) {
            int size = boundedSize(buffer, MAX_RECIPES_PER_NODE);
            var entries = new ArrayList<Entry>(size);
            for (int recipe = 0; recipe < size; recipe++) {
                ResourceLocation id = buffer.readResourceLocation();
                boolean present = buffer.readBoolean();
                int outputCount = boundedSize(buffer, MAX_OUTPUTS_PER_RECIPE);
                var outputs = new ArrayList<GenericStack>(outputCount);
                for (int output = 0; output < outputCount; output++) {
                    outputs.add(GenericStack.STREAM_CODEC.decode(buffer));
                }
                entries.add(new Entry(id, present, outputs));
            }
            result.add(entries);
        }
        return result;
    }

    /**
     * Reads a varint list length and rejects negatives or values above the given cap, so a bad
     * packet fails before a large list is allocated.
     */
    private static int boundedSize(RegistryFriendlyByteBuf buffer, int maximum) {
        int size = buffer.readVarInt();
        if (size < 0 || size > maximum) {
            throw new IllegalArgumentException("Invalid entropy catalog list size: " + size);
        }
        return size;
    }

    /**
     * A null holder means the id was only named by a lock, which gives an absent entry with no
     * outputs.
     */
    private static Entry resolve(ResourceLocation id, RecipeHolder<?> holder, HolderLookup.Provider registries) {
        var outputs = new ArrayList<GenericStack>();
        if (holder != null) {
            // Fabrication recipes contribute every non-empty item result, then the fluid result as
            // a fluid key with its amount, then their AE outputs as given.
            if (holder.value() instanceof MatterFabricationRecipe fabrication) {
                for (var result : fabrication.results()) {
                    if (!result.isEmpty()) {
                        outputs.add(new GenericStack(AEItemKey.of(result), result.getCount()));
                    }
                }
                if (!fabrication.fluidResult().isEmpty()) {
                    outputs.add(new GenericStack(
                            AEFluidKey.of(fabrication.fluidResult()),
                            fabrication.fluidResult().getAmount()));
                }
                outputs.addAll(fabrication.aeOutputs());
            } else {
                // Any other recipe type contributes only its single result item, and only when
                // that item is non-empty.
                var result = holder.value().getResultItem(registries);
                if (!result.isEmpty()) outputs.add(new GenericStack(AEItemKey.of(result), result.getCount()));
            }
        }
        return new Entry(id, holder != null, outputs);
    }

    public record Entry(ResourceLocation id, boolean present, List<GenericStack> outputs) {
        public Entry {
            Objects.requireNonNull(id);
            outputs = List.copyOf(outputs);
            // Rejects more than thirteen outputs, any output on an absent recipe, and any zero or
            // negative amount; for example, an absent entry with one output throws.
            if (outputs.size() > MAX_OUTPUTS_PER_RECIPE
                    || (!present && !outputs.isEmpty())
                    || outputs.stream().anyMatch(output -> output.amount() <= 0)) {
                throw new IllegalArgumentException("Invalid star computation recipe outputs: " + id);
            }
        }
    }

    /**
     * Holds the last built catalog together with the identity of each input it was built from.
     */
    public static final class ServerCache {
        private RecipeManager manager;
        private Collection<RecipeHolder<?>> source;
        /**
         * The null manager already forces the first call to rebuild; this value only seeds the
         * generation.
         */
        private long generation = Long.MIN_VALUE;
        private StarResearchNodes.Catalog directory;
        private StarComputationRecipeCatalog catalog = EMPTY;

        public StarComputationRecipeCatalog get(Level level, long tick) {
            return get(level, StarResearchNodes.catalog(level), tick);
        }

        /** Rebuilds the catalog only when the recipes, their reload generation or the node directory changed. */
        public StarComputationRecipeCatalog get(Level level, StarResearchNodes.Catalog currentNodes, long tick) {
            RecipeManager currentManager = level.getRecipeManager();
            Collection<RecipeHolder<?>> currentSource = currentManager.getRecipes();
            long currentGeneration = PatternRecipeReloads.generation();
            // Inputs are compared by reference, so an equal but newly created collection or
            // directory still triggers a rebuild.
            if (currentManager == manager
                    && source == currentSource
                    && generation == currentGeneration
                    && directory == currentNodes) {
                return catalog;
            }

            // A TreeMap keeps recipes sorted by id, which fixes the order of entries within each
            // node.
            var recipesById = new TreeMap<ResourceLocation, RecipeHolder<?>>();
            currentSource.forEach(holder -> recipesById.put(holder.id(), holder));
            // Fabrication recipes from the matter index are added with putIfAbsent, so a loaded
            // recipe with the same id wins.
            MatterRecipeIndex.get(level).fabrication()
                    .forEach(holder -> recipesById.putIfAbsent(holder.id(), holder));
            // Recipes named by a lock but not loaded are listed as absent
            currentSource.forEach(holder -> {
                // Only lock recipes with a match contribute ids, and putIfAbsent keeps any loaded
                // recipe under the same id instead of replacing it with a null placeholder.
                if (holder.value() instanceof RecipeLockRecipe lockRecipe
                        && lockRecipe.match() != null) {
                    lockRecipe.match().recipeIds()
                            .forEach(id -> recipesById.putIfAbsent(id, null));
                }
            });

            var collected = new LinkedHashMap<ResourceLocation, List<Entry>>();
            // Node lists are created up front in directory order, so a node's catalog index is its
            // position in that key set, and nodes without recipes still get an empty list.
            currentNodes.nodes().keySet().forEach(node -> collected.put(node, new ArrayList<>()));
            for (var recipeEntry : recipesById.entrySet()) {
                var holder = recipeEntry.getValue();
                // Absent recipes are looked up by id, loaded ones by holder.
                var requirements = holder == null
                        ? RecipeLocks.requirements(level, recipeEntry.getKey())
                        : RecipeLocks.requirements(level, holder);
                // A linked set drops nodes named by several requirements, so a recipe is listed at
                // most once per node.
                var nodes = new LinkedHashSet<ResourceLocation>();
                for (var requirement : requirements) nodes.addAll(requirement.nodes());

                Entry resolved = null;
                for (var node : nodes) {
                    var entries = collected.get(node);
                    // Nodes missing from the directory are skipped, and a full node silently drops
                    // later recipes in id order.
                    if (entries == null || entries.size() >= MAX_RECIPES_PER_NODE) continue;
                    // Resolution is lazy and happens once, so a recipe gated by no known node is
                    // never resolved, and one Entry instance is shared by all of its nodes.
                    if (resolved == null) {
                        resolved = resolve(recipeEntry.getKey(), holder, level.registryAccess());
                    }
                    entries.add(resolved);
                }
            }
            // The cache fields are updated only after the new catalog is built, so a constructor
            // failure leaves the previous cache in place.
            this.catalog = new StarComputationRecipeCatalog(new ArrayList<>(collected.values()));
            manager = currentManager;
            source = currentSource;
            generation = currentGeneration;
            directory = currentNodes;
            return this.catalog;
        }
    }
}
