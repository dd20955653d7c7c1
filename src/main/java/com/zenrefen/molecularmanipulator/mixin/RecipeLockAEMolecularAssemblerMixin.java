/*
 * A pattern pushed into the assembler is checked against lock rules before AE2 accepts it, and the
 * plan AE2 holds afterwards is recorded as admitted. Each tick checks only a plan that is not
 * admitted, and the assemble call inside the tick consumes the admission, so every craft is
 * checked once. The admission is written to the saved tag as the plan's pattern stack. On load it
 * is held as a pending stack until recalculatePlan or a save finds a plan that matches it. Every
 * change to the admission is followed by saveChanges so the saved tag stays in step.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.blockentity.crafting.MolecularAssemblerBlockEntity;
import appeng.util.inv.AppEngInternalInventory;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Checks each Molecular Assembler plan against recipe locks once, remembers the
 * admitted plan until it has been assembled, and keeps that admission across
 * saves.
 */
@Mixin(value = MolecularAssemblerBlockEntity.class, remap = false)
public abstract class RecipeLockAEMolecularAssemblerMixin {
    @Shadow
    private IMolecularAssemblerSupportedPattern myPlan;

    @Shadow
    private ItemStack myPattern;

    /**
     * Only an awake assembler gets its plan checked during a tick.
     */
    @Shadow
    private boolean isAwake;

    /**
     * An item in slot 9 of this inventory drops the admission and blocks it from being saved.
     */
    @Shadow
    @Final
    private AppEngInternalInventory gridInv;

    @Shadow
    @Final
    private AppEngInternalInventory patternInv;

    /**
     * Removed before writing, so a value left in the tag by an earlier save never outlives the
     * admission.
     */
    @Unique
    private static final String recipeLock$ADMITTED_CRAFT = "molecularmanipulator:admitted_craft";

    /**
     * Compared by identity with myPlan; any other plan object makes it stale.
     */
    @Unique
    private IMolecularAssemblerSupportedPattern recipeLock$admittedPlan;

    /**
     * Pattern stack read from the save and not yet matched to a plan; EMPTY means nothing is
     * pending.
     */
    @Unique
    private ItemStack recipeLock$restoringAdmission = ItemStack.EMPTY;

    @WrapMethod(method = "pushPattern")
    private boolean recipeLock$beforeAccept(IPatternDetails pattern, KeyCounter[] inputs, Direction side,
                                            Operation<Boolean> original) {
        MolecularAssemblerBlockEntity machine = (MolecularAssemblerBlockEntity) (Object) this;
        Level level = machine.getLevel();
        // The push is refused on the client or when no level is set, and AE2's push is never
        // called.
        if (level == null || level.isClientSide()) {
            return false;
        }
        // A disallowed pattern is refused before AE2 sees it.
        if (RecipeLocks.hasRules(level) && !RecipeLocks.allowedPattern(machine, pattern)) {
            return false;
        }

        try (RecipeExecutionContext.Scope scope = RecipeExecutionContext.open(machine)) {
            boolean accepted = original.call(pattern, inputs, side);
            if (accepted) {
                // Records whatever plan AE2 holds after accepting, and discards any pending
                // restored stack, since this admission replaces it.
                recipeLock$admittedPlan = myPlan;
                recipeLock$restoringAdmission = ItemStack.EMPTY;
                machine.saveChanges();
            }
            return accepted;
        }
    }

    /**
     * Checks a plan that has not been admitted yet before it runs; an admitted
     * plan is not checked again.
     */
    @WrapMethod(method = "tickingRequest")
    private TickRateModulation recipeLock$beforeExecute(IGridNode node, int elapsed,
                                                        Operation<TickRateModulation> original) {
        MolecularAssemblerBlockEntity machine = (MolecularAssemblerBlockEntity) (Object) this;
        Level level = machine.getLevel();
        if (level == null || level.isClientSide()) {
            return TickRateModulation.SLEEP;
        }

        // A plan that was replaced loses its admission here by identity.
        if (recipeLock$admittedPlan != myPlan) {
            recipeLock$admittedPlan = null;
        }

        if (!gridInv.getStackInSlot(9).isEmpty()) {
            // An occupied slot 9 drops the admission; the next plan must be
            // admitted again.
            recipeLock$admittedPlan = null;
            recipeLock$restoringAdmission = ItemStack.EMPTY;
        } else if (myPlan != null && isAwake && recipeLock$admittedPlan == null) {
            if (RecipeLocks.hasRules(level) && !RecipeLocks.allowedPattern(machine, myPlan)) {
                // SLOWER without running AE2's tick keeps the assembler polling, so a later rule
                // change can let the plan through.
                return TickRateModulation.SLOWER;
            }
            // From here on, ticks skip the check until assemble consumes the admission.
            recipeLock$admittedPlan = myPlan;
            machine.saveChanges();
        }

        // AE2's tick runs inside the machine's context, whatever the outcome above.
        try (RecipeExecutionContext.Scope scope = RecipeExecutionContext.open(machine)) {
            return original.call(node, elapsed);
        }
    }

    /**
     * Consumes the admission once the admitted plan has been assembled.
     */
    @WrapOperation(method = "tickingRequest", at = @At(value = "INVOKE",
            target = "Lappeng/blockentity/crafting/IMolecularAssemblerSupportedPattern;assemble"
                    + "(Lnet/minecraft/world/item/crafting/CraftingInput;Lnet/minecraft/world/level/Level;)"
                    + "Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack recipeLock$consumeAdmission(IMolecularAssemblerSupportedPattern plan, CraftingInput input,
                                                  Level level, Operation<ItemStack> original) {
        // The finally block clears the admission even if assemble throws, so the next craft is
        // always checked again.
        try {
            return original.call(plan, input, level);
        } finally {
            recipeLock$admittedPlan = null;
            recipeLock$restoringAdmission = ItemStack.EMPTY;
            ((MolecularAssemblerBlockEntity) (Object) this).saveChanges();
        }
    }

    @WrapMethod(method = "saveAdditional")
    private void recipeLock$writeAdmission(CompoundTag data, HolderLookup.Provider registries,
                                           Operation<Void> original) {
        // Binding first turns a pending restored stack into an admission if the current plan
        // matches it.
        recipeLock$bindRestoredAdmission();
        original.call(data, registries);
        data.remove(recipeLock$ADMITTED_CRAFT);

        // Writes the current plan's pattern stack if it is still the admitted plan; otherwise it
        // writes the pending restored stack, so a load followed by a save, before any plan exists,
        // keeps the admission.
        ItemStack pattern = recipeLock$admittedPlan != null && recipeLock$admittedPlan == myPlan
                ? myPlan.getDefinition().toStack()
                : recipeLock$restoringAdmission;
        // Nothing is written while slot 9 is occupied, matching the tick's rule.
        if (!pattern.isEmpty() && gridInv.getStackInSlot(9).isEmpty()) {
            data.put(recipeLock$ADMITTED_CRAFT, pattern.save(registries));
        }
    }

    @WrapMethod(method = "loadTag")
    private void recipeLock$readAdmission(CompoundTag data, HolderLookup.Provider registries,
                                          Operation<Void> original) {
        // Cleared before AE2 loads so state from before the load cannot survive it.
        recipeLock$admittedPlan = null;
        recipeLock$restoringAdmission = ItemStack.EMPTY;
        original.call(data, registries);
        // A missing key reads as an empty tag, which parses to EMPTY, so nothing is pending.
        recipeLock$restoringAdmission = ItemStack.parseOptional(
                registries, data.getCompound(recipeLock$ADMITTED_CRAFT));
        // If AE2 has not built a plan yet, the pending stack may be kept until recalculatePlan
        // binds it.
        recipeLock$bindRestoredAdmission();
    }

    @WrapMethod(method = "recalculatePlan")
    private void recipeLock$afterPlanChange(Operation<Void> original) {
        original.call();
        // Runs after AE2 has rebuilt myPlan, so the pending stack can be compared with the new
        // plan.
        recipeLock$bindRestoredAdmission();
    }

    @Unique
    private void recipeLock$bindRestoredAdmission() {
        // Clears an admission that belongs to a plan no longer held.
        if (recipeLock$admittedPlan != myPlan) {
            recipeLock$admittedPlan = null;
        }
        if (recipeLock$restoringAdmission.isEmpty()) {
            return;
        }

        if (myPlan != null) {
            // The stored stack must match the plan's pattern stack in item, count and components
            // to be admitted again.
            if (ItemStack.matches(recipeLock$restoringAdmission, myPlan.getDefinition().toStack())) {
                recipeLock$admittedPlan = myPlan;
            }
            // Cleared whether or not it matched, so a pending stack gets one chance to bind once a
            // plan exists.
            recipeLock$restoringAdmission = ItemStack.EMPTY;
            return;
        }

        // Without a plan, the restored admission is kept only while no level is
        // set and it still matches the held pattern.
        MolecularAssemblerBlockEntity machine = (MolecularAssemblerBlockEntity) (Object) this;
        if (machine.getLevel() == null
                && (ItemStack.matches(recipeLock$restoringAdmission, myPattern)
                || ItemStack.matches(recipeLock$restoringAdmission, patternInv.getStackInSlot(0)))) {
            return;
        }
        // Once a level is set with no plan, or the held pattern differs, the pending stack is
        // discarded.
        recipeLock$restoringAdmission = ItemStack.EMPTY;
    }
}
