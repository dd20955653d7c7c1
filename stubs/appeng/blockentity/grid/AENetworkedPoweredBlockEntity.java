// Stand-in for AE2's AENetworkedPoweredBlockEntity: a networked machine with an internal AE energy buffer and an inventory.
package appeng.blockentity.grid;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.inventories.InternalInventory;
import appeng.util.inv.InternalInventoryHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This stub extends AENetworkedBlockEntity directly, where AE2's class extends
 * AENetworkedInvBlockEntity.
 */
public abstract class AENetworkedPoweredBlockEntity extends AENetworkedBlockEntity implements InternalInventoryHost {
    private double internalMaxPower = 10000;
    private double internalCurrentPower;

    public AENetworkedPoweredBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract InternalInventory getInternalInventory();

    public double getInternalMaxPower() {
        return internalMaxPower;
    }

    public void setInternalMaxPower(double internalMaxPower) {
        this.internalMaxPower = internalMaxPower;
    }

    public double getInternalCurrentPower() {
        return internalCurrentPower;
    }

    /** Stores what fits in the buffer and returns the rest. */
    public double injectAEPower(double amount, Actionable mode) {
        double stored = Math.min(amount, internalMaxPower - internalCurrentPower);
        if (mode == Actionable.MODULATE) internalCurrentPower += stored;
        return amount - stored;
    }

    /** Draws up to the amount, scaled by the multiplier, from the buffer; returns what was drawn, unscaled. */
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double extracted = Math.min(multiplier.multiply(amount), internalCurrentPower);
        if (mode == Actionable.MODULATE) internalCurrentPower -= extracted;
        return multiplier.divide(extracted);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        internalCurrentPower = tag.getDouble("internalCurrentPower");
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble("internalCurrentPower", internalCurrentPower);
    }
}
