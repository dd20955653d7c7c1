/*
 * Checks the detached signal realm. A player in a lantern session who falls far below the
 * overworld is moved into it. The realm's time alternates between fast and slow phases, which
 * change how often players tick and how fast game time advances. DetachedSignalRealm.timeScale
 * reports the current phase, 2 for fast and 0.5 for slow. The waiting loops are bounded by two
 * longest phases plus two ticks, so a stuck clock fails the test instead of hanging it.
 */
package com.zenrefen.molecularmanipulator.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.network.LanternPayloads;
import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class DetachedSignalRealmTest {
    @Test
    void aPlayerInALanternSessionFallingFarBelowTheWorldEntersTheRealm() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "dreamer"));
        server.getPlayerList().placeNewPlayer(player);
        // Registering the player as the client player lets sendToServer deliver payloads as if
        // this player sent them.
        NetworkRegistry.setClientPlayer(player);
        overworld.setBlockAndUpdate(new BlockPos(-801, 64, -801), Blocks.STONE.defaultBlockState());
        // The player is two blocks above the placed stone, looking straight down at it.
        player.moveTo(-800.5, 66, -800.5, 0F, 90F);
        player.setItemInHand(InteractionHand.MAIN_HAND, SimulationLanternContent.stack(true));
        // The lantern is closed and left for CLOSE_TICKS server ticks, then reopened and placed,
        // which puts the player in a lantern session.
        PacketDistributor.sendToServer(new LanternPayloads.Action(LanternPayloads.CLOSE));
        for (int tick = 0; tick < LanternSimulation.CLOSE_TICKS; tick++) server.tickServer();
        PacketDistributor.sendToServer(new LanternPayloads.Action(LanternPayloads.OPEN));
        // The lantern is set down, so its light stays behind.
        PacketDistributor.sendToServer(new LanternPayloads.Action(LanternPayloads.PLACE));

        // At forty blocks below the minimum build height, one server tick is enough to move the
        // player into the realm, where the anchor position holds bedrock.
        player.moveTo(-800.5, overworld.getMinBuildHeight() - 40, -800.5, 0F, 0F);
        server.tickServer();
        ServerLevel realm = player.serverLevel();
        assertEquals(DetachedSignalRealm.DIMENSION, realm.dimension());
        assertTrue(realm.getBlockState(DetachedSignalRealm.ANCHOR).is(Blocks.BEDROCK));
    }

    @Test
    void aPlayerInTheRealmTicksTwiceAServerTickInAFastPhase() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel realm = server.getLevel(DetachedSignalRealm.DIMENSION);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "drifter"));
        server.getPlayerList().placeNewPlayer(player);
        player.teleportTo(realm, 0.5, 65, 0.5, 0F, 0F);
        // The server ticks until one tick has a fast phase before and after it, so it ran in that phase.
        float before;
        int ticks;
        int waited = 0;
        do {
            assertTrue(waited++ < 2 * DetachedSignalTime.MAX_PHASE_TICKS + 2);
            before = DetachedSignalRealm.timeScale(realm);
            ticks = player.tickCount;
            server.tickServer();
        } while (!(before == 2F && DetachedSignalRealm.timeScale(realm) == 2F));
        // A server tick that runs wholly inside a fast phase advances the player's tickCount by 2.
        assertEquals(ticks + 2, player.tickCount);
    }

    @Test
    void theRealmsClockRunsAtHalfSpeedInASlowPhaseAndStaysAtMidnight() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel realm = server.getLevel(DetachedSignalRealm.DIMENSION);
        // The server ticks until a fast phase gives way to a slow one, which lasts at least 100 ticks.
        float scale = DetachedSignalRealm.timeScale(realm);
        for (int waited = 0; !(scale == 2F && DetachedSignalRealm.timeScale(realm) == 0.5F); waited++) {
            assertTrue(waited < 2 * DetachedSignalTime.MAX_PHASE_TICKS + 2);
            scale = DetachedSignalRealm.timeScale(realm);
            server.tickServer();
        }
        long start = realm.getGameTime();
        for (int tick = 0; tick < 10; tick++) server.tickServer();
        // Ten server ticks at half speed advance the realm's game time by 5, while its day time
        // stays at MIDNIGHT.
        assertEquals(start + 5, realm.getGameTime());
        assertEquals(DetachedSignalRealm.MIDNIGHT, realm.getDayTime());
    }
}
