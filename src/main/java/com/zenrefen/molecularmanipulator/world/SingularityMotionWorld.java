/*
 * Picks out, from a caller-supplied list of moving collision shapes, those whose overall bounds
 * overlap an entity's box. The result is a new list, so the list handed in is never changed.
 */
package com.zenrefen.molecularmanipulator.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision surfaces that move with a singularity, for collision code that does not see them as blocks. */
public final class SingularityMotionWorld {
    /**
     * No instances; the class only holds a static helper.
     */
    private SingularityMotionWorld() {
    }

    /**
     * The surfaces an entity's box meets. No block of the singularity moves on its own, so the only moving surfaces are
     * the ones handed in; those whose bounds touch the box are returned.
     */
    public static List<VoxelShape> collisions(Level level, Entity entity, AABB bounds, List<VoxelShape> surfaces) {
        var result = new ArrayList<VoxelShape>();
        for (var shape : surfaces) {
            // The emptiness test comes first because an empty shape has no bounds to compare. The
            // overlap test uses each shape's enclosing box, so a shape made of several boxes is
            // returned whenever that box overlaps, even if none of its parts touch the entity.
            if (!shape.isEmpty() && shape.bounds().intersects(bounds)) result.add(shape);
        }
        return result;
    }
}
