/*
 * Keeps, for each running server, the loaded wireless hubs keyed by hub id. add and remove
 * maintain that map, and loaded lists only the hubs that can still be reached through their own
 * binding.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class SequenceWirelessHubs {
	private static final Map<MinecraftServer, Map<UUID, SequenceWirelessHubBlockEntity>> LOADED =
			// Weak keys let stopped servers and their hubs be collected.
			new WeakHashMap<>();

	private SequenceWirelessHubs() {
	}

	public static void add(SequenceWirelessHubBlockEntity hub) {
		// Client-side hubs are ignored, and a later hub with the same id replaces the earlier
		// entry.
		if (hub.getLevel() instanceof ServerLevel level) {
			LOADED.computeIfAbsent(level.getServer(), server -> new HashMap<>())
					.put(hub.getHubId(), hub);
		}
	}

	public static void remove(SequenceWirelessHubBlockEntity hub) {
		if (hub.getLevel() instanceof ServerLevel level) {
			Map<UUID, SequenceWirelessHubBlockEntity> hubs = LOADED.get(level.getServer());
			if (hubs != null) {
				// The entry is removed only while it still maps to this hub, so an old hub cannot
				// drop a newer one that has the same id.
				hubs.remove(hub.getHubId(), hub);
			}
		}
	}

	public static List<SequenceWirelessHubBlockEntity> loaded(MinecraftServer server) {
		Map<UUID, SequenceWirelessHubBlockEntity> hubs = LOADED.get(server);
		// Only hubs whose binding resolves back to the same instance are listed, which drops stale
		// and unloaded entries.
		return hubs == null
				? List.of()
				: hubs.values().stream()
						.filter(hub -> hub.binding().resolve(server) == hub)
						.toList();
	}
}
