/*
 * Runs per-player lantern simulation sessions on the server and mirrors the local player's state
 * on the client. Client packets arrive as numbered actions. A session activates when the player
 * holds a lit lantern out of water for CLOSE_TICKS game ticks between a start action and a confirm
 * action; other actions place the held lantern or toggle a flame. Activation and exit reach the
 * client through sync, which sends a State payload. Each player tick cancels a pending close and
 * puts out held lanterns once the player is in water.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.block.SimulationLanternBlock;
import com.zenrefen.molecularmanipulator.network.LanternPayloads;
import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side lantern simulation sessions. Logging in, changing dimension, dying, respawning,
 * extinguishing the lantern or getting it wet ends the session.
 */
@EventBusSubscriber(modid = "molecularmanipulator")
public final class LanternSimulation {
    public static final int CLOSE_TICKS = 20;
    /**
     * Weak keys let sessions of discarded player objects be collected; map accesses hold the class
     * lock.
     */
    private static final Map<Player, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Client-side mirror written by setClientActive; it is volatile because setClientActive takes
     * no lock.
     */
    private static volatile Player clientPlayer;
    private static volatile boolean clientActive;

    /**
     * closedAt is the game time at which the close started, or -1 when none is pending.
     */
    private static final class Session { boolean active; long closedAt = -1; }
    private LanternSimulation() {}

    /** On the client only the synchronized local player can be active. */
    public static synchronized boolean isActive(Player player) {
        if (player == null) return false;
        // On the client the session map is never consulted.
        if (player.level().isClientSide) return clientPlayer == player && clientActive;
        Session session = SESSIONS.get(player);
        return session != null && session.active;
    }

    /**
     * Creates an empty inactive session on first use, so callers never get null.
     */
    private static synchronized Session session(Player player) { return SESSIONS.computeIfAbsent(player, p -> new Session()); }

    public static void setClientActive(Player player, boolean active) {
        // Clearing takes effect only for the player currently recorded, so a false for another
        // player object is ignored.
        if (active) { clientPlayer = player; clientActive = true; }
        else if (clientPlayer == player) { clientActive = false; clientPlayer = null; }
    }

    private static void sync(ServerPlayer player) {
        // Sends the current isActive result, so after exit it always reports false.
        PacketDistributor.sendToPlayer(player, new LanternPayloads.State(isActive(player)));
    }
    /**
     * Removing the whole session also drops any pending closedAt.
     */
    public static void exit(ServerPlayer player) { synchronized (LanternSimulation.class) { SESSIONS.remove(player); } sync(player); }

    public static InteractionHand heldHand(Player player, boolean litOnly) {
        // Checks the main hand before the offhand and returns the first match; litOnly false
        // accepts unlit lanterns too.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (SimulationLanternContent.isLantern(stack) && (!litOnly || SimulationLanternContent.isLit(stack))) return hand;
        }
        return null;
    }

    /** Actions: 0 start closing, 1 confirm after CLOSE_TICKS, 2 cancel closing, 3 place, 4 toggle the flame. */
    public static void action(ServerPlayer player, int action) {
        if (!player.isAlive() || player.isSpectator()) return;
        Session state = session(player); long now = player.serverLevel().getGameTime();
        switch (action) {
            // Starting is ignored while already active, without a lit lantern, or in water. A
            // repeated start restarts the timer.
            case 0 -> { if (!state.active && heldHand(player, true) != null && !player.isInWater()) state.closedAt = now; }
            case 1 -> {
                // Example: closedAt 100 and a confirm at 119 give 19 ticks, below CLOSE_TICKS, so
                // activation fails. closedAt is reset either way, so the client must send a new
                // start.
                if (!state.active && state.closedAt >= 0 && now - state.closedAt >= CLOSE_TICKS
                        && heldHand(player, true) != null && !player.isInWater()) {
                    state.active = true;
                    player.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, .35F, .65F);
                }
                // Syncs even when activation failed, so the client learns the real state.
                state.closedAt = -1; sync(player);
            }
            case 2 -> state.closedAt = -1;
            case 3 -> place(player);
            case 4 -> fire(player);
            default -> { }
        }
    }

    public static boolean place(ServerPlayer player) {
        InteractionHand hand = heldHand(player, false); if (hand == null) return false;
        // The ray ignores fluids, so a lantern can be aimed through water at a block.
        HitResult target = player.pick(player.blockInteractionRange(), 1F, false); if (!(target instanceof BlockHitResult hit) || target.getType() != HitResult.Type.BLOCK) return false;
        ItemStack stack = player.getItemInHand(hand); BlockPlaceContext context = new BlockPlaceContext(player.serverLevel(), player, hand, stack, hit);
        if (!player.mayBuild() || !player.serverLevel().mayInteract(player, context.getClickedPos())) return false;
        boolean wasLit = SimulationLanternContent.isLit(stack); boolean water = player.serverLevel().getFluidState(context.getClickedPos()).is(FluidTags.WATER);
        // The lantern is unlit before it is placed into water, so it cannot land lit there. Its
        // original flame is restored if placement fails.
        if (water) SimulationLanternContent.setLit(stack, false);
        InteractionResult result = SimulationLanternContent.ITEM.get().place(context);
        // Failure is reported with the same translated message whatever the cause.
        if (!result.consumesAction()) {
            if (water) SimulationLanternContent.setLit(stack, wasLit);
            player.displayClientMessage(
                    Component.translatable("message.molecularmanipulator.lantern_floor"), true);
            return false;
        }
        if (player.getAbilities().instabuild) stack.shrink(1);
        // Clears the hand once the stack runs out.
        if (stack.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        // broadcastChanges pushes the changed hand stack to the client.
        player.containerMenu.broadcastChanges(); return true;
    }

    public static boolean fire(ServerPlayer player) {
        // While active, a lit lantern is preferred, so holding one lit and one unlit lantern turns
        // off the lit one. Otherwise the first lantern found is toggled, and with no lantern in
        // hand the targeted lantern block is toggled instead.
        InteractionHand hand = isActive(player) ? heldHand(player, true) : null; if (hand == null) hand = heldHand(player, false);
        boolean lit;
        if (hand != null) {
            ItemStack stack = player.getItemInHand(hand); lit = SimulationLanternContent.isLit(stack);
            // Lighting is refused in water, but putting a flame out is allowed.
            if (!lit && player.isInWater()) return false; SimulationLanternContent.setLit(stack, !lit); player.containerMenu.broadcastChanges();
        } else {
            HitResult target = player.pick(player.blockInteractionRange(), 1F, false); if (!(target instanceof BlockHitResult hit) || target.getType() != HitResult.Type.BLOCK) return false;
            ServerLevel level = player.serverLevel(); BlockPos pos = hit.getBlockPos(); BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof SimulationLanternBlock) || !player.mayBuild() || !level.mayInteract(player, pos)) return false;
            // A waterlogged lantern block likewise cannot be lit.
            lit = state.getValue(SimulationLanternBlock.LIT); if (!lit && state.getValue(SimulationLanternBlock.WATERLOGGED)) return false;
            level.setBlockAndUpdate(pos, state.setValue(SimulationLanternBlock.LIT, !lit));
        }
        // lit holds the state before the toggle, so a lantern that was lit plays the extinguish
        // sound.
        player.serverLevel().playSound(null, player.blockPosition(),
                lit ? SoundEvents.FIRE_EXTINGUISH : SoundEvents.FLINTANDSTEEL_USE,
                SoundSource.PLAYERS, .5F, lit ? 1.25F : .8F);
        // Putting out any lantern, held or placed, ends the session.
        if (lit) exit(player);
        return true;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Session state; synchronized (LanternSimulation.class) { state = SESSIONS.get(player); }
        // A pending close is dropped as soon as the player lacks a lit lantern or is in water.
        if (state != null && state.closedAt >= 0 && (heldHand(player, true) == null || player.isInWater())) state.closedAt = -1;
        boolean extinguished = false;
        // Both hands are checked, so two lit lanterns are both put out with a single sound and a
        // single exit.
        if (player.isInWater()) for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand); if (SimulationLanternContent.isLit(stack)) { SimulationLanternContent.setLit(stack, false); extinguished = true; }
        }
        if (extinguished) { player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, .5F, 1.3F); player.containerMenu.broadcastChanges(); exit(player); }
    }

    /**
     * Login, dimension change, death and respawn each end the session and sync the client; logout
     * only drops it.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) exit(player); }
    /**
     * Only removes the session; nothing is synced because the player has left.
     */
    @SubscribeEvent public static synchronized void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) exit(player); }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) exit(player); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) exit(player); }
}
