// Stand-in for Minecraft's ReloadableResourceManager: the class path's assets/ as the one resource pack, and the reload listeners, run in order on reload.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    @Override
    public InputStream open(ResourceLocation location) throws IOException {
        InputStream stream = ReloadableResourceManager.class.getClassLoader()
                .getResourceAsStream("assets/" + location.getNamespace() + "/" + location.getPath());
        if (stream == null) throw new FileNotFoundException(location.toString());
        return stream;
    }

    public synchronized void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Runs every listener with this manager, in the order they were registered. */
    public void reload() {
        List<PreparableReloadListener> current;
        synchronized (this) {
            current = List.copyOf(listeners);
        }
        for (PreparableReloadListener listener : current) {
            // Other listeners are skipped here, while Minecraft runs each one through its own
            // prepare and apply stages.
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(this);
        }
    }
}
