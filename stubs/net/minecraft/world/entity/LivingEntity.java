// Stand-in for Minecraft's LivingEntity: an entity with health and hands.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        // Health is stored unclamped here, while Minecraft clamps it between zero and the maximum
        // health.
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return health <= 0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0F;
    }

    public void swing(InteractionHand hand) {
    }
}
