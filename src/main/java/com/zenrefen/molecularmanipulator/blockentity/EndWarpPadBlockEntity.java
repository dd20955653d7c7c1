/*
 * Runs one warp pad in the End. Players click regions of the pad to turn three glyph dials and to
 * insert or take an ender pearl, then click the activation region to warp to a paired pad whose
 * returning flag is the opposite of this one. canonicalHit maps each click into the pad's
 * unrotated frame before WarpPadGeometry picks the region. A warp goes through preparing, charging
 * and a teleport inside serverTick, and chargingPlayer marks the single traveller in progress
 * until a cancel, failure, teleport or removal clears it. Visible state changes go through sync,
 * which saves the block and pushes the update tag so clients can draw the animation phase.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.block.WarpPadGeometry;
import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.zenrefen.molecularmanipulator.network.WarpScreenPayload;
import com.zenrefen.molecularmanipulator.registry.WarpContent;
import com.zenrefen.molecularmanipulator.world.EndWarpTravel;
import com.zenrefen.molecularmanipulator.world.WarpAnimation;
import com.zenrefen.molecularmanipulator.world.WarpCoordinates;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class EndWarpPadBlockEntity extends BlockEntity {
    /**
     * Number of values each glyph dial cycles through; stored glyphs are kept in 0..GLYPH_COUNT-1
     * by floorMod, both on click and on load.
     */
    public static final int GLYPH_COUNT = 6;
    private static final String RETURN_TAG = "Return";
    private static final String PEARL_TAG = "Pearl";
    /**
     * NBT keys for the three dials, indexed the same way as glyphs.
     */
    private static final String[] GLYPH_TAGS = {"Glyph0", "Glyph1", "Glyph2"};

    private boolean returning;
    private boolean pearl;
    private final int[] glyphs = {0, 0, 0};
    /**
     * Player whose warp is preparing or charging, or null when idle; it is never saved, so a
     * reload does not resume a charge.
     */
    private UUID chargingPlayer;
    private int animationPhase;
    /**
     * Game time at which the current animation phase began; animationAge reads it and it is sent
     * in WarpScreenPayload.
     */
    private long animationStartedAt;
    /**
     * Game time at which CHARGING began; serverTick measures charge progress from it.
     */
    private long chargeStartedAt;
    /**
     * Saved flag that limits onLoad's one-time glyph setup to the first load, so glyphs the player
     * sets later are not overwritten.
     */
    private boolean coordinatesInitialized;

    public EndWarpPadBlockEntity(final BlockPos pos, final BlockState state) {
        super(WarpContent.WARP_PAD_BE.get(), pos, state);
    }

    /**
     * Each axis offset must lie in -1..1 before WarpPadGeometry is asked, so (0, 2, 0) throws
     * instead of reaching partIndex.
     */
    public static int partForOffset(final int dx, final int dy, final int dz) {
        if (dx < -1 || dx > 1 || dy < -1 || dy > 1 || dz < -1 || dz > 1) {
            throw new IllegalArgumentException("Warp pad part offset must be within -1..1");
        }
        return WarpPadGeometry.partIndex(dx, dy, dz);
    }

    public boolean returning() { return returning; }
    public boolean hasPearl() { return pearl; }
    public int glyph(final int index) { return glyphs[index]; }
    public boolean isCharging() { return chargingPlayer != null; }
    public int animationPhase() { return animationPhase; }
    /**
     * Ticks since the phase began plus the partial tick, for smooth rendering: started at 100,
     * game time 104, partial 0.5 gives 4.5. Without a level it is 0.
     */
    public float animationAge(final float partialTick) {
        return level == null ? 0.0F : level.getGameTime() - animationStartedAt + partialTick;
    }

    /**
     * Compares each dial with the value WarpCoordinates derives from the world seed for the same
     * index; on the client it is always false, since the seed is only read from a ServerLevel.
     */
    public boolean glyphsMatchDestination() {
        if (!(level instanceof ServerLevel server)) {
            return false;
        }
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] != WarpCoordinates.glyph(server.getSeed(), i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // On the first server load, a returning pad is preset to the seed's glyphs so it already
        // matches its destination.
        if (!coordinatesInitialized) {
            if (returning) {
                for (int i = 0; i < glyphs.length; i++) {
                    glyphs[i] = WarpCoordinates.glyph(server.getSeed(), i);
                }
            }
            coordinatesInitialized = true;
            sync();
        }
        // Reapplies the seed's inscriptions when this pad sits where EndWarpTravel reports the
        // source pad.
        if (worldPosition.equals(EndWarpTravel.sourcePad())) {
            WarpCoordinates.applyInscriptions(server, server.getSeed(), null);
        }
    }

    /**
     * Regions are checked in order: glyph key, pearl slot, activation. The client only reports
     * success, while the server changes state. A click that lands outside every region passes.
     */
    public InteractionResult useEmptyHand(final Player player, final Vec3 worldHit) {
        final Vec3 canonical = canonicalHit(worldHit);
        if (canonical == null) {
            return InteractionResult.PASS;
        }
        final int key = WarpPadGeometry.keyAt(canonical);
        if (key >= 0) {
            if (level == null || level.isClientSide()) {
                return InteractionResult.sidedSuccess(true);
            }
            // Any edit cancels a charge in progress, so a warp never completes with dials or pearl
            // changed mid-charge.
            cancelActiveCharge();
            // floorMod wraps both ways: shift-clicking glyph 0 gives 5, and clicking glyph 5 gives
            // 0. The message shows 1-based numbers.
            glyphs[key] = Math.floorMod(glyphs[key] + (player.isShiftKeyDown() ? -1 : 1), GLYPH_COUNT);
            sync();
            player.displayClientMessage(Component.translatable(
                "message.molecularmanipulator.end_warp.glyph", key + 1, glyphs[key] + 1), true);
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS,
                0.55F, 0.8F + glyphs[key] * 0.09F);
            return InteractionResult.sidedSuccess(false);
        }
        if (WarpPadGeometry.pearlAt(canonical)) {
            if (level == null || level.isClientSide()) {
                return InteractionResult.sidedSuccess(true);
            }
            // An empty slot passes, leaving the click to other handling.
            if (!pearl) {
                return InteractionResult.PASS;
            }
            cancelActiveCharge();
            pearl = false;
            givePearl(player);
            sync();
            level.playSound(null, worldPosition, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.7F, 1.2F);
            player.displayClientMessage(Component.translatable(
                "message.molecularmanipulator.end_warp.pearl_removed"), true);
            return InteractionResult.sidedSuccess(false);
        }
        if (WarpPadGeometry.activationAt(canonical)) {
            if (level == null || level.isClientSide()) {
                return InteractionResult.sidedSuccess(true);
            }
            confirm(player);
            return InteractionResult.sidedSuccess(false);
        }
        return InteractionResult.PASS;
    }

    /**
     * Pearls go only into the pearl region; anywhere else the default block interaction runs. If a
     * pearl is already present, only a message is shown. In creative mode (instabuild) the held
     * pearl is not used up.
     */
    public ItemInteractionResult usePearl(final Player player, final InteractionHand hand, final Vec3 worldHit) {
        final Vec3 canonical = canonicalHit(worldHit);
        if (canonical == null || !WarpPadGeometry.pearlAt(canonical)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level == null || level.isClientSide()) {
            return ItemInteractionResult.sidedSuccess(true);
        }
        if (pearl) {
            player.displayClientMessage(Component.translatable(
                "message.molecularmanipulator.end_warp.pearl_present"), true);
            return ItemInteractionResult.sidedSuccess(false);
        }
        pearl = true;
        if (!player.getAbilities().instabuild) {
            player.getItemInHand(hand).shrink(1);
        }
        sync();
        level.playSound(null, worldPosition, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.BLOCKS, 0.8F, 1.0F);
        player.displayClientMessage(Component.translatable(
            "message.molecularmanipulator.end_warp.pearl_inserted"), true);
        return ItemInteractionResult.sidedSuccess(false);
    }

    /**
     * Shifts the world hit to block-relative coordinates, then rotates it by the block's facing
     * into the canonical frame. It returns null without a level. It is also used for the player's
     * feet in activationProblem.
     */
    private Vec3 canonicalHit(final Vec3 worldHit) {
        if (level == null) {
            return null;
        }
        final BlockState state = getBlockState();
        final Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        return WarpPadGeometry.canonicalPoint(worldHit.subtract(
            worldPosition.getX(), worldPosition.getY(), worldPosition.getZ()), facing);
    }

    /**
     * Runs only on the server for a ServerPlayer. While any player is charging this pad, further
     * confirms are ignored silently. On success it enters PREPARING and tells the traveller's
     * client screen.
     */
    private void confirm(final Player player) {
        if (!(player instanceof ServerPlayer traveller) || !(level instanceof ServerLevel server)) {
            return;
        }
        if (chargingPlayer != null) {
            return;
        }
        final String problem = activationProblem(traveller, server);
        if (problem != null) {
            message(player, problem);
            return;
        }
        chargingPlayer = traveller.getUUID();
        animate(WarpAnimation.PREPARING);
        PacketDistributor.sendToPlayer(traveller,
            new WarpScreenPayload(animationPhase, animationStartedAt));
        server.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.55F, 1.3F);
        message(player, "preparing");
    }

    /**
     * Returns the message-key suffix of the first failing check, or null when ready. Because of
     * the order, a player holding an item outside the End gets empty_hand, not end_only.
     * serverTick reruns it every tick, so stepping off the pad or losing the pearl cancels the
     * warp.
     */
    private String activationProblem(final ServerPlayer player, final ServerLevel server) {
        if (!player.isAlive() || player.isSpectator()) {
            return "unavailable";
        }
        if (!player.getMainHandItem().isEmpty()) {
            return "empty_hand";
        }
        if (!Level.END.equals(server.dimension())) {
            return "end_only";
        }
        final Vec3 feet = canonicalHit(player.position());
        // The canonical feet must be within 0.2 blocks of standing height and within 0.85 of the
        // pad centre on x and z; feet x 1.3 is 0.8 off and passes, while 1.4 fails.
        if (feet == null || Math.abs(feet.y - WarpPadGeometry.STANDING_OFFSET.y) > 0.2
            || Math.abs(feet.x - 0.5) > 0.85 || Math.abs(feet.z - 0.5) > 0.85) {
            return "stand_on_pad";
        }
        if (!pearl) {
            return "need_pearl";
        }
        return glyphsMatchDestination() ? null : "wrong_coordinates";
    }

    /**
     * Destination pad together with the exact point the player will be placed at.
     */
    private record Arrival(EndWarpPadBlockEntity pad, Vec3 position) {}

    /**
     * A null target returns null with no message. Otherwise the target must be a different pad
     * with the opposite returning flag, and the arrival point is the target's corner plus the
     * standing offset rotated by that pad's own facing.
     */
    private Arrival resolveArrival(final ServerLevel server, final ServerPlayer player) {
        final BlockPos target = EndWarpTravel.destination(server, returning);
        if (target == null) {
            return null;
        }
        if (!(server.getBlockEntity(target) instanceof EndWarpPadBlockEntity destination)
            || destination == this || destination.returning() == returning) {
            message(player, "destination_missing");
            return null;
        }
        final Vec3 arrival = Vec3.atLowerCornerOf(target).add(WarpPadGeometry.worldPoint(
            WarpPadGeometry.STANDING_OFFSET, destination.getBlockState().getValue(HorizontalDirectionalBlock.FACING)));
        // The player's box is moved to the arrival point and shrunk by 0.001 so that merely
        // touching surfaces does not count as a collision.
        final AABB box = player.getBoundingBox().move(arrival.subtract(player.position())).deflate(1.0E-3);
        if (!server.noCollision(player, box) || server.noCollision(player, box.move(0.0, -0.05, 0.0))) {
            // The arrival spot must be free and have ground directly below it.
            message(player, "destination_blocked");
            return null;
        }
        return new Arrival(destination, arrival);
    }

    /**
     * When idle, it only ends the ARRIVING animation after ARRIVAL_TICKS. When charging, the
     * player must still be online, in this level and pass activationProblem on every tick, or the
     * charge is cancelled with an explanation.
     */
    public static void serverTick(final Level level, final BlockPos pos, final BlockState state,
                                  final EndWarpPadBlockEntity pad) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        if (pad.chargingPlayer == null) {
            // Return to idle once the arrival animation has played.
            if (pad.animationPhase == WarpAnimation.ARRIVING && pad.animationAge(0.0F) >= WarpAnimation.ARRIVAL_TICKS) {
                pad.animate(WarpAnimation.IDLE);
            }
            return;
        }
        final ServerPlayer player = server.getServer().getPlayerList().getPlayer(pad.chargingPlayer);
        if (player == null || player.serverLevel() != server || pad.activationProblem(player, server) != null) {
            pad.cancelCharge(player, true);
            return;
        }
        if (pad.animationPhase == WarpAnimation.PREPARING) {
            // Preparation may take several ticks; charging starts once it reports ready.
            try {
                // A false result keeps the PREPARING phase and is retried next tick; exceptions
                // from preparation or resolution go to failed.
                if (!EndWarpTravel.prepare(server, pad.returning)) {
                    return;
                }
                if (pad.resolveArrival(server, player) == null) {
                    pad.cancelCharge(player, false);
                    return;
                }
                pad.animate(WarpAnimation.CHARGING);
                // Copies the start time animate just stamped, so the charge count and the client
                // animation share one origin.
                pad.chargeStartedAt = pad.animationStartedAt;
                PacketDistributor.sendToPlayer(player,
                    new WarpScreenPayload(pad.animationPhase, pad.animationStartedAt));
                message(player, "charging");
            } catch (final RuntimeException error) {
                pad.failed(player, error);
            }
            return;
        }
        // Chimes at ticks 3, 9 and 15; (age - 3) / 6 is integer division giving 0, 1 and 2, so the
        // pitches are 0.8, 1.0 and 1.2.
        final int age = (int) (server.getGameTime() - pad.chargeStartedAt);
        if (age == 3 || age == 9 || age == 15) {
            server.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS,
                0.7F, 0.8F + (age - 3) / 6 * 0.2F);
        }
        if (age < WarpAnimation.CHARGE_TICKS) {
            return;
        }
        // Resolve the arrival again: the destination pad can change during charging.
        try {
            final Arrival arrival = pad.resolveArrival(server, player);
            if (arrival == null) {
                pad.cancelCharge(player, false);
                return;
            }
            server.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 0.6, player.getZ(),
                48, 0.45, 0.7, 0.45, 0.15);
            server.playSound(null, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 1.0F, 0.8F);
            // The charge is cleared and this pad returned to idle before the teleport, so a
            // failure in the teleport cannot leave the pad charging.
            pad.chargingPlayer = null;
            pad.animate(WarpAnimation.IDLE);
            player.stopRiding();
            final Vec3 point = arrival.position();
            // An empty relative-flag set makes the coordinates absolute, and the current yaw and
            // pitch are kept; motion and fall distance are reset after the move.
            player.teleportTo(server, point.x, point.y, point.z, Set.of(), player.getYRot(), player.getXRot());
            player.setDeltaMovement(Vec3.ZERO);
            player.resetFallDistance();
            player.hurtMarked = true;
            // Leave a destination pad that is charging its own warp alone.
            if (!arrival.pad().isCharging()) {
                arrival.pad().animate(WarpAnimation.ARRIVING);
            }
            // The traveller's screen always switches to ARRIVING at the current time, even when
            // the destination pad keeps its own animation.
            PacketDistributor.sendToPlayer(player, new WarpScreenPayload(WarpAnimation.ARRIVING, server.getGameTime()));
            server.sendParticles(ParticleTypes.END_ROD, point.x, point.y + 0.4, point.z,
                48, 0.5, 0.65, 0.5, 0.04);
            server.playSound(null, arrival.pad().getBlockPos(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.BLOCKS, 1.0F, 1.1F);
        } catch (final RuntimeException error) {
            pad.failed(player, error);
        }
    }

    /**
     * Needs a level; it stamps the phase with the current game time and syncs.
     */
    private void animate(final int phase) {
        animationPhase = phase;
        animationStartedAt = level.getGameTime();
        sync();
    }

    /**
     * The charging player may be offline, which gives null; cancelCharge still resets the pad in
     * that case.
     */
    private void cancelActiveCharge() {
        if (chargingPlayer != null && level instanceof ServerLevel server) {
            cancelCharge(server.getServer().getPlayerList().getPlayer(chargingPlayer), true);
        }
    }

    /**
     * The pad always returns to IDLE; the screen-reset payload and the optional explanation go out
     * only when the player is known.
     */
    private void cancelCharge(final ServerPlayer player, final boolean explain) {
        chargingPlayer = null;
        animate(WarpAnimation.IDLE);
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new WarpScreenPayload(WarpAnimation.IDLE, 0L));
        if (explain) {
            message(player, "cancelled");
        }
    }

    /**
     * Logs through the rate-limited log, cancels without the cancel message, then shows
     * unavailable instead.
     */
    private void failed(final ServerPlayer player, final RuntimeException error) {
        RateLimitedLog.error("End warp failed at {}", worldPosition, error);
        cancelCharge(player, false);
        message(player, "unavailable");
    }

    /**
     * Tells a charging player the warp is cancelled and clears the charge before removal; it does
     * not animate, since the block entity is going away.
     */
    @Override
    public void setRemoved() {
        if (chargingPlayer != null && level instanceof ServerLevel server) {
            final ServerPlayer player = server.getServer().getPlayerList().getPlayer(chargingPlayer);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, new WarpScreenPayload(WarpAnimation.IDLE, 0L));
                message(player, "cancelled");
            }
            chargingPlayer = null;
        }
        super.setRemoved();
    }

    private static void message(final Player player, final String key) {
        player.displayClientMessage(Component.translatable("message.molecularmanipulator.end_warp." + key), true);
    }

    /**
     * The pearl goes into the inventory if it fits, otherwise it is dropped at the player.
     */
    private void givePearl(final Player player) {
        final ItemStack stack = new ItemStack(Items.ENDER_PEARL);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * setChanged marks the block for saving, and sendBlockUpdated with identical old and new
     * states makes the server send getUpdatePacket to clients tracking the chunk.
     */
    private void sync() {
        setChanged();
        if (level instanceof ServerLevel server) {
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Only persistent state is written: the animation phase, the animation start and any charge
     * are not saved.
     */
    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean(RETURN_TAG, returning);
        tag.putBoolean(PEARL_TAG, pearl);
        tag.putBoolean("CoordinatesInitialized", coordinatesInitialized);
        for (int i = 0; i < glyphs.length; i++) {
            tag.putInt(GLYPH_TAGS[i], glyphs[i]);
        }
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        // Runs before the fields are overwritten, so it acts on the charge that existed before
        // this load.
        cancelActiveCharge();
        super.loadAdditional(tag, registries);
        returning = tag.getBoolean(RETURN_TAG);
        pearl = tag.getBoolean(PEARL_TAG);
        coordinatesInitialized = tag.getBoolean("CoordinatesInitialized");
        for (int i = 0; i < glyphs.length; i++) {
            // Normalises stored values: -1 becomes 5 and 7 becomes 1.
            glyphs[i] = Math.floorMod(tag.getInt(GLYPH_TAGS[i]), GLYPH_COUNT);
        }
        chargingPlayer = null;
        // Phase and start come only from the update tag; a missing key reads as 0.
        animationPhase = tag.getInt("AnimationPhase");
        // The client restarts the age count from its own clock when an update arrives, so
        // animationAge counts from when the update was received.
        animationStartedAt = level != null && level.isClientSide()
            ? level.getGameTime()
            : tag.getLong("AnimationStartedAt");
    }

    /**
     * The saved fields plus the animation phase and start, which are not part of the saved data.
     */
    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        final CompoundTag tag = saveWithoutMetadata(registries);
        tag.putInt("AnimationPhase", animationPhase);
        tag.putLong("AnimationStartedAt", animationStartedAt);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
