/*
 * Runs a multiblock mainframe that, on each server tick, decides whether it may produce and then
 * hands production to StarSeaCalculationProduction, using the AE2 grid's storage and energy.
 * serverTick first calls blockingStatus, which checks the structure, the time of night and how
 * dark the roof is. It then checks that the grid exists and is active, calls production.tick, and
 * maps the result to a Status. showStatus follows the same path but forces a structure scan and
 * calls inspect, which only simulates. The scan result is cached in formed, lastStructureCheck and
 * checkedFacing, and invalidateStructure clears that cache. Only running is synced to clients, and
 * only the energy credit is saved.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.orientation.BlockOrientation;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.me.helpers.MachineSource;

import com.zenrefen.molecularmanipulator.block.StarSeaCalculationGeometry;
import com.zenrefen.molecularmanipulator.block.StarSeaCalculationMainframeBlock;
import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.registry.StarSeaCalculationContent;
import com.zenrefen.molecularmanipulator.world.DetachedSignalRealm;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;

public final class StarSeaCalculationMainframeBlockEntity extends AENetworkedBlockEntity {

    /**
     * The structure is rescanned at most once per this many game ticks unless forced or the facing
     * changed; for example, after a scan at tick 100 the next one runs at tick 120 or later.
     */
    public static final int STRUCTURE_CHECK_INTERVAL = 20;
    /**
     * Number of column part indices passed to StarSeaCalculationGeometry.offset by both the
     * chunk-loaded check and the roof brightness scan.
     */
    private static final int ROOF_COLUMN_COUNT = 25;
    /**
     * NBT key under which the production energy credit is saved and restored.
     */
    private static final String PAID_ENERGY_TAG = "paid_energy";

    /**
     * blockingStatus yields UNFORMED, DAYTIME or TOO_BRIGHT, the grid check yields OFFLINE, and
     * productionStatus yields the last three.
     */
    public enum Status {
        UNFORMED,
        DAYTIME,
        TOO_BRIGHT,
        OFFLINE,
        OUTPUT_FULL,
        NO_POWER,
        RUNNING;

        /**
         * Locale.ROOT keeps the lowercasing independent of the system locale; for example,
         * TOO_BRIGHT ends the key with "too_bright".
         */
        public String translationKey() {
            return "status.molecularmanipulator.star_sea_calculation_mainframe." + name()
                    .toLowerCase(Locale.ROOT);
        }
    }

    private final StarSeaCalculationProduction production = new StarSeaCalculationProduction();
    private final MachineSource actionSource = new MachineSource(this);
    /**
     * Last computed status, written by serverTick and showStatus; it is reset to UNFORMED on load
     * and is not synced.
     */
    private Status status = Status.UNFORMED;
    /**
     * Sent to clients through writeToStream and readFromStream; on the server it is changed
     * through setRunning, so each transition triggers markForUpdate.
     */
    private boolean running;
    private boolean formed;
    /**
     * Long.MIN_VALUE means no scan has been cached yet, which forces the next blockingStatus call
     * to rescan.
     */
    private long lastStructureCheck = Long.MIN_VALUE;
    /**
     * Facing that the cached scan was made for; a different current facing forces a rescan.
     */
    private @Nullable Direction checkedFacing;

    public StarSeaCalculationMainframeBlockEntity(BlockPos pos, BlockState blockState) {
        super(StarSeaCalculationContent.BLOCK_ENTITY.get(), pos, blockState);
        // Idle usage is zero because production energy is drawn per tick through the grid's energy
        // service instead.
        getMainNode().setFlags(GridFlags.REQUIRE_CHANNEL).setIdlePowerUsage(0);
    }

    protected Item getItemFromBlockEntity() {
        return getBlockState().getBlock().asItem();
    }

    /**
     * Only the core part exposes a grid side, the one it faces; every other part connects on no
     * side.
     */
    @Override
    public EnumSet<Direction> getGridConnectableSides(BlockOrientation orientation) {
        return isCore(getBlockState())
                ? EnumSet.of(getBlockState().getValue(HorizontalDirectionalBlock.FACING))
                : EnumSet.noneOf(Direction.class);
    }

    public Status getStatus() {
        return status;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Skips markForUpdate when the value is unchanged, so clients get an update only on
     * transitions.
     */
    private void setRunning(boolean next) {
        if (running == next) return;
        running = next;
        markForUpdate();
    }

    /**
     * Config base rate, multiplied in a DetachedSignalRealm; for example, base 8 with multiplier 4
     * gives 32 bits per tick.
     */
    public long outputBitsPerTick() {
        long base = ModConfig.STAR_SEA_OUTPUT_BITS_PER_TICK.get();
        return DetachedSignalRealm.isRealm(level)
                ? base * ModConfig.STAR_SEA_DETACHED_SIGNAL_OUTPUT_MULTIPLIER.get()
                : base;
    }

    public double energyPerTick() {
        return ModConfig.STAR_SEA_ENERGY_PER_TICK.get();
    }

    public double energyCredit() {
        return production.energyCredit();
    }

    /**
     * Environment and structure checks run before the grid check; every early exit stores the
     * status and clears running.
     */
    public void serverTick() {
        if (level == null || level.isClientSide() || isRemoved()) return;
        Status blocked = blockingStatus(false);
        if (blocked != null) {
            status = blocked;
            setRunning(false);
            return;
        }

        IGrid grid = getMainNode().getGrid();
        if (grid == null || !getMainNode().isActive()) {
            status = Status.OFFLINE;
            setRunning(false);
            return;
        }

        double previousCredit = production.energyCredit();
        status = productionStatus(production.tick(grid.getStorageService().getInventory(),
                grid.getEnergyService(), actionSource, outputBitsPerTick(), energyPerTick()));
        setRunning(status == Status.RUNNING);
        // saveChanges runs only when production changed the persisted credit, so idle ticks do not
        // mark the entity dirty.
        if (previousCredit != production.energyCredit()) saveChanges();
    }

    /**
     * Bypasses the scan interval and uses inspect, so nothing is consumed or inserted and running
     * is left as it was; the final true shows the message above the hotbar.
     */
    public void showStatus(Player player) {
        if (level == null || level.isClientSide()) return;
        Status blocked = blockingStatus(true);
        IGrid grid = getMainNode().getGrid();
        if (blocked != null) {
            status = blocked;
        } else if (grid == null || !getMainNode().isActive()) {
            status = Status.OFFLINE;
        } else {
            status = productionStatus(production.inspect(grid.getStorageService().getInventory(),
                    grid.getEnergyService(), actionSource, outputBitsPerTick(), energyPerTick()));
        }
        player.displayClientMessage(Component.translatable(
                        "message.molecularmanipulator.star_sea_calculation_mainframe.status",
                        Component.translatable(status.translationKey()),
                        outputBitsPerTick(),
                        energyPerTick()),
                true);
    }

    /**
     * Returns null when nothing blocks production. Checks in order: core block, chunks loaded for
     * every column, structure complete (cached), night (skipped in a DetachedSignalRealm), then
     * roof darkness.
     */
    private @Nullable Status blockingStatus(boolean forceStructureCheck) {
        BlockState state = getBlockState();
        if (level == null || !isCore(state)) {
            invalidateStructure();
            return Status.UNFORMED;
        }
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // Scanning needs every column's chunk loaded; otherwise the cache is dropped so the first
        // tick with all chunks loaded rescans.
        if (!footprintLoaded(facing)) {
            invalidateStructure();
            return Status.UNFORMED;
        }

        long now = level.getGameTime();
        // Rescans when forced, when the facing changed, when no scan exists, when game time went
        // backwards, or when the interval has elapsed.
        if (forceStructureCheck
                || checkedFacing != facing
                || lastStructureCheck == Long.MIN_VALUE
                || now < lastStructureCheck
                || now - lastStructureCheck >= STRUCTURE_CHECK_INTERVAL) {
            formed = StarSeaCalculationMainframeBlock.structureComplete(level, worldPosition, facing);
            lastStructureCheck = now;
            checkedFacing = facing;
        }
        if (!formed) return Status.UNFORMED;

        // Outside a DetachedSignalRealm, night is judged from the dimension's sky light, fixed
        // time and day time.
        DimensionType dimension = level.dimensionType();
        if (!DetachedSignalRealm.isRealm(level)
                && !StarSeaCalculationEnvironment.isNight(
                dimension.hasSkyLight(),
                dimension.hasFixedTime(),
                level.getDayTime())) {
            return Status.DAYTIME;
        }

        // Keeps the brightest of the samples taken ROOF_SAMPLE_HEIGHT above each column, so one
        // lit spot is enough to give TOO_BRIGHT.
        int maximumBrightness = 0;
        for (int part = 0; part < ROOF_COLUMN_COUNT; part++) {
            var roof = worldPosition.offset(StarSeaCalculationGeometry.offset(part, facing)).above(StarSeaCalculationEnvironment.ROOF_SAMPLE_HEIGHT);
            maximumBrightness = Math.max(maximumBrightness, level.getMaxLocalRawBrightness(roof));
        }
        return StarSeaCalculationEnvironment.isDarkEnough(maximumBrightness)
                ? null
                : Status.TOO_BRIGHT;
    }

    /**
     * Returns false as soon as any column lies in an unloaded chunk.
     */
    private boolean footprintLoaded(Direction facing) {
        for (int part = 0; part < ROOF_COLUMN_COUNT; part++) {
            if (!level.hasChunkAt(worldPosition.offset(StarSeaCalculationGeometry.offset(part, facing)))) {
                return false;
            }
        }
        return true;
    }

    private void invalidateStructure() {
        formed = false;
        lastStructureCheck = Long.MIN_VALUE;
        checkedFacing = null;
    }

    /**
     * Core means the mainframe block with PART equal to 2; block entities on other parts never get
     * past blockingStatus.
     */
    private static boolean isCore(BlockState state) {
        return state.getBlock() instanceof StarSeaCalculationMainframeBlock
                && state.getValue(StarSeaCalculationMainframeBlock.PART) == 2;
    }

    private static Status productionStatus(StarSeaCalculationProduction.Result result) {
        return switch (result) {
            case OUTPUT_FULL -> Status.OUTPUT_FULL;
            case NO_POWER -> Status.NO_POWER;
            case RUNNING -> Status.RUNNING;
        };
    }

    /**
     * running is appended after the superclass payload; readFromStream reads it back in the same
     * order.
     */
    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        data.writeBoolean(running);
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        boolean changed = super.readFromStream(data);
        boolean next = data.readBoolean();
        // A change in running alone is enough to report the packet as changing the client state.
        changed |= running != next;
        running = next;
        return changed;
    }

    /**
     * Only the credit is persisted; status, running and the structure cache are rebuilt by later
     * ticks.
     */
    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        data.putDouble(PAID_ENERGY_TAG, production.energyCredit());
    }

    /**
     * restoreEnergyCredit clamps the stored value, and clearing the cache makes the first tick
     * after load rescan.
     */
    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        production.restoreEnergyCredit(data.getDouble(PAID_ENERGY_TAG));
        invalidateStructure();
        status = Status.UNFORMED;
        running = false;
    }
}
