/*
 * Splits a list of items into chunks of at most 128 and sends them from server to client for a
 * singularity collection. chunks builds every packet for one generation, and each packet carries
 * the full total and its own starting offset. The codec writes item registry ids as var-ints and
 * turns them back into items on decode. The compact constructor and decode enforce the same
 * bounds, so a malformed chunk is rejected on both sides. On the client, handle passes each chunk
 * to the open SingularityMenu, which reassembles them.
 */
package com.zenrefen.molecularmanipulator.network;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.menu.SingularityMenu;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SingularityCollectionPayload(int containerId, long generation, int offset, int total, List<Item> items)
        implements CustomPacketPayload {
    /**
     * Cap on items per chunk; with 300 items, chunks yields offsets 0, 128 and 256 carrying 128,
     * 128 and 44 items.
     */
    public static final int MAX_ITEMS_PER_CHUNK = 128;
    public static final Type<SingularityCollectionPayload> TYPE =
            new Type<>(MolecularManipulator.id("singularity_collection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SingularityCollectionPayload> STREAM_CODEC =
            StreamCodec.of(SingularityCollectionPayload::encode, SingularityCollectionPayload::decode);

    /**
     * Rejects negative fields, a total larger than the item registry, an offset past total, more
     * than 128 items, items overrunning total, and an empty list anywhere except the lone empty
     * chunk with offset 0 and total 0. For example, offset 256 with total 300 allows at most 44
     * items.
     */
    public SingularityCollectionPayload {
        Objects.requireNonNull(items, "items");
        if (containerId < 0 || generation < 0L || offset < 0 || total < 0
                || total > BuiltInRegistries.ITEM.size() || offset > total
                || items.size() > MAX_ITEMS_PER_CHUNK || items.size() > total - offset
                || items.isEmpty() && (total != 0 || offset != 0)) {
            throw new IllegalArgumentException("Invalid singularity collection chunk bounds");
        }
        // List.copyOf makes the list immutable and detaches it from the subList views passed by
        // chunks; a null element makes it throw NullPointerException.
        items = List.copyOf(items);
        for (Item item : items) {
            // An item counts as registered only if its id maps back to that same item; otherwise
            // encode would write an id the receiver cannot resolve.
            int id = BuiltInRegistries.ITEM.getId(item);
            if (id < 0 || BuiltInRegistries.ITEM.byId(id) != item) {
                throw new IllegalArgumentException("Unregistered collection item");
            }
        }
    }

    public static List<SingularityCollectionPayload> chunks(int containerId, long generation, List<Item> items) {
        // Empty input still yields one chunk with offset 0 and total 0, so the receiver learns
        // that the collection is empty.
        if (items.isEmpty()) {
            return List.of(new SingularityCollectionPayload(containerId, generation, 0, 0, List.of()));
        }
        ArrayList<SingularityCollectionPayload> result = new ArrayList<>();
        for (int offset = 0; offset < items.size(); offset += MAX_ITEMS_PER_CHUNK) {
            result.add(new SingularityCollectionPayload(
                    containerId,
                    generation,
                    offset,
                    items.size(),
                    items.subList(offset, Math.min(items.size(), offset + MAX_ITEMS_PER_CHUNK))));
        }
        return List.copyOf(result);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(
                TYPE,
                STREAM_CODEC,
                (payload, context) -> handle(payload, context));
    }

    /**
     * Field order must match decode exactly: container id, generation as a fixed eight-byte long,
     * offset, total and count as var-ints, then one id per item.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, SingularityCollectionPayload payload) {
        buffer.writeVarInt(payload.containerId);
        buffer.writeLong(payload.generation);
        buffer.writeVarInt(payload.offset);
        buffer.writeVarInt(payload.total);
        buffer.writeVarInt(payload.items.size());
        for (Item item : payload.items) {
            buffer.writeVarInt(BuiltInRegistries.ITEM.getId(item));
        }
    }

    private static SingularityCollectionPayload decode(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        long generation = buffer.readLong();
        int offset = buffer.readVarInt();
        int total = buffer.readVarInt();
        int count = buffer.readVarInt();
        // Bounds are checked before the list is allocated, so a huge count cannot size the
        // ArrayList; the conditions mirror the constructor's.
        if (containerId < 0 || generation < 0L || total < 0 || total > BuiltInRegistries.ITEM.size()
                || offset < 0 || offset > total || count < 0 || count > MAX_ITEMS_PER_CHUNK
                || count > total - offset || count == 0 && (total != 0 || offset != 0)) {
            throw new DecoderException("Invalid singularity collection chunk bounds");
        }
        ArrayList<Item> items = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int id = buffer.readVarInt();
            // Negative ids become null without a lookup. The round-trip comparison rejects any id
            // whose looked-up item does not map back to that same id.
            Item item = id < 0 ? null : BuiltInRegistries.ITEM.byId(id);
            if (item == null || BuiltInRegistries.ITEM.getId(item) != id) {
                throw new DecoderException("Unknown singularity collection item id: " + id);
            }
            items.add(item);
        }
        // The constructor validates again here, including the registry round-trip for every item.
        return new SingularityCollectionPayload(containerId, generation, offset, total, items);
    }

    private static void handle(SingularityCollectionPayload payload, IPayloadContext context) {
        // Only the player's currently open menu is checked; when it is not a SingularityMenu, the
        // chunk is dropped.
        if (context.player().containerMenu instanceof SingularityMenu menu) {
            menu.acceptCollectionResources(payload);
        }
    }
}
