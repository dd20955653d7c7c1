/*
 * Implements a multiblock made of one block type. Each member's PART value (0 to 224) and FACING
 * place it at StarSeaCalculationGeometry.offset(part, facing) from a shared origin. Placement
 * checks every member position in canPlaceBuilding first. placeBuilding then writes all members
 * and restores the old blocks in reverse order if any write fails. Only the core part carries a
 * block entity and server ticker, and clicks on any member are routed to it through corePosition.
 * Removing the core clears the matching members, and removing a member whose core is still present
 * destroys the core.
 */
package com.zenrefen.molecularmanipulator.block;

import com.zenrefen.molecularmanipulator.blockentity.StarSeaCalculationMainframeBlockEntity;
import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.registry.StarSeaCalculationContent;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class StarSeaCalculationMainframeBlock extends Block implements EntityBlock {
    /**
     * Part index of the member that holds the block entity and ticker. It is also the part of the
     * default state, so a plain placement gives a core state.
     */
    public static final int CORE_PART = 2;
    /**
     * Position of a member within the structure, from 0 to 224 inclusive, for 225 possible values.
     * Together with FACING it fixes where the block sits relative to the origin.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 224);

    public StarSeaCalculationMainframeBlock() {
        // PushReaction.BLOCK stops pistons from moving members, so each member stays at the offset
        // its PART value implies. noOcclusion pairs with the empty occlusion shape further down.
        super(Properties.of().strength(4.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.BLOCK));
        registerDefaultState(defaultBlockState().setValue(PART, CORE_PART).setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, HorizontalDirectionalBlock.FACING);
    }

    /**
     * Walks every member position for this facing and returns false at the first problem. Problems
     * are: outside build height or world border, an unloaded chunk, a position locked by
     * BuildingTransfer, a block that can't be replaced, an existing block entity, any fluid,
     * missing player permission, no sturdy ground under the bottom layer, or an entity in the way.
     * With a null player the permission checks are skipped.
     */
    public boolean canPlaceBuilding(BlockPlaceContext context, Direction facing) {
        Level level = context.getLevel();
        BlockPos origin = context.getClickedPos();
        Player player = context.getPlayer();
        if (player != null && (player.isSpectator() || !player.mayBuild())) return false;
        for (int part = 0; part < StarSeaCalculationGeometry.PART_COUNT; part++) {
            BlockPos target = origin.offset(StarSeaCalculationGeometry.offset(part, facing));
            if (level.isOutsideBuildHeight(target) || !level.hasChunkAt(target) || !level.getWorldBorder().isWithinBounds(target) || BuildingTransfer.locked(level, target)) return false;
            if (!level.getBlockState(target).canBeReplaced() || level.getBlockEntity(target) != null || !level.getFluidState(target).isEmpty()) return false;
            if (player != null && (!level.mayInteract(player, target) || !player.mayUseItemAt(target, context.getClickedFace(), context.getItemInHand()))) return false;
            // The bottom layer needs solid ground beneath it
            if (part < 25 && !level.getBlockState(target.below()).isFaceSturdy(level, target.below(), Direction.UP)) return false;
            BlockState member = defaultBlockState().setValue(PART, part).setValue(HorizontalDirectionalBlock.FACING, facing);
            // Tests the real member state, so its geometry shape rather than a full cube is
            // checked against entities.
            if (!level.isUnobstructed(member, target, CollisionContext.empty())) return false;
        }
        return true;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Turns the structure back toward the player. Returning null when validation fails makes
        // the vanilla placement do nothing.
        Direction facing = context.getHorizontalDirection().getOpposite();
        return canPlaceBuilding(context, facing) ? defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing) : null;
    }

    /**
     * Validates again before writing, because the world may have changed since
     * getStateForPlacement. Every member is coreState with only PART changed, so FACING matches
     * across the structure.
     */
    public boolean placeBuilding(BlockPlaceContext context, BlockState coreState) {
        Direction facing = coreState.getValue(HorizontalDirectionalBlock.FACING);
        if (!canPlaceBuilding(context, facing)) return false;
        Level level = context.getLevel();
        BlockPos origin = context.getClickedPos();
        ArrayList<BlockPos> placed = new ArrayList<>();
        ArrayList<BlockState> previous = new ArrayList<>();
        for (int i = 0; i < StarSeaCalculationGeometry.PART_COUNT; i++) {
            // The core part is placed last, after every other member exists
            int part = i == 224 ? CORE_PART : i < CORE_PART ? i : i + 1;
            BlockPos target = origin.offset(StarSeaCalculationGeometry.offset(part, facing));
            BlockState before = level.getBlockState(target);
            BlockState member = coreState.setValue(PART, part);
            // A failed write undoes only the blocks already placed, using the state recorded
            // before each write.
            if (!level.setBlock(target, member, Block.UPDATE_ALL)) {
                rollback(level, placed, previous);
                return false;
            }
            placed.add(target);
            previous.add(before);
        }
        return true;
    }

    /**
     * Setting restoringBlockSnapshots makes onRemove skip its cascading teardown, so restoring one
     * member doesn't break the others. Snapshot capture is off during the restore. The finally
     * block puts both flags back even if a write throws.
     */
    private static void rollback(Level level, ArrayList<BlockPos> placed, ArrayList<BlockState> previous) {
        boolean restoring = level.restoringBlockSnapshots, capturing = level.captureBlockSnapshots;
        level.restoringBlockSnapshots = true; level.captureBlockSnapshots = false;
        try {
            for (int i = placed.size() - 1; i >= 0; i--) level.setBlock(placed.get(i), previous.get(i), Block.UPDATE_ALL);
        } finally {
            level.restoringBlockSnapshots = restoring; level.captureBlockSnapshots = capturing;
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Records the placing player as owner of the core's main node. This runs only when the
        // block entity at the placed position is the core entity, which newBlockEntity creates
        // only for CORE_PART states.
        if (!level.isClientSide() && placer instanceof Player player && level.getBlockEntity(pos) instanceof StarSeaCalculationMainframeBlockEntity core) {
            core.getMainNode().setOwningPlayer(player);
        }
    }

    /**
     * Reverses the placement offset: a block at origin + offset(part, facing) maps back to origin.
     * This is the position onRemove and playerWillDestroy check for the core state.
     */
    public static BlockPos corePosition(BlockPos partPos, BlockState state) {
        return partPos.subtract(StarSeaCalculationGeometry.offset(state.getValue(PART), state.getValue(HorizontalDirectionalBlock.FACING)));
    }

    /**
     * Returns true only when every member's chunk is loaded and each member is this block with the
     * expected PART and FACING. An unloaded chunk counts as incomplete.
     */
    public static boolean structureComplete(Level level, BlockPos origin, Direction facing) {
        for (int part = 0; part < StarSeaCalculationGeometry.PART_COUNT; part++) {
            BlockPos target = origin.offset(StarSeaCalculationGeometry.offset(part, facing));
            if (!level.hasChunkAt(target)) return false;
            BlockState state = level.getBlockState(target);
            if (!(state.getBlock() instanceof StarSeaCalculationMainframeBlock) || state.getValue(PART) != part
                    || state.getValue(HorizontalDirectionalBlock.FACING) != facing) return false;
        }
        return true;
    }

    public static AABB bounds(BlockPos origin, Direction facing) {
        // The two partIndex members serve as opposite corners of the layout. After rotation either
        // one may hold the larger coordinates. The AABB constructor orders min and max, and the +1
        // expansion on the max side then covers the far corner block fully.
        BlockPos opposite = origin.offset(StarSeaCalculationGeometry.offset(StarSeaCalculationGeometry.partIndex(2, 8, 4), facing));
        BlockPos corner = origin.offset(StarSeaCalculationGeometry.offset(StarSeaCalculationGeometry.partIndex(-2, 0, 0), facing));
        return new AABB(corner.getX(), corner.getY(), corner.getZ(), opposite.getX(), opposite.getY(), opposite.getZ()).expandTowards(1.0D, 1.0D, 1.0D);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Any member forwards the click to the core entity found through corePosition. Status is
        // shown only on the server, while sidedSuccess still reports success to the client.
        if (!level.isClientSide() && level.getBlockEntity(corePosition(pos, state)) instanceof StarSeaCalculationMainframeBlockEntity core) core.showStatus(player);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the core part gets a block entity; other members have none.
        return state.getValue(PART) == CORE_PART ? new StarSeaCalculationMainframeBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server and only for the core. The type comparison guards the cast
        // inside the lambda.
        return !level.isClientSide() && state.getValue(PART) == CORE_PART && type == StarSeaCalculationContent.BLOCK_ENTITY.get()
                ? (world, pos, current, entity) -> ((StarSeaCalculationMainframeBlockEntity) entity).serverTick() : null;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Skips the client, rollback restores (restoringBlockSnapshots) and replacement by the
        // same block, such as a PART or FACING change. Only a real removal tears the structure
        // down.
        if (!level.isClientSide() && !level.restoringBlockSnapshots && !state.is(next.getBlock())) {
            BlockPos origin = corePosition(pos, state);
            Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
            if (state.getValue(PART) == CORE_PART) {
                // Clears only blocks that still match the expected part and facing, so anything
                // else standing in a slot is left alone. Members go through removeBlock, which
                // drops nothing.
                for (int part = 0; part < StarSeaCalculationGeometry.PART_COUNT; part++) {
                    if (part == CORE_PART) continue;
                    BlockPos target = origin.offset(StarSeaCalculationGeometry.offset(part, facing));
                    BlockState member = level.getBlockState(target);
                    if (member.is(this) && member.getValue(PART) == part && member.getValue(HorizontalDirectionalBlock.FACING) == facing) level.removeBlock(target, false);
                }
            } else if (ownsCore(level, origin, facing)) {
                // Destroying the core with drops runs onRemove for the core, which then clears the
                // remaining members.
                level.destroyBlock(origin, true);
            }
        }
        super.onRemove(state, level, pos, next, moving);
    }
    /**
     * True when the position holds this block as the core part with the same facing.
     */
    private boolean ownsCore(Level level, BlockPos pos, Direction facing) { BlockState state = level.getBlockState(pos); return state.is(this) && state.getValue(PART) == CORE_PART && state.getValue(HorizontalDirectionalBlock.FACING) == facing; }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // When a member is broken in survival, the core's loot drops instead of the member's. The
        // loot comes from the core state and core block entity, using the player's main-hand item.
        // Creative mode, or a member the player can't harvest, drops nothing. The core is then
        // removed without drops of its own.
        if (!level.isClientSide() && state.getValue(PART) != CORE_PART) {
            BlockPos origin = corePosition(pos, state);
            if (ownsCore(level, origin, state.getValue(HorizontalDirectionalBlock.FACING))) {
                BlockState coreState = level.getBlockState(origin);
                if (!player.getAbilities().instabuild && state.canHarvestBlock(level, pos, player)) dropResources(coreState, level, origin, level.getBlockEntity(origin), player, player.getMainHandItem());
                level.removeBlock(origin, false);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * INVISIBLE keeps members out of block-model rendering. The empty occlusion shape and zero
     * light block stop members from culling or darkening their neighbours.
     */
    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    /**
     * Outline shape comes from the geometry for this part and facing.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return StarSeaCalculationGeometry.shape(state.getValue(PART), state.getValue(HorizontalDirectionalBlock.FACING)); }
    @Override public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }
    @Override public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) { return 0; }
    /**
     * Only FACING turns; PART stays, because part offsets are already rotated by facing.
     */
    @Override public BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(HorizontalDirectionalBlock.FACING, rotation.rotate(state.getValue(HorizontalDirectionalBlock.FACING))); }
    /**
     * Mirroring flips FACING and negates the part's x offset while keeping y and z, so the member
     * moves to its mirrored slot. Mirror.NONE returns the state unchanged.
     */
    @Override public BlockState mirror(BlockState state, Mirror mirror) {
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        int x = StarSeaCalculationGeometry.offsetX(state.getValue(PART));
        return mirror == Mirror.NONE ? state : state.setValue(HorizontalDirectionalBlock.FACING, mirror.mirror(facing))
                .setValue(PART, StarSeaCalculationGeometry.partIndex(-x, StarSeaCalculationGeometry.offsetY(state.getValue(PART)), StarSeaCalculationGeometry.offsetZ(state.getValue(PART))));
    }
}
