// Stand-in for NeoECOAE's ECOProcessingComponentMatching: lets a processing input match the same item with other components, for the items a plan marks fuzzy.
package cn.dancingsnow.neoecoae.grid.crafting.pattern;

import java.util.Set;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ECOProcessingComponentMatching {
    private static final ThreadLocal<Set<ResourceLocation>> DISPATCH = new ThreadLocal<>();

    private ECOProcessingComponentMatching() {
    }

    /** The input's item is one the plan marks fuzzy, or one marked by the dispatch open on this thread. */
    public static boolean enabled(IPatternDetails pattern, AEKey input, Set<ResourceLocation> fuzzy) {
        if (!(input instanceof AEItemKey item)) return false;
        var id = BuiltInRegistries.ITEM.getKey(item.getItem());
        var open = DISPATCH.get();
        return fuzzy.contains(id) || open != null && open.contains(id);
    }

    public static boolean sameItem(AEKey first, AEKey second) {
        return first instanceof AEItemKey a && second instanceof AEItemKey b && a.getItem() == b.getItem();
    }

    /** Marks the fuzzy items for the pushes made on this thread until the scope closes. */
    public static Scope openDispatch(Set<ResourceLocation> fuzzy) {
        var previous = DISPATCH.get();
        DISPATCH.set(fuzzy);
        return () -> DISPATCH.set(previous);
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
