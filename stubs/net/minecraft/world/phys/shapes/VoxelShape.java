// Stand-in for Minecraft's VoxelShape: a shape held as the list of boxes that make it up.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public void forAllBoxes(BoxConsumer consumer) {
        for (AABB box : boxes) consumer.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public double min(Direction.Axis axis) {
        return boxes.stream().mapToDouble(box -> box.min(axis)).min().orElse(Double.POSITIVE_INFINITY);
    }

    public double max(Direction.Axis axis) {
        return boxes.stream().mapToDouble(box -> box.max(axis)).max().orElse(Double.NEGATIVE_INFINITY);
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) bounds = bounds.minmax(box);
        return bounds;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    public VoxelShape optimize() {
        // This stub returns the shape unchanged, but Minecraft's optimize merges it into fewer
        // boxes.
        return this;
    }

    public BlockHitResult clip(Vec3 start, Vec3 end, BlockPos pos) {
        Vec3 bestHit = null;
        double best = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            Optional<Vec3> hit = box.move(pos).clip(start, end);
            if (hit.isPresent() && hit.get().distanceToSqr(start) < best) {
                best = hit.get().distanceToSqr(start);
                bestHit = hit.get();
            }
        }
        if (bestHit == null) return null;
        Vec3 delta = end.subtract(start);
        // This stub takes the face from the ray's direction, not from the face struck, and never
        // sets inside, but Minecraft reports the struck face and flags a start inside the shape.
        return new BlockHitResult(bestHit, Direction.getNearest(-delta.x, -delta.y, -delta.z), pos, false);
    }

    @FunctionalInterface
    public interface BoxConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
