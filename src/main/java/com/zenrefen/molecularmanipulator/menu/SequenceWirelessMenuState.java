/*
 * Carries one page of the wireless panel from server to client as an immutable GuiSync value.
 * writeToPacket and the buffer constructor use the same field order: page, pages, two flags, an
 * optional current entry behind a presence flag, the link state, a counted entry list and the
 * result string. Decoding throws on more than PAGE_SIZE entries, and the result is limited to 64
 * characters in both directions.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.guisync.PacketWritable;

import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessBinding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** Immutable, bounded page of accessible wireless hubs for a building menu. */
public record SequenceWirelessMenuState(int page, int pages, boolean canConfigure, boolean bound,
                                        SequenceWirelessMenuState.Entry current,
                                        MolecularCenterBlockEntity.QuantumLinkState linkState,
                                        List<SequenceWirelessMenuState.Entry> entries, String result)
        implements PacketWritable {
    /**
     * SequenceWirelessMenu uses this to slice hubs, and decoding uses it as the limit, so both
     * sides agree on at most three entries per page.
     */
    public static final int PAGE_SIZE = 3;
    public static final SequenceWirelessMenuState EMPTY = new SequenceWirelessMenuState(
            0, 1, false, false, null, MolecularCenterBlockEntity.QuantumLinkState.EMPTY, List.of(), "");

    public record Entry(SequenceWirelessBinding binding, Component name, boolean online) {}

    /**
     * Copies entries into an unmodifiable list, so a state cannot change after it is built and the
     * EMPTY instance can be shared.
     */
    public SequenceWirelessMenuState {
        entries = List.copyOf(entries);
    }

    public SequenceWirelessMenuState(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, which keeps these reads in the same
        // order as the writes in writeToPacket.
        this(buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean() ? readEntry(buffer) : null,
                buffer.readEnum(MolecularCenterBlockEntity.QuantumLinkState.class), readEntries(buffer),
                buffer.readUtf(64));
    }

    /**
     * An entry is read as the hub position and UUID, then its name through Minecraft's component
     * stream codec, then the online flag, matching writeEntry.
     */
    private static Entry readEntry(RegistryFriendlyByteBuf buffer) {
        var binding = new SequenceWirelessBinding(buffer.readGlobalPos(), buffer.readUUID());
        return new Entry(binding, ComponentSerialization.STREAM_CODEC.decode(buffer), buffer.readBoolean());
    }

    private static List<Entry> readEntries(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > PAGE_SIZE) {
            throw new IllegalArgumentException("Invalid wireless hub page size");
        }
        var entries = new ArrayList<Entry>(count);
        for (int i = 0; i < count; i++) {
            entries.add(readEntry(buffer));
        }
        return entries;
    }

    private static void writeEntry(RegistryFriendlyByteBuf buffer, Entry entry) {
        buffer.writeGlobalPos(entry.binding().target());
        buffer.writeUUID(entry.binding().hubId());
        ComponentSerialization.STREAM_CODEC.encode(buffer, entry.name());
        buffer.writeBoolean(entry.online());
    }

    public void writeToPacket(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(page);
        buffer.writeVarInt(pages);
        buffer.writeBoolean(canConfigure);
        buffer.writeBoolean(bound);
        buffer.writeBoolean(current != null);
        if (current != null) {
            writeEntry(buffer, current);
        }
        buffer.writeEnum(linkState);
        buffer.writeVarInt(entries.size());
        for (Entry entry : entries) {
            writeEntry(buffer, entry);
        }
        // Uses a length limit of 64 when writing, matching the readUtf(64) limit on the reading
        // side.
        buffer.writeUtf(result, 64);
    }
}
