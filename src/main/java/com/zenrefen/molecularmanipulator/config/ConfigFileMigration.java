/*
 * Keeps the server and client config files in the global config folder in step with their specs
 * before the config system opens them. migrateGlobalConfigs renames files left under the loader's
 * default names to the names this mod uses. refreshGlobalConfigSchemas then corrects those files
 * against the specs. The calls must run in that order: refresh only looks under the new names, so
 * a file that has not been moved yet is not corrected.
 */
package com.zenrefen.molecularmanipulator.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Brings the config files in the global config folder up to date before ModConfig registers
 * them, so the config system loads files that already match the current specs.
 */
final class ConfigFileMigration {
    /**
     * The names the moved files get; the refresh step reads files only under these names.
     */
    private static final String SERVER_FILE = "omnisequence-transfinite-server.toml";
    private static final String CLIENT_FILE = "omnisequence-transfinite-client.toml";
    /** The names the loader gives these files when a mod registers them without a file name. */
    private static final String LEGACY_SERVER_FILE = "molecularmanipulator-common.toml";
    private static final String LEGACY_CLIENT_FILE = "molecularmanipulator-client.toml";

    private ConfigFileMigration() {
    }

    /** Moves each file saved under the loader's default name to ModConfig's name, unless that exists. */
    static void migrateGlobalConfigs() {
        Path folder = FMLPaths.CONFIGDIR.get();
        move(folder.resolve(LEGACY_SERVER_FILE), folder.resolve(SERVER_FILE));
        move(folder.resolve(LEGACY_CLIENT_FILE), folder.resolve(CLIENT_FILE));
    }

    /**
     * Corrects each saved file against its spec: missing and invalid values get their defaults,
     * entries the spec no longer defines are dropped, and the comments are rewritten.
     */
    static void refreshGlobalConfigSchemas(ModConfigSpec server, ModConfigSpec client) {
        Path folder = FMLPaths.CONFIGDIR.get();
        refresh(server, folder.resolve(SERVER_FILE));
        refresh(client, folder.resolve(CLIENT_FILE));
    }

    private static void move(Path legacy, Path current) {
        // A legacy file is moved only when there is one and the new name is free; when both exist,
        // the legacy file is left untouched and the existing file wins.
        if (!Files.isRegularFile(legacy) || Files.exists(current)) return;
        try {
            Files.move(legacy, current);
        } catch (IOException e) {
            // A failed move is rethrown unchecked, so it stops startup instead of loading a stale
            // file.
            throw new UncheckedIOException("Could not migrate " + legacy, e);
        }
    }

    private static void refresh(ModConfigSpec spec, Path file) {
        // A missing file is skipped; nothing is created here.
        if (!Files.isRegularFile(file)) return;
        // preserveInsertionOrder keeps the entries in file order when saving; try-with-resources
        // closes the config once it has been checked.
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build()) {
            config.load();
            // The file is saved only when correction was needed, so a file that already matches is
            // never rewritten.
            if (!spec.isCorrect(config)) {
                spec.correct(config);
                config.save();
            }
        }
    }
}
