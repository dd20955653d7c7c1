/*
 * Moves multiblock buildings between the world and a disk archive, one journaled operation at a
 * time. Sealing copies a built structure into a new archive, clears it from the world and delivers
 * a package item; deploying places a template or archived layout across many ticks and then
 * restores block entity data; cancelling rolls a deployment back. Every operation lives in
 * OPERATIONS, its positions sit in LOCKED, and a manifest whose "state" goes SEALING to SEALED, or
 * DEPLOYING to DEPLOYED, or DEPLOYING to ROLLING_BACK to CANCELLED or SEALED, is rewritten as work
 * advances. The server-start handler re-registers unfinished manifests and the tick handler drives
 * them. The event handlers keep explosions, pistons, breaking and use off locked positions.
 */
package com.zenrefen.molecularmanipulator.building;

import appeng.api.features.IPlayerRegistry;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationStructure;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterStructure;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationStructure;
import com.zenrefen.molecularmanipulator.blockentity.SingularityBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.SingularityStructure;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarOrreryRings;
import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;
import com.zenrefen.molecularmanipulator.registry.BuildingContent;
import com.zenrefen.molecularmanipulator.registry.SingularityContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "molecularmanipulator")
public final class BuildingTransfer {
    /**
     * Active operations per server, keyed by archive id; the inner LinkedHashMap keeps insertion
     * order, so the tick handler visits operations in the order add registered them.
     */
    private static final Map<MinecraftServer, Map<UUID, Operation>> OPERATIONS = new WeakHashMap<>();
    /**
     * Every position covered by a running operation, per level; add fills it and unlock empties
     * it, dropping a level's set once nothing is left.
     */
    private static final Map<ServerLevel, Set<BlockPos>> LOCKED = new WeakHashMap<>();
    /**
     * Holds the one position setBlock is changing on the current thread, so lock checks elsewhere
     * can let this class's own block changes through.
     */
    private static final ThreadLocal<BlockPos> MUTATION = new ThreadLocal<>();
    /**
     * Region ticket keyed by operation id; add requests it with radius 0 for each chunk an
     * operation touches and unlock removes it, keeping those chunks loaded meanwhile.
     */
    private static final TicketType<UUID> TRANSFER_TICKET = TicketType.create(
            "molecularmanipulator_building_transfer", UUID::compareTo);

    /**
     * True only while setBlock on this same thread is changing exactly this position; with no
     * change under way the thread-local is null and equals returns false.
     */
    public static boolean mayMutate(BlockPos pos) {
        return pos.equals(MUTATION.get());
    }

    /** Sets a block without neighbour updates, letting the change pass the lock, and verifies the result. */
    private static void setBlock(ServerLevel level, BlockPos pos, BlockState state) throws IOException {
        // The permission is set before the change so any lock check triggered inside
        // level.setBlock sees it.
        MUTATION.set(pos);
        try {
            // UPDATE_CLIENTS with UPDATE_KNOWN_SHAPE sends the change to clients but skips
            // neighbour notification and shape updates of the surrounding blocks.
            level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        } finally {
            // Cleared in finally so a throwing setBlock cannot leave a lasting exemption on this
            // thread.
            MUTATION.remove();
        }
        // If the level refused or altered the change, the IOException propagates to the tick
        // handler, which retries the operation 20 ticks later.
        if (!level.getBlockState(pos).equals(state))
            throw new IOException("Building transfer could not change block at " + pos);
    }

    private BuildingTransfer() {
    }

    /**
     * In-memory progress of one archive's operation; the manifest mirrors the parts that must
     * survive a restart, while cursors and age start at zero each time one is built.
     */
    private static final class Operation {
        final UUID id;
        /**
         * Reassigned whenever a state change is written through updateManifest, so the tick
         * handler's switch always reads the current state.
         */
        CompoundTag manifest;
        /**
         * Entries in placement order; deployTick walks them front to back and rollbackTick removes
         * them in its own order.
         */
        final List<BuildingArchiveStore.Entry> layout;
        /**
         * Index records parallel to layout, read by position; each holds the "chunks" and "bytes"
         * values used when reading entries back.
         */
        final ListTag descriptors;
        /**
         * Count of leading layout entries placed during the foundation window of deployTick.
         */
        final int foundationEnd;
        /**
         * Chunks of every layout position, filled by add and released by unlock.
         */
        final Set<ChunkPos> chunks = new HashSet<>();
        /**
         * Next layout index to place while deploying, or entries processed while rolling back; it
         * starts at zero, so after a restart placement re-walks the layout and positions already
         * holding their block pass through.
         */
        int cursor;
        /**
         * Next layout index whose block entity data is restored during the contents phase.
         */
        int contentCursor;
        /**
         * Ticks of deployTick so far; selects the animation and placement window.
         */
        int age;
        /**
         * Ticks left before the tick handler tries this operation again after a failure.
         */
        int retryTicks;
        /**
         * Layout index of the entry whose position is obstructed, or -1 when none.
         */
        int blockedIndex = -1;
        /**
         * Last error message shown to the owner, so the same failure is reported once rather than
         * every retry.
         */
        String reportedError;

        Operation(UUID id, CompoundTag manifest, List<BuildingArchiveStore.Entry> layout,
                  ListTag descriptors) {
            this.id = id;
            this.manifest = manifest;
            this.layout = layout;
            this.descriptors = descriptors;
            // Lowest Y offset of any non-air entry, or 0 when every entry is air.
            int minY = layout.stream().filter(entry -> !entry.state().isAir())
                    .mapToInt(entry -> entry.offset().getY()).min().orElse(0);
            // Counts the leading run of entries that are not the controller (offset zero) and lie
            // at most one block above minY; with minY -2 and entries at Y -2, -2, -1, 0, the run
            // ends at 3.
            int end = 0;
            while (end < layout.size() && !layout.get(end).offset().equals(BlockPos.ZERO)
                    && layout.get(end).offset().getY() <= minY + 1) {
                end++;
            }
            foundationEnd = end;
            // After a restart a blocked deployment regains its blocked index from the manifest, so
            // obstruction lookups keep working; out-of-range values are ignored.
            if (manifest.getString("phase").equals("BLOCKED")) {
                int blocked = manifest.getInt("blocked_index");
                if (blocked >= 0 && blocked < layout.size()) blockedIndex = blocked;
            }
        }
    }

    /**
     * Client levels are never locked; lookups on a level with no locks fall back to an empty set.
     */
    public static boolean locked(Level level, BlockPos pos) {
        return level instanceof ServerLevel server && LOCKED.getOrDefault(server, Set.of()).contains(pos);
    }

    /**
     * True while the entity's position belongs to any running seal, deployment or rollback.
     */
    public static boolean restoring(BlockEntity entity) {
        return entity.getLevel() != null && locked(entity.getLevel(), entity.getBlockPos());
    }

    /**
     * Keys are suffixes under the folding message prefix, with arguments passed straight to the
     * translatable component.
     */
    private static void message(Player player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("message.molecularmanipulator.folding."
                + key, args), false);
    }

    /**
     * Reports one of: not a package, a retired template, a fresh orderable template, an archive
     * missing from this world, or the archive's block count and state.
     */
    public static void explainPackage(Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer server) || BuildingPackage.type(stack) == null) {
            message(player, "empty");
            return;
        }
        // A reservation id is preferred over the archive id, so a package in mid-deployment
        // reports the archive it reserved.
        UUID id = BuildingPackage.reservation(stack);
        if (id == null) id = BuildingPackage.archive(stack);
        if (id == null) {
            if (!BuildingType.orderable().contains(BuildingPackage.type(stack))) {
                message(player, "retired_engine");
            } else {
                message(player, "new_package", Component.translatable(BuildingPackage.type(stack).translationKey()));
            }
            return;
        }
        try {
            BuildingArchiveStore store = BuildingArchiveStore.forServer(server.server);
            if (!store.exists(id)) {
                message(player, "missing_archive");
                return;
            }
            CompoundTag manifest = store.readManifest(id);
            message(player, "archive_status", manifest.getInt("blocks"),
                    Component.translatable("folding.state." + manifest.getString("state")));
        } catch (IOException error) {
            fail(player, error);
        }
    }

    /**
     * Returns the type's template for a fresh orderable package, or the archived layout once the
     * archive is proven sealed and of the same type; every refusal is an IOException whose message
     * reaches the player through fail.
     */
    public static List<BuildingArchiveStore.Entry> layout(ServerPlayer player, ItemStack stack) throws IOException {
        BuildingType type = BuildingPackage.type(stack);
        if (type == null) throw new IOException("Package has no building template");
        CompoundTag data = BuildingPackage.data(stack);
        // Only template version 1 is accepted, both on packages here and on archives in
        // requireSealed.
        if (data.getInt("template") != 1)
            throw new IOException("Unsupported building template version");
        UUID id = BuildingPackage.archive(stack);
        if (id == null) {
            if (!BuildingType.orderable().contains(type))
                throw new IOException("Retired engine template: order a star orrery L1-L3 package instead");
            return type.template();
        }
        BuildingArchiveStore store = BuildingArchiveStore.forServer(player.server);
        if (!store.exists(id)) throw new IOException("Archive is absent from this world");
        CompoundTag manifest = store.readManifest(id);
        requireSealed(manifest, type);
        return store.readLayout(id, player.registryAccess());
    }

    /**
     * Refuses any archive not in SEALED, which covers reserved, deploying and deployed ones, and
     * any archive whose type or template version differs from the package.
     */
    static void requireSealed(CompoundTag manifest, BuildingType type) throws IOException {
        if (!manifest.getString("state").equals("SEALED"))
            throw new IOException("Archive is already reserved or deployed");
        if (!manifest.getString("type").equals(type.id) || manifest.getInt("template") != 1)
            throw new IOException("Package type or template differs from its archive");
    }

    /**
     * Lifts the base so the lowest non-air block lands on it: with minY -3 and base Y 64 the
     * controller goes to Y 67; with minY 2 it goes down to Y 62.
     */
    public static BlockPos controllerAtBase(List<BuildingArchiveStore.Entry> layout, BlockPos base) {
        int minY = layout.stream().filter(entry -> !entry.state().isAir())
                .mapToInt(entry -> entry.offset().getY()).min().orElse(0);
        return base.above(-minY);
    }

    /**
     * Conflicts are kept in layout order and each is counted in exactly one category; minY and
     * maxY are the level's build limits, maxY being exclusive, which is why detail prints maxY -
     * 1.
     */
    public record SiteSurvey(List<BlockPos> conflicts, int obstructions, int outsideHeight,
                             int restricted, int minY, int maxY) {
        public Component summary() {
            return conflicts.isEmpty()
                    ? Component.translatable("star_chart.molecularmanipulator.site_clear")
                    : Component.translatable("star_chart.molecularmanipulator.site_conflicts",
                    obstructions, outsideHeight, restricted);
        }

        /**
         * Adds the build height range and, when there are conflicts, the position of the first one
         * to the summary.
         */
        public Component detail() {
            MutableComponent detail = summary().copy().append("\n").append(Component.translatable(
                    "star_chart.molecularmanipulator.height_range", minY, maxY - 1));
            if (!conflicts.isEmpty()) {
                detail.append("\n").append(Component.translatable(
                        "star_chart.molecularmanipulator.first_conflict", conflicts.getFirst().toShortString()));
            }
            return detail;
        }
    }

    /**
     * Checks every entry, air entries included, at its rotated position; categories are tried in
     * order, so a position outside build height is never also counted as restricted or obstructed.
     */
    public static SiteSurvey survey(ServerPlayer player, List<BuildingArchiveStore.Entry> layout,
                                    BlockPos controller, Direction facing) {
        ServerLevel level = player.serverLevel();
        Rotation rotation = BuildingType.rotation(facing);
        ArrayList<BlockPos> conflicts = new ArrayList<>();
        int obstructions = 0;
        int outsideHeight = 0;
        int restricted = 0;
        for (BuildingArchiveStore.Entry entry : layout) {
            BlockPos pos = controller.offset(entry.offset().rotate(rotation));
            if (level.isOutsideBuildHeight(pos)) {
                conflicts.add(pos);
                outsideHeight++;
                continue;
            }
            // Restricted means outside world bounds or the world border, not allowed for this
            // player, or already locked by another operation.
            if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.mayInteract(player, pos) || locked(level, pos)) {
                conflicts.add(pos);
                restricted++;
                continue;
            }
            BlockState current = level.getBlockState(pos);
            // Any block that is neither air nor replaceable, or any block entity, obstructs, so an
            // air entry over a solid block also blocks placement.
            if (!(current.isAir() || current.canBeReplaced()) || level.getBlockEntity(pos) != null) {
                conflicts.add(pos);
                obstructions++;
            }
        }
        return new SiteSurvey(List.copyOf(conflicts), obstructions, outsideHeight, restricted,
                level.getMinBuildHeight(), level.getMaxBuildHeight());
    }

    /**
     * Convenience for callers that need only the conflict list.
     */
    public static List<BlockPos> conflicts(ServerPlayer player, List<BuildingArchiveStore.Entry> layout,
                                           BlockPos controller, Direction facing) {
        return survey(player, layout, controller, facing).conflicts();
    }

    /**
     * Starts a deployment from the package in the given slot; returns false for refusals, site
     * conflicts and errors, with a message in the last two cases.
     */
    public static boolean deploy(ServerPlayer player, int slot, BlockPos base, Direction facing) {
        if (!player.mayBuild() || player.isSpectator()) return false;
        ItemStack stack = player.getInventory().getItem(slot);
        if (BuildingPackage.type(stack) == null) return false;
        // A package that already reserves an operation cannot start a second one.
        if (BuildingPackage.reservation(stack) != null) return false;
        // Template packages of types no longer orderable are refused; archived packages of the
        // same types are still allowed.
        if (BuildingPackage.archive(stack) == null && !BuildingType.orderable().contains(BuildingPackage.type(stack))) {
            message(player, "retired_engine");
            return false;
        }
        try {
            List<BuildingArchiveStore.Entry> layout = layout(player, stack);
            BlockPos controller = controllerAtBase(layout, base);
            SiteSurvey site = survey(player, layout, controller, facing);
            if (!site.conflicts().isEmpty()) {
                player.displayClientMessage(site.detail(), false);
                return false;
            }
            BuildingArchiveStore store = BuildingArchiveStore.forServer(player.server);
            UUID id = BuildingPackage.archive(stack);
            // A package without an archive id deploys its template into a newly created archive
            // id.
            boolean fresh = id == null;
            if (fresh) id = UUID.randomUUID();
            CompoundTag transferred;
            if (!fresh) {
                transferred = store.readManifest(id);
                var index = store.readIndex(id).getList("entries", Tag.TAG_COMPOUND);
                for (int i = 0; i < index.size(); i++) {
                    if (index.getCompound(i).getInt("chunks") > 0) {
                        // Read every stored entry up front so a corrupt archive fails before any block is placed.
                        store.readEntry(id, i, index.getCompound(i), player.registryAccess());
                    }
                }
            } else transferred = new CompoundTag();
            transferred.putString("type", BuildingPackage.type(stack).id);
            transferred.putInt("template", 1);
            transferred.putBoolean("fresh", fresh);
            // The owner becomes the deploying player even for an existing archive, so progress and
            // cancel rights follow whoever deploys.
            transferred.putUUID("owner", player.getUUID());
            // AE owner and placement team are recorded only for fresh builds; freshOwnership later
            // stamps them into restored data.
            if (fresh) {
                transferred.putInt("ae_owner", IPlayerRegistry.getPlayerId(player));
                UUID placementTeam = FtbTeamOwnership.forPlayer(player);
                if (placementTeam != null) transferred.putUUID("placement_team", placementTeam);
            }
            transferred.putString("target_dimension", player.level().dimension().location().toString());
            transferred.putLong("target", controller.asLong());
            transferred.putString("facing", facing.getName());
            // Block count excludes air entries, matching what explainPackage and delivered
            // packages show.
            transferred.putInt("blocks", (int) layout.stream().filter(entry -> !entry.state().isAir()).count());
            if (fresh) store.writeSnapshot(id, layout, player.registryAccess());
            // The package is reserved and the player saved before the manifest records DEPLOYING.
            BuildingPackage.reserve(stack, id);
            BuildingTransferPersistence.savePlayer(player);
            transferred.putString("state", "DEPLOYING");
            transferred.putString("phase", "BLOCKS");
            transferred.putInt("cursor", 0);
            transferred.putInt("content_cursor", 0);
            // A blocked index left from an earlier attempt would make the new operation start out
            // blocked.
            transferred.remove("blocked_index");
            store.writeManifest(id, transferred);
            // The index is read back after any snapshot write so the descriptors line up with the
            // layout just written.
            add(player.server, id, transferred, layout, store.readIndex(id).getList("entries", Tag.TAG_COMPOUND));
            message(player, "deploy_started");
            return true;
        } catch (IOException | RuntimeException error) {
            fail(player, error);
            return false;
        }
    }

    /**
     * Archives a built structure owned by the given controller; returns true once the source is
     * cleared and the package has been offered to the player.
     */
    public static boolean seal(ServerPlayer player, BlockEntity controller) {
        // Refused for unknown controllers, a player in another level, players who may not build or
        // are spectators, removed controllers, and controllers already under a running operation.
        BuildingType type = BuildingType.forController(controller);
        if (type == null || controller.getLevel() != player.serverLevel() || !player.mayBuild()
                || player.isSpectator() || controller.isRemoved() || locked(player.level(), controller.getBlockPos())) {
            return false;
        }
        try {
            if (controller instanceof SingularityBlockEntity singularity) {
                if (!singularity.canManage(player)) return false;
                // A singularity with bodies goes through its own reclaim request instead, and that
                // request's result is returned.
                if (singularity.motion().hasBodies()) return singularity.requestPackageReclaim(player);
                if (!singularity.canSealPackage()) {
                    message(player, "busy");
                    return false;
                }
            }
            // The busy checks refuse sealing while a controller is building, dismantling, updating
            // its structure or running jobs.
            if (controller instanceof MatterFabricationBlockEntity well
                    && (well.isBuilding() || well.isDismantling() || well.isUpdatingStructure()
                    || well.getResearchOrders().activeJobs() > 0)) {
                message(player, "busy");
                return false;
            }
            if (controller instanceof MolecularCenterBlockEntity array
                    && (array.isBuilding() || array.isDismantling() || array.isStructureUpdating())) {
                message(player, "busy");
                return false;
            }
            if (controller instanceof OmniComputationCoreBlockEntity omni
                    && (omni.isBuilding() || omni.isDismantling() || omni.isStructureUpdating()
                    || omni.getActiveJobCount() > 0 || omni.getActiveMaterialCalculations() > 0)) {
                message(player, "busy");
                return false;
            }
            // Any grid-connected controller whose AE grid has a busy crafting CPU is refused.
            if (controller instanceof IGridConnectedBlockEntity networked
                    && networked.getMainNode().getGrid() != null
                    && networked.getMainNode().getGrid().getCraftingService().getCpus().stream()
                    .anyMatch(ICraftingCPU::isBusy)) {
                message(player, "busy");
                return false;
            }
            ServerLevel level = player.serverLevel();
            BlockPos origin = controller.getBlockPos();
            Direction facing = BuildingType.facing(controller.getBlockState());
            // LinkedHashSet keeps discovery order and drops duplicate positions; positions in air
            // are stored as air entries whatever currently stands there.
            var candidates = new LinkedHashSet<BlockPos>();
            var air = new LinkedHashSet<BlockPos>();
            if (controller instanceof StarComputationEngineCoreBlockEntity engine) {
                if (!engine.canInteract(player)) return false;
                // Chunks within the ring radius are loaded first so refreshStructureNow can see
                // members in unloaded chunks.
                for (ChunkPos chunk : StarOrreryRings.chunksFor(origin, facing, 9)) {
                    level.getChunk(chunk.x, chunk.z);
                }
                engine.refreshStructureNow();
                // The type is read again after the refresh, since it is derived from the engine's
                // refreshed state.
                type = BuildingType.forController(engine);
                candidates.addAll(engine.foldingMembers());
            } else if (controller instanceof SingularityBlockEntity singularity) {
                for (SingularityStructure.Part part : singularity.structureParts()) candidates.add(singularity.worldPos(part));
                for (BlockPos local : SingularityStructure.requiredAir()) {
                    BlockPos world = singularity.worldPos(local);
                    candidates.add(world);
                    air.add(world);
                }
                // Compatibility collection node positions are added only where a collection node
                // block actually stands.
                for (BlockPos local : SingularityStructure.compatibilityCollectionNodePositions(
                        singularity.structureVersion())) {
                    BlockPos world = singularity.worldPos(local);
                    level.getChunkAt(world);
                    if (level.getBlockState(world).is(SingularityContent.COLLECTION_NODE.get())) {
                        candidates.add(world);
                    }
                }
            } else if (controller instanceof MolecularCenterBlockEntity array) {
                array.refreshStructure();
                MolecularCenterStructure.StructureLayout geometry = array.getConstructionOriginLayout();
                for (MolecularCenterStructure.Part part : MolecularCenterStructure.parts(geometry)) {
                    BlockPos world = MolecularCenterStructure.worldPos(origin, facing, part, geometry);
                    candidates.add(world);
                    if (part.partType() == MolecularCenterStructure.PartType.AIR) air.add(world);
                }
            } else if (controller instanceof OmniComputationCoreBlockEntity omni) {
                omni.refreshStructureNow();
                OmniComputationStructure.StructureLayout geometry = omni.getFoldingLayout();
                for (OmniComputationStructure.Part part : OmniComputationStructure.parts(geometry)) {
                    BlockPos world = OmniComputationStructure.worldPos(origin, facing, part, geometry);
                    candidates.add(world);
                    if (part.type() == OmniComputationStructure.PartType.AIR) air.add(world);
                }
            } else {
                for (BuildingArchiveStore.Entry entry : type.template()) {
                    BlockPos world = origin.offset(entry.offset().rotate(BuildingType.rotation(facing)));
                    candidates.add(world);
                    if (entry.state().isAir()) air.add(world);
                }
            }
            // The controller is always a candidate, even if the structure walk did not list it.
            candidates.add(origin);
            // One refused or locked position aborts the whole seal before anything is saved or
            // changed.
            for (BlockPos pos : candidates) {
                level.getChunkAt(pos);
                if (!level.mayInteract(player, pos) || locked(level, pos)) {
                    message(player, "conflicts");
                    return false;
                }
            }
            // The open menu is closed before the controller's data is captured.
            player.closeContainer();
            // The controller is saved only after its menu is closed and removal recovery is prepared.
            if (controller instanceof OmniComputationCoreBlockEntity omni) omni.prepareRemovalRecovery();
            CompoundTag controllerData = controller.saveWithFullMetadata(level.registryAccess());
            Rotation rotation = BuildingType.rotation(facing);
            // Inverting CLOCKWISE_90 and COUNTERCLOCKWISE_90 swaps them; NONE and CLOCKWISE_180
            // are their own inverses.
            Rotation inverse = switch (rotation) {
                case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
                case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
                default -> rotation;
            };
            var entries = new ArrayList<BuildingArchiveStore.Entry>();
            for (BlockPos pos : candidates) {
                // Offsets are stored relative to the controller and rotated back to the unrotated
                // frame, so deploy can apply any new facing.
                BlockPos offset = pos.subtract(origin).rotate(inverse);
                if (air.contains(pos)) {
                    entries.add(new BuildingArchiveStore.Entry(offset, Blocks.AIR.defaultBlockState(), null));
                    continue;
                }
                BlockState current = level.getBlockState(pos);
                // Non-air candidates that are now air have nothing to store and are dropped.
                if (current.isAir()) continue;
                BlockState state = BuildingType.rotateState(current, inverse);
                // Blocks that do not belong to the structure are left in the world; the controller
                // is kept regardless.
                if (!pos.equals(origin) && !isMember(type, offset, state, controller)) continue;
                entries.add(new BuildingArchiveStore.Entry(offset, state, null));
            }
            // Sorting puts the controller last and the rest by Y, then X, then Z; offsets (0,0,0),
            // (1,-1,0), (0,-1,2) become (0,-1,2), (1,-1,0), (0,0,0), so deployment builds bottom
            // up and places the controller after its structure.
            entries.sort(Comparator
                    .comparingInt((BuildingArchiveStore.Entry entry) ->
                            entry.offset().equals(BlockPos.ZERO) ? 1 : 0)
                    .thenComparingInt(entry -> entry.offset().getY())
                    .thenComparingInt(entry -> entry.offset().getX())
                    .thenComparingInt(entry -> entry.offset().getZ()));
            UUID id = UUID.randomUUID();
            BuildingArchiveStore store = BuildingArchiveStore.forServer(player.server);
            // Block entity data is saved per entry while the snapshot is written; the controller
            // uses the data captured earlier, and port masks are rotated back to the unrotated
            // frame.
            store.writeSnapshot(id, entries.size(), index -> {
                BuildingArchiveStore.Entry entry = entries.get(index);
                BlockPos pos = origin.offset(entry.offset().rotate(rotation));
                BlockEntity blockEntity = entry.state().isAir() ? null : level.getBlockEntity(pos);
                CompoundTag data = pos.equals(origin) ? controllerData
                        : blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess());
                return new BuildingArchiveStore.Entry(entry.offset(), entry.state(),
                        data == null ? null : rotatePorts(data, inverse));
            }, level.registryAccess());
            // The manifest is written in SEALING before any block is removed, so a restart resumes
            // the removal through start.
            CompoundTag transferred = new CompoundTag();
            transferred.putString("state", "SEALING");
            transferred.putString("type", type.id);
            transferred.putInt("template", 1);
            transferred.putInt("blocks", (int) entries.stream().filter(entry -> !entry.state().isAir()).count());
            transferred.putUUID("owner", player.getUUID());
            transferred.putString("source_dimension", level.dimension().location().toString());
            transferred.putLong("source", origin.asLong());
            transferred.putString("source_facing", facing.getName());
            transferred.putLong("sealed_tick", level.getGameTime());
            store.writeManifest(id, transferred);
            // The registered layout carries no block entity data; add locks the source positions
            // and destroys grid nodes there.
            add(player.server, id, transferred, entries.stream().map(entry ->
                            new BuildingArchiveStore.Entry(entry.offset(), entry.state(), null)).toList(),
                    store.readIndex(id).getList("entries", Tag.TAG_COMPOUND));
            // If removal throws, the operation stays registered in SEALING and the tick handler
            // retries finishSealing.
            finishSealing(player.server, OPERATIONS.get(player.server).get(id));
            message(player, "sealed");
            return true;
        } catch (IOException | RuntimeException error) {
            fail(player, error);
            return false;
        }
    }

    /**
     * Decides per type whether a block at a stored offset belongs to the structure, converting
     * offsets into each structure's own coordinates.
     */
    private static boolean isMember(BuildingType type, BlockPos offset, BlockState state, BlockEntity controller) {
        return switch (type) {
            // The fabrication check converts the offset into casing-part coordinates using the
            // fixed shifts shown.
            case FABRICATION_WELL -> MatterFabricationStructure.isValidCurrentBlockAt(state,
                    new MatterFabricationStructure.Part(offset.getX(), offset.getY() + 2,
                            offset.getZ() - 15, MatterFabricationStructure.PartType.CASING));
            case SEQUENCE_ARRAY -> MolecularCenterStructure.isStructurePart(state);
            case OMNI_COMPUTATION -> OmniComputationStructure.isStructurePart(state);
            // Singularity offsets are unrotated, so parts are looked up facing NORTH at the origin
            // for the controller's structure version.
            case EVENT_HORIZON_SINGULARITY -> {
                int version = ((SingularityBlockEntity) controller).structureVersion();
                SingularityStructure.Part part = SingularityStructure.partAt(BlockPos.ZERO, Direction.NORTH,
                        offset, version);
                yield (part != null && SingularityStructure.matches(state, part, Direction.NORTH))
                        || state.is(SingularityContent.COLLECTION_NODE.get())
                        && SingularityStructure.isCompatibilityCollectionNode(BlockPos.ZERO, Direction.NORTH,
                        offset, version);
            }
            // Star engine and orrery members come from engine.foldingMembers, so every candidate
            // is accepted.
            case STAR_COMPUTATION_ENGINE, STAR_ORRERY_L0, STAR_ORRERY_L1, STAR_ORRERY_L2, STAR_ORRERY_L3,
                 STAR_ORRERY_L4, STAR_ORRERY_L5, STAR_ORRERY_L6, STAR_ORRERY_L7, STAR_ORRERY_L8,
                 STAR_ORRERY_L9 -> true;
        };
    }

    /**
     * Registers the operation first; when its level is loaded it also locks the positions, tickets
     * their chunks and invalidates capabilities there.
     */
    private static void add(MinecraftServer server, UUID id, CompoundTag manifest,
                            List<BuildingArchiveStore.Entry> layout, ListTag descriptors) {
        var operation = new Operation(id, manifest, layout, descriptors);
        OPERATIONS.computeIfAbsent(server, ignored -> new LinkedHashMap<>()).put(id, operation);
        ServerLevel level = operationLevel(server, manifest);
        // With the level not loaded the operation stays registered but unlocked; later ticks
        // return early or throw and retry.
        if (level == null) return;
        // SEALING operations work at the source fields; every other state works at the target
        // fields.
        BlockPos origin = BlockPos.of(manifest.getLong(manifest.getString("state").equals("SEALING") ? "source" : "target"));
        Rotation rotation = BuildingType.rotation(direction(manifest.getString(manifest.getString("state").equals("SEALING")
                ? "source_facing" : "facing")));
        var locks = LOCKED.computeIfAbsent(level, ignored -> new HashSet<>());
        for (BuildingArchiveStore.Entry entry : layout) {
            BlockPos pos = origin.offset(entry.offset().rotate(rotation));
            locks.add(pos);
            operation.chunks.add(new ChunkPos(pos));
        }
        for (ChunkPos chunk : operation.chunks) {
            level.getChunkSource().addRegionTicket(TRANSFER_TICKET, chunk, 0, id);
        }
        for (BuildingArchiveStore.Entry entry : layout) {
            BlockPos pos = origin.offset(entry.offset().rotate(rotation));
            level.invalidateCapabilities(pos);
            // While sealing, each grid node is destroyed so the building leaves its AE network
            // before its blocks are removed.
            if (manifest.getString("state").equals("SEALING")
                    && level.getBlockEntity(pos) instanceof IGridConnectedBlockEntity networked) {
                networked.getMainNode().destroy();
            }
        }
    }

    /**
     * Unknown or empty facing names fall back to NORTH.
     */
    private static Direction direction(String name) {
        Direction direction = Direction.byName(name);
        return direction == null ? Direction.NORTH : direction;
    }

    /**
     * Returns null when the dimension for the current state is not loaded on this server.
     */
    private static ServerLevel operationLevel(MinecraftServer server, CompoundTag manifest) {
        String id = manifest.getString(manifest.getString("state").equals("SEALING")
                ? "source_dimension" : "target_dimension");
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id)));
    }

    /**
     * Removes the sealed source blocks, marks the archive SEALED, releases the locks and delivers
     * the package.
     */
    private static void finishSealing(MinecraftServer server, Operation operation) throws IOException {
        CompoundTag manifest = operation.manifest;
        ServerLevel level = operationLevel(server, manifest);
        if (level == null) throw new IOException("Source dimension unavailable");
        BlockPos origin = BlockPos.of(manifest.getLong("source"));
        Rotation rotation = BuildingType.rotation(direction(manifest.getString("source_facing")));
        var ordered = new ArrayList<>(operation.layout);
        // The stable sort moves the controller to the front and keeps the rest in layout order, so
        // the controller is removed first.
        ordered.sort(Comparator.comparingInt(entry -> entry.offset().equals(BlockPos.ZERO) ? 0 : 1));
        for (BuildingArchiveStore.Entry entry : ordered) {
            if (entry.state().isAir()) continue;
            BlockPos pos = origin.offset(entry.offset().rotate(rotation));
            level.getChunkAt(pos);
            // Positions already air are skipped, so a retry after partial removal carries on from
            // where it stopped.
            if (level.getBlockState(pos).isAir()) continue;
            // A different block means the source changed; blocks already removed stay air and the
            // whole step is retried later.
            if (!level.getBlockState(pos).is(entry.state().getBlock()))
                throw new IOException("Source changed during sealing at " + pos);
            // The block entity is removed before the block is set to air without neighbour
            // updates.
            level.removeBlockEntity(pos);
            setBlock(level, pos, Blocks.AIR.defaultBlockState());
        }
        BuildingTransferPersistence.checkpoint(level, operation.layout, origin, rotation);
        // The manifest reaches SEALED before unlock, so a restart after this point no longer
        // re-registers the operation.
        operation.manifest = BuildingArchiveStore.forServer(server).updateManifest(operation.id, manifest,
                next -> next.putString("state", "SEALED"));
        unlock(server, operation, level, origin, rotation);
        deliver(server, operation.id, operation.manifest);
    }

    /**
     * Puts a package for the archive into the online owner's inventory once; offline owners and
     * full inventories leave "delivered" unset, so collect retries at the next login.
     */
    private static void deliver(MinecraftServer server, UUID id, CompoundTag manifest) throws IOException {
        if (manifest.getBoolean("delivered")) return;
        ServerPlayer player = server.getPlayerList().getPlayer(manifest.getUUID("owner"));
        if (player == null) return;
        ItemStack handle = ItemStack.EMPTY;
        // An existing package already carrying this archive id is reused instead of creating
        // another.
        for (ItemStack stack : player.getInventory().items) {
            if (id.equals(BuildingPackage.archive(stack))) {
                handle = stack;
                break;
            }
        }
        if (handle.isEmpty()) {
            int slot = player.getInventory().getFreeSlot();
            if (slot < 0) {
                message(player, "inventory_full");
                return;
            }
            // A new package is reserved at once so it stays unusable until the archive is marked
            // delivered.
            handle = BuildingPackage.sealed(BuildingType.byId(manifest.getString("type")), id, manifest.getInt("blocks"));
            BuildingPackage.reserve(handle, id);
            player.getInventory().setItem(slot, handle);
        }
        // The player is saved, the archive marked delivered, then the reservation cleared and the
        // player saved again.
        BuildingTransferPersistence.savePlayer(player);
        BuildingArchiveStore.forServer(server).updateManifest(id, manifest, next -> next.putBoolean("delivered", true));
        BuildingPackage.clearReservation(handle);
        BuildingTransferPersistence.savePlayer(player);
    }

    /**
     * Offers every SEALED archive owned by this player; deliver skips those already delivered, and
     * the first IOException stops the scan.
     */
    public static void collect(ServerPlayer player) {
        try {
            BuildingArchiveStore store = BuildingArchiveStore.forServer(player.server);
            for (UUID id : store.listArchives()) {
                CompoundTag manifest = store.readManifest(id);
                if (manifest.hasUUID("owner") && manifest.getUUID("owner").equals(player.getUUID())
                        && manifest.getString("state").equals("SEALED")) {
                    deliver(player.server, id, manifest);
                }
            }
        } catch (IOException error) {
            fail(player, error);
        }
    }

    /**
     * Removes the operation's positions, chunk tickets and registry entry; it does not touch the
     * manifest.
     */
    private static void unlock(MinecraftServer server, Operation operation, ServerLevel level,
                               BlockPos origin, Rotation rotation) {
        Set<BlockPos> locks = LOCKED.get(level);
        if (locks != null) {
            for (BuildingArchiveStore.Entry entry : operation.layout) {
                locks.remove(origin.offset(entry.offset().rotate(rotation)));
            }
            if (locks.isEmpty()) LOCKED.remove(level);
        }
        for (ChunkPos chunk : operation.chunks) {
            level.getChunkSource().removeRegionTicket(TRANSFER_TICKET, chunk, 0, operation.id);
        }
        OPERATIONS.getOrDefault(server, Map.of()).remove(operation.id);
    }

    /**
     * Deploys in windows by age: ticks 1-40 animate, 41-72 place the foundation, 73-132 the rest
     * except the final entry, 133-155 animate the controller, then from 156 everything left goes
     * at 128 entries a tick before contents are restored.
     */
    private static void deployTick(MinecraftServer server, Operation operation) throws IOException {
        CompoundTag manifest = operation.manifest;
        ServerLevel level = operationLevel(server, manifest);
        if (level == null) return;
        BlockPos origin = BlockPos.of(manifest.getLong("target"));
        Rotation rotation = BuildingType.rotation(direction(manifest.getString("facing")));
        operation.age++;
        if (operation.age <= 40) {
            if (operation.age % 4 == 0) {
                // Up to 64 entries are sampled evenly with index i * size / samples; with 200
                // entries, sample 10 is entry 31.
                int samples = Math.min(64, operation.layout.size());
                int floor = operation.layout.stream().mapToInt(entry -> entry.offset().getY()).min().orElse(0);
                for (int i = 0; i < samples; i++) {
                    BlockPos offset = operation.layout.get(i * operation.layout.size() / samples).offset()
                            .rotate(rotation);
                    // t runs from 0.1 at age 4 to 1.0 at age 40, so particles spread out from the
                    // controller to the entries' offsets.
                    double t = operation.age / 40.0;
                    level.sendParticles(ParticleTypes.END_ROD, origin.getX() + 0.5 + offset.getX() * t,
                            origin.getY() + floor + 0.15, origin.getZ() + 0.5 + offset.getZ() * t, 1, 0, 0, 0, 0);
                }
            }
            return;
        }
        int phaseEnd;
        int budget;
        int wallEnd = operation.layout.size() - 1;
        if (operation.age <= 72) {
            phaseEnd = operation.foundationEnd;
            // The foundation budget spreads foundationEnd over 32 ticks: 100 foundation entries
            // give 4 per tick.
            budget = Math.max(1, Math.ceilDiv(phaseEnd, 32));
        } else if (operation.age <= 132) {
            phaseEnd = wallEnd;
            // The wall budget spreads the remaining non-controller entries over 60 ticks: with
            // 1001 entries and foundationEnd 100, 900 remain, giving 15 per tick.
            budget = Math.max(1, Math.ceilDiv(wallEnd - operation.foundationEnd, 60));
        } else if (operation.age < 156) {
            // Over ticks 133-155 the particle ring descends from about 8 blocks toward the
            // controller.
            double height = ((156 - operation.age) / 24.0) * 8;
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4 + operation.age * 0.15;
                level.sendParticles(ParticleTypes.END_ROD, origin.getX() + 0.5 + Math.cos(angle) * 0.7,
                        origin.getY() + 0.5 + height, origin.getZ() + 0.5 + Math.sin(angle) * 0.7, 1, 0, 0, 0, 0);
            }
            return;
        } else {
            phaseEnd = operation.layout.size();
            budget = 128;
        }
        // Each tick places at most 128 entries and never past the current window's end.
        int limit = Math.min(phaseEnd, operation.cursor + Math.min(128, budget));
        while (operation.cursor < limit) {
            BuildingArchiveStore.Entry entry = operation.layout.get(operation.cursor);
            BlockPos pos = origin.offset(entry.offset().rotate(rotation));
            level.getChunkAt(pos);
            BlockState state = BuildingType.rotateState(entry.state(), rotation);
            if (level.isOutsideBuildHeight(pos)) {
                throw new IOException("Deployment exceeds dimension build height at " + pos.toShortString());
            }
            BlockState current = level.getBlockState(pos);
            // A non-replaceable block counts as an obstruction only if it is a different block;
            // the same block with another state is corrected by setBlock below.
            if (!(current.isAir() || current.canBeReplaced()) && !current.is(state.getBlock())) {
                operation.blockedIndex = operation.cursor;
                // The blocked manifest is written only when the blocked index changes, not on
                // every retry.
                if (!manifest.getString("phase").equals("BLOCKED")
                        || manifest.getInt("blocked_index") != operation.cursor) {
                    manifest.putString("phase", "BLOCKED");
                    manifest.putInt("blocked_index", operation.cursor);
                    manifest.putInt("cursor", operation.cursor);
                    BuildingArchiveStore.forServer(server).writeManifest(operation.id, manifest);
                }
                // Throwing sets the retry delay in the tick handler, and the owner is told the
                // blocked position.
                throw new IOException("Deployment obstructed at " + pos.toShortString());
            }
            operation.blockedIndex = -1;
            manifest.remove("blocked_index");
            // Positions already in the exact state, or air on both sides, are left untouched.
            if (!current.equals(state) && !(current.isAir() && state.isAir())) {
                setBlock(level, pos, state);
            }
            // Every sixteenth non-air placement shows a particle.
            if (!state.isAir() && operation.cursor % 16 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5, 1, 0.1, 0.1, 0.1, 0);
            }
            operation.cursor++;
        }
        BuildingArchiveStore store = BuildingArchiveStore.forServer(server);
        // The cursor is saved every tick, and the phase stays BLOCKS until the whole layout is
        // placed.
        manifest.putInt("cursor", operation.cursor);
        if (operation.cursor < operation.layout.size()) {
            manifest.putString("phase", "BLOCKS");
            store.writeManifest(operation.id, manifest);
            return;
        }
        // Contents are restored for up to 128 entries a tick, stopping once 1 MiB of descriptor
        // bytes has been read but always taking at least one; entries of 600 KiB each go two per
        // tick.
        long bytes = 0;
        int restored = 0;
        while (operation.contentCursor < operation.layout.size() && restored < 128
                && (restored == 0 || bytes < 1024 * 1024)) {
            int index = operation.contentCursor;
            var descriptor = operation.descriptors.getCompound(index);
            BuildingArchiveStore.Entry entry = store.readEntry(operation.id, index, descriptor, level.registryAccess());
            BlockPos pos = origin.offset(entry.offset().rotate(rotation));
            level.getChunkAt(pos);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // Stored data without a block entity at its position means placement did not produce
            // the expected entity.
            if (entry.data() != null && blockEntity == null) {
                throw new IOException("Missing restored block entity at " + pos);
            }
            // Fresh builds also reload grid entities that have no stored data, from their own
            // saved data, so the AE owner can be stamped in.
            if (entry.data() != null || (manifest.getBoolean("fresh")
                    && blockEntity instanceof IGridConnectedBlockEntity)) {
                CompoundTag data = entry.data() == null ? blockEntity.saveWithFullMetadata(level.registryAccess())
                        : rotatePorts(relocated(entry.data(), pos, origin,
                        level.getGameTime() - manifest.getLong("sealed_tick")), rotation);
                if (manifest.getBoolean("fresh")) data = freshOwnership(data, manifest, pos.equals(origin));
                blockEntity.loadWithComponents(data, level.registryAccess());
                blockEntity.setChanged();
            }
            bytes += descriptor.getLong("bytes");
            operation.contentCursor++;
            restored++;
        }
        // Progress is saved every tick even when the contents phase has more entries left.
        manifest.putString("phase", "CONTENTS");
        manifest.putInt("content_cursor", operation.contentCursor);
        store.writeManifest(operation.id, manifest);
        if (operation.contentCursor < operation.layout.size()) return;
        // The archive becomes DEPLOYED and the locks are lifted before block entities are revived
        // and full block updates sent, so neighbours and clients see the finished building at
        // once.
        BuildingTransferPersistence.checkpoint(level, operation.layout, origin, rotation);
        operation.manifest = store.updateManifest(operation.id, manifest, next -> next.putString("state", "DEPLOYED"));
        ServerPlayer player = server.getPlayerList().getPlayer(manifest.getUUID("owner"));
        unlock(server, operation, level, origin, rotation);
        for (BuildingArchiveStore.Entry entry : operation.layout) {
            BlockPos pos = origin.offset(entry.offset().rotate(rotation));
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                blockEntity.clearRemoved();
            }
            level.invalidateCapabilities(pos);
            level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_ALL);
        }
        // Only an online owner's package is consumed here; an offline owner's is consumed at login
        // through settleReservation.
        if (player != null) {
            consumeReservation(player, operation.id);
            message(player, "deployed");
        }
    }

    /**
     * Owner-only; a repeated cancel during rollback reports success without doing anything, and
     * only DEPLOYING operations can start a rollback.
     */
    public static boolean cancelDeployment(ServerPlayer player, UUID id) {
        if (id == null || !player.mayBuild() || player.isSpectator()) return false;
        Operation operation = OPERATIONS.getOrDefault(player.server, Map.of()).get(id);
        if (operation == null || !operation.manifest.hasUUID("owner")
                || !operation.manifest.getUUID("owner").equals(player.getUUID())) {
            return false;
        }
        String state = operation.manifest.getString("state");
        if (state.equals("ROLLING_BACK")) {
            message(player, "rollback_started");
            return true;
        }
        if (!state.equals("DEPLOYING")) return false;
        try {
            // The manifest switches to ROLLING_BACK first; the in-memory cursor and error state
            // are reset only after that write succeeds.
            operation.manifest = BuildingArchiveStore.forServer(player.server).updateManifest(id,
                    operation.manifest, next -> {
                        next.putString("state", "ROLLING_BACK");
                        next.putString("phase", "ROLLBACK");
                        next.putInt("rollback_cursor", 0);
                        next.remove("blocked_index");
                    });
            operation.cursor = 0;
            operation.blockedIndex = -1;
            operation.retryTicks = 0;
            operation.reportedError = null;
            ServerLevel level = operationLevel(player.server, operation.manifest);
            if (level != null) {
                // Clients are told the target position so they can react to the cancelled
                // deployment.
                PacketDistributor.sendToPlayer(player,
                        new BuildingPayloads.DeploymentCancelled(
                                level.dimension().location(), BlockPos.of(operation.manifest.getLong("target"))));
            }
            message(player, "rollback_started");
            return true;
        } catch (IOException | RuntimeException error) {
            fail(player, error);
            return false;
        }
    }

    /**
     * Archive id and display state for a player, or a null id with an empty state when none
     * applies.
     */
    public record TransferState(UUID id, String state) {
    }

    /**
     * Resolves an id from the request, else the slot's reservation, else a non-sealing operation
     * of this player covering the target position, and reports its state to its owner only.
     */
    public static TransferState transferState(ServerPlayer player, UUID requested, int slot,
                                              BlockPos target) throws IOException {
        UUID id = requested;
        if (id == null && slot >= 0 && slot < player.getInventory().items.size()) {
            id = BuildingPackage.reservation(player.getInventory().getItem(slot));
        }
        if (id == null && locked(player.level(), target)) {
            for (Operation operation : OPERATIONS.getOrDefault(player.server, Map.of()).values()) {
                if (operationLevel(player.server, operation.manifest) == player.level()
                        && operation.manifest.getUUID("owner").equals(player.getUUID())
                        && !operation.manifest.getString("state").equals("SEALING")) {
                    BlockPos origin = BlockPos.of(operation.manifest.getLong("target"));
                    Rotation rotation = BuildingType.rotation(direction(operation.manifest.getString("facing")));
                    if (operation.layout.stream().anyMatch(entry ->
                            origin.offset(entry.offset().rotate(rotation)).equals(target))) {
                        id = operation.id;
                        break;
                    }
                }
            }
        }
        if (id == null) return new TransferState(null, "");
        Operation operation = OPERATIONS.getOrDefault(player.server, Map.of()).get(id);
        CompoundTag manifest;
        if (operation != null) {
            manifest = operation.manifest;
        } else {
            BuildingArchiveStore store = BuildingArchiveStore.forServer(player.server);
            // Archives not in memory are read from disk; a missing archive yields the empty
            // result.
            if (!store.exists(id)) return new TransferState(null, "");
            manifest = store.readManifest(id);
        }
        if (!manifest.hasUUID("owner") || !manifest.getUUID("owner").equals(player.getUUID())) {
            return new TransferState(null, "");
        }
        String state = manifest.getString("state");
        // A DEPLOYING archive is shown as BLOCKED when obstructed, or PAUSED when the last tick
        // failed for another reason.
        if (state.equals("DEPLOYING")) {
            if (manifest.getString("phase").equals("BLOCKED")) state = "BLOCKED";
            else if (operation != null && operation.reportedError != null) state = "PAUSED";
        }
        return new TransferState(id, state);
    }

    /**
     * Removes deployed blocks up to 128 entries a tick, then returns the archive to SEALED, or
     * CANCELLED for a fresh template build, and frees the player's package.
     */
    private static void rollbackTick(MinecraftServer server, Operation operation) throws IOException {
        CompoundTag manifest = operation.manifest;
        ServerLevel level = operationLevel(server, manifest);
        if (level == null) throw new IOException("Destination dimension unavailable for rollback");
        BlockPos origin = BlockPos.of(manifest.getLong("target"));
        Rotation rotation = BuildingType.rotation(direction(manifest.getString("facing")));
        int limit = Math.min(operation.layout.size(), operation.cursor + 128);
        while (operation.cursor < limit) {
            // Entries are visited last first, then from the start: with 4 entries, cursor 0 to 3
            // visits indexes 3, 0, 1, 2, so the controller placed last is removed first.
            int index = operation.cursor == 0 ? operation.layout.size() - 1 : operation.cursor - 1;
            BuildingArchiveStore.Entry entry = operation.layout.get(index);
            if (!entry.state().isAir()) {
                BlockPos pos = origin.offset(entry.offset().rotate(rotation));
                level.getChunkAt(pos);
                // Only positions still holding the entry's block are cleared; anything else there
                // is left alone.
                if (level.getBlockState(pos).is(entry.state().getBlock())) {
                    // Grid nodes are destroyed before block entity removal so the network drops
                    // the parts first.
                    if (level.getBlockEntity(pos) instanceof IGridConnectedBlockEntity networked) {
                        networked.getMainNode().destroy();
                    }
                    level.removeBlockEntity(pos);
                    setBlock(level, pos, Blocks.AIR.defaultBlockState());
                }
            }
            operation.cursor++;
        }
        manifest.putInt("rollback_cursor", operation.cursor);
        BuildingArchiveStore.forServer(server).writeManifest(operation.id, manifest);
        if (operation.cursor < operation.layout.size()) return;
        BuildingTransferPersistence.checkpoint(level, operation.layout, origin, rotation);
        operation.manifest = BuildingArchiveStore.forServer(server).updateManifest(operation.id, manifest,
                next -> {
                    // A fresh build has nothing to return to, so its archive is cancelled; an
                    // archived one is sealed again for later use.
                    next.putString("state", next.getBoolean("fresh") ? "CANCELLED" : "SEALED");
                    next.remove("blocked_index");
                });
        unlock(server, operation, level, origin, rotation);
        ServerPlayer player = server.getPlayerList().getPlayer(manifest.getUUID("owner"));
        if (player != null) {
            releaseReservation(player, operation.id);
            message(player, "rollback_finished");
        }
    }

    /**
     * Clears the reservation on every inventory slot and on the stack held by the cursor, then
     * saves the player.
     */
    private static void releaseReservation(ServerPlayer player, UUID id) throws IOException {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (id.equals(BuildingPackage.reservation(stack))) BuildingPackage.clearReservation(stack);
        }
        ItemStack carried = player.containerMenu.getCarried();
        if (id.equals(BuildingPackage.reservation(carried))) BuildingPackage.clearReservation(carried);
        BuildingTransferPersistence.savePlayer(player);
    }

    /**
     * True only at a locked position that is the current obstruction of a blocked deployment.
     */
    public static boolean mayClearObstruction(Level level, BlockPos pos) {
        return obstruction(level, pos) != null;
    }

    /**
     * Finds the DEPLOYING operation in this level whose blocked entry sits at pos and still holds
     * a different block than the layout expects.
     */
    private static Operation obstruction(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel) || !locked(level, pos)) return null;
        for (Operation operation : OPERATIONS.getOrDefault(serverLevel.getServer(), Map.of()).values()) {
            if (operation.blockedIndex < 0 || !operation.manifest.getString("state").equals("DEPLOYING")) continue;
            if (operationLevel(serverLevel.getServer(), operation.manifest) != level) continue;
            var entry = operation.layout.get(operation.blockedIndex);
            BlockPos at = BlockPos.of(operation.manifest.getLong("target")).offset(
                    entry.offset().rotate(BuildingType.rotation(direction(operation.manifest.getString("facing")))));
            if (at.equals(pos) && !level.getBlockState(pos).is(entry.state().getBlock())) return operation;
        }
        return null;
    }

    /**
     * Gives freshly ordered building data the deploying player's AE owner and, for the controller,
     * the placement team (or the owner where the orrery has no team).
     */
    static CompoundTag freshOwnership(CompoundTag original, CompoundTag manifest, boolean controller) {
        // The proxy compound is replaced whole, with "p" set to the recorded AE owner id.
        CompoundTag data = original.copy();
        CompoundTag proxy = new CompoundTag();
        proxy.putInt("p", manifest.getInt("ae_owner"));
        data.put("proxy", proxy);
        // Only the controller gets team data: fabrication wells are marked team-bound with the
        // team when one exists, and orreries take the team or else the owner.
        if (controller) {
            BuildingType type = BuildingType.byId(manifest.getString("type"));
            if (type == BuildingType.FABRICATION_WELL) {
                data.putBoolean("fabrication_team_bound", true);
                if (manifest.hasUUID("placement_team")) data.putUUID("fabrication_bound_team", manifest.getUUID("placement_team"));
            } else if (type.isStarOrrery()) {
                data.putUUID("entropy_team", manifest.hasUUID("placement_team")
                        ? manifest.getUUID("placement_team") : manifest.getUUID("owner"));
            }
        }
        return data;
    }

    /** Moves saved block entity data to a new position and binds it to the new controller. */
    public static CompoundTag relocated(CompoundTag original, BlockPos position, BlockPos controller,
                                        long pausedTicks) {
        // The copy leaves the archived tag unchanged while its position is set to the new
        // location.
        CompoundTag data = original.copy();
        data.putInt("x", position.getX());
        data.putInt("y", position.getY());
        data.putInt("z", position.getZ());
        // The "g" key is dropped from the proxy compound.
        if (data.contains("proxy", Tag.TAG_COMPOUND)) data.getCompound("proxy").remove("g");
        // Point stored controller locators at the new controller position.
        for (String key : List.of("fabrication_controller", "molecular_center_controller_pos")) {
            if (data.contains(key, Tag.TAG_LONG)) data.putLong(key, controller.asLong());
        }
        // Shift stored deadlines by the time the building spent archived, saturating on overflow.
        for (String key : List.of("molecular_center_output_ready_tick")) {
            // Long.MIN_VALUE is left as stored; a shifted value that would pass Long.MAX_VALUE,
            // such as MAX_VALUE - 5 plus 10, is saturated by the catch below.
            if (data.contains(key, Tag.TAG_LONG) && data.getLong(key) != Long.MIN_VALUE) {
                try {
                    data.putLong(key, Math.addExact(data.getLong(key), pausedTicks));
                } catch (ArithmeticException overflow) {
                    data.putLong(key, Long.MAX_VALUE);
                }
            }
        }
        return data;
    }

    /** Rotates the bit mask of port output sides by the given rotation. */
    public static CompoundTag rotatePorts(CompoundTag original, Rotation rotation) {
        // Bit i of the mask is the side with ordinal i; rotated CLOCKWISE_90, a mask holding only
        // NORTH (4) becomes EAST (32), while UP and DOWN keep their bits.
        CompoundTag data = original.copy();
        if (data.contains("port_output_sides", Tag.TAG_INT)) {
            int sides = data.getInt("port_output_sides");
            int rotated = 0;
            for (Direction side : Direction.values()) {
                if ((sides & (1 << side.ordinal())) != 0) rotated |= 1 << rotation.rotate(side).ordinal();
            }
            data.putInt("port_output_sides", rotated);
        }
        return data;
    }

    /**
     * Settles a package's reservation against its archive: missing and cancelled archives free it,
     * delivered sealed ones free it, undelivered sealed ones owned by this player are delivered,
     * and deployed ones consume it.
     */
    public static void settleReservation(ServerPlayer player, ItemStack stack) {
        UUID id = BuildingPackage.reservation(stack);
        if (id == null) return;
        try {
            BuildingArchiveStore store = BuildingArchiveStore.forServer(player.server);
            if (!store.exists(id)) {
                BuildingPackage.clearReservation(stack);
            } else {
                CompoundTag manifest = store.readManifest(id);
                if (manifest.getString("state").equals("SEALED")) {
                    // Archives in SEALING, DEPLOYING or ROLLING_BACK match no branch and keep the
                    // reservation.
                    if (manifest.getBoolean("delivered")) BuildingPackage.clearReservation(stack);
                    else if (manifest.hasUUID("owner") && manifest.getUUID("owner").equals(player.getUUID())) {
                        deliver(player.server, id, manifest);
                    }
                } else if (manifest.getString("state").equals("CANCELLED")) {
                    BuildingPackage.clearReservation(stack);
                } else if (manifest.getString("state").equals("DEPLOYED")) {
                    consumeReservation(player, id);
                    return;
                }
            }
            // The player is saved only if the reservation was cleared.
            if (BuildingPackage.reservation(stack) == null) BuildingTransferPersistence.savePlayer(player);
        } catch (IOException error) {
            // Read failures are only logged; the stack keeps its reservation until a later
            // attempt.
            RateLimitedLog.error("Could not settle building receipt {}", id, error);
        }
    }

    /**
     * Removes every reserved stack, in any slot or held by the cursor, then saves the player.
     */
    private static void consumeReservation(ServerPlayer player, UUID id) throws IOException {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (id.equals(BuildingPackage.reservation(stack))) stack.shrink(stack.getCount());
        }
        ItemStack carried = player.containerMenu.getCarried();
        if (id.equals(BuildingPackage.reservation(carried))) carried.shrink(carried.getCount());
        BuildingTransferPersistence.savePlayer(player);
    }

    /**
     * Logs the exception and shows its message to the player under the error key.
     */
    private static void fail(Player player, Exception error) {
        RateLimitedLog.error("Building folding operation paused", error);
        message(player, "error", error.getMessage());
    }

    /**
     * Rebuilds the in-memory journal: every archive left in SEALING, DEPLOYING or ROLLING_BACK is
     * registered again, relocking its positions; one unreadable archive stops server startup.
     */
    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        BuildingArchiveStore store = BuildingArchiveStore.forServer(server);
        try {
            for (UUID id : store.listArchives()) {
                CompoundTag manifest = store.readManifest(id);
                String state = manifest.getString("state");
                if (!state.equals("SEALING") && !state.equals("DEPLOYING") && !state.equals("ROLLING_BACK")) continue;
                var layout = store.readLayout(id, server.registryAccess());
                add(server, id, manifest, layout, store.readIndex(id).getList("entries", Tag.TAG_COMPOUND));
            }
        } catch (IOException error) {
            throw new IllegalStateException("Could not recover building folding journal", error);
        }
    }

    /**
     * Runs each operation once per tick; iterating a copy lets operations that finish unregister
     * themselves while the loop continues.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Pre event) {
        MinecraftServer server = event.getServer();
        for (Operation operation : List.copyOf(OPERATIONS.getOrDefault(server, Map.of()).values())) {
            try {
                if (operation.retryTicks > 0) {
                    operation.retryTicks--;
                    continue;
                }
                // Any state other than SEALING and ROLLING_BACK is driven by deployTick.
                switch (operation.manifest.getString("state")) {
                    case "SEALING" -> finishSealing(server, operation);
                    case "ROLLING_BACK" -> rollbackTick(server, operation);
                    default -> deployTick(server, operation);
                }
                // A successful tick clears the last error so the next failure is reported again.
                operation.reportedError = null;
            } catch (IOException | RuntimeException error) {
                // Failures pause the operation for 20 ticks; the owner is told only when the error
                // message changes.
                operation.retryTicks = 20;
                if (!Objects.equals(operation.reportedError, error.getMessage())) {
                    operation.reportedError = error.getMessage();
                    ServerPlayer player = server.getPlayerList().getPlayer(operation.manifest.getUUID("owner"));
                    if (player != null) {
                        // An obstructed deployment names the blocked position; other failures show
                        // the error text.
                        if (operation.blockedIndex >= 0) {
                            var entry = operation.layout.get(operation.blockedIndex);
                            BlockPos pos = BlockPos.of(operation.manifest.getLong("target"))
                                    .offset(entry.offset().rotate(BuildingType.rotation(
                                            direction(operation.manifest.getString("facing")))));
                            message(player, "blocked", pos.getX(), pos.getY(), pos.getZ());
                        } else message(player, "paused", error.getMessage());
                    }
                    RateLimitedLog.error("Building {} remains reserved for recovery", operation.id, error);
                }
            }
        }
    }

    /**
     * On login, sealed archives are delivered first and then every stack's reservation is settled.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            collect(player);
            for (ItemStack stack : player.getInventory().items) settleReservation(player, stack);
        }
    }

    /**
     * Drops this server's operations and locks; chunk tickets are not removed here.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        OPERATIONS.remove(event.getServer());
        LOCKED.keySet().removeIf(level -> level.getServer() == event.getServer());
    }

    /**
     * Locked positions are taken out of the explosion's block list so they stay intact.
     */
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        event.getAffectedBlocks().removeIf(pos -> locked(event.getLevel(), pos));
    }

    /**
     * Resolves the piston's push set and cancels the move if the face position, any pushed block,
     * its destination, or any destroyed block is locked.
     */
    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof Level level) || !LOCKED.containsKey(level)) return;
        PistonStructureResolver resolver = event.getStructureHelper();
        // Without a structure helper there is nothing to resolve and the move is allowed.
        if (resolver == null) return;
        resolver.resolve();
        Direction movement = event.getPistonMoveType().isExtend ? event.getDirection()
                : event.getDirection().getOpposite();
        if (locked(level, event.getFaceOffsetPos()) || resolver.getToPush().stream().anyMatch(pos ->
                locked(level, pos) || locked(level, pos.relative(movement)))
                || resolver.getToDestroy().stream().anyMatch(pos -> locked(level, pos))) {
            event.setCanceled(true);
        }
    }

    /**
     * At locked positions only the operation's owner may break, and only the block currently
     * obstructing a blocked deployment.
     */
    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level) || !locked(level, event.getPos())) return;
        Operation operation = obstruction(level, event.getPos());
        if (operation == null || !operation.manifest.getUUID("owner").equals(event.getPlayer().getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        // Positions outside every lock are left to normal handling.
        if (!locked(event.getLevel(), event.getPos())) return;
        // On locked blocks only the calibrator may be used, and only as an item.
        if (event.getItemStack().is(BuildingContent.CALIBRATOR.get())) {
            event.setUseBlock(TriState.FALSE);
            event.setUseItem(TriState.TRUE);
        } else {
            event.setCanceled(true);
        }
    }
}
