// Stand-in for AE2's AEKeyTypes: the registry of key types, by id.
package appeng.api.stacks;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class AEKeyTypes {
    private static final Map<ResourceLocation, AEKeyType> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put(AEItemKey.TYPE.getId(), AEItemKey.TYPE);
        TYPES.put(AEFluidKey.TYPE.getId(), AEFluidKey.TYPE);
    }

    private AEKeyTypes() {
    }

    public static synchronized void register(AEKeyType type) {
        if (TYPES.putIfAbsent(type.getId(), type) != null) throw new IllegalStateException("Key type " + type.getId() + " is already registered");
    }

    public static synchronized AEKeyType get(ResourceLocation id) {
        return TYPES.get(id);
    }

    public static synchronized Collection<AEKeyType> getAll() {
        return Collections.unmodifiableCollection(TYPES.values());
    }
}
