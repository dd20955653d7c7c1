/*
 * Generic AE2 entity block for machines. FACING is set on placement to face the player. A click
 * with an empty hand opens the supplied menu on the server, located by the machine's block entity.
 * A null supplier makes the block ignore clicks.
 */
package com.zenrefen.molecularmanipulator.block;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The block of a machine. It faces the player who places it, and a click opens the machine's menu
 * when it has one.
 */
public class MachineBlock<T extends AEBaseBlockEntity> extends AEBaseEntityBlock<T> {
    /**
     * The supplier is only read when the block is clicked, so the menu type need not exist when
     * the block is built.
     */
    @Nullable
    private final Supplier<? extends MenuType<?>> menu;

    public MachineBlock(@Nullable Supplier<? extends MenuType<?>> menu) {
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
        this.menu = menu;
        registerDefaultState(defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        T machine = getBlockEntity(level, pos);
        // PASS lets the interaction fall through when there is no block entity or no menu.
        if (machine == null || menu == null) return InteractionResult.PASS;
        // Only the server opens the menu. The client just reports success.
        if (!level.isClientSide()) MenuOpener.open(menu.get(), player, MenuLocators.forBlockEntity(machine));
        // The client gets SUCCESS, which swings the arm, and the server gets CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
