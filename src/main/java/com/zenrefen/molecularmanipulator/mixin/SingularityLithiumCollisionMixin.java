/*
 * Adds the collision shapes of moving surfaces from SingularityMotionWorld to the entity collision
 * list that Lithium builds, so entities collide with those surfaces on Lithium's collision path.
 * @Pseudo lets the mixin load even when the Lithium target class is absent.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.world.SingularityMotionWorld;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.lithium.common.entity.LithiumEntityCollisions", remap = false)
public abstract class SingularityLithiumCollisionMixin {
    @Inject(method = "appendEntityCollisions", at = @At("TAIL"), remap = false)
    private static void singularity$appendMovingSurfaces(
            List<VoxelShape> collisions, Level level, Entity entity, AABB bounds, CallbackInfo ci) {
        // Moving shapes are appended after Lithium's own entries, and only when the lookup returns
        // any.
        List<VoxelShape> moving = SingularityMotionWorld.collisions(level, entity, bounds, List.of());
        if (!moving.isEmpty()) collisions.addAll(moving);
    }
}
