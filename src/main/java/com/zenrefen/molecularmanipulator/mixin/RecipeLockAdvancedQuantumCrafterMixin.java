/*
 * Hides an Advanced AE quantum crafter job's pattern when recipe locks forbid this machine from
 * crafting it. The wrapper replaces the first read of the job's pattern field in both
 * maximumCraftableAmount and performCraft, so each method sees null instead of a forbidden
 * pattern.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.crafting.pattern.AECraftingPattern;

import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "net.pedroksl.advanced_ae.common.entities.QuantumCrafterEntity", remap = false)
public abstract class RecipeLockAdvancedQuantumCrafterMixin {

    @WrapOperation(
        method = {
            "maximumCraftableAmount",
            "performCraft"
        },
        at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, ordinal = 0,
            target = "Lnet/pedroksl/advanced_ae/common/entities/QuantumCrafterEntity$CraftingJob;pattern:Lappeng/crafting/pattern/AECraftingPattern;"))
    private AECraftingPattern recipeLock$beforeCachedCraft(@Coerce Object job,
                                                           Operation<AECraftingPattern> original) {
        BlockEntity machine = (BlockEntity) (Object) this;
        Level level = machine.getLevel();
        // Without a level, or on the client, null is returned before the field is read at all, so
        // neither method sees a pattern there.
        if (level == null || level.isClientSide) return null;

        final var pattern = original.call(job);
        // Hide the job's pattern when this machine may not craft it.
        if (pattern == null || !RecipeLocks.hasRules(level) || RecipeLocks.allowedPattern(machine, pattern)) return pattern;
        return null;
    }
}
