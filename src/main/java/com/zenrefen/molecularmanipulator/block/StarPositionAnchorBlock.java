/*
 * Defines a block that belongs to an anchor array and has two formed modes, chosen by the
 * STAR_ORRERY flag. The static state helpers switch between these modes, and the core or assembly
 * code is expected to call them. Once formed, the block rechecks itself through scheduled ticks. A
 * formed non-orrery block reverts to unformed on its first tick. A formed orrery block stays
 * formed only while support finds a matching formed core through the recorded owner or the ring's
 * candidate slots, and otherwise it reverts.
 */
package com.zenrefen.molecularmanipulator.block;

import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarOrreryOwnership;
import com.zenrefen.molecularmanipulator.blockentity.StarOrreryRings;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationInteraction;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 恒星定位阵列的方块。星盘模式下 {@code anchor_pos} 表示环序号，环的有效槽位数由其决定。
 */
public final class StarPositionAnchorBlock extends Block {
    public static final BooleanProperty FORMED = StarComputationEngineCoreBlock.FORMED;
    /**
     * The range 0..8 is shared by both modes: a position in a three-by-three grid when not in
     * orrery mode, and a ring index in orrery mode.
     */
    public static final IntegerProperty ANCHOR_POS = IntegerProperty.create("anchor_pos", 0, 8);
    /**
     * In orrery mode starOrreryState stores its center flag here.
     */
    public static final BooleanProperty ANCHOR_END = BooleanProperty.create("anchor_end");
    public static final BooleanProperty STAR_ORRERY = BooleanProperty.create("star_orrery");
    /**
     * Base delay in ticks between integrity checks; scheduleIntegrityCheck adds a per-position
     * spread of 0..9.
     */
    private static final int INTEGRITY_INTERVAL = 40;

    public StarPositionAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                .setValue(FORMED, false)
                .setValue(ANCHOR_POS, 0)
                .setValue(ANCHOR_END, false)
                .setValue(STAR_ORRERY, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // All five properties must be registered here, because the constructor's default state
        // sets each of them.
        builder.add(HorizontalDirectionalBlock.FACING, FORMED, ANCHOR_POS, ANCHOR_END, STAR_ORRERY);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placing player, with every other property left at its
        // default.
        return defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(HorizontalDirectionalBlock.FACING,
                rotation.rotate(state.getValue(HorizontalDirectionalBlock.FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror.NONE leaves the state unchanged, so neither the facing nor the position is
        // remapped.
        if (mirror == Mirror.NONE) {
            return state;
        }
        int position = state.getValue(ANCHOR_POS);
        BlockState mirrored = rotate(state, mirror.getRotation(state.getValue(HorizontalDirectionalBlock.FACING)));
        // Outside orrery mode the position flips within its row of three, so 0 becomes 2, 1 stays
        // 1, 3 becomes 5 and 8 becomes 6. A ring index has no left or right side, so it is kept.
        return isStarOrrery(state) ? mirrored : mirrored.setValue(ANCHOR_POS, position / 3 * 3 + 2 - position % 3);
    }

    public static boolean isStarOrrery(BlockState state) {
        // The hasProperty check lets callers pass states of any block, which then count as not in
        // orrery mode.
        return state.hasProperty(STAR_ORRERY) && state.getValue(STAR_ORRERY);
    }

    public static BlockState formedState(BlockState state, Direction orientation, int position, boolean end) {
        return state.setValue(FORMED, true)
                .setValue(HorizontalDirectionalBlock.FACING, orientation)
                .setValue(ANCHOR_POS, position)
                .setValue(ANCHOR_END, end)
                .setValue(STAR_ORRERY, false);
    }

    public static BlockState starOrreryState(BlockState state, Direction orientation, int ring, boolean center) {
        // This matches the range of ANCHOR_POS and fails with a clearer message than setValue
        // would give.
        if (ring < 0 || ring >= 9) {
            throw new IllegalArgumentException("StarOrrery ring must be 0..8");
        }
        return state.setValue(FORMED, true)
                .setValue(HorizontalDirectionalBlock.FACING, orientation)
                .setValue(ANCHOR_POS, ring)
                .setValue(ANCHOR_END, center)
                .setValue(STAR_ORRERY, true);
    }

    /**
     * Facing is kept, and every mode flag is cleared, so an unformed state is never in orrery
     * mode.
     */
    public static BlockState unformedState(BlockState state) {
        return state.setValue(FORMED, false)
                .setValue(ANCHOR_POS, 0)
                .setValue(ANCHOR_END, false)
                .setValue(STAR_ORRERY, false);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Only a formed orrery block skips the block model; every other state renders normally.
        return isStarOrrery(state) && state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /**
     * 星盘模式下使用紧凑的形状。
     */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return isStarOrrery(state) ? STAR_ORRERY_SHAPE : super.getShape(state, level, pos, context);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return isStarOrrery(state) ? STAR_ORRERY_SHAPE : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape, zero light blocking and skylight passing through together keep
        // the small orrery shape from darkening or culling nearby blocks.
        return isStarOrrery(state) ? Shapes.empty() : super.getOcclusionShape(state, level, pos);
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return isStarOrrery(state) ? 0 : super.getLightBlock(state, level, pos);
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return isStarOrrery(state) || super.propagatesSkylightDown(state, level, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // 在阵列部件上直接打开交互界面。
        return StarComputationInteraction.open(level, pos, player);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // This starts the recurring check for a block that is placed already formed; for unformed
        // states scheduleIntegrityCheck does nothing.
        scheduleIntegrityCheck(level, pos, state);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, block, fromPos, movedByPiston);
        if (!level.isClientSide() && state.getValue(FORMED)) {
            // A one-tick delay makes a change next to a formed block get rechecked almost at once
            // instead of waiting for the regular interval.
            level.scheduleTick(pos, this, 1);
        }
    }

    public static void scheduleIntegrityCheck(Level level, BlockPos pos, BlockState state) {
        if (!level.isClientSide() && state.getValue(FORMED)) {
            // floorMod keeps the spread at 0..9 even when the hash is negative, so the delay is
            // 40..49 ticks. This spreads the checks of neighbouring blocks across different ticks.
            level.scheduleTick(pos, state.getBlock(), INTEGRITY_INTERVAL + Math.floorMod(pos.hashCode(), 10));
        }
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.getValue(FORMED)) {
            return;
        }
        if (isStarOrrery(state)) {
            Support support = starOrrerySupport(level, pos, state);
            if (support == Support.UNSUPPORTED) {
                // An UNLOADED result falls through to the else branch, which keeps the block
                // formed and tries again later.
                level.setBlock(pos, unformedState(state), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            } else {
                // This reschedules the check, which keeps it recurring for as long as the block
                // stays supported.
                scheduleIntegrityCheck(level, pos, state);
            }
            return;
        }

        // 非星盘模式的成型状态直接解除。
        level.setBlock(pos, unformedState(state), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    public static Support support(BlockPos pos, BlockState state, Function<BlockPos, BlockState> states) {
        // This variant reads states through a lookup function, such as loadedState, where null
        // means unloaded. Outside orrery mode the result is always UNSUPPORTED.
        return isStarOrrery(state) ? starOrrerySupport(pos, state, states) : Support.UNSUPPORTED;
    }

    private static Support starOrrerySupport(BlockPos pos, BlockState state, Function<BlockPos, BlockState> states) {
        Direction orientation = state.getValue(HorizontalDirectionalBlock.FACING);
        int ring = state.getValue(ANCHOR_POS);
        boolean unloaded = false;
        // Each slot of the ring is a possible core position, reached by subtracting the layout
        // offset from this block's position. The first matching core ends the search.
        for (int slot = 0; slot < StarOrreryRings.slotCount(ring); slot++) {
            BlockPos corePos = pos.subtract(StarOrreryLayout.offset(orientation, ring, slot));
            BlockState core = states.apply(corePos);
            if (core == null) {
                unloaded = true;
            } else if (isStarOrreryCore(core, orientation)) {
                return Support.SUPPORTED;
            }
        }
        // UNLOADED is returned only when no loaded slot held a matching core and at least one slot
        // could not be read.
        return unloaded ? Support.UNLOADED : Support.UNSUPPORTED;
    }

    private static boolean isStarOrreryCore(BlockState state, Direction orientation) {
        // A core counts only if it is formed, in orrery mode and facing the same direction as this
        // block.
        return state.getBlock() instanceof StarComputationEngineCoreBlock
                && state.getValue(StarComputationEngineCoreBlock.FORMED)
                && state.getValue(StarComputationEngineCoreBlock.STAR_ORRERY)
                && state.getValue(HorizontalDirectionalBlock.FACING) == orientation;
    }

    private static Support starOrrerySupport(ServerLevel level, BlockPos pos, BlockState state) {
        Direction orientation = state.getValue(HorizontalDirectionalBlock.FACING);
        int ring = state.getValue(ANCHOR_POS);
        BlockPos owner = StarOrreryOwnership.owner(level, pos);
        if (owner != null) {
            // When the owner's chunk is not loaded the result is UNLOADED, with no slot scan and
            // no release of ownership.
            if (!level.hasChunkAt(owner)) {
                return Support.UNLOADED;
            }
            if (level.getBlockEntity(owner) instanceof StarComputationEngineCoreBlockEntity core
                    && core.isStarOrrery()
                    && core.isFormed()
                    && core.isStarOrreryMember(pos)
                    && core.getBlockState().getValue(HorizontalDirectionalBlock.FACING) == orientation) {
                return Support.SUPPORTED;
            }
            // An owner that no longer accepts this block loses its claim, and the scan below can
            // then find another core.
            StarOrreryOwnership.releaseIfOwner(level, pos, owner);
        }

        boolean unloaded = false;
        for (int slot = 0; slot < StarOrreryRings.slotCount(ring); slot++) {
            BlockPos corePos = pos.subtract(StarOrreryLayout.offset(orientation, ring, slot));
            if (!level.hasChunkAt(corePos)) {
                unloaded = true;
            } else if (level.getBlockEntity(corePos) instanceof StarComputationEngineCoreBlockEntity core
                    && core.isStarOrrery()
                    && core.isFormed()
                    && core.getBlockState().getValue(HorizontalDirectionalBlock.FACING) == orientation
                    && (core.isStarOrreryMember(pos)
                    || core.mayOwnStarOrrerySlot(ring, slot))) {
                return Support.SUPPORTED;
            }
        }
        return unloaded ? Support.UNLOADED : Support.UNSUPPORTED;
    }

    @Nullable
    public static BlockState loadedState(Level level, BlockPos pos) {
        if (!level.isInWorldBounds(pos)) {
            // Positions outside the world read as air, which never matches a core, so they count
            // as loaded but empty rather than unloaded.
            return Blocks.AIR.defaultBlockState();
        }
        return level.hasChunkAt(pos) ? level.getBlockState(pos) : null;
    }

    /**
     * UNLOADED keeps a block formed without confirming it, so a check can be retried after chunks
     * load.
     */
    public enum Support {
        SUPPORTED,
        UNSUPPORTED,
        UNLOADED
    }
    /**
     * An 8 by 10 by 8 pixel box centred horizontally; in orrery mode it serves as both the outline
     * and the collision shape.
     */
    public static final VoxelShape STAR_ORRERY_SHAPE =
            Block.box(4.0, 3.0, 4.0, 12.0, 13.0, 12.0);

    /**
     * This is the same combination that tick uses when it unforms a block: clients are notified,
     * and neighbour shape updates are skipped.
     */
    public static final int VISUAL_UPDATE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
}
