// Stand-in for AE2's CraftingLink: a job's link; outputs inserted through it go to its requester.
package appeng.crafting;

import java.util.UUID;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.stacks.AEKey;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class CraftingLink implements ICraftingLink {
    private final UUID craftingId;
    @Nullable
    private final ICraftingRequester requester;
    private boolean canceled;
    private boolean done;

    public CraftingLink(UUID craftingId, @Nullable ICraftingRequester requester) {
        this.craftingId = craftingId;
        this.requester = requester;
    }

    /** The CPU's end of a link, from the link data the CPU made for the job. */
    public CraftingLink(CompoundTag data, ICraftingCPU cpu) {
        // Only the id is read: the cpu argument is ignored and this end is always standalone, so
        // insert always gives 0; AE2's keeps the CPU and reads the saved flags too.
        this(data.getUUID("craftingID"), null);
    }

    @Override
    public UUID getCraftingID() {
        return craftingId;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean isStandalone() {
        return requester == null;
    }

    /** The stand-in keeps no nexus: nothing joins a link's two ends through it here. */
    public void setNexus(@Nullable CraftingLinkNexus nexus) {
    }

    public void cancel() {
        canceled = true;
    }

    public void markDone() {
        done = true;
    }

    public long insert(AEKey what, long amount, Actionable mode) {
        return requester == null ? 0L : requester.insertCraftedItems(this, what, amount, mode);
    }
}
