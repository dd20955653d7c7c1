/*
 * Groups the two packets of the lantern feature: Action travels client-to-server with one of the
 * integer codes CLOSE to FIRE, and State travels server-to-client with an active flag. This class
 * carries no event annotation, so register must be called from the payload registration event by
 * other code. Both handlers run on the main thread through enqueueWork. Actions are forwarded to
 * LanternSimulation.action for the sending player, and State goes to the consumer set by
 * setClientHandler.
 */
package com.zenrefen.molecularmanipulator.network;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.world.LanternSimulation;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LanternPayloads {
    /**
     * Action codes go out as one byte and are read back unsigned, so only 0 to 255 survive the
     * round trip; 256 would arrive as 0, and -1 as 255.
     */
    public static final int CLOSE = 0;
    public static final int OPEN = 1;
    public static final int CANCEL = 2;
    public static final int PLACE = 3;
    public static final int FIRE = 4;

    /**
     * The no-op default drops State packets until client code installs a handler.
     */
    private static Consumer<State> clientHandler = state -> {
    };

    private LanternPayloads() {
    }

    public static void setClientHandler(Consumer<State> handler) {
        clientHandler = handler;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // The pattern check skips the action when the context holds no ServerPlayer; the code
            // is passed on as received, with no range check here.
            if (context.player() instanceof ServerPlayer player) LanternSimulation.action(player, payload.action);
        }));
        registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> context.enqueueWork(() -> clientHandler.accept(payload)));
    }

    public record Action(int action) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(MolecularManipulator.id("lantern_action"));
        /**
         * writeByte keeps only the low eight bits, and readUnsignedByte returns them as 0 to 255.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((buf, payload) -> buf.writeByte(payload.action), buf -> new Action(buf.readUnsignedByte()));
        @Override public Type<Action> type() { return TYPE; }
    }

    public record State(boolean active) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(MolecularManipulator.id("lantern_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((buf, payload) -> buf.writeBoolean(payload.active), buf -> new State(buf.readBoolean()));
        @Override public Type<State> type() { return TYPE; }
    }
}
