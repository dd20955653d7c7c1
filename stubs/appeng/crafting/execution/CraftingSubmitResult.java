// Stand-in for AE2's CraftingSubmitResult: the fixed results of submitting a job to a CPU.
package appeng.crafting.execution;

import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingSubmitResult;

import org.jetbrains.annotations.Nullable;

public record CraftingSubmitResult(@Nullable CraftingSubmitErrorCode errorCode) implements ICraftingSubmitResult {
    public static final ICraftingSubmitResult SUCCESS = new CraftingSubmitResult(null);
    public static final ICraftingSubmitResult CPU_BUSY = new CraftingSubmitResult(CraftingSubmitErrorCode.CPU_BUSY);
    public static final ICraftingSubmitResult CPU_TOO_SMALL = new CraftingSubmitResult(CraftingSubmitErrorCode.CPU_TOO_SMALL);
    public static final ICraftingSubmitResult INCOMPLETE_PLAN = new CraftingSubmitResult(CraftingSubmitErrorCode.INCOMPLETE_PLAN);
}
