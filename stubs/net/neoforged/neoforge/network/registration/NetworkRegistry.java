// Stand-in for NeoForge's NetworkRegistry: the registered payloads, and delivery of an encoded payload to the other side's handler, with that side's player.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();
    private static Player clientPlayer;

    private NetworkRegistry() {
    }

    record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler, String version) {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler, String version) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered");
        PAYLOADS.put(type.id(), new Registration<>(codec, clientHandler, serverHandler, version));
    }

    /** The ids of the registered payloads. */
    public static Set<ResourceLocation> payloadIds() {
        return Collections.unmodifiableSet(PAYLOADS.keySet());
    }

    /** Forgets the registrations, as a new game start does. */
    public static void reset() {
        PAYLOADS.clear();
        clientPlayer = null;
    }

    /** The player the local client plays as; clientbound payloads are handled for it. */
    public static void setClientPlayer(Player player) {
        clientPlayer = player;
    }

    public static Player clientPlayer() {
        return clientPlayer;
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        // A payload for any player other than the local client's is dropped, unlike NeoForge,
        // which sends it over that player's own connection.
        if (player != clientPlayer) return;
        deliver(payload, player, true);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (!(clientPlayer instanceof ServerPlayer player)) throw new IllegalStateException("No client is connected");
        deliver(payload, player, false);
    }

    private static Player clientSide(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinAs(player);
        return minecraft.player;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, ServerPlayer player, boolean toClient) {
        // Delivery runs at once in this process: the payload is encoded and decoded, then handed
        // straight to the other side's handler, with no connection and no version check, unlike
        // NeoForge.
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        IPayloadHandler<T> handler = toClient ? registration.clientHandler() : registration.serverHandler();
        if (handler == null) throw new IllegalStateException("Payload " + payload.type().id() + " cannot be sent " + (toClient ? "to the client" : "to the server"));
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.server.registryAccess());
        registration.codec().encode(buffer, payload);
        T decoded = registration.codec().decode(buffer);
        handler.handle(decoded, new IPayloadContext() {
            /** The client handles what it is sent as its own player, the local copy of the connected one. */
            @Override
            public Player player() {
                return toClient ? clientSide(player) : player;
            }

            @Override
            public void reply(CustomPacketPayload answer) {
                if (toClient) sendToServer(answer);
                else sendToClient(player, answer);
            }
        });
    }
}
