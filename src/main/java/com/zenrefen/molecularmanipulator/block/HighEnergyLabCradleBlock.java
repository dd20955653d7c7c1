/*
 * Serves as either the input or the output cradle of a high-energy lab, fixed by the boolean given
 * at construction, with a HighEnergyLabCradleBlockEntity in both kinds. Players load items that
 * have a crystallization result into an input cradle, start it with an empty hand and take items
 * with a sneak-click, while an output cradle only gives items back. Only input cradles tick, and
 * only on the server. Contents drop when the block is replaced by a different block.
 */
package com.zenrefen.molecularmanipulator.block;

import com.zenrefen.molecularmanipulator.blockentity.HighEnergyLabCradleBlockEntity;
import com.zenrefen.molecularmanipulator.registry.HighEnergyLabContent;
import com.zenrefen.molecularmanipulator.world.LabCrystallization;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class HighEnergyLabCradleBlock extends HighEnergyLabDecorationBlock implements EntityBlock {
    /**
     * Two codecs keep the input or output role through decoding, and codec() picks the one
     * matching this block.
     */
    public static final MapCodec<HighEnergyLabCradleBlock> INPUT_CODEC = simpleCodec(properties -> new HighEnergyLabCradleBlock(properties, true));
    public static final MapCodec<HighEnergyLabCradleBlock> OUTPUT_CODEC = simpleCodec(properties -> new HighEnergyLabCradleBlock(properties, false));

    private final boolean input;

    public HighEnergyLabCradleBlock(BlockBehaviour.Properties properties, boolean input) {
        super(properties);
        this.input = input;
    }

    public boolean input() {
        return this.input;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HighEnergyLabCradleBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only input cradles tick, and only on the server; the type check keeps the cast valid.
        return !level.isClientSide && this.input && type == HighEnergyLabContent.CRADLE_BE.get()
                ? (world, pos, current, entity) -> ((HighEnergyLabCradleBlockEntity) entity).serverTick()
                : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand falls through to useWithoutItem.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Output cradles and items without a crystallization result do nothing, and the empty-hand
        // action is skipped for them.
        if (!this.input || LabCrystallization.resultFor(stack).isEmpty()) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success; the insert happens on the server.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof HighEnergyLabCradleBlockEntity cradle) {
            // The creative-mode flag is passed along with the held stack.
            cradle.insert(stack, player.getAbilities().instabuild);
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof HighEnergyLabCradleBlockEntity cradle) {
            // On an input cradle a plain click starts it and a sneak-click takes; an output cradle
            // always takes.
            if (this.input && !player.isShiftKeyDown()) {
                cradle.start(player);
            } else {
                cradle.take(player);
            }
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean movedByPiston) {
        // Contents drop only when the block becomes a different block, not on a state change of
        // this one.
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof HighEnergyLabCradleBlockEntity cradle) {
            cradle.dropContents();
        }
        super.onRemove(state, level, pos, next, movedByPiston);
    }

    @Override
    protected MapCodec<HighEnergyLabCradleBlock> codec() {
        return this.input ? INPUT_CODEC : OUTPUT_CODEC;
    }

    @Override
    protected VoxelShape shape(BlockState state) {
        return LabPlatformGeometry.equipment(this.input ? "input" : "output", state.getValue(FACING));
    }

    @Override
    protected BlockPos inletOffset(BlockState state) {
        // Returns the matching platform offset, INPUT or OUTPUT, negated; an offset of (2, 0, -1)
        // would give (-2, 0, 1).
        return (this.input ? LabPlatformGeometry.INPUT : LabPlatformGeometry.OUTPUT).multiply(-1);
    }
}
