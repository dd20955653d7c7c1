/*
 * Builds a 3×3×3 multiblock pad out of one block type: each cell's PART value records its offset
 * from the centre, and only the centre (CORE_PART) carries an EndWarpPadBlockEntity and a server
 * ticker. Placement checks all 27 cells before setPlacedBy fills the 26 others, and use, pearl
 * handling and ticking are routed from any cell to the core through corePosition. Removing the
 * core clears the matching cells and drops a held pearl, while breaking any other cell destroys
 * the core, which then clears the rest. Rotation and mirroring remap each cell's offset so the
 * structure stays consistent.
 */
package com.zenrefen.molecularmanipulator.block;

import com.zenrefen.molecularmanipulator.blockentity.EndWarpPadBlockEntity;
import com.zenrefen.molecularmanipulator.registry.WarpContent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class EndWarpPadBlock extends Block implements EntityBlock {
    /**
     * Values 0 to 26 give one per cell of the 27 offsets; CORE_PART marks the centre cell.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 26);
    public static final int CORE_PART = 13;

    /**
     * Offsets from -1 to 1 on each axis with y outermost and x innermost, the origin included; the
     * set cannot be modified.
     */
    private static final Set<BlockPos> OFFSETS = offsets();

    public EndWarpPadBlock() {
        // PushReaction.BLOCK stops pistons from moving a cell and splitting the pad, and only the
        // core cell gives light, at level 5.
        super(BlockBehaviour.Properties.of()
                .strength(5F, 1200F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
                .lightLevel(state -> state.getValue(PART) == CORE_PART ? 5 : 0));
        // A freshly placed block starts as a north-facing core until setPlacedBy adds the other
        // cells.
        registerDefaultState(defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                .setValue(PART, CORE_PART));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING, PART);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces opposite the player's horizontal look, that is, back toward the player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // All 27 cells, the clicked one included, must be inside build height, replaceable,
        // editable by the player and free of entities for that part's shape; any failure returns
        // null, which cancels placement.
        for (BlockPos offset : OFFSETS) {
            BlockPos target = context.getClickedPos().offset(offset);
            if (context.getLevel().isOutsideBuildHeight(target)
                    || !context.getLevel().getBlockState(target).canBeReplaced()
                    || context.getPlayer() != null && !context.getPlayer().mayUseItemAt(target, Direction.UP, context.getItemInHand())) {
                return null;
            }
            BlockState partState = defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, facing)
                    .setValue(PART, WarpPadGeometry.partIndex(offset.getX(), offset.getY(), offset.getZ()));
            if (!context.getLevel().isUnobstructed(partState, target, CollisionContext.empty())) {
                return null;
            }
        }
        // Only the core state is placed here; the other cells are written in setPlacedBy.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing).setValue(PART, CORE_PART);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Parts are added only on the server and only when the core itself is placed.
        if (level.isClientSide() || state.getValue(PART) != CORE_PART) {
            return;
        }
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        for (BlockPos offset : OFFSETS) {
            if (offset.equals(BlockPos.ZERO)) {
                continue;
            }
            // Writes each of the 26 surrounding cells with the shared facing and the part index
            // for its offset; UPDATE_ALL notifies neighbours and clients.
            level.setBlock(pos.offset(offset), defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, facing)
                    .setValue(PART, EndWarpPadBlockEntity.partForOffset(offset.getX(), offset.getY(), offset.getZ())), Block.UPDATE_ALL);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Only the core has a block entity, so a click on any cell is resolved to the core first;
        // if the core is gone the click passes.
        BlockPos core = corePosition(pos, state);
        if (!(level.getBlockEntity(core) instanceof EndWarpPadBlockEntity pad)) {
            return InteractionResult.PASS;
        }
        return pad.useEmptyHand(player, hit.getLocation());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only ender pearls go to the pad; any other item gets the default handling.
        if (!stack.is(Items.ENDER_PEARL)) {
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        }
        BlockPos core = corePosition(pos, state);
        if (!(level.getBlockEntity(core) instanceof EndWarpPadBlockEntity pad)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return pad.usePearl(player, hand, hit.getLocation());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Part cells return null, so a pad has one block entity, at its core.
        return state.getValue(PART) == CORE_PART ? new EndWarpPadBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker on the client, on part cells or for another block entity type; the type check
        // is also what makes the cast below hold.
        if (level.isClientSide() || state.getValue(PART) != CORE_PART
                || type != WarpContent.WARP_PAD_BE.get()) {
            return null;
        }
        return (world, pos, current, entity) -> EndWarpPadBlockEntity.serverTick(
                world, pos, current, (EndWarpPadBlockEntity) entity);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each cell draws its own slice of the pad's shape, chosen by part index and facing.
        return WarpPadGeometry.shape(state.getValue(PART), state.getValue(HorizontalDirectionalBlock.FACING));
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Turns the cell's horizontal offset about the core and keeps its vertical offset.
        // Example: a part at dx=1, dz=0 under CLOCKWISE_90 becomes dx=0, dz=1.
        int dx = WarpPadGeometry.offsetX(state.getValue(PART));
        int dz = WarpPadGeometry.offsetZ(state.getValue(PART));
        int[] rotated = rotateOffset(dx, dz, rotation);
        return state
                .setValue(HorizontalDirectionalBlock.FACING,
                        rotation.rotate(state.getValue(HorizontalDirectionalBlock.FACING)))
                .setValue(PART, EndWarpPadBlockEntity.partForOffset(
                        rotated[0],
                        WarpPadGeometry.offsetY(state.getValue(PART)),
                        rotated[1]));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) {
            return state;
        }
        int dx = WarpPadGeometry.offsetX(state.getValue(PART));
        int dz = WarpPadGeometry.offsetZ(state.getValue(PART));
        // LEFT_RIGHT flips the z offset and FRONT_BACK the x offset, so a part at dz=1 becomes
        // dz=-1 under LEFT_RIGHT.
        if (mirror == Mirror.LEFT_RIGHT) {
            dz = -dz;
        } else if (mirror == Mirror.FRONT_BACK) {
            dx = -dx;
        }
        return state
                .setValue(HorizontalDirectionalBlock.FACING,
                        mirror.mirror(state.getValue(HorizontalDirectionalBlock.FACING)))
                .setValue(PART, EndWarpPadBlockEntity.partForOffset(
                        dx,
                        WarpPadGeometry.offsetY(state.getValue(PART)),
                        dz));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Client calls and state changes that keep this block skip the teardown.
        if (level.isClientSide() || state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, moving);
            return;
        }

        BlockPos core = corePosition(pos, state);
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        if (state.getValue(PART) == CORE_PART) {
            // The pad's pearl is dropped as an item before the cells are cleared.
            if (level.getBlockEntity(pos) instanceof EndWarpPadBlockEntity pad && pad.hasPearl()) {
                Block.popResource(level, pos, new ItemStack(Items.ENDER_PEARL));
            }
            for (BlockPos offset : OFFSETS) {
                if (offset.equals(BlockPos.ZERO)) {
                    continue;
                }
                BlockPos target = core.offset(offset);
                BlockState member = level.getBlockState(target);
                // A cell is removed only if it is this block with the same facing and the part
                // index expected at that offset, so a neighbouring pad is left alone; removeBlock
                // with false drops nothing.
                if (member.is(this)
                        && member.getValue(HorizontalDirectionalBlock.FACING) == facing
                        && member.getValue(PART) == WarpPadGeometry.partIndex(offset.getX(), offset.getY(), offset.getZ())) {
                    level.removeBlock(target, false);
                }
            }
        } else if (level.getBlockState(core).is(this) && level.getBlockState(core).getValue(PART) == CORE_PART) {
            // Breaking a part destroys the core with drops, and the core's own onRemove then
            // clears the remaining cells. By then this cell already holds newState, so that
            // cascade does not match it again.
            level.destroyBlock(core, true);
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only non-core cells need handling here; the core breaks through the normal drop path.
        if (level.isClientSide() || state.getValue(PART) == CORE_PART) {
            return super.playerWillDestroy(level, pos, state, player);
        }
        BlockPos core = corePosition(pos, state);
        BlockState coreState = level.getBlockState(core);
        if (coreState.is(this) && coreState.getValue(PART) == CORE_PART) {
            // The core's loot drops at the core's position using the player's main-hand tool,
            // skipped in creative or when the player can't harvest the core; removeBlock after it
            // drops nothing more.
            if (!player.getAbilities().instabuild && coreState.canHarvestBlock(level, core, player)) {
                dropResources(coreState, level, core, level.getBlockEntity(core), player, player.getMainHandItem());
            }
            level.removeBlock(core, false);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Subtracts the part's offset. Example: a part with offset (1, -1, 0) at (10, 64, 5) has its
     * core at (9, 65, 5).
     */
    public static BlockPos corePosition(BlockPos partPos, BlockState state) {
        int part = state.getValue(PART);
        return partPos.offset(
                -WarpPadGeometry.offsetX(part),
                -WarpPadGeometry.offsetY(part),
                -WarpPadGeometry.offsetZ(part));
    }

    private static int[] rotateOffset(int dx, int dz, Rotation rotation) {
        // A clockwise quarter turn sends (dx, dz) to (-dz, dx), a counterclockwise one to (dz,
        // -dx), and a half turn negates both.
        return switch (rotation) {
            case NONE -> new int[] {dx, dz};
            case CLOCKWISE_90 -> new int[] {-dz, dx};
            case CLOCKWISE_180 -> new int[] {-dx, -dz};
            case COUNTERCLOCKWISE_90 -> new int[] {dz, -dx};
        };
    }

    private static Set<BlockPos> offsets() {
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    result.add(new BlockPos(dx, dy, dz));
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }
}
