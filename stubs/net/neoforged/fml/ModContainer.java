// Stand-in for FML's ModContainer: one loaded mod, its bus and its configs, which it loads from the config folder.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

public class ModContainer {
    private final String modId;
    private final String version;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modId = modId;
        this.version = version;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public String getVersion() {
        return version;
    }

    public net.neoforged.neoforgespi.language.IModInfo getModInfo() {
        var parsed = new org.apache.maven.artifact.versioning.DefaultArtifactVersion(version);
        return () -> parsed;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    /** Loads the file from the config folder, corrects it against the spec, saves it and binds the values. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, modId, fileName));
        // Loads, corrects and binds the file right away, and for every type from the config
        // folder; in FML, configs are loaded later by the config tracker, and server configs live
        // in the world folder.
        Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        config.load();
        if (!spec.isCorrect(config)) {
            spec.correct(config);
            config.save();
        }
        spec.acceptConfig(config);
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
