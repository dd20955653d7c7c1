/*
 * Starts the game through the shared TestGame and checks what the mod's start leaves behind: its
 * two network payload ids, the server and client config files, the pattern slot count taken from
 * the server config, the star signal key type in AE2's key type registry, the registered event
 * subscriber and the client's shader programs.
 */
package com.zenrefen.molecularmanipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.ae2.StarSignalKeyType;
import com.zenrefen.molecularmanipulator.blockentity.SingularityCollectionResources;
import com.zenrefen.molecularmanipulator.client.render.OmniShaders;
import com.zenrefen.molecularmanipulator.config.ModConfig;

import appeng.api.stacks.AEKeyTypes;

import host.StandInHost;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class StartTest {
    @Test
    void startsTheModAndRegistersWhatItsStartSetsUp() throws Exception {
        StandInHost.Game game = TestGame.get();

        assertTrue(game.mod() instanceof MolecularManipulator);
        assertTrue(NetworkRegistry.payloadIds().contains(MolecularManipulator.id("warp_screen")));
        assertTrue(NetworkRegistry.payloadIds().contains(MolecularManipulator.id("detached_signal_time")));
        Path serverConfig = game.gameDir().resolve("config/omnisequence-transfinite-server.toml");
        // The game folder is new, so this file is the one the start just wrote, and it holds
        // pattern_pages = 200.
        assertTrue(Files.readString(serverConfig).contains("pattern_pages = 200"));
        assertTrue(Files.exists(game.gameDir().resolve("config/omnisequence-transfinite-client.toml")));
        // 200 pages of 36 slots each give 7200 active pattern slots.
        assertEquals(200 * 36, ModConfig.activePatternSlots());
        assertEquals(StarSignalKeyType.INSTANCE, AEKeyTypes.get(MolecularManipulator.id("star_signal_flow")));
        // Subscribers are recorded by class name, so the check compares against getName().
        assertTrue(game.subscribers().contains(SingularityCollectionResources.class.getName()));
        // The client start registers the shader programs, which load from the mod's resources.
        assertNotNull(OmniShaders.starOrreryWellInk());
        assertNotNull(OmniShaders.starOrreryNebulaComposite());
        assertNotNull(OmniShaders.lanternSimulation());
    }
}
