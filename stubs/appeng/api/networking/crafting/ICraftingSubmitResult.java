// Stand-in for AE2's ICraftingSubmitResult: the outcome of submitting a crafting job.
package appeng.api.networking.crafting;

import org.jetbrains.annotations.Nullable;

public interface ICraftingSubmitResult {
    /** Null when the job was submitted. */
    @Nullable
    CraftingSubmitErrorCode errorCode();

    default boolean successful() {
        return errorCode() == null;
    }
}
