/*
 * Holds a menu-ready snapshot of research nodes that can be written to a packet and read back.
 * Each node carries its list index, title, level, cost, config error, unlocked flag and
 * prerequisites. from() builds the snapshot from a catalog and a set of permanent unlocks, and
 * fallback() builds it from a legacy bitmask over the default catalog. Both constructors keep
 * indices equal to list positions and ids unique. writeToPacket and readNodes must keep the same
 * field order.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import appeng.menu.guisync.PacketWritable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record StarResearchMenuNodes(List<StarResearchMenuNodes.Node> nodes) implements PacketWritable {
    /**
     * DEFAULTS must be declared before FALLBACK; static fields initialize in order, so otherwise
     * FALLBACK would call from() with null.
     */
    private static final StarResearchNodes.Catalog DEFAULTS = StarResearchNodes.build(Map.of());
    public static final StarResearchMenuNodes FALLBACK = from(DEFAULTS, Set.of());
    public record Prerequisite(ResourceLocation id, String title, boolean unlocked) {
        public Prerequisite {
            Objects.requireNonNull(id);
            Objects.requireNonNull(title);
        }

        /**
         * Returns -1 when the id is not one of the legacy ids.
         */
        public int legacyIndex() {
            return StarComputationResearchData.LEGACY_NODE_IDS.indexOf(id);
        }
    }

    public record Node(int index, ResourceLocation id, String title, int requiredLevel, long informationCost,
                       List<Prerequisite> prerequisites, String error, boolean unlocked) {
        /**
         * Only valid nodes, those with an empty error, must have a level from 1 to 9 and a
         * non-negative cost. Nodes with an error skip the range checks so broken configs can still
         * be shown.
         */
        public Node {
            Objects.requireNonNull(id);
            Objects.requireNonNull(title);
            Objects.requireNonNull(error);
            prerequisites = List.copyOf(prerequisites);
            if (index < 0) {
                throw new IllegalArgumentException("Invalid research list index: " + index);
            }
            if (error.isEmpty()
                    && (requiredLevel < 1 || requiredLevel > 9
                    || informationCost < 0L)) {
                throw new IllegalArgumentException("Invalid research menu definition");
            }
        }

        /** Compatibility constructor for a legacy node; the node starts without a permanent unlock. */
        public Node(int legacyIndex, String title, int requiredLevel, long informationCost,
                    List<Prerequisite> prerequisites, String error) {
            // An out-of-range legacyIndex throws from List.get.
            this(legacyIndex, StarComputationResearchData.LEGACY_NODE_IDS.get(legacyIndex), title, requiredLevel,
                    informationCost, prerequisites, error, false);
        }

        /** Also counts the node as unlocked when its legacy bit is set in the given mask. */
        public boolean unlocked(int legacyMask) {
            int legacyIndex = StarComputationResearchData.LEGACY_NODE_IDS.indexOf(id);
            // The legacyIndex >= 0 guard matters because Java masks shift counts, so 1 << -1 would
            // test bit 31. For example, legacy index 2 with mask 0b100 counts as unlocked.
            return unlocked || (legacyIndex >= 0 && (legacyMask & (1 << legacyIndex)) != 0);
        }

        public boolean valid() {
            return error.isEmpty();
        }

        public boolean prerequisitesMet() {
            return prerequisites.stream().allMatch(Prerequisite::unlocked);
        }
    }

    /**
     * readNodes assigns indices in sequence, so a decoded list can only fail here on a duplicate
     * id.
     */
    public StarResearchMenuNodes {
        nodes = List.copyOf(nodes);
        HashSet<ResourceLocation> ids = new HashSet<>();
        for (int index = 0; index < nodes.size(); index++) {
            Node node = nodes.get(index);
            if (node.index() != index) {
                throw new IllegalArgumentException("Research indices must match list order");
            }
            if (!ids.add(node.id())) {
                throw new IllegalArgumentException("Duplicate research node: " + node.id());
            }
        }
    }

    public StarResearchMenuNodes(RegistryFriendlyByteBuf buffer) {
        this(readNodes(buffer));
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public Node node(int index) {
        return nodes.get(index);
    }

    public int indexOf(ResourceLocation id) {
        for (int index = 0; index < nodes.size(); index++) {
            if (nodes.get(index).id().equals(id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Node indices follow the catalog map's iteration order, because each index is the list size
     * at the moment the node is added. A prerequisite not defined in the catalog still appears,
     * titled with its id. A null catalog error becomes "" so the node counts as valid.
     */
    public static StarResearchMenuNodes from(StarResearchNodes.Catalog catalog, Set<ResourceLocation> permanentUnlocks) {
        ArrayList<Node> nodes = new ArrayList<>(catalog.nodes().size());
        for (var entry : catalog.nodes().entrySet()) {
            var id = entry.getKey();
            var recipe = entry.getValue();
            String error = catalog.error(id);
            List<Prerequisite> prerequisites = recipe.prerequisites().stream().distinct()
                    .map(parent -> {
                        var definition = catalog.nodes().get(parent);
                        return new Prerequisite(parent, title(parent, definition), permanentUnlocks.contains(parent));
                    })
                    .toList();
            nodes.add(new Node(nodes.size(), id, title(id, recipe), recipe.requiredLevel(),
                    recipe.informationCost(), prerequisites, error == null ? "" : error,
                    permanentUnlocks.contains(id)));
        }
        return new StarResearchMenuNodes(nodes);
    }

    public static StarResearchMenuNodes fallback(int unlockMask) {
        // A zero mask reuses the shared FALLBACK instance. Otherwise bit i selects legacy id i, so
        // mask 5 (0b101) unlocks ids 0 and 2; bits past the id list are ignored.
        if (unlockMask == 0) {
            return FALLBACK;
        }
        List<ResourceLocation> ids = StarComputationResearchData.LEGACY_NODE_IDS;
        HashSet<ResourceLocation> unlocked = new HashSet<>();
        for (int index = 0; index < ids.size(); index++) {
            if ((unlockMask & (1 << index)) != 0) {
                unlocked.add(ids.get(index));
            }
        }
        return from(DEFAULTS, unlocked);
    }

    private static String title(ResourceLocation id, StarResearchNodeRecipe recipe) {
        return recipe == null || recipe.title() == null || recipe.title().isBlank()
                ? id.toString()
                : recipe.title();
    }

    @Override
    public void writeToPacket(RegistryFriendlyByteBuf buffer) {
        // The index is not written, because the reader rebuilds it from position. The unlocked
        // field is the stored flag, not the legacy-mask result.
        buffer.writeVarInt(nodes.size());
        for (Node node : nodes) {
            buffer.writeResourceLocation(node.id());
            buffer.writeUtf(node.title());
            buffer.writeVarInt(node.requiredLevel());
            buffer.writeLong(node.informationCost());
            buffer.writeUtf(node.error());
            buffer.writeBoolean(node.unlocked());
            buffer.writeVarInt(node.prerequisites().size());
            for (Prerequisite parent : node.prerequisites()) {
                buffer.writeResourceLocation(parent.id());
                buffer.writeUtf(parent.title());
                buffer.writeBoolean(parent.unlocked());
            }
        }
    }

    private static List<Node> readNodes(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // Every node takes at least one byte, so a count above the remaining readable bytes cannot
        // be valid. Rejecting it also avoids a huge ArrayList allocation.
        if (count < 0 || count > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid research node count: " + count);
        }
        ArrayList<Node> nodes = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ResourceLocation id = buffer.readResourceLocation();
            String title = buffer.readUtf();
            int level = buffer.readVarInt();
            long cost = buffer.readLong();
            String error = buffer.readUtf();
            boolean unlocked = buffer.readBoolean();
            int size = buffer.readVarInt();
            // The prerequisite count is bounded the same way before its list is allocated.
            if (size < 0 || size > buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid prerequisite count: " + size);
            }
            ArrayList<Prerequisite> prerequisites = new ArrayList<>(size);
            for (int parent = 0; parent < size; parent++) {
                prerequisites.add(new Prerequisite(buffer.readResourceLocation(), buffer.readUtf(), buffer.readBoolean()));
            }
            nodes.add(new Node(index, id, title, level, cost, prerequisites, error, unlocked));
        }
        return nodes;
    }
}
