// Stand-in for Minecraft's Player: a player with inventory, abilities, held items, open menu and messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = new EntityType<>(null, MobCategory.MISC);
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> actionBar = new ArrayList<>();
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, true, this);
    /** The open menu; the player's own inventory menu when no other is open. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(TYPE, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0F);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /**
     * In this stub, creative means only that the instabuild ability is on, while in Minecraft the
     * game mode decides it.
     */
    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public abstract boolean isSpectator();

    /** Whether the player may use the item on the block's face: builders may. */
    public boolean mayUseItemAt(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        // The face and stack are ignored here, so adventure-mode "can place on" items never pass,
        // unlike Minecraft, which checks them when building is not allowed.
        return mayBuild();
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /** Sounds are not played here. */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        (actionBar ? this.actionBar : messages).add(message);
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Chat messages this player received, oldest first. */
    public List<Component> receivedMessages() {
        return messages;
    }

    /** Action-bar messages this player received, oldest first. */
    public List<Component> receivedActionBar() {
        return actionBar;
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    public void drop(ItemStack stack, boolean thrownFromHand) {
        if (!stack.isEmpty() && level() != null) {
            // The item entity is spawned with no throw motion and no pickup delay here, while
            // Minecraft gives a dropped item both.
            level().addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack));
        }
    }

    public double blockInteractionRange() {
        // The range is fixed at 4.5 here, while Minecraft reads the player's block interaction
        // range attribute, whose default is 4.5.
        return 4.5D;
    }

    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        return new net.minecraft.world.phys.AABB(pos).getCenter().distanceToSqr(getEyePosition()) < range * range + 3D;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public static class Abilities {
        public boolean invulnerable;
        public boolean flying;
        public boolean mayfly;
        public boolean instabuild;
        public boolean mayBuild = true;
    }
}
