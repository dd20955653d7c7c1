// Stand-in for Minecraft's PistonStructureResolver: the blocks a piston pushes in a line, up to 12, and those it breaks.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.start = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /** False when the line is longer than a piston pushes or ends at a block that cannot move. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = start;
        while (true) {
            // Only this straight line is followed here, unlike Minecraft's resolver, which also
            // drags along blocks stuck to slime or honey blocks.
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            if (state.getPistonPushReaction() == PushReaction.DESTROY) {
                toDestroy.add(pos);
                return true;
            }
            if (state.getPistonPushReaction() == PushReaction.BLOCK || toPush.size() >= MAX_PUSH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
