/*
 * Keeps a process-wide counter that increases whenever the recipe set may have changed: on the
 * server when a datapack sync goes to all players, and on the client when recipes are updated.
 * Readers can compare a stored value with generation() to notice that a reload happened since.
 */
package com.zenrefen.molecularmanipulator.crafting;

import java.util.concurrent.atomic.AtomicLong;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

@EventBusSubscriber(modid = "molecularmanipulator")
public final class PatternRecipeReloads {
    private static final AtomicLong GENERATION = new AtomicLong();

    private PatternRecipeReloads() {
    }

    public static long generation() {
        return GENERATION.get();
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means the sync is going to every player, which NeoForge does after a
        // reload. Single-player login syncs do not bump the counter.
        if (event.getPlayer() == null) {
            GENERATION.incrementAndGet();
        }
    }

    /**
     * Registered only on the client distribution, so client-only event classes are not loaded on a
     * dedicated server.
     */
    @EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
    public static final class Client {
        private Client() {
        }

        @SubscribeEvent
        public static void onRecipesUpdated(RecipesUpdatedEvent event) {
            GENERATION.incrementAndGet();
        }
    }
}
