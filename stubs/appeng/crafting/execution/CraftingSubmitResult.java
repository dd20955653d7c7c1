// Stand-in for AE2's CraftingSubmitResult: the results of submitting a job to a CPU, with the missing ingredient when one is short.
package appeng.crafting.execution;

import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.stacks.GenericStack;

import org.jetbrains.annotations.Nullable;

public record CraftingSubmitResult(@Nullable CraftingSubmitErrorCode errorCode, @Nullable GenericStack missingIngredient)
        implements ICraftingSubmitResult {
    public static final ICraftingSubmitResult SUCCESS = new CraftingSubmitResult(null);
    public static final ICraftingSubmitResult CPU_BUSY = new CraftingSubmitResult(CraftingSubmitErrorCode.CPU_BUSY);
    public static final ICraftingSubmitResult CPU_TOO_SMALL = new CraftingSubmitResult(CraftingSubmitErrorCode.CPU_TOO_SMALL);
    public static final ICraftingSubmitResult INCOMPLETE_PLAN = new CraftingSubmitResult(CraftingSubmitErrorCode.INCOMPLETE_PLAN);
    public static final ICraftingSubmitResult NO_CPU_FOUND = new CraftingSubmitResult(CraftingSubmitErrorCode.NO_CPU_FOUND);
    public static final ICraftingSubmitResult CPU_OFFLINE = new CraftingSubmitResult(CraftingSubmitErrorCode.CPU_OFFLINE);

    public CraftingSubmitResult(@Nullable CraftingSubmitErrorCode errorCode) {
        this(errorCode, null);
    }

    public static ICraftingSubmitResult missingIngredient(GenericStack stack) {
        return new CraftingSubmitResult(CraftingSubmitErrorCode.MISSING_INGREDIENT, stack);
    }
}
