/*
 * Static layout data and rotation helpers shared by the lab's blocks. turns maps a horizontal
 * facing to quarter turns from south. rotateOffset applies those turns to block offsets, and
 * equipment turns a piece's boxes in sixteenths the same way to build its shape. Every offset is
 * written once for south and turned when used, so piece shapes, placement and setPowered agree on
 * every facing.
 */
package com.zenrefen.molecularmanipulator.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Layout of the observation ring's platform, written for a platform facing south and turned with
 * it. The platform block stands at the origin; ANCHOR is where the effects entity stands and INLET
 * the power interface. INPUT and OUTPUT place the two cradles relative to the inlet.
 */
public final class LabPlatformGeometry {
    /**
     * One cell above the platform.
     */
    public static final BlockPos ANCHOR = new BlockPos(0, 1, 0);
    /**
     * Three cells north of a south-facing platform, which is behind it.
     */
    public static final BlockPos INLET = new BlockPos(0, 0, -3);
    /**
     * Two cells west and one south of the inlet; OUTPUT is the mirror image, two cells east.
     */
    public static final BlockPos INPUT = new BlockPos(-2, 0, 1);
    public static final BlockPos OUTPUT = new BlockPos(2, 0, 1);
    /**
     * The supply strand from the inlet up to the twin singularities, in the effects entity's frame
     * (its origin 4 below and 50 behind the entity).
     */
    public static final Vec3[] SUPPLY_PATH = {
        new Vec3(0.0D, 3.5D, 47.0D), new Vec3(0.0D, 6.0D, 40.0D), new Vec3(0.0D, 9.0D, 28.0D),
        new Vec3(0.0D, 10.0D, 15.0D), new Vec3(0.0D, 11.0D, 2.0D)
    };
    /**
     * Boxes of each piece of equipment in sixteenths, for the south-facing platform.
     */
    private static final Map<String, int[][]> EQUIPMENT = Map.of(
            "platform", new int[][] {{0, 0, 0, 16, 8, 16}},
            "input", new int[][] {{1, 0, 1, 15, 4, 15}, {3, 4, 5, 13, 12, 15}},
            "output", new int[][] {{1, 0, 1, 15, 4, 15}, {3, 4, 5, 13, 12, 15}});

    private LabPlatformGeometry() {
    }

    /**
     * Quarter turns from south, in the direction yaw grows: south 0, west 1, north 2, east 3.
     */
    public static int turns(Direction facing) {
        // Only horizontal facings are valid. Up or down throws, and so does every caller that
        // turns an offset.
        return switch (facing) {
            case SOUTH -> 0;
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> throw new IllegalArgumentException("Horizontal facing required");
        };
    }

    /**
     * Turns a south-facing offset to the facing. Each quarter turn maps x,z to -z,x, so 0,0,1
     * becomes -1,0,0 for a west-facing platform.
     */
    public static BlockPos rotateOffset(BlockPos offset, Direction facing) {
        int x = offset.getX();
        int z = offset.getZ();
        // Example: INLET 0,0,-3 for a west-facing platform takes one turn. x becomes 3 and z
        // becomes 0, so the inlet stands three cells east.
        for (int turn = 0; turn < turns(facing); turn++) {
            int previous = x;
            x = -z;
            z = previous;
        }
        return new BlockPos(x, offset.getY(), z);
    }

    /**
     * The shape of the named equipment (platform, input or output) in a cell turned to the facing.
     */
    public static VoxelShape equipment(String name, Direction facing) {
        VoxelShape shape = Shapes.empty();
        // The name must be one of the three map keys. Any other name has no entry, and the loop
        // fails on null.
        for (int[] box : EQUIPMENT.get(name)) {
            // Turns the box about the cell centre, 8,8 in sixteenths, as rotateOffset turns a cell.
            int x0 = box[0] - 8, z0 = box[2] - 8, x1 = box[3] - 8, z1 = box[5] - 8;
            // Both corners turn together. After a turn the corner that was smaller may be the
            // larger one.
            for (int turn = 0; turn < turns(facing); turn++) {
                int a = x0, b = x1;
                x0 = -z0;
                x1 = -z1;
                z0 = a;
                z1 = b;
            }
            // min and max reorder the corners after the turn. Example: the upper cradle box 3..13
            // by 5..15, centred, is x -5..5 and z -3..7. One west turn gives x 3 and -7, z -5 and
            // 5, so the box spans x 1..11 and z 3..13.
            shape = Shapes.or(shape, Shapes.box((Math.min(x0, x1) + 8) / 16.0D, box[1] / 16.0D, (Math.min(z0, z1) + 8) / 16.0D,
                    (Math.max(x0, x1) + 8) / 16.0D, box[4] / 16.0D, (Math.max(z0, z1) + 8) / 16.0D));
        }
        return shape;
    }
}
