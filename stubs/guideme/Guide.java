// Stand-in for GuideME's Guide: a guide book and the pages it has.
package guideme;

import net.minecraft.resources.ResourceLocation;

public interface Guide {
    boolean pageExists(ResourceLocation pageId);
}
