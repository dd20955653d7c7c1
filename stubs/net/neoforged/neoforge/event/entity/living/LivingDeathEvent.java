// Stand-in for NeoForge's LivingDeathEvent: posted when a living entity dies.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingDeathEvent extends LivingEvent {
    /**
     * Takes no DamageSource and is not cancellable, unlike NeoForge's event.
     */
    public LivingDeathEvent(LivingEntity entity) {
        super(entity);
    }
}
