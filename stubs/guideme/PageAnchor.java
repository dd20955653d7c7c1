// Stand-in for GuideME's PageAnchor: a page of a guide, optionally at an anchor in it.
package guideme;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceLocation;

public record PageAnchor(ResourceLocation pageId, @Nullable String anchor) {
    public static PageAnchor page(ResourceLocation pageId) {
        return new PageAnchor(pageId, null);
    }
}
