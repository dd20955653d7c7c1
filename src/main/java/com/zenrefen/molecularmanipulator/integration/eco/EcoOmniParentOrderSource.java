/*
 * Captures an AE2 action source as an NBT identity tag and later turns that tag back into a usable
 * action source on a server. capture records the source class, whether it is one of the three
 * plain AE2 source classes, the player UUID and, for a machine, its dimension, packed position,
 * class and part side. write and read carry only the tag through persistence, so a read instance
 * has no captured source object. resolve reuses the captured source while it still matches the
 * live player, and otherwise rebuilds a player, machine or empty source from the tag, or returns
 * null when that cannot be done.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.parts.IPartHost;
import appeng.me.helpers.BaseActionSource;
import appeng.me.helpers.MachineSource;
import appeng.me.helpers.PlayerSource;
import appeng.parts.AEBasePart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Persistable identity of the action source that submitted a parent order. */
public final class EcoOmniParentOrderSource {
    /**
     * Kept as a private copy: the constructor and write both copy, so changing a passed-in or
     * returned tag never alters this identity.
     */
    private final CompoundTag identity;
    /**
     * The source seen at capture time; null for instances made by read, which forces resolve to
     * rebuild from the tag.
     */
    private final IActionSource original;

    private EcoOmniParentOrderSource(CompoundTag identity, IActionSource original) {
        this.identity = identity.copy();
        this.original = original;
    }

    public static EcoOmniParentOrderSource capture(IActionSource source) {
        var tag = new CompoundTag();
        tag.putString("type", source.getClass().getName());
        // Only the plain AE2 source types can be rebuilt from the stored identity.
        tag.putBoolean("reconstructible", source.getClass() == BaseActionSource.class
                || source.getClass() == PlayerSource.class || source.getClass() == MachineSource.class);
        // The player key is written only when the source has a player; resolve treats a missing
        // key as a source with no player.
        source.player().ifPresent(player -> tag.putUUID("player", player.getUUID()));
        source.machine().ifPresent(machine -> {
            tag.putBoolean("machine", true);
            // Only a block entity or an AE2 part yields a location; any other machine gets just
            // the machine flag, so resolve later returns null for it at the missing dimension
            // check unless the captured source is still held.
            BlockEntity block = machine instanceof BlockEntity blockEntity ? blockEntity
                    : machine instanceof AEBasePart part ? part.getBlockEntity() : null;
            if (block != null && block.getLevel() != null) {
                tag.putString("dimension", block.getLevel().dimension().location().toString());
                // asLong packs x, y and z into one long, which BlockPos.of in resolve unpacks.
                tag.putLong("position", block.getBlockPos().asLong());
                tag.putString("machineClass", machine.getClass().getName());
                if (machine instanceof AEBasePart part) {
                    tag.putBoolean("part", true);
                    // -1 encodes a part without a side.
                    tag.putInt("side", part.getSide() == null ? -1 : part.getSide().ordinal());
                }
            }
        });
        return new EcoOmniParentOrderSource(tag, source);
    }

    public IActionSource resolve(MinecraftServer server) {
        var player = identity.hasUUID("player") ? identity.getUUID("player") : null;
        // A source with neither a player nor a machine is returned as captured and needs no
        // server.
        if (original != null && player == null && !identity.getBoolean("machine")) return original;
        if (server == null) return null;
        var live = player == null ? null : server.getPlayerList().getPlayer(player);
        // An offline player makes the whole source unresolvable rather than falling back to a
        // machine-only source.
        if (player != null && live == null) return null;
        // The captured object is reused for machine-only sources, or when its player is the very
        // ServerPlayer object now online.
        if (original != null && (player == null || original.player().orElse(null) == live)) return original;
        // Reached with no captured object, or with one whose player is a different object than the
        // live one; only the plain AE2 classes can be rebuilt.
        if (!identity.getBoolean("reconstructible")) return null;
        IActionHost machine = null;
        if (identity.getBoolean("machine")) {
            if (!identity.contains("dimension")) return null;
            var dimension = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(identity.getString("dimension")));
            var level = server.getLevel(dimension);
            var position = BlockPos.of(identity.getLong("position"));
            // A missing level or a position whose chunk is not present resolves to null instead of
            // a source.
            if (level == null || !level.hasChunkAt(position)) return null;
            var blockEntity = level.getBlockEntity(position);
            Object candidate = blockEntity;
            if (identity.getBoolean("part")) {
                int side = identity.getInt("side");
                // -1 maps to the null side; for example a stored 2 maps to Direction.values()[2],
                // and anything outside -1..5 is rejected.
                if (side < -1 || side >= Direction.values().length || !(blockEntity instanceof IPartHost host)) return null;
                candidate = host.getPart(side == -1 ? null : Direction.values()[side]);
            }
            // Reject a different machine that now occupies the stored position.
            if (!(candidate instanceof IActionHost host)
                    || !candidate.getClass().getName().equals(identity.getString("machineClass"))) return null;
            machine = host;
        }
        // A player with a machine gives a player source tied to that machine; otherwise a machine
        // source, or an empty source when neither was stored.
        return live != null ? IActionSource.ofPlayer(live, machine)
                : machine != null ? IActionSource.ofMachine(machine) : IActionSource.empty();
    }

    public CompoundTag write() { return identity.copy(); }
    public static EcoOmniParentOrderSource read(CompoundTag tag) { return new EcoOmniParentOrderSource(tag, null); }
}
