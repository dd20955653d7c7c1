/*
 * Runs the Event Horizon Singularity hub. Every 20 game ticks it checks its structure again for
 * the saved structure version. On collection ticks it inserts a fixed batch of each configured
 * item into the grid's storage. Management rights come from operator permission or the team of the
 * player who placed it. The team, recovery owner, structure version and effect settings are saved
 * with it, and the effect settings also reach the client in its stream data. The hub's only
 * operation is IDLE, and its motion record decides whether it can be packed.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;
import com.zenrefen.molecularmanipulator.registry.SingularityContent;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Event Horizon Singularity hub. Once formed on a grid, it collects a batch of each configured
 * resource into the grid's storage every interval.
 */
public class SingularityBlockEntity extends AENetworkedBlockEntity implements MachineEffectHost {
    public enum Operation { IDLE }

    /** The bodies the hub has set moving, and whether a portable singularity is out. */
    public record Motion(int bodies, boolean portable) {
        public boolean hasBodies() {
            return bodies > 0;
        }

        public boolean hasPortable() {
            return portable;
        }
    }

    private final SingularityCollectionResources collection = new SingularityCollectionResources();
    private final MachineEffectSettings machineEffects = new MachineEffectSettings();
    private final Motion motion = new Motion(0, false);
    /**
     * New hubs start at the current version; loadTag replaces it with the saved one.
     */
    private int structureVersion = SingularityStructure.VERSION;
    private boolean formed;
    @Nullable
    private UUID boundTeam;
    @Nullable
    private UUID recoveryOwner;

    public SingularityBlockEntity(BlockPos pos, BlockState state) {
        super(SingularityContent.SINGULARITY_BE.get(), pos, state);
    }

    @Override
    public MachineEffectSettings getMachineEffects() {
        return machineEffects;
    }

    public boolean formed() {
        return formed;
    }

    /** Only the structure hub is registered, so a hub is never a single block. */
    public boolean isSingleBlock() {
        return false;
    }

    public Direction facing() {
        return getBlockState().getValue(HorizontalDirectionalBlock.FACING);
    }

    public int structureVersion() {
        return structureVersion;
    }

    public Iterable<SingularityStructure.Part> structureParts() {
        return SingularityStructure.parts(structureVersion);
    }

    public BlockPos worldPos(SingularityStructure.Part part) {
        return SingularityStructure.worldPos(worldPosition, facing(), part);
    }

    public BlockPos worldPos(BlockPos offset) {
        return SingularityStructure.worldPos(worldPosition, facing(), offset);
    }

    public Operation operation() {
        return Operation.IDLE;
    }

    public Motion motion() {
        return motion;
    }

    public boolean canSealPackage() {
        // Packing needs the hub idle and no bodies out.
        return operation() == Operation.IDLE && !motion.hasBodies();
    }

    /** Bodies in motion must come back before the hub can be packed; with none out there is nothing to reclaim. */
    public boolean requestPackageReclaim(ServerPlayer player) {
        // True only when bodies are out and the player may manage the hub.
        return motion.hasBodies() && canManage(player);
    }

    public void setRecoveryOwner(ServerPlayer player) {
        recoveryOwner = player.getUUID();
        saveChanges();
    }

    /** Operators, and players of the team that placed the hub. */
    public boolean canManage(ServerPlayer player) {
        // Refused for a removed hub, a non-server level, or a player belonging to a different
        // server instance.
        if (isRemoved() || !(level instanceof ServerLevel serverLevel) || player.getServer() != serverLevel.getServer()) {
            return false;
        }
        // Permission level 2 is the operator level; with no bound team only operators pass.
        return player.hasPermissions(2) || boundTeam != null && boundTeam.equals(FtbTeamOwnership.forPlayer(player));
    }

    @Override
    public void setOwner(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // A player that is not a ServerPlayer leaves the bound team unchanged.
            boundTeam = FtbTeamOwnership.forPlayer(serverPlayer);
            saveChanges();
        }
    }

    /** The items the hub collects with the configured tags and blacklist. */
    public List<Item> collectionItems() {
        // Resolved again on every call from the current config through the level's registries.
        return collection.get(level.registryAccess(), ModConfig.SINGULARITY_COLLECTION_ITEM_TAGS.get(),
                ModConfig.SINGULARITY_COLLECTION_ITEM_BLACKLIST.get());
    }

    private void refreshStructure() {
        formed = SingularityStructure.complete(level, worldPosition, facing(), structureVersion);
    }

    @Override
    public void onReady() {
        super.onReady();
        refreshStructure();
    }

    public void serverTick() {
        long time = level.getGameTime();
        if (time % 20L == 0L) refreshStructure();
        IGrid grid = getMainNode().getGrid();
        // Collection only when formed, on a grid, and at game times that are a multiple of the
        // interval, e.g. an interval of 100 collects at 0, 100, 200 and so on.
        if (!formed || grid == null || time % ModConfig.SINGULARITY_COLLECTION_INTERVAL_TICKS.get() != 0L) return;
        long batch = ModConfig.SINGULARITY_COLLECTION_BATCH_SIZE.get();
        for (Item item : collectionItems()) {
            // The inserted amount returned is not used; the storage takes what it can of each
            // batch.
            grid.getStorageService().getInventory().insert(AEItemKey.of(item), batch, Actionable.MODULATE,
                    IActionSource.ofMachine(this));
        }
    }

    /** The effect override reaches the client with the block entity's data. */
    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        machineEffects.write(data);
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        boolean changed = super.readFromStream(data);
        // read is evaluated first, so the effect data is always consumed from the buffer even when
        // the base already reported a change.
        return machineEffects.read(data) || changed;
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("structure_version", structureVersion);
        if (boundTeam != null) tag.putUUID("bound_team", boundTeam);
        if (recoveryOwner != null) tag.putUUID("recovery_owner", recoveryOwner);
        machineEffects.save(tag);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        // A tag with no version loads as the current VERSION.
        structureVersion = tag.contains("structure_version") ? tag.getInt("structure_version") : SingularityStructure.VERSION;
        // Absent keys set the fields to null, so values from before the load do not survive it.
        boundTeam = tag.hasUUID("bound_team") ? tag.getUUID("bound_team") : null;
        recoveryOwner = tag.hasUUID("recovery_owner") ? tag.getUUID("recovery_owner") : null;
        machineEffects.load(tag);
    }
}
