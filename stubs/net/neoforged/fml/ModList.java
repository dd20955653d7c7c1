// Stand-in for FML's ModList: the ids and versions of the mods the host loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return instance;
    }

    /** Called by the host with the mods it loads. */
    public static ModList of(ModContainer... containers) {
        ModList list = new ModList();
        for (ModContainer container : containers) list.mods.put(container.getModId(), container);
        instance = list;
        return list;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public int size() {
        return mods.size();
    }
}
