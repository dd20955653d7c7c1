/*
 * Handles memory-card right clicks on wireless hubs and hosts. Sneak-clicking a hub the player can
 * manage writes the hub's binding to the card. Sneak-clicking a host with a bound card clears the
 * host's link, while a plain click binds the host to the card's hub once that hub resolves and
 * shares the host's team. Each outcome is reported through a wireless_hub message key.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.ids.AEComponents;
import appeng.api.implementations.items.IMemoryCard;
import appeng.items.tools.MemoryCardItem;

import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;
import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.registry.WirelessContent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "molecularmanipulator")
public final class SequenceWirelessInteraction {
	private SequenceWirelessInteraction() {
	}

	@SubscribeEvent
	public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
		ItemStack stack = event.getItemStack();
		// Any IMemoryCard item is intercepted, not one specific card.
		if (!(stack.getItem() instanceof IMemoryCard)) {
			return;
		}

		Level level = event.getLevel();
		BlockEntity clickedBlockEntity = level.getBlockEntity(event.getPos());
		CompoundTag selectedBinding = stack.get(WirelessContent.HUB_BINDING.get());
		// A clicked hub is always handled as hub selection, even when the card already holds a
		// binding.
		boolean selectingHub = clickedBlockEntity instanceof SequenceWirelessHubBlockEntity;
		SequenceWirelessHost clickedMachine = SequenceWirelessAccess.host(clickedBlockEntity);
		// Only hubs, or wireless hosts clicked with a selected hub, are handled here.
		boolean applyingBinding = selectedBinding != null && clickedMachine != null;
		if (!selectingHub && !applyingBinding) {
			return;
		}

		// Cancel on both sides so the memory card's own use does not run.
		event.setCanceled(true);
		// sidedSuccess gives SUCCESS on the client and CONSUME on the server, so both sides agree
		// that the click was used.
		event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
		// The client stops here, after cancelling.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (!player.mayBuild()
				|| player.isSpectator()
				|| !level.mayInteract(player, event.getPos())
				|| BuildingTransfer.locked(level, event.getPos())) {
			message(player, "unavailable");
			return;
		}

		if (clickedBlockEntity instanceof SequenceWirelessHubBlockEntity hub) {
			// Management rights are checked before the sneak test, so unauthorised players see
			// unavailable rather than the usage hint.
			if (!hub.canManage(player)) {
				message(player, "unavailable");
				return;
			}
			if (!player.isShiftKeyDown()) {
				// Selecting a hub requires sneaking.
				message(player, "usage");
				return;
			}

			// Replace any previous card contents with this hub's binding.
			MemoryCardItem.clearCard(stack);
			// The binding is stored as NBT in the HUB_BINDING component and is parsed again when a
			// host is clicked.
			stack.set(WirelessContent.HUB_BINDING.get(), hub.binding().save());
			// Show the hub's name as the card's settings source.
			stack.set(AEComponents.EXPORTED_SETTINGS_SOURCE, hub.getName());
			player.getInventory().setChanged();
			message(player, "selected", hub.binding().describe());
			return;
		}

		// canConfigure covers the machine's liveness, the player's build rights and team
		// ownership.
		if (clickedMachine == null
				|| !SequenceWirelessAccess.canConfigure(player, clickedMachine)) {
			message(player, "unavailable");
			return;
		}

		// Sneak-clicking a machine removes its wireless binding.
		if (player.isShiftKeyDown()) {
			// This branch is reached only with a bound card, because a click on a non-hub with an
			// empty card returns early above.
			clickedMachine.getWirelessLink().clear();
			clickedMachine.refreshRemoteConnection();
			message(player, "unbound");
			return;
		}

		SequenceWirelessBinding binding = SequenceWirelessBinding.load(selectedBinding);
		// A card binding that no longer parses, or whose hub is unloaded, removed or replaced,
		// reports missing.
		SequenceWirelessHubBlockEntity hub = binding == null
				? null
				: binding.resolve(player.getServer());
		if (hub == null) {
			message(player, "missing");
			return;
		}
		// The player must be able to manage the hub, and the machine's team must equal the hub's
		// bound team.
		if (!hub.canManage(player) || !SequenceWirelessAccess.sameTeam(clickedMachine, hub)) {
			message(player, "unavailable");
			return;
		}

		clickedMachine.getWirelessLink().bind(binding);
		clickedMachine.refreshRemoteConnection();
		message(player, "bound", binding.describe());
	}

	private static void message(
			ServerPlayer player,
			String result,
			Object... arguments) {
		// The true flag shows the message on the action bar instead of in chat.
		player.displayClientMessage(Component.translatable(
				"message.molecularmanipulator.wireless_hub." + result,
				arguments), true);
	}
}
