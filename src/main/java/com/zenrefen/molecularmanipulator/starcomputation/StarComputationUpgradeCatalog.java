/*
 * Carries the state of nine upgrade levels from server to client, each with energy, AE per tick,
 * condition flags and a tree of text rows. The record constructors enforce the shape: exactly nine
 * entries ordered by level, fixed rules for levels 1 to 3, and finite non-negative numbers.
 * readEntries adds size and depth bounds while decoding, so a malformed packet fails early.
 * writeToPacket and readEntries must keep the same field order.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import appeng.menu.guisync.PacketWritable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** Status of the nine star computation upgrade levels, synced as a packet. */
public record StarComputationUpgradeCatalog(List<StarComputationUpgradeCatalog.Entry> entries) implements PacketWritable {
    /**
     * Levels are 1-based, and entry(level) maps level n to list index n - 1.
     */
    public static final int LEVEL_COUNT = 9;
    public static final int MAX_ROWS = 2_048;
    /**
     * Built through StarComputationUpgrades.catalog with a null first argument and a rule callback
     * that throws, so building it must not reach that callback.
     */
    public static final StarComputationUpgradeCatalog EMPTY = StarComputationUpgrades.catalog(
            null, ignored -> {
                throw new IllegalStateException("An empty catalog cannot have configured rules");
            });

    public StarComputationUpgradeCatalog {
        entries = List.copyOf(entries);
        // Exactly nine entries are required, and the entry at index i must have level i + 1.
        if (entries.size() != LEVEL_COUNT) {
            throw new IllegalArgumentException("Expected nine upgrade levels");
        }
        for (int index = 0; index < entries.size(); index++) {
            var entry = entries.get(index);
            if (entry.level() != index + 1) {
                throw new IllegalArgumentException("Upgrade levels must be ordered 1..9");
            }
            // Levels 1 to 3 must be configured, cost no energy, and be either met or auto-built;
            // because a configured Entry needs a positive aePerTick, these levels also carry one.
            if (entry.level() <= 3 && (!entry.configured() || entry.energy() != 0.0D
                    || (!entry.conditionsMet() && !entry.autoBuild()))) {
                throw new IllegalArgumentException("Levels 1..3 are automatic");
            }
        }
    }

    public StarComputationUpgradeCatalog(RegistryFriendlyByteBuf buffer) {
        this(readEntries(buffer));
    }

    /**
     * Throws for levels outside 1..9 instead of returning null.
     */
    public Entry entry(int level) {
        if (level < 1 || level > LEVEL_COUNT) {
            throw new IllegalArgumentException("Invalid upgrade level: " + level);
        }
        return entries.get(level - 1);
    }

    @Override
    public void writeToPacket(RegistryFriendlyByteBuf buffer) {
        // The count is always written as nine, and readEntries checks it before anything else.
        buffer.writeVarInt(LEVEL_COUNT);
        for (var entry : entries) {
            buffer.writeVarInt(entry.level());
            buffer.writeBoolean(entry.configured());
            buffer.writeDouble(entry.energy());
            buffer.writeDouble(entry.aePerTick());
            buffer.writeBoolean(entry.conditionsMet());
            buffer.writeBoolean(entry.autoBuild());
            buffer.writeVarInt(entry.rows().size());
            for (var row : entry.rows()) {
                buffer.writeVarInt(row.depth());
                buffer.writeBoolean(row.met());
                ComponentSerialization.STREAM_CODEC.encode(buffer, row.text());
                buffer.writeVarInt(row.details().size());
                for (var detail : row.details()) {
                    ComponentSerialization.STREAM_CODEC.encode(buffer, detail);
                }
            }
        }
    }

    private static List<Entry> readEntries(RegistryFriendlyByteBuf buffer) {
        // Reading follows writeToPacket: the count, then for each level its number, flags, doubles
        // and rows.
        if (buffer.readVarInt() != LEVEL_COUNT) {
            throw new IllegalArgumentException("Expected nine upgrade levels");
        }
        var result = new ArrayList<Entry>(LEVEL_COUNT);
        for (int index = 0; index < LEVEL_COUNT; index++) {
            int level = buffer.readVarInt();
            if (level != index + 1) {
                throw new IllegalArgumentException("Upgrade levels must be ordered 1..9");
            }
            boolean configured = buffer.readBoolean();
            double energy = buffer.readDouble();
            double aePerTick = buffer.readDouble();
            boolean conditionsMet = buffer.readBoolean();
            boolean autoBuild = buffer.readBoolean();
            int rowCount = buffer.readVarInt();
            // Row and detail counts are capped at 2,048 before allocation, and depth is checked
            // against the same 0..33 range that Row enforces.
            if (rowCount < 0 || rowCount > MAX_ROWS) {
                throw new IllegalArgumentException("Invalid upgrade row count: " + rowCount);
            }
            var rows = new ArrayList<Row>(rowCount);
            for (int row = 0; row < rowCount; row++) {
                int depth = buffer.readVarInt();
                if (depth < 0 || depth > 33) {
                    throw new IllegalArgumentException("Invalid upgrade row depth: " + depth);
                }
                boolean met = buffer.readBoolean();
                var text = ComponentSerialization.STREAM_CODEC.decode(buffer);
                int detailCount = buffer.readVarInt();
                if (detailCount < 0 || detailCount > MAX_ROWS) {
                    throw new IllegalArgumentException("Invalid upgrade detail count: " + detailCount);
                }
                var details = new ArrayList<Component>(detailCount);
                for (int detail = 0; detail < detailCount; detail++) {
                    details.add(ComponentSerialization.STREAM_CODEC.decode(buffer));
                }
                rows.add(new Row(depth, met, text, details));
            }
            // The Entry and Row constructors repeat the value checks, so a decoded catalog meets
            // the same rules as one built on the server.
            result.add(new Entry(level, configured, energy, aePerTick, conditionsMet, rows, autoBuild));
        }
        return result;
    }

    /**
     * Depth is limited to 0..33, text must be non-null, and details are copied immutably.
     */
    public record Row(int depth, boolean met, Component text, List<Component> details) {
        /**
         * Convenience form for a row with no details.
         */
        public Row(int depth, boolean met, Component text) {
            this(depth, met, text, List.of());
        }

        public Row {
            Objects.requireNonNull(text);
            details = List.copyOf(details);
            if (depth < 0 || depth > 33) {
                throw new IllegalArgumentException("Invalid upgrade row depth: " + depth);
            }
        }
    }

    public record Entry(
            int level,
            boolean configured,
            double energy,
            double aePerTick,
            boolean conditionsMet,
            List<Row> rows,
            boolean autoBuild) {
        /**
         * The six-argument form defaults autoBuild to false.
         */
        public Entry(int level, boolean configured, double energy, double aePerTick,
                     boolean conditionsMet, List<Row> rows) {
            this(level, configured, energy, aePerTick, conditionsMet, rows, false);
        }

        public Entry {
            rows = List.copyOf(rows);
            // Rejects levels outside 1..9, NaN, infinite or negative energy or AE per tick, a
            // configured level with zero AE per tick, conditions marked met on an unconfigured
            // level, and more than 2,048 rows; for example, a configured level with aePerTick 0.0
            // throws.
            if (level < 1
                    || level > LEVEL_COUNT
                    || !Double.isFinite(energy)
                    || energy < 0.0D
                    || !Double.isFinite(aePerTick)
                    || aePerTick < 0.0D
                    || (configured && aePerTick == 0.0D)
                    || (!configured && conditionsMet)
                    || rows.size() > MAX_ROWS) {
                throw new IllegalArgumentException("Invalid upgrade catalog entry: " + level);
            }
        }
    }
}
