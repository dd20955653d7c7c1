/*
 * Works out, for one block, which of its in-plane neighbours hold the same block, face by face,
 * and packs the answers into one long. connectionMasks fills the mask by asking a caller-supplied
 * lookup about each neighbour, so it works for planned as well as placed blocks. connected reads
 * one bit back out. neighbour turns a face and slot k into a position using the fixed in-plane
 * axes from uAxis and vAxis and the shared NEIGHBOURS table, so a mask is only meaningful when
 * read with the same face and k it was built with.
 */
package com.zenrefen.molecularmanipulator.client.render.ctm;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Connected-texture masks: which neighbours in the plane of each face belong to the same block,
 * so the face's border is left out toward them.
 */
public final class MatterConnectedModel {
    /**
     * The eight neighbours of a face in its own plane, as (u, v) steps: the four edges first, then
     * the corners. Bit face * 8 + k of the mask is neighbour k of that face.
     */
    private static final int[][] NEIGHBOURS = {
        {-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}
    };

    private MatterConnectedModel() {
    }

    /**
     * For each face (by its 3D data value), a neighbour connects when it holds the same block as
     * state. The lookup gives the state planned or placed at a position.
     */
    public static long connectionMasks(Function<BlockPos, BlockState> states, BlockPos pos, BlockState state) {
        // Air never connects, so its mask stays empty and the lookup is never called.
        if (state.isAir()) return 0L;
        long masks = 0L;
        for (Direction face : Direction.values()) {
            for (int k = 0; k < NEIGHBOURS.length; k++) {
                // The neighbour lies beside this block in the face's plane, not in front of the
                // face, and it matches only when it holds the same block, whatever its state
                // properties. Six faces times eight neighbours use bits 0..47. For example, UP has
                // data value 1, so its +v edge (k = 3) is bit 1 * 8 + 3 = 11.
                if (states.apply(neighbour(pos, face, k)).is(state.getBlock())) {
                    masks |= 1L << (face.get3DDataValue() * 8 + k);
                }
            }
        }
        return masks;
    }

    /** Whether the face connects toward its neighbour k (0..3 edges -u, +u, -v, +v; 4..7 corners). */
    public static boolean connected(long masks, Direction face, int k) {
        // Reads the same bit that connectionMasks set; k outside 0..7 reads a bit of another face.
        return (masks >>> (face.get3DDataValue() * 8 + k) & 1L) != 0L;
    }

    /** Neighbour k of the face at pos: u and v are the face's in-plane axes, as uAxis and vAxis give them. */
    private static BlockPos neighbour(BlockPos pos, Direction face, int k) {
        Direction u = uAxis(face);
        Direction v = vAxis(face);
        int du = NEIGHBOURS[k][0];
        int dv = NEIGHBOURS[k][1];
        // Each world step is du times u's step plus dv times v's step. For the UP face, u is east
        // (+x) and v is south (+z), so corner k = 4 (-1, -1) is pos offset by (-1, 0, -1).
        return pos.offset(u.getStepX() * du + v.getStepX() * dv, u.getStepY() * du + v.getStepY() * dv,
                u.getStepZ() * du + v.getStepZ() * dv);
    }

    /** East for the up, down, north and south faces; south for east and west. */
    public static Direction uAxis(Direction face) {
        // Both axes lie in the face's plane; the X faces cannot use east, which is their own
        // normal.
        return face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    /** South for the up and down faces; up for the others. */
    public static Direction vAxis(Direction face) {
        return face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
    }
}
