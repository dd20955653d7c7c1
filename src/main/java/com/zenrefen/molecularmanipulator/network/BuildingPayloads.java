/*
 * Carries the client–server exchange for previewing, deploying and sealing archived buildings,
 * reading archive details and tracking or cancelling transfers, and registers a handler for each
 * payload. Client-bound payloads are decoded and passed, on the main thread, to consumers
 * installed through handlers; until then they are dropped by no-op defaults. Server-bound Action
 * packets go to preview, deploy or seal logic, DetailsQuery reads an archive's manifest and index
 * and answers with one page of Details, and TransferControl reports and may cancel a transfer.
 * Each reply echoes the request UUID from its query so the client can match answers to questions.
 */
package com.zenrefen.molecularmanipulator.network;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.building.BuildingType;
import com.zenrefen.molecularmanipulator.registry.BuildingContent;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BuildingPayloads {
    /**
     * Action codes for Action.action, which travels as one byte and is read unsigned, so any value
     * from 0 to 255 can arrive and codes other than these three are ignored. DETAILS_PAGE_ENTRIES
     * sets both the server's page slicing and the Details decoder's size limit, so changing it
     * changes both ends.
     */
    public static final int PREVIEW = 0, DEPLOY = 1, SEAL = 2, DETAILS_PAGE_ENTRIES = 11;
    /**
     * No-op defaults let client-bound packets arrive before handlers() runs without a null
     * dereference; the packet is simply discarded.
     */
    private static java.util.function.Consumer<Open> openHandler = ignored -> { };
    private static java.util.function.Consumer<Preview> previewHandler = ignored -> { };
    private static java.util.function.Consumer<Details> detailsHandler = ignored -> { };
    private static java.util.function.Consumer<Deployment> deploymentHandler = ignored -> { };
    private static java.util.function.Consumer<DeploymentCancelled> cancellationHandler = ignored -> { };
    private static java.util.function.Consumer<TransferStatus> transferHandler = ignored -> { };
    private BuildingPayloads() { }

    /**
     * Replaces all six client consumers in one call; passing null for any of them makes the
     * matching packet throw when it is handled, because register's lambdas call accept on the
     * field directly.
     */
    public static void handlers(java.util.function.Consumer<Open> open,
            java.util.function.Consumer<Preview> preview, java.util.function.Consumer<Details> details,
            java.util.function.Consumer<Deployment> deployment,
            java.util.function.Consumer<DeploymentCancelled> cancellation,
            java.util.function.Consumer<TransferStatus> transfer) {
        openHandler = open; previewHandler = preview; detailsHandler = details;
        deploymentHandler = deployment; cancellationHandler = cancellation; transferHandler = transfer;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // NeoForge compares this version string between client and server, so any change to a
        // codec layout below should come with a new string, or the two sides will misread each
        // other's bytes.
        PayloadRegistrar registrar = event.registrar("3");
        // enqueueWork moves each handler off the network thread onto the main game thread, so the
        // consumers can touch client state directly.
        registrar.playToClient(Open.TYPE, Open.CODEC, (payload, context) -> context.enqueueWork(() -> openHandler.accept(payload)));
        registrar.playToClient(Preview.TYPE, Preview.CODEC, (payload, context) -> context.enqueueWork(() -> previewHandler.accept(payload)));
        registrar.playToClient(Details.TYPE, Details.CODEC, (payload, context) -> context.enqueueWork(() -> detailsHandler.accept(payload)));
        registrar.playToClient(Deployment.TYPE, Deployment.CODEC, (payload, context) -> context.enqueueWork(() -> deploymentHandler.accept(payload)));
        registrar.playToClient(DeploymentCancelled.TYPE, DeploymentCancelled.CODEC, (payload, context) -> context.enqueueWork(() -> cancellationHandler.accept(payload)));
        registrar.playToClient(TransferStatus.TYPE, TransferStatus.CODEC, (payload, context) -> context.enqueueWork(() -> transferHandler.accept(payload)));
        // Without a ServerPlayer sender the packet is dropped and no TransferStatus is sent.
        registrar.playToServer(TransferControl.TYPE, TransferControl.CODEC,
                (payload, context) -> context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) transferControl(player, payload); }));
        registrar.playToServer(DetailsQuery.TYPE, DetailsQuery.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Rejected queries (no calibrator held, or a slot outside the main inventory list) get
            // no reply at all, unlike failures inside the try block, which still answer with an
            // unavailable Details.
            if (!(context.player() instanceof ServerPlayer player)
                    || !player.isHolding(BuildingContent.CALIBRATOR.get())
                    || payload.slot < 0 || payload.slot >= player.getInventory().items.size()) return;
            try {
                ItemStack stack = player.getInventory().getItem(payload.slot);
                java.util.UUID id = BuildingPackage.archive(stack);
                // A stack without an archive id is treated like a read error: throwing here routes
                // it into the catch so the client still receives an unavailable reply.
                if (id == null) throw new java.io.IOException("No archive");
                var store = com.zenrefen.molecularmanipulator.building.BuildingArchiveStore.forServer(player.server);
                var manifest = store.readManifest(id);
                var index = store.readIndex(id);
                var blocks = player.registryAccess().lookupOrThrow(Registries.BLOCK);
                // Only index entries with a positive "chunks" count are listed, and the page count
                // is computed from this filtered list, not from the raw index.
                var source = index.getList("entries", net.minecraft.nbt.Tag.TAG_COMPOUND).stream().map(tag->(net.minecraft.nbt.CompoundTag)tag)
                        .filter(entry->entry.getInt("chunks") > 0).toList();
                // Example: 25 listed entries give ceilDiv(25, 11) = 3 pages; an empty list still
                // yields 1 page, which keeps the clamp range below valid because Math.clamp throws
                // when max is less than min.
                int pageCount = Math.max(1, Math.ceilDiv(source.size(), DETAILS_PAGE_ENTRIES));
                // Out-of-range requests are clamped rather than rejected: page 7 of 3 becomes page
                // 2 and a negative page becomes 0, and the reply reports the clamped page.
                int page = Math.clamp(payload.page, 0, pageCount - 1);
                var entries = new java.util.ArrayList<DetailEntry>();
                // With 25 entries, page 2 covers indices 22 to 24; the Math.min bound stops the
                // last page short of a full 11.
                for (int i = page * DETAILS_PAGE_ENTRIES; i < Math.min(source.size(), (page + 1) * DETAILS_PAGE_ENTRIES); i++) {
                    var tag = source.get(i);
                    // The offset is stored as a packed long and the block state as NBT resolved
                    // against the block registry; it is sent as a numeric state id so the client
                    // can look it up in its own id map.
                    entries.add(new DetailEntry(net.minecraft.core.BlockPos.of(tag.getLong("offset")),
                            net.minecraft.world.level.block.Block.getId(net.minecraft.nbt.NbtUtils.readBlockState(
                                    blocks, tag.getCompound("state"))),
                            tag.getLong("bytes")));
                }
                // The block count comes from the manifest while the byte total comes from the
                // index, so the two figures are read from separate archive files.
                PacketDistributor.sendToPlayer(player, new Details(payload.request, page, pageCount,
                        manifest.getInt("blocks"), index.getLong("native_bytes"), entries, false));
            } catch (Exception exception) {
                // Any exception (missing archive, I/O error, bad tag, unknown state) becomes a
                // single empty page flagged unavailable.
                PacketDistributor.sendToPlayer(player, new Details(payload.request, 0, 1, 0, 0, List.of(), true));
            }
        }));
        registrar.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) action(player, payload);
        }));
    }

    /**
     * Looks up the transfer by operation, slot and target; an interrupt request only does anything
     * when that lookup found an operation id. Without a held calibrator the player is told to hold
     * one, players who cannot build or are spectating are silently refused, and otherwise the
     * deployment is cancelled. Only IOException becomes an "UNAVAILABLE" reply, which echoes the
     * requested operation id rather than a found one.
     */
    public static void transferControl(ServerPlayer player, TransferControl control) {
        try {
            var state = BuildingTransfer.transferState(player, control.operation, control.slot, control.target);
            if (control.interrupt && state.id() != null) {
                if (!player.isHolding(BuildingContent.CALIBRATOR.get())) player.displayClientMessage(
                        Component.translatable("star_chart.molecularmanipulator.hold_calibrator"), false);
                else if (!player.mayBuild() || player.isSpectator()) { }
                else BuildingTransfer.cancelDeployment(player, state.id());
                // State is read again after a possible cancellation, this time by the found id, so
                // the reply reflects the outcome instead of the pre-interrupt state.
                state = BuildingTransfer.transferState(player, state.id(), control.slot, control.target);
            }
            // The state string must fit the 32-character limit of TransferStatus's codec, or
            // encoding this reply fails.
            PacketDistributor.sendToPlayer(player, new TransferStatus(control.request, state.id(), state.state()));
        } catch (java.io.IOException exception) {
            PacketDistributor.sendToPlayer(player, new TransferStatus(control.request, control.operation, "UNAVAILABLE"));
        }
    }

    private static void action(ServerPlayer player, Action action) {
        // Shared gate for all actions: calibrator held, building allowed, not a spectator, a
        // horizontal facing, and base within 256 blocks (65,536 is 256 squared). Only DEPLOY gets
        // an explicit refusal; rejected previews and seals send nothing.
        if (!player.isHolding(BuildingContent.CALIBRATOR.get()) || !player.mayBuild() || player.isSpectator()
                || action.facing.getAxis().isVertical() || action.base.distSqr(player.blockPosition()) > 65_536D) {
            if (action.action == DEPLOY) PacketDistributor.sendToPlayer(player, new Deployment(action.request, false));
            return;
        }
        // SEAL runs before the slot check, so its slot value is never examined, though its base
        // still had to pass the distance gate above.
        if (action.action == SEAL) {
            // Seal targets must lie within 8 blocks (64 is 8 squared) and pass the level's
            // interaction check; sealing sends no reply packet from here.
            if (action.target.distSqr(player.blockPosition()) > 64D
                    || !player.level().mayInteract(player, action.target)) return;
            var controller = player.level().getBlockEntity(action.target);
            if (controller != null) BuildingTransfer.seal(player, controller);
            return;
        }
        // An invalid slot is checked before any inventory read because getItem would otherwise be
        // given an arbitrary client-supplied index.
        if (action.slot < 0 || action.slot >= player.getInventory().items.size()) {
            if (action.action == DEPLOY) PacketDistributor.sendToPlayer(player, new Deployment(action.request, false));
            return;
        }
        if (action.action == DEPLOY) {
            // The client learns the outcome only through the accepted flag returned by deploy.
            PacketDistributor.sendToPlayer(player, new Deployment(action.request,
                    BuildingTransfer.deploy(player, action.slot, action.base, action.facing)));
            return;
        }
        if (action.action != PREVIEW) return;
        try {
            var stack = player.getInventory().getItem(action.slot);
            var entries = BuildingTransfer.layout(player, stack);
            // The controller position is the world anchor that every stored offset is measured
            // from.
            var controller = BuildingTransfer.controllerAtBase(entries, action.base);
            var rotation = BuildingType.rotation(action.facing);
            var site = BuildingTransfer.survey(player, entries, controller, action.facing);
            // Copying conflicts into a hash set makes the per-placement contains check constant
            // time instead of a list scan.
            var conflicts = new HashSet<BlockPos>(site.conflicts());
            // Placements are sent in pages of 256
            int pages = Math.ceilDiv(entries.size(), 256);
            // The 256-entry page size must match the Preview decoder's limit. Example: 600 entries
            // give 3 pages covering 0–255, 256–511 and 512–599. An empty layout gives 0 pages, so
            // no Preview is sent at all in that case.
            for (int page = 0; page < pages; page++) {
                var placements = new java.util.ArrayList<Placement>();
                int end = Math.min(entries.size(), (page + 1) * 256);
                for (int index = page * 256; index < end; index++) {
                    var entry = entries.get(index);
                    // Offsets and block states are rotated by the same rotation derived from the
                    // facing, so the preview shows the building turned as it would be deployed.
                    var position = controller.offset(entry.offset().rotate(rotation));
                    placements.add(new Placement(position, net.minecraft.world.level.block.Block.getId(
                            BuildingType.rotateState(entry.state(), rotation)), conflicts.contains(position)));
                }
                // Every page repeats the total conflict count and the site summary and detail, so
                // the client can show them from whichever page arrives first.
                PacketDistributor.sendToPlayer(player, new Preview(action.request, page, pages,
                        conflicts.size(), placements, "", site.summary(), site.detail()));
            }
        } catch (Exception exception) {
            // Failure replies are a single empty page with one conflict counted; the message is
            // cut to 512 characters to fit the codec's string limit, and a null message falls back
            // to fixed text.
            PacketDistributor.sendToPlayer(player, new Preview(action.request, 0, 1, 1, List.of(),
                    exception.getMessage() == null ? "Archive unavailable" : exception.getMessage().substring(0,
                    Math.min(exception.getMessage().length(), 512))));
        }
    }

    /**
     * Sends base, target and a seal flag to the client's open handler; fields are written and read
     * in declaration order.
     */
    public record Open(BlockPos base, BlockPos target, boolean seal) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(MolecularManipulator.id("star_chart_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeBlockPos(value.base); buffer.writeBlockPos(value.target); buffer.writeBoolean(value.seal);
        }, buffer -> new Open(buffer.readBlockPos(), buffer.readBlockPos(), buffer.readBoolean()));
        @Override public Type<Open> type() { return TYPE; }
    }

    /**
     * Client request naming an action code, an inventory slot, a base position with facing for
     * previews and deployments, and a target position for seals.
     */
    public record Action(UUID request, int action, int slot, BlockPos base, Direction facing, BlockPos target)
            implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(MolecularManipulator.id("star_chart_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.request); buffer.writeByte(value.action); buffer.writeVarInt(value.slot);
            buffer.writeBlockPos(value.base); buffer.writeEnum(value.facing); buffer.writeBlockPos(value.target);
        }, buffer -> new Action(buffer.readUUID(), buffer.readUnsignedByte(), buffer.readVarInt(),
                buffer.readBlockPos(), buffer.readEnum(Direction.class), buffer.readBlockPos()));
        @Override public Type<Action> type() { return TYPE; }
    }

    /**
     * state is a numeric block state id; conflict marks positions the site survey reported as
     * conflicting.
     */
    public record Placement(BlockPos position, int state, boolean conflict) { }

    /**
     * One page of a preview; error is empty on success, and its wire order puts the placement list
     * last.
     */
    public record Preview(UUID request, int page, int totalPages, int conflicts,
            List<Placement> placements, String error, Component summary, Component detail)
            implements CustomPacketPayload {
        /**
         * Convenience constructor for error replies, which carry empty summary and detail
         * components.
         */
        public Preview(UUID request, int page, int totalPages, int conflicts, List<Placement> placements, String error) {
            this(request, page, totalPages, conflicts, placements, error, Component.empty(), Component.empty());
        }
        public static final Type<Preview> TYPE = new Type<>(MolecularManipulator.id("star_chart_preview"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Preview> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.request); buffer.writeVarInt(value.page); buffer.writeVarInt(value.totalPages);
            buffer.writeVarInt(value.conflicts); buffer.writeUtf(value.error, 512);
            ComponentSerialization.STREAM_CODEC.encode(buffer, value.summary);
            ComponentSerialization.STREAM_CODEC.encode(buffer, value.detail);
            buffer.writeVarInt(value.placements.size());
            for (var placement : value.placements) {
                buffer.writeBlockPos(placement.position); buffer.writeVarInt(placement.state);
                buffer.writeBoolean(placement.conflict);
            }
        }, buffer -> {
            UUID request = buffer.readUUID(); int page = buffer.readVarInt(), total = buffer.readVarInt();
            int conflicts = buffer.readVarInt(); String error = buffer.readUtf(512);
            Component summary = ComponentSerialization.STREAM_CODEC.decode(buffer);
            Component detail = ComponentSerialization.STREAM_CODEC.decode(buffer);
            int size = buffer.readVarInt();
            // The size is checked before allocating, so a corrupt or hostile count cannot force a
            // large list; 256 matches the server's page size.
            if (size < 0 || size > 256)
                throw new IllegalArgumentException("Invalid survey page size");
            var entries = new java.util.ArrayList<Placement>(size);
            for (int i = 0; i < size; i++) entries.add(new Placement(buffer.readBlockPos(), buffer.readVarInt(),
                buffer.readBoolean()));
            return new Preview(request, page, total, conflicts, entries, error, summary, detail);
        });
        @Override public Type<Preview> type() { return TYPE; }
    }

    /**
     * Asks for one page of an archive's details for the stack in slot; the request id is echoed in
     * the Details reply.
     */
    public record DetailsQuery(UUID request, int slot, int page) implements CustomPacketPayload {
        public static final Type<DetailsQuery> TYPE = new Type<>(MolecularManipulator.id("folding_details_query"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DetailsQuery> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.request); buffer.writeVarInt(value.slot); buffer.writeVarInt(value.page);
        }, buffer -> new DetailsQuery(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt()));
        @Override public Type<DetailsQuery> type() { return TYPE; }
    }

    /**
     * nativeBytes is the per-entry byte count taken from the archive index.
     */
    public record DetailEntry(BlockPos offset, int state, long nativeBytes) { }
    /**
     * pages and blocks are totals for the whole archive, while entries hold at most
     * DETAILS_PAGE_ENTRIES rows for the current page.
     */
    public record Details(UUID request, int page, int pages, int blocks, long nativeBytes,
            List<DetailEntry> entries, boolean unavailable) implements CustomPacketPayload {
        public static final Type<Details> TYPE = new Type<>(MolecularManipulator.id("folding_details"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Details> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.request); buffer.writeVarInt(value.page); buffer.writeVarInt(value.pages);
            buffer.writeVarInt(value.blocks); buffer.writeVarLong(value.nativeBytes); buffer.writeBoolean(value.unavailable);
            buffer.writeVarInt(value.entries.size());
            for (var entry : value.entries) {
                buffer.writeBlockPos(entry.offset); buffer.writeVarInt(entry.state);
                buffer.writeVarLong(entry.nativeBytes);
            }
        }, buffer -> {
            var request = buffer.readUUID(); int page = buffer.readVarInt(), pages = buffer.readVarInt(),
                    blocks = buffer.readVarInt(); long bytes = buffer.readVarLong(); boolean unavailable = buffer.readBoolean();
            int size = buffer.readVarInt();
            // Same page bound the server uses when slicing, so any page it builds always decodes.
            if (size < 0 || size > DETAILS_PAGE_ENTRIES)
                throw new IllegalArgumentException("Invalid archive detail page size");
            var entries = new java.util.ArrayList<DetailEntry>(size);
            for (int index = 0; index < size; index++)
                entries.add(new DetailEntry(buffer.readBlockPos(), buffer.readVarInt(), buffer.readVarLong()));
            return new Details(request, page, pages, blocks, bytes, entries, unavailable);
        });
        @Override public Type<Details> type() { return TYPE; }
    }

    /**
     * accepted is false both when deployment fails and when the action was refused before reaching
     * deploy.
     */
    public record Deployment(UUID request, boolean accepted) implements CustomPacketPayload {
        public static final Type<Deployment> TYPE = new Type<>(MolecularManipulator.id("star_chart_deployment"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Deployment> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.request); buffer.writeBoolean(value.accepted);
        }, buffer -> new Deployment(buffer.readUUID(), buffer.readBoolean()));
        @Override public Type<Deployment> type() { return TYPE; }
    }

    /**
     * operation may be null, so it is written behind a presence flag; state is limited to 32
     * characters on the wire.
     */
    public record TransferStatus(UUID request, UUID operation, String state) implements CustomPacketPayload {
        public static final Type<TransferStatus> TYPE = new Type<>(MolecularManipulator.id("star_chart_transfer_status"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TransferStatus> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.request); buffer.writeBoolean(value.operation != null);
            if (value.operation != null) buffer.writeUUID(value.operation);
            buffer.writeUtf(value.state, 32);
        }, buffer -> new TransferStatus(buffer.readUUID(),
                buffer.readBoolean() ? buffer.readUUID() : null, buffer.readUtf(32)));
        @Override public Type<TransferStatus> type() { return TYPE; }
    }

    /**
     * operation may be null when the client has no known operation; it uses the same presence-flag
     * encoding as TransferStatus.
     */
    public record TransferControl(UUID request, UUID operation, int slot, BlockPos target, boolean interrupt)
            implements CustomPacketPayload {
        public static final Type<TransferControl> TYPE = new Type<>(MolecularManipulator.id("star_chart_transfer_control"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TransferControl> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.request); buffer.writeBoolean(value.operation != null);
            if (value.operation != null) buffer.writeUUID(value.operation);
            buffer.writeVarInt(value.slot); buffer.writeBlockPos(value.target); buffer.writeBoolean(value.interrupt);
        }, buffer -> new TransferControl(buffer.readUUID(), buffer.readBoolean() ? buffer.readUUID() : null,
                buffer.readVarInt(), buffer.readBlockPos(), buffer.readBoolean()));
        @Override public Type<TransferControl> type() { return TYPE; }
    }

    /**
     * Names a dimension and controller position whose deployment was cancelled, passed to the
     * client's cancellation handler.
     */
    public record DeploymentCancelled(ResourceLocation dimension, BlockPos controller) implements CustomPacketPayload {
        public static final Type<DeploymentCancelled> TYPE = new Type<>(MolecularManipulator.id("star_chart_cancelled"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DeploymentCancelled> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeResourceLocation(value.dimension); buffer.writeBlockPos(value.controller);
        }, buffer -> new DeploymentCancelled(buffer.readResourceLocation(), buffer.readBlockPos()));
        @Override public Type<DeploymentCancelled> type() { return TYPE; }
    }
}
