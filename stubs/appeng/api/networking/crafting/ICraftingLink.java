// Stand-in for AE2's ICraftingLink: the link between a crafting job and who asked for it.
package appeng.api.networking.crafting;

import java.util.UUID;

public interface ICraftingLink {
    UUID getCraftingID();

    boolean isCanceled();

    boolean isDone();

    boolean isStandalone();
}
