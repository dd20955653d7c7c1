/*
 * Holds the items for one cradle of a lab platform, and runs crystallization when the cradle's
 * block reports it as the input side. A player inserts crystallizable items into the stored stack,
 * and start moves the whole stack into the working slot. While the power interface at the inlet is
 * powered, a matching output cradle can take the result and an effects entity anchors the
 * platform, progress rises by one each server tick. At LabCrystallization.DURATION the result is
 * added to the output cradle's stored stack. Each state change goes through sync, which records
 * the game time that clients use to interpolate progress.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.block.HighEnergyLabCradleBlock;
import com.zenrefen.molecularmanipulator.block.LabPlatformGeometry;
import com.zenrefen.molecularmanipulator.entity.HighEnergyLabEffectsEntity;
import com.zenrefen.molecularmanipulator.registry.HighEnergyLabContent;
import com.zenrefen.molecularmanipulator.world.LabCrystallization;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class HighEnergyLabCradleBlockEntity extends BlockEntity {
    /**
     * The stored stack can be filled by insert and emptied by take; the working stack holds the
     * batch being processed, and the cradle counts as running whenever it is non-empty.
     */
    private ItemStack stored = ItemStack.EMPTY;
    private ItemStack working = ItemStack.EMPTY;
    private int progress;
    // Runtime-only advancement flag; not saved, but sent to clients in the
    // update tag.
    private boolean advancing;
    /**
     * Game time of the last sync or load; renderProgress adds the ticks elapsed since then to the
     * last known progress.
     */
    private long receivedAt;

    public HighEnergyLabCradleBlockEntity(BlockPos pos, BlockState state) {
        super(HighEnergyLabContent.CRADLE_BE.get(), pos, state);
    }

    public boolean input() {
        return getBlockState().getBlock() instanceof HighEnergyLabCradleBlock cradle && cradle.input();
    }

    public ItemStack stored() { return stored; }

    public ItemStack working() { return working; }

    public int progress() { return progress; }

    public boolean running() { return !working.isEmpty(); }

    public boolean advancing() { return advancing; }

    /**
     * Counts both stacks, so insert caps their combined size rather than the stored stack alone.
     */
    public int count() { return stored.getCount() + working.getCount(); }

    /**
     * Example: progress 40, last update 3 ticks ago, partialTick 0.5 gives 43.5, capped at
     * DURATION; when not advancing the saved progress is returned unchanged.
     */
    public float renderProgress(float partialTick) {
        if (!advancing || level == null) return progress;
        long elapsed = Math.max(0L, level.getGameTime() - receivedAt);
        return Math.min(LabCrystallization.DURATION, progress + elapsed + partialTick);
    }

    public int insert(ItemStack held, boolean creative) {
        // Refuses output cradles, items with no crystallization result, and items that differ from
        // either non-empty stack, so both slots always hold the same item.
        if (!input() || LabCrystallization.resultFor(held).isEmpty()
                || !stored.isEmpty() && !ItemStack.isSameItemSameComponents(stored, held)
                || !working.isEmpty() && !ItemStack.isSameItemSameComponents(working, held)) {
            return 0;
        }
        int maxStack = Math.min(64, held.getMaxStackSize());
        // Example: 50 items already in the cradle and 30 held of a 64-stack item gives min(30, 64
        // - 50) = 14 moved.
        int moved = Math.min(held.getCount(), maxStack - count());
        if (moved <= 0) return 0;

        if (stored.isEmpty()) stored = held.copyWithCount(moved);
        else stored.grow(moved);
        // In creative mode the player's stack is left untouched, but the cradle still receives the
        // items.
        if (!creative) held.shrink(moved);
        sync();
        return moved;
    }

    /**
     * Only the stored stack can be taken; a working batch stays until it finishes or the cradle's
     * contents are dropped. Anything the inventory rejects is dropped at the player.
     */
    public void take(Player player) {
        if (stored.isEmpty()) return;
        ItemStack taken = stored;
        stored = ItemStack.EMPTY;
        if (!player.addItem(taken)) player.drop(taken, false);
        sync();
    }

    /**
     * Needs an input cradle with a crystallizable stored stack, an empty working slot and a ready
     * platform; on success the entire stored stack becomes the batch and progress restarts at
     * zero.
     */
    public boolean start() {
        if (!input() || stored.isEmpty() || LabCrystallization.resultFor(stored).isEmpty()
                || !working.isEmpty() || !ready()) return false;
        working = stored;
        stored = ItemStack.EMPTY;
        progress = 0;
        advancing = true;
        sync();
        level.playSound(null, inletPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.65f, 1.35f);
        return true;
    }

    public void start(Player player) {
        if (start()) return;
        // Running and advancing means a batch is already in progress; running but not advancing
        // means it is stalled; anything else, including an empty cradle, reports that the platform
        // must be ready.
        String key = running()
                ? advancing ? "message.molecularmanipulator.lab.running" : "message.molecularmanipulator.lab.paused"
                : "message.molecularmanipulator.lab.ready_required";
        player.displayClientMessage(Component.translatable(key), true);
    }

    public BlockPos inletPosition() {
        Direction facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // Negating this cradle's own platform offset and rotating it by facing leads back from the
        // cradle to the inlet, where ready expects the power interface.
        return worldPosition.offset(LabPlatformGeometry.rotateOffset(
                (input() ? LabPlatformGeometry.INPUT : LabPlatformGeometry.OUTPUT).multiply(-1), facing));
    }

    public HighEnergyLabEffectsEntity anchor() {
        if (level == null) return null;
        Direction facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        BlockPos inlet = inletPosition();
        BlockPos center = inlet.offset(LabPlatformGeometry.rotateOffset(
                LabPlatformGeometry.ANCHOR.subtract(LabPlatformGeometry.INLET), facing
        ));
        // Searches a box one block around the anchor point for a platform effects entity tied to
        // this inlet; the first match is returned, or null when there is none.
        var matches = level.getEntitiesOfClass(
                HighEnergyLabEffectsEntity.class,
                new AABB(center).inflate(1.0D),
                effect -> effect.platform() && effect.powerPosition().equals(inlet)
        );
        return matches.isEmpty() ? null : matches.getFirst();
    }

    private HighEnergyLabCradleBlockEntity output() {
        if (level == null) return null;
        Direction facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        BlockPos output = inletPosition().offset(LabPlatformGeometry.rotateOffset(
                LabPlatformGeometry.OUTPUT, facing
        ));
        // The output must be an output cradle with the same facing; anything else there counts as
        // no output.
        return level.getBlockEntity(output) instanceof HighEnergyLabCradleBlockEntity cradle
                && !cradle.input()
                && cradle.getBlockState().getValue(HorizontalDirectionalBlock.FACING) == facing
                ? cradle : null;
    }

    /**
     * Called on the output cradle: the result fits only if the stored stack is empty, or it is the
     * same item and the total stays within min(64, max stack size).
     */
    private boolean canReceive(ItemStack result) {
        int limit = Math.min(64, result.getMaxStackSize());
        return !input() && !result.isEmpty() && result.getCount() <= limit
                && (stored.isEmpty() || ItemStack.isSameItemSameComponents(stored, result)
                && stored.getCount() + result.getCount() <= limit);
    }

    private boolean ready() {
        if (level == null
                || !(level.getBlockEntity(inletPosition()) instanceof HighEnergyLabPowerInterfaceBlockEntity port)
                || !port.powered()) return false;
        HighEnergyLabCradleBlockEntity output = output();
        if (output == null) return false;
        // Uses the stored stack when nothing is working, so start can check readiness before the
        // batch moves over.
        ItemStack result = LabCrystallization.resultFor(working.isEmpty() ? stored : working);
        return output.canReceive(result) && anchor() != null;
    }

    public void serverTick() {
        if (level == null || level.isClientSide || !input()) return;
        // A batch whose item no longer has a result is cancelled: it merges back into stored when
        // it fits, otherwise it is dropped at the cradle.
        if (!working.isEmpty() && LabCrystallization.resultFor(working).isEmpty()) {
            if (stored.isEmpty()) stored = working;
            else if (ItemStack.isSameItemSameComponents(stored, working)
                    && stored.getCount() + working.getCount() <= stored.getMaxStackSize()) {
                stored.grow(working.getCount());
            } else {
                Block.popResource(level, worldPosition, working);
            }
            working = ItemStack.EMPTY;
            progress = 0;
            advancing = false;
            sync();
        }

        // Readiness is rechecked every tick, and clients are only synced when the advancing flag
        // flips.
        boolean next = !working.isEmpty() && ready();
        if (advancing != next) {
            advancing = next;
            sync();
        }
        if (!next) return;
        progress++;
        setChanged();
        if (progress >= LabCrystallization.DURATION) {
            // ready returned true this tick, so output is non-null and canReceive has already
            // confirmed the result fits its stored stack.
            HighEnergyLabCradleBlockEntity output = output();
            ItemStack result = LabCrystallization.resultFor(working);
            if (output.stored.isEmpty()) output.stored = result;
            else output.stored.grow(result.getCount());
            output.sync();
            working = ItemStack.EMPTY;
            progress = 0;
            advancing = false;
            sync();
        } else if (progress % 4 == 0) {
            sync();
        }
    }

    public void dropContents() {
        if (level == null || level.isClientSide) return;
        // Both slots are cleared before the items are spawned, so the cradle holds nothing once
        // they are in the world.
        ItemStack spilledStored = stored;
        ItemStack spilledWorking = working;
        stored = ItemStack.EMPTY;
        working = ItemStack.EMPTY;
        advancing = false;
        Block.popResource(level, worldPosition, spilledStored);
        Block.popResource(level, worldPosition, spilledWorking);
    }

    private void sync() {
        setChanged();
        receivedAt = level == null ? 0L : level.getGameTime();
        if (level instanceof ServerLevel serverLevel) {
            // UPDATE_CLIENTS makes the server send getUpdatePacket, which carries the Advancing
            // flag.
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag root, HolderLookup.Provider registries) {
        super.saveAdditional(root, registries);
        root.put("Stored", stored.saveOptional(registries));
        root.put("Working", working.saveOptional(registries));
        // Advancing is not saved; serverTick recomputes it from ready on the next tick.
        root.putInt("Progress", progress);
    }

    @Override
    protected void loadAdditional(CompoundTag root, HolderLookup.Provider registries) {
        super.loadAdditional(root, registries);
        stored = ItemStack.parseOptional(registries, root.getCompound("Stored"));
        working = ItemStack.parseOptional(registries, root.getCompound("Working"));
        // Out-of-range saved progress is clamped into 0..159.
        progress = Math.clamp(root.getInt("Progress"), 0, 159);
        // The advancing flag is only taken from server updates on the client;
        // the receive time anchors client-side progress interpolation.
        advancing = level != null && level.isClientSide() && root.getBoolean("Advancing");
        receivedAt = level == null ? 0L : level.getGameTime();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved data plus Advancing, so a client receives both stacks,
        // progress and the flag through loadAdditional.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putBoolean("Advancing", advancing);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
