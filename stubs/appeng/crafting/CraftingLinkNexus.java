// Stand-in for AE2's CraftingLinkNexus: the nexus a link is bound to by its crafting id; nothing on the stand-in host reads it back.
package appeng.crafting;

import java.util.UUID;

public class CraftingLinkNexus {
    /**
     * The crafting id is ignored.
     */
    public CraftingLinkNexus(UUID craftingId) {
    }
}
