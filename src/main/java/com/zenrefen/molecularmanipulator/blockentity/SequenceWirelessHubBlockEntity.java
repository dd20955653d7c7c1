/*
 * Runs an AE2 grid node on dense smart cable with a fixed idle power draw, and keeps a hub id and
 * an optional team UUID that are saved to NBT and loaded back. Once the node is ready, the hub
 * adds itself to SequenceWirelessHubs, and it removes itself on chunk unload or removal. The team
 * comes from the placing player, or later from the node's owning profile. canManage compares that
 * team with the player's team, unless the player has permission level 2.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.util.AECableType;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessBinding;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessHost;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessHubs;
import com.zenrefen.molecularmanipulator.registry.WirelessContent;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stable ME endpoint bound to one team.
 */
public final class SequenceWirelessHubBlockEntity extends AENetworkedBlockEntity {
    public static final double IDLE_POWER = 64.0D;

    /**
     * Random for each new instance. loadTag replaces it with the saved id, so a hub keeps its id
     * across reloads.
     */
    private UUID hubId = UUID.randomUUID();
    /**
     * Stays null until setOwner gets a server player or getBoundTeam finds a team for the node
     * owner. A null team is left out of the saved tag.
     */
    private UUID boundTeam;

    public SequenceWirelessHubBlockEntity(BlockPos pos, BlockState state) {
        super(WirelessContent.HUB_BE.get(), pos, state);
        getMainNode()
                .setFlags(GridFlags.DENSE_CAPACITY)
                .setIdlePowerUsage(IDLE_POWER);
    }

    @Override
    protected Item getItemFromBlockEntity() {
        return getBlockState().getBlock().asItem();
    }

    public UUID getHubId() {
        return hubId;
    }

    public SequenceWirelessBinding binding() {
        return new SequenceWirelessBinding(getGlobalPos(), hubId);
    }

    public boolean hasWiredConnection() {
        IGridNode node = getMainNode().getNode();
        return node != null && !node.getInWorldConnections().isEmpty();
    }

    public boolean isOnline() {
        IGridNode node = getMainNode().getNode();
        // When node is null, hasWiredConnection has already returned false, so the short circuit
        // keeps node.isOnline() from being called on null.
        return hasWiredConnection() && node.isOnline();
    }

    public int connectedMachines() {
        IGridNode node = getMainNode().getNode();
        if (node == null) {
            return 0;
        }
        int count = 0;
        for (IGridConnection connection : node.getConnections()) {
            // A connection is counted only when the host at the far end claims that connection as
            // its own wireless link, so other grid neighbours are skipped.
            if (connection.getOtherSide(node).getOwner() instanceof SequenceWirelessHost host
                    && host.getWirelessLink().ownsConnection(connection)) {
                count++;
            }
        }
        return count;
    }

    public UUID getBoundTeam() {
        // Lazily derive the team from the node's owning player when none was stored.
        if (boundTeam == null && level instanceof ServerLevel) {
            IGridNode node = getMainNode().getNode();
            // If no team is found, the field stays null and the lookup runs again on the next
            // call. A found team is stored and saveChanges marks it for saving.
            UUID team = node == null ? null : FtbTeamOwnership.forPlayerId(node.getOwningPlayerProfileId());
            if (team != null) {
                boundTeam = team;
                saveChanges();
            }
        }
        return boundTeam;
    }

    public boolean canManage(ServerPlayer player) {
        // Refuses when the hub is removed, when it is not on a server level, or when the player is
        // on a different server than the level.
        if (isRemoved() || !(level instanceof ServerLevel serverLevel)
                || player.getServer() != serverLevel.getServer()) {
            return false;
        }
        if (player.hasPermissions(2)) {
            return true;
        }
        UUID team = getBoundTeam();
        // With no bound team, only players with permission level 2 pass.
        return team != null && team.equals(FtbTeamOwnership.forPlayer(player));
    }

    @Override
    public void onReady() {
        super.onReady();
        // Registration waits for the ready node, and the two removal hooks below undo it.
        SequenceWirelessHubs.add(this);
    }

    @Override
    public void onChunkUnloaded() {
        SequenceWirelessHubs.remove(this);
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        SequenceWirelessHubs.remove(this);
        super.setRemoved();
    }

    @Override
    public void setOwner(Player player) {
        getMainNode().setOwningPlayer(player);
        if (player instanceof ServerPlayer serverPlayer) {
            // Replaces any earlier team. A non-server player only sets the node owner, which
            // leaves the team for getBoundTeam to derive.
            boundTeam = FtbTeamOwnership.forPlayer(serverPlayer);
            saveChanges();
        }
    }

    @Override
    public AECableType getCableConnectionType(Direction direction) {
        return AECableType.DENSE_SMART;
    }

    @Override
    public void onMainNodeStateChanged(IGridNodeListener.State reason) {
        // Any node state change sends an update to clients, so the online state they show follows
        // the grid.
        markForUpdate();
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("sequence_hub_id", hubId);
        if (boundTeam != null) {
            tag.putUUID("sequence_hub_team", boundTeam);
        } else {
            tag.remove("sequence_hub_team");
        }
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        hubId = tag.hasUUID("sequence_hub_id") ? tag.getUUID("sequence_hub_id") : UUID.randomUUID();
        // A tag without a team loads as null and clears any team that was set before loading.
        boundTeam = tag.hasUUID("sequence_hub_team") ? tag.getUUID("sequence_hub_team") : null;
    }
}
