/*
 * Defines a server-to-client packet carrying one accelerated flag, encoded as a single boolean. It
 * registers itself on the mod event bus under protocol version "1". On arrival the handler moves
 * to the main thread through enqueueWork and passes the payload to the consumer installed by
 * setClientHandler.
 */
package com.zenrefen.molecularmanipulator.network;

import com.zenrefen.molecularmanipulator.MolecularManipulator;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "molecularmanipulator", bus = EventBusSubscriber.Bus.MOD)
public record DetachedSignalTimePayload(boolean accelerated) implements CustomPacketPayload {
    public static final Type<DetachedSignalTimePayload> TYPE = new Type<>(MolecularManipulator.id("detached_signal_time"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DetachedSignalTimePayload> CODEC =
            StreamCodec.of((buf, payload) -> buf.writeBoolean(payload.accelerated),
                    buf -> new DetachedSignalTimePayload(buf.readBoolean()));

    /**
     * Shared by every packet of this type and replaced as a whole by setClientHandler; the empty
     * default means packets that arrive before a handler is installed are ignored.
     */
    private static Consumer<DetachedSignalTimePayload> clientHandler = payload -> {
    };

    @Override
    public Type<DetachedSignalTimePayload> type() {
        return TYPE;
    }

    public static void setClientHandler(Consumer<DetachedSignalTimePayload> handler) {
        clientHandler = handler;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The queued task reads clientHandler when it runs, not at registration, so a handler
        // installed later still receives packets.
        event.registrar("1").playToClient(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> clientHandler.accept(payload)));
    }
}
