// Stand-in for NeoForge's ExplosionEvent: an explosion about to destroy its affected blocks.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;

    protected ExplosionEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;

        /**
         * Carries no Explosion or affected entities, unlike NeoForge's Detonate.
         */
        public Detonate(Level level, List<BlockPos> affectedBlocks) {
            super(level);
            this.affectedBlocks = affectedBlocks;
        }

        /** Mutable: handlers remove the positions the blast must spare. */
        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }
    }
}
