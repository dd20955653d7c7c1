/*
 * Resolves which block entity acts as a Sequence wireless host, finds the team that owns it, and
 * decides whether a player may configure it or whether it shares a hub's team. Ownership comes
 * from RecipeMachineOwnership first and falls back to the team of the grid node's owning player. A
 * host with no team cannot be configured by non-operators and is never paired with a hub.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.networking.IGridNode;

import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPatternAssemblyBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPortBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;
import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;
import com.zenrefen.molecularmanipulator.recipelock.RecipeMachineOwnership;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class SequenceWirelessAccess {
	private SequenceWirelessAccess() {
	}

	@Nullable
	public static SequenceWirelessHost host(@Nullable BlockEntity blockEntity) {
		// Port and pattern assembly blocks redirect to their controller, which may be null; a null
		// entity gives null at the end.
		if (blockEntity instanceof MatterFabricationPortBlockEntity port) {
			blockEntity = port.getController();
		}
		if (blockEntity instanceof MatterFabricationPatternAssemblyBlockEntity assembly) {
			blockEntity = assembly.getController();
		}
		// A single-block computation core cannot be addressed wirelessly.
		if (blockEntity instanceof OmniComputationCoreBlockEntity core
				&& core.isSingleBlock()) {
			return null;
		}
		return blockEntity instanceof SequenceWirelessHost host ? host : null;
	}

	@Nullable
	public static UUID team(SequenceWirelessHost host) {
		UUID gameTeam = RecipeMachineOwnership.team(host.getBlockEntity());
		if (gameTeam != null) {
			return gameTeam;
		}
		IGridNode node = host.getMainNode().getNode();
		// A host whose node has not been created has no team.
		return node == null
				? null
				: FtbTeamOwnership.forPlayerId(node.getOwningPlayerProfileId());
	}

	public static boolean canConfigure(ServerPlayer player, SequenceWirelessHost host) {
		BlockEntity blockEntity = host.getBlockEntity();
		// These checks apply even to operators. The entity must still be the live one at its
		// loaded position, and the player must be able to build and interact there, with the
		// position not locked by BuildingTransfer.
		if (!(blockEntity.getLevel() instanceof ServerLevel level)
				|| player.level() != level
				|| blockEntity.isRemoved()
				|| !level.hasChunkAt(blockEntity.getBlockPos())
				|| level.getBlockEntity(blockEntity.getBlockPos()) != blockEntity
				|| !player.mayBuild()
				|| player.isSpectator()
				|| !level.mayInteract(player, blockEntity.getBlockPos())
				|| BuildingTransfer.locked(level, blockEntity.getBlockPos())) {
			return false;
		}
		// Permission level 2 skips the team comparison.
		if (player.hasPermissions(2)) {
			return true;
		}
		UUID team = team(host);
		return team != null && team.equals(FtbTeamOwnership.forPlayer(player));
	}

	public static boolean sameTeam(
			SequenceWirelessHost host,
			SequenceWirelessHubBlockEntity hub) {
		UUID team = team(host);
		return team != null && team.equals(hub.getBoundTeam());
	}
}
