package com.zenrefen.molecularmanipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.config.ModConfig;

import host.StandInHost;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class StartTest {
    @Test
    void startsTheModAndRegistersItsPayloadsAndConfigs() throws Exception {
        StandInHost.Game game = TestGame.get();

        assertTrue(game.mod() instanceof MolecularManipulator);
        assertTrue(NetworkRegistry.payloadIds().contains(MolecularManipulator.id("warp_screen")));
        assertTrue(NetworkRegistry.payloadIds().contains(MolecularManipulator.id("detached_signal_time")));
        Path serverConfig = game.gameDir().resolve("config/omnisequence-transfinite-server.toml");
        assertTrue(Files.readString(serverConfig).contains("pattern_pages = 200"));
        assertTrue(Files.exists(game.gameDir().resolve("config/omnisequence-transfinite-client.toml")));
        assertEquals(200 * 36, ModConfig.activePatternSlots());
    }
}
