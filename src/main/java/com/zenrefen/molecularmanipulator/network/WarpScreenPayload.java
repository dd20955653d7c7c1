/*
 * Defines a server-to-client packet with a phase number and a startedAt value. It is handed on the
 * main thread to the consumer installed by setClientHandler, which does nothing until one is set.
 * register must be called from the payload registration event by other code.
 */
package com.zenrefen.molecularmanipulator.network;

import com.zenrefen.molecularmanipulator.MolecularManipulator;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarpScreenPayload(int phase, long startedAt) implements CustomPacketPayload {
    public static final Type<WarpScreenPayload> TYPE = new Type<>(MolecularManipulator.id("warp_screen"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WarpScreenPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // phase is written as one byte and read back unsigned, so only 0 to 255
                // round-trip; startedAt is a var-long, which is short for small non-negative
                // values but takes ten bytes for negatives.
                buffer.writeByte(payload.phase);
                buffer.writeVarLong(payload.startedAt);
            },
            buffer -> new WarpScreenPayload(buffer.readUnsignedByte(), buffer.readVarLong()));

    private static Consumer<WarpScreenPayload> clientHandler = payload -> {};

    public static void register(RegisterPayloadHandlersEvent event) {
        // The lambda reads clientHandler when the queued task runs, so a handler set after
        // registration is still used.
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> clientHandler.accept(payload)));
    }

    public static void setClientHandler(Consumer<WarpScreenPayload> handler) {
        clientHandler = handler;
    }

    @Override public Type<WarpScreenPayload> type() { return TYPE; }
}
