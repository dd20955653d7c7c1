/*
 * Keeps an AE grid node with a small internal energy buffer that is refilled from the grid on each
 * server tick. Whether a fixed per-tick amount could be drawn from that buffer decides the powered
 * flag that cradles read through powered(). When the flag changes, it is passed to
 * HighEnergyLabDecorationBlock.setPowered and a block update is queued. The interface exposes an
 * empty inventory.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.inventories.InternalInventory;
import appeng.blockentity.grid.AENetworkedPoweredBlockEntity;
import appeng.util.inv.AppEngInternalInventory;

import com.zenrefen.molecularmanipulator.block.HighEnergyLabDecorationBlock;
import com.zenrefen.molecularmanipulator.registry.HighEnergyLabContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Draws AE power from the grid into a local buffer and reports whether the
 * lab inlet is powered.
 * <p>
 * The node has no idle draw. Each server tick the 320 AE buffer is topped up
 * from the grid, then 16 AE are consumed if available.
 */
public final class HighEnergyLabPowerInterfaceBlockEntity extends AENetworkedPoweredBlockEntity {
    public static final double POWER_PER_TICK = 16.0D;
    public static final double BUFFER_CAPACITY = POWER_PER_TICK * 20.0D;
    private boolean powered;
    /**
     * Starts false, so the first server tick pushes the decoration state even when powered has not
     * changed.
     */
    private boolean decorationsSynced;

    public HighEnergyLabPowerInterfaceBlockEntity(BlockPos position, BlockState state) {
        super(HighEnergyLabContent.POWER_INTERFACE_BE.get(), position, state);
        getMainNode().setFlags().setIdlePowerUsage(0.0D);
        setInternalMaxPower(BUFFER_CAPACITY);
    }

    @Override
    protected Item getItemFromBlockEntity() {
        return getBlockState().getBlock().asItem();
    }

    @Override
    public InternalInventory getInternalInventory() {
        return InternalInventory.empty();
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory ignored, int slot) {
    }

    public boolean powered() {
        return powered;
    }

    public void serverTick() {
        if (level == null || level.isClientSide()) return;

        // Read before the refill, so the save check below knows whether the buffer held power at
        // the start of the tick.
        double buffered = getInternalCurrentPower();
        var grid = getMainNode().getGrid();
        if (grid != null) {
            // Asks only for the free space, for example 20 AE when the buffer holds 300, and
            // injects whatever the grid returns, which may be less.
            double demand = getInternalMaxPower() - getInternalCurrentPower();
            double extracted = grid.getEnergyService().extractAEPower(
                    demand, Actionable.MODULATE, PowerMultiplier.ONE
            );
            injectAEPower(extracted, Actionable.MODULATE);
        }

        // Simulating first means nothing is consumed unless the full 16 AE are available, so a
        // partly filled buffer is never drained without powering the lab.
        boolean nextPowered = extractAEPower(
                POWER_PER_TICK, Actionable.SIMULATE, PowerMultiplier.CONFIG
        ) >= POWER_PER_TICK;
        if (nextPowered) {
            extractAEPower(POWER_PER_TICK, Actionable.MODULATE, PowerMultiplier.CONFIG);
        }

        if (!decorationsSynced || powered != nextPowered) {
            HighEnergyLabDecorationBlock.setPowered(
                    level, worldPosition, getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING),
                    nextPowered
            );
            decorationsSynced = true;
        }
        // Also fires when the block state's LIT value disagrees with the new result, for example
        // when the loaded state is lit but the flag starts out false.
        if (powered != nextPowered
                || getBlockState().getValue(BlockStateProperties.LIT) != nextPowered) {
            powered = nextPowered;
            markForUpdate();
        }
        // An interface with an empty buffer that drew nothing this tick is not marked for saving.
        if (nextPowered || buffered > 0.0D || getInternalCurrentPower() > 0.0D) {
            saveChanges();
        }
    }
}
