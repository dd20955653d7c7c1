// Stand-in for NeoForge's IPayloadContext: the player and thread a received payload is handled for.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /** Runs the task on the game thread; the stand-in has one thread, so it runs now. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    void reply(CustomPacketPayload payload);

    /**
     * Does nothing here, while NeoForge's closes the connection with this reason.
     */
    default void disconnect(net.minecraft.network.chat.Component reason) {
    }
}
