// Stand-in for NeoForge's EventHooks: posts the level tick events around a level's tick.
package net.neoforged.neoforge.event;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /**
     * hasTime is dropped in both hooks. NeoForge passes it into the tick events so that listeners
     * can call haveTime.
     */
    public static void fireLevelTickPre(Level level, BooleanSupplier hasTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
    }

    public static void fireLevelTickPost(Level level, BooleanSupplier hasTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
    }
}
