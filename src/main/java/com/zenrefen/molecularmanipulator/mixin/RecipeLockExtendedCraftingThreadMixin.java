/*
 * Puts the ExAE crafting thread's jobs through the recipe locks and keeps an admission, which is
 * the plan that last passed the lock check. The admission is tested by identity against myPlan, so
 * any replaced plan counts as not admitted. acceptJob and tick create the admission, and the
 * completion hooks clear it. writeNBT stores the admitted pattern's definition stack under a fixed
 * key. readNBT loads that stack as a pending restore, and bindRestoredAdmission later matches it
 * against the plan once one exists, after the read or after recalculatePlan. Each change calls
 * host.saveChanges so the saved state follows the live one.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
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
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Group;

/**
 * Keeps the admission of an ExAE crafting job across saves and clears it once the craft completes.
 */
@Mixin(targets = "com.glodblock.github.extendedae.common.me.CraftingThread", remap = false)
public abstract class RecipeLockExtendedCraftingThreadMixin {

  /**
   * Supplies the level, the execution context owner and saveChanges for every wrapper below.
   */
  @Shadow
  @Final
  private AEBaseBlockEntity host;
  /**
   * Only slot 9 is read. While it holds a stack, no admission is kept and none is written to NBT.
   */
  @Shadow
  @Final
  protected AppEngInternalInventory gridInv;
  @Shadow
  protected IMolecularAssemblerSupportedPattern myPlan;
  /**
   * Compared with the pending restore only while no plan and no level exist.
   */
  @Shadow
  private ItemStack myPattern;
  @Shadow
  private boolean isAwake;
  @Unique
  private static final String recipeLock$ADMITTED_CRAFT = "molecularmanipulator:admitted_craft";
  /**
   * Reference to the plan that passed the check. It is null when nothing is admitted.
   */
  @Unique
  private IMolecularAssemblerSupportedPattern recipeLock$admittedPlan;
  /**
   * Pattern stack read from NBT that is waiting for a matching plan. EMPTY means nothing is
   * pending.
   */
  @Unique
  private ItemStack recipeLock$restoringAdmission = ItemStack.EMPTY;

  /**
   * Rejects locked patterns and admits the plan of an accepted job.
   */
  @WrapMethod(method = "acceptJob")
  private boolean recipeLock$beforeAccept(IPatternDetails pattern, KeyCounter[] inputs, Direction side,
                                          Operation<Boolean> original) {
    // Client side or no level rejects the job without calling the original.
    var level = host.getLevel();
    if (level == null || level.isClientSide) {
      return false;
    }
    // With no rules in the level, the pattern check is skipped entirely.
    if (RecipeLocks.hasRules(level) && !RecipeLocks.allowedPattern(host, pattern)) {
      return false;
    }
    // Running the original inside the host's execution context lets the recipe manager and search
    // wrappers filter any lookups it makes.
    try (var ignored = RecipeExecutionContext.open(host)) {
      boolean accepted = original.call(pattern, inputs, side);
      if (accepted) {
        // Admits whatever plan the accepted job left in myPlan, so tick does not recheck it.
        recipeLock$admittedPlan = this.myPlan;
        // A fresh admission replaces any restore still pending from NBT.
        this.recipeLock$restoringAdmission = ItemStack.EMPTY;
        host.saveChanges();
      }
      return accepted;
    }
  }

  /**
   * Admits the current plan before the tick runs, or slows down while the plan is locked.
   */
  @WrapMethod(method = "tick")
  private TickRateModulation recipeLock$beforeCachedExecution(int cards, int elapsed,
                                                              Operation<TickRateModulation> original) {
    var level = host.getLevel();
    if (level == null || level.isClientSide) {
      return TickRateModulation.SLEEP;
    }
    // An admission kept for an earlier plan object is discarded, for example after the plan was
    // rebuilt.
    if (this.recipeLock$admittedPlan != this.myPlan) {
      this.recipeLock$admittedPlan = null;
    }
    if (!this.gridInv.getStackInSlot(9).isEmpty()) {
      recipeLock$admittedPlan = null;
      this.recipeLock$restoringAdmission = ItemStack.EMPTY;
    } else if (this.myPlan != null && this.isAwake && this.recipeLock$admittedPlan == null) {
      if (RecipeLocks.hasRules(level) && !RecipeLocks.allowedPattern(host, this.myPlan)) {
        // Returns without running the original, so a locked plan stays in place but makes no
        // progress while ticks slow down.
        return TickRateModulation.SLOWER;
      }
      this.recipeLock$admittedPlan = this.myPlan;
      host.saveChanges();
    }
    try (var ignored = RecipeExecutionContext.open(host)) {
      return original.call(cards, elapsed);
    }
  }

  /**
   * Clears the admission once assemblePattern runs. With require and expect at 0 and the group
   * needing exactly one injection, either this hook or the onCraftingDone one must apply.
   */
  @WrapOperation(method = "tick", at = @At(
    value = "INVOKE",
    target = "Lcom/glodblock/github/extendedae/common/me/CraftingThread;assemblePattern(Lnet/minecraft/world/item/crafting/CraftingInput;)Lnet/minecraft/world/item/ItemStack;"),
    require = 0, expect = 0)
  @Group(name = "recipeLock$completion", min = 1, max = 1)
  private ItemStack recipeLock$consumeAdmission(@Coerce Object thread, CraftingInput input,
                                                Operation<ItemStack> original) {
    // The finally block clears the admission even when the wrapped call throws.
    try {
      return original.call(thread, input);
    } finally {
      recipeLock$clearConsumedAdmission();
    }
  }

  /**
   * Second member of the completion group, for builds that finish through onCraftingDone instead.
   */
  @WrapOperation(method = "tick", at = @At(
    value = "INVOKE",
    target = "Lcom/glodblock/github/extendedae/common/me/CraftingThread;onCraftingDone()Lappeng/api/networking/ticking/TickRateModulation;"),
    require = 0, expect = 0)
  @Group(name = "recipeLock$completion", min = 1, max = 1)
  private TickRateModulation recipeLock$consumeAdmissionOnCompletion(@Coerce Object thread,
                                                                     Operation<TickRateModulation> original) {
    try {
      return original.call(thread);
    } finally {
      recipeLock$clearConsumedAdmission();
    }
  }

  /** Drops the admission once the admitted craft has been carried out. */
  @Unique
  private void recipeLock$clearConsumedAdmission() {
    recipeLock$admittedPlan = null;
    this.recipeLock$restoringAdmission = ItemStack.EMPTY;
    // Marks the host dirty so the cleared admission is not saved again.
    host.saveChanges();
  }

  @WrapMethod(method = "writeNBT")
  private CompoundTag recipeLock$writeAdmission(HolderLookup.Provider registries,
                                                Operation<CompoundTag> original) {
    // Binds first, so a pending restore that now matches myPlan is written as a plan admission.
    this.recipeLock$bindRestoredAdmission();
    var data = original.call(registries);
    // A bound plan saves its definition stack. Otherwise the pending restore is saved as it
    // stands, which may be EMPTY.
    var admitted = this.recipeLock$admittedPlan != null
                   && this.recipeLock$admittedPlan == this.myPlan
                   ? this.myPlan.getDefinition().toStack() : this.recipeLock$restoringAdmission;
    // Nothing is written when the stack is empty or slot 9 is occupied, so a later read finds no
    // key.
    if (!admitted.isEmpty() && this.gridInv.getStackInSlot(9).isEmpty()) {
      data.put(RecipeLockExtendedCraftingThreadMixin.recipeLock$ADMITTED_CRAFT,
        admitted.save(registries));
    }
    return data;
  }

  @WrapMethod(method = "readNBT")
  private void recipeLock$readAdmission(CompoundTag data, HolderLookup.Provider registries,
                                        Operation<Void> original) {
    // Resets before the original runs so admission state from before the load does not survive it.
    this.recipeLock$admittedPlan = null;
    this.recipeLock$restoringAdmission = ItemStack.EMPTY;
    original.call(data, registries);
    // A missing key gives an empty compound, which parses to an empty stack, so no restore is
    // pending.
    this.recipeLock$restoringAdmission = ItemStack.parseOptional(registries,
      data.getCompound(RecipeLockExtendedCraftingThreadMixin.recipeLock$ADMITTED_CRAFT));
    // Binds at once in case the original already rebuilt myPlan.
    this.recipeLock$bindRestoredAdmission();
  }

  /** Re-binds a restored admission to the rebuilt plan. */
  @WrapMethod(method = "recalculatePlan")
  private void recipeLock$afterPlanChange(Operation<Void> original) {
    original.call();
    this.recipeLock$bindRestoredAdmission();
  }

  /**
   * Turns a pending restore into an admission when the current plan's definition stack matches it.
   * For example, a load with no level and no plan yet keeps the stack while it equals myPattern,
   * and recalculatePlan then binds it.
   */
  @Unique
  private void recipeLock$bindRestoredAdmission() {
    if (this.recipeLock$admittedPlan != this.myPlan) {
      this.recipeLock$admittedPlan = null;
    }
    // Nothing pending, so only the identity check above applies.
    if (this.recipeLock$restoringAdmission.isEmpty()) {
      return;
    }
    if (this.myPlan != null) {
      if (ItemStack.matches(this.recipeLock$restoringAdmission,
        this.myPlan.getDefinition().toStack())) {
        this.recipeLock$admittedPlan = this.myPlan;
      }
      // Cleared whether or not it matched, so each restore gets one attempt against a real plan.
      this.recipeLock$restoringAdmission = ItemStack.EMPTY;
    } else if (this.host.getLevel() != null
               || !ItemStack.matches(this.recipeLock$restoringAdmission, this.myPattern)) {
      // Without a level the restored stack is kept only while it still matches the stored pattern.
      this.recipeLock$restoringAdmission = ItemStack.EMPTY;
    }
  }
}
