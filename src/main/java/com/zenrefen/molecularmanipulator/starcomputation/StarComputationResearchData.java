/*
 * Persists, per team UUID, the set of research node ids that team has unlocked, in a single
 * saved-data instance kept on the server's overworld. Node ids are free resource locations, but
 * the five built-in nodes also map to bit i of a legacy int mask by their position in
 * LEGACY_NODE_IDS, and the mask-based methods convert through that list. load merges both a stored
 * mask and a stored id list, and save writes both, so either form restores the same set. Mutating
 * methods call setDirty only when the set actually changed.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class StarComputationResearchData extends SavedData {
    private static final String DATA_NAME = "molecularmanipulator_star_computation_research";
    private static final String TEAMS_TAG = "teams";
    private static final String TEAM_TAG = "team";
    private static final String MASK_TAG = "unlock_mask";
    private static final String NODES_TAG = "unlocked_nodes";
    /**
     * Position i in this list matches NODES index i, which is what lets bit i of a mask stand for
     * this id.
     */
    public static final List<ResourceLocation> LEGACY_NODE_IDS = StarComputationRecipes.NODES.stream()
            .map(node -> ResourceLocation.fromNamespaceAndPath("molecularmanipulator", node.id()))
            .toList();

    /**
     * The sets are mutable and held only here; getUnlockedNodes hands out copies.
     */
    private final Map<UUID, Set<ResourceLocation>> unlocks = new HashMap<>();

    private static final Factory<StarComputationResearchData> FACTORY = new Factory<>(
            StarComputationResearchData::new,
            StarComputationResearchData::load);

    /**
     * Always reads the overworld's storage, so every dimension shares one instance.
     */
    public static StarComputationResearchData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Only built-in node ids contribute bits, and other ids in the set do not show in the mask; a
     * team holding foundation and quantum gets 0b00101.
     */
    public int getUnlockMask(@Nullable UUID team) {
        if (team == null) return 0;
        var nodes = unlocks.getOrDefault(team, Set.of());
        int mask = 0;
        for (int i = 0; i < LEGACY_NODE_IDS.size(); i++) {
            if (nodes.contains(LEGACY_NODE_IDS.get(i))) mask |= 1 << i;
        }
        return mask;
    }

    public Set<ResourceLocation> getUnlockedNodes(@Nullable UUID team) {
        return team == null ? Set.of() : Set.copyOf(unlocks.getOrDefault(team, Set.of()));
    }

    public boolean isUnlocked(@Nullable UUID team, ResourceLocation id) {
        return team != null && id != null && unlocks.getOrDefault(team, Set.of()).contains(id);
    }

    public boolean addUnlock(@Nullable UUID team, ResourceLocation id) {
        if (team == null || id == null) return false;
        // Set.add returns false for a duplicate, so re-adding an unlocked node neither marks the
        // data dirty nor reports success.
        if (!unlocks.computeIfAbsent(team, ignored -> new HashSet<>()).add(id)) return false;
        setDirty();
        return true;
    }

    /**
     * Indexes outside the node list are refused instead of being mapped to an id.
     */
    public boolean addUnlock(@Nullable UUID team, int index) {
        if (team == null || index < 0 || index >= StarComputationRecipes.NODES.size()) return false;
        return addUnlock(team, LEGACY_NODE_IDS.get(index));
    }

    public boolean mergeUnlockMask(@Nullable UUID team, int legacyMask) {
        if (team == null) return false;
        // Only known bits the team lacks are added: a legacyMask of 0b100101 with an existing
        // 0b00001 gives 0b00101 & ~0b00001 = 0b00100, so only quantum is added.
        int added = legacyMask & StarComputationRecipes.ALL_UNLOCKS;
        added &= ~getUnlockMask(team);
        if (added == 0) return false;
        var nodes = unlocks.computeIfAbsent(team, ignored -> new HashSet<>());
        for (int i = 0; i < LEGACY_NODE_IDS.size(); i++) {
            if ((added & (1 << i)) != 0) nodes.add(LEGACY_NODE_IDS.get(i));
        }
        setDirty();
        return true;
    }

    public static StarComputationResearchData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new StarComputationResearchData();
        for (Tag value : tag.getList(TEAMS_TAG, Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) value;
            // Entries without a team UUID are skipped.
            if (!entry.hasUUID(TEAM_TAG)) continue;
            var nodes = new HashSet<ResourceLocation>();
            // Bits beyond the known nodes are dropped before conversion.
            int legacyMask = entry.getInt(MASK_TAG) & StarComputationRecipes.ALL_UNLOCKS;
            for (int i = 0; i < LEGACY_NODE_IDS.size(); i++) {
                if ((legacyMask & (1 << i)) != 0) nodes.add(LEGACY_NODE_IDS.get(i));
            }
            for (Tag rawNode : entry.getList(NODES_TAG, Tag.TAG_STRING)) {
                String name = rawNode.getAsString();
                // Blank or unparsable names are skipped instead of failing the load.
                if (!name.isBlank()) {
                    var id = ResourceLocation.tryParse(name);
                    if (id != null) nodes.add(id);
                }
            }
            // Teams with nothing unlocked are not kept.
            if (!nodes.isEmpty()) {
                data.unlocks.computeIfAbsent(entry.getUUID(TEAM_TAG), ignored -> new HashSet<>()).addAll(nodes);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var teams = new ListTag();
        // Teams and node ids are sorted, so the same data always saves in the same order.
        unlocks.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    var team = new CompoundTag();
                    team.putUUID(TEAM_TAG, entry.getKey());
                    // The mask is written alongside the id list and recomputed from it, so it
                    // reflects only built-in nodes.
                    team.putInt(MASK_TAG, getUnlockMask(entry.getKey()));
                    var nodes = new ListTag();
                    entry.getValue().stream()
                            .sorted()
                            .forEach(id -> nodes.add(StringTag.valueOf(id.toString())));
                    team.put(NODES_TAG, nodes);
                    teams.add(team);
                });
        tag.put(TEAMS_TAG, teams);
        return tag;
    }
}
