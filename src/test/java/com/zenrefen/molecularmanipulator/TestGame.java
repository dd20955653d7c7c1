/*
 * Hands every test the same game, started through StandInHost as a client-side game on first use.
 */
package com.zenrefen.molecularmanipulator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import host.StandInHost;
import net.neoforged.api.distmarker.Dist;

/** The game the tests share: the host starts the mod once per test JVM, in a fresh folder. */
public final class TestGame {
    private TestGame() {
    }

    private static StandInHost.Game game;

    /**
     * Synchronized so tests running at the same time cannot start two games. An IOException from
     * making the folder is rethrown unchecked.
     */
    public static synchronized StandInHost.Game get() {
        if (game == null) {
            try {
                game = StandInHost.start(Files.createTempDirectory("molecularmanipulator-game"), Dist.CLIENT);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return game;
    }
}
