// Stand-in for AE2's CraftingLinkNexus: joins the CPU's and the requester's ends of one crafting link by its id.
package appeng.crafting;

import java.util.UUID;

public class CraftingLinkNexus {
    private final UUID craftingId;

    public CraftingLinkNexus(UUID craftingId) {
        this.craftingId = craftingId;
    }

    public UUID getCraftingID() {
        return craftingId;
    }
}
