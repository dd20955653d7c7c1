/*
 * Drives building transfers through their network payloads as a client would, with the server
 * ticked by hand, and checks the world, the package item and the archive on disk after each step.
 * listen points the reply handlers at per-test lists. The helpers then clear a list, send one
 * request and read the list straight back, so each one relies on the reply arriving before
 * sendToServer returns. Each test calls join first, because the player it seats owns the inventory
 * slots that the requests name. A manifest's state string is read from the archive folder named by
 * the package's archive or reservation id.
 */
package com.zenrefen.molecularmanipulator.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;
import com.zenrefen.molecularmanipulator.registry.BuildingContent;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;

import appeng.api.AECapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The star chart calibrator's transfers: seal, survey, deploy, cancel, resume, the site's lock and the archive's details. */
class BuildingTransferTest {
    /**
     * Replies appended by the handlers set up in listen. preview and deploy clear their list
     * before sending; the others are read with getLast, so older replies can stay in them.
     */
    private final List<BuildingPayloads.Open> opens = new ArrayList<>();
    private final List<BuildingPayloads.Preview> previews = new ArrayList<>();
    private final List<BuildingPayloads.Details> details = new ArrayList<>();
    private final List<BuildingPayloads.Deployment> deployments = new ArrayList<>();
    private final List<BuildingPayloads.TransferStatus> statuses = new ArrayList<>();
    /**
     * The shared test game's server; every test works in its overworld at its own coordinates.
     */
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel level = server.overworld();

    /**
     * Runs before each test because JUnit makes a new instance for each test method, so the
     * handlers must be pointed at this instance's lists again; the cancelled reply is dropped.
     */
    @BeforeEach
    void listen() {
        // The client's side of the star chart: what the server replies.
        BuildingPayloads.handlers(opens::add, previews::add, details::add, deployments::add, cancelled -> { }, statuses::add);
    }

    /** A player standing near the position, holding the calibrator, as the client that sends the payloads. */
    private ServerPlayer join(UUID id, BlockPos near) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, "surveyor"));
        server.getPlayerList().placeNewPlayer(player);
        // Stands the player three and a half blocks south of the position's centre column, at its
        // height.
        player.moveTo(near.getX() + 0.5, near.getY(), near.getZ() + 3.5, 0F, 0F);
        // After a rejoin the saved hand may already hold the calibrator, and then it is kept; only
        // otherwise is one put into the selected hotbar slot.
        if (!player.getMainHandItem().is(BuildingContent.CALIBRATOR.get())) {
            player.getInventory().setItem(player.getInventory().selected, new ItemStack(BuildingContent.CALIBRATOR.get()));
        }
        // From here on PacketDistributor.sendToServer sends as this player, so requests act on its
        // inventory.
        NetworkRegistry.setClientPlayer(player);
        return player;
    }

    /**
     * Every request gets a random id and faces north; the slot is a player inventory slot, as
     * returned by give or packageSlot.
     */
    private static BuildingPayloads.Action action(int action, int slot, BlockPos base, BlockPos target) {
        return new BuildingPayloads.Action(UUID.randomUUID(), action, slot, base, Direction.NORTH, target);
    }

    /** The survey's pages, as the client gathers them. */
    private List<BuildingPayloads.Preview> preview(int slot, BlockPos base) {
        previews.clear();
        // The base is sent as both base and target; the reply may come as several pages, all
        // gathered before the copy is taken.
        PacketDistributor.sendToServer(action(BuildingPayloads.PREVIEW, slot, base, base));
        return List.copyOf(previews);
    }

    private boolean deploy(int slot, BlockPos base) {
        deployments.clear();
        PacketDistributor.sendToServer(action(BuildingPayloads.DEPLOY, slot, base, base));
        // Only the first reply is read; getFirst throws if the server sent none, which fails the
        // test instead of returning false.
        return deployments.getFirst().accepted();
    }

    private void tick(int ticks) {
        // Ticks the whole server, so deployments advance by however many ticks are asked for.
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    private int give(ServerPlayer player, ItemStack stack) {
        // getFreeSlot gives the first empty inventory slot; the index is returned because the
        // payloads address the package by slot.
        int slot = player.getInventory().getFreeSlot();
        player.getInventory().setItem(slot, stack);
        return slot;
    }

    private static int packageSlot(ServerPlayer player) {
        // Scans only the main items list and returns the first package's slot, or -1 when none is
        // left, as after a finished deployment.
        for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
            if (player.getInventory().getItem(slot).is(ModContent.FOLDED_BUILDING_PACKAGE.get())) return slot;
        }
        return -1;
    }

    private Path archive(UUID id) {
        // Each archive has its own folder under the world root, named by its id, holding
        // manifest.nbt and index.nbt.
        return server.getWorldPath(LevelResource.ROOT).resolve("data/molecularmanipulator/buildings/" + id);
    }

    private CompoundTag manifest(UUID id) throws Exception {
        // The manifest is GZIP-compressed NBT, and the unlimited accounter lifts the read size
        // limit.
        return NbtIo.readCompressed(archive(id).resolve("manifest.nbt"), NbtAccounter.unlimitedHeap());
    }

    /** A star orrery L1 built by a player: core, shell, foundation, then its first ring assembled from anchors. */
    private StarComputationEngineCoreBlockEntity buildOrrery(ServerPlayer player, BlockPos core) {
        var engine = StarComputationEngineTest.build(level, core);
        // Exactly ring 0's slot count of reference anchors goes into a free slot before the first
        // ring is started.
        give(player, new ItemStack(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get(), StarOrreryLayout.slotCount(0)));
        assertTrue(engine.startUpgrade(1, player));
        return engine;
    }

    @Test
    void sealFoldsAnOrreryIntoAnArchiveAndDeployRebuildsItElsewhere() throws Exception {
        BlockPos core = new BlockPos(-3000, 110, 3000);
        ServerPlayer player = join(UUID.randomUUID(), core);
        var engine = buildOrrery(player, core);
        assertEquals(1, engine.getLitRings());
        int anchors = engine.getAnchorCount();
        var layout = new HashMap<BlockPos, BlockState>();
        // The layout is recorded as offsets from the core before sealing, because sealing clears
        // these blocks from the world.
        for (BlockPos pos : engine.foldingMembers()) layout.put(pos.subtract(core), level.getBlockState(pos));
        // Slot 0 of ring 0 on the north side: one assembled anchor, checked to be gone after
        // sealing.
        BlockPos anchor = StarOrreryLayout.slot(core, Direction.NORTH, 0, 0);

        // A click with the calibrator opens the star chart on the clicked block; the chart seals it.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(core), Direction.SOUTH, core, false));
        // The open reply names the chart's target block, and the seal is sent for that target.
        BlockPos target = opens.getLast().target();
        PacketDistributor.sendToServer(action(BuildingPayloads.SEAL, 0, target, target));

        int slot = packageSlot(player);
        ItemStack sealed = player.getInventory().getItem(slot);
        // A sealed package names its archive and type but carries no reservation.
        UUID id = BuildingPackage.archive(sealed);
        assertEquals(BuildingType.STAR_ORRERY_L1, BuildingPackage.type(sealed));
        assertNull(BuildingPackage.reservation(sealed));
        assertEquals("SEALED", manifest(id).getString("state"));
        assertEquals(layout.size(), manifest(id).getInt("blocks"));
        assertTrue(Files.exists(archive(id).resolve("index.nbt")));
        assertTrue(level.getBlockState(core).isAir());
        assertTrue(level.getBlockState(anchor).isAir());

        // The details query pages the archive's entries that hold block-entity data: here the core alone.
        PacketDistributor.sendToServer(new BuildingPayloads.DetailsQuery(UUID.randomUUID(), slot, 0));
        var first = details.getLast();
        assertFalse(first.unavailable());
        assertEquals(layout.size(), first.blocks());
        assertEquals(List.of(BlockPos.ZERO), first.entries().stream().map(BuildingPayloads.DetailEntry::offset).toList());
        assertEquals(first.nativeBytes(), first.entries().getFirst().nativeBytes());
        // Page 99 is past the end; the reply comes back as page 0 with the same entries rather
        // than empty.
        PacketDistributor.sendToServer(new BuildingPayloads.DetailsQuery(UUID.randomUUID(), slot, 99));
        assertEquals(0, details.getLast().page());
        assertEquals(first.entries(), details.getLast().entries());
        // A fresh package has never been sealed, so there is no archive to page and the reply is
        // marked unavailable.
        int fresh = give(player, BuildingPackage.fresh(BuildingType.SEQUENCE_ARRAY));
        PacketDistributor.sendToServer(new BuildingPayloads.DetailsQuery(UUID.randomUUID(), fresh, 0));
        assertTrue(details.getLast().unavailable());

        // The new base lies 100 blocks south of the old core.
        BlockPos base = new BlockPos(-3000, 110, 3100);
        var pages = preview(slot, base);
        assertEquals(0, pages.getFirst().conflicts());
        // Every recorded block appears once across the pages, so the placement counts summed over
        // all pages equal the layout's size.
        assertEquals(layout.size(), pages.stream().mapToInt(page -> page.placements().size()).sum());
        // The controller is placed last: the survey's last placement.
        BlockPos moved = pages.getLast().placements().getLast().position();
        assertTrue(deploy(slot, base));
        // 200 ticks give the deployment time to place every block before the checks below.
        tick(200);

        var rebuilt = (StarComputationEngineCoreBlockEntity) level.getBlockEntity(moved);
        assertNotNull(rebuilt);
        // Each recorded offset is compared at the same offset from the moved controller, with the
        // offset as the failure message.
        layout.forEach((offset, state) -> assertEquals(state, level.getBlockState(moved.offset(offset)), offset.toString()));
        assertEquals(1, rebuilt.getLitRings());
        assertEquals(anchors, rebuilt.getAnchorCount());
        assertEquals("DEPLOYED", manifest(id).getString("state"));
        // The deployed package is used up, leaving its slot empty.
        assertTrue(player.getInventory().getItem(slot).isEmpty());
    }

    @Test
    void aBlockInTheWayIsAConflictAndCancellingRollsThePlacedBlocksBack() throws Exception {
        BlockPos base = new BlockPos(-3200, 110, 3000);
        ServerPlayer player = join(UUID.randomUUID(), base);
        // A fresh package carries no archive, so this deploy builds the type's template.
        int slot = give(player, BuildingPackage.fresh(BuildingType.STAR_ORRERY_L1));
        var template = BuildingType.STAR_ORRERY_L1.template();
        BlockPos controller = BuildingTransfer.controllerAtBase(template, base);
        // Stone goes on the template's first entry, offset from the controller, so the survey
        // reports exactly one conflict there.
        BlockPos blocked = controller.offset(template.getFirst().offset());
        level.setBlockAndUpdate(blocked, Blocks.STONE.defaultBlockState());

        var pages = preview(slot, base);
        assertEquals(1, pages.getFirst().conflicts());
        assertEquals("star_chart.molecularmanipulator.site_conflicts",
                ((TranslatableContents) pages.getFirst().summary().getContents()).getKey());
        assertTrue(pages.getFirst().placements().stream().anyMatch(placement -> placement.conflict() && placement.position().equals(blocked)));
        // A site with conflicts is refused: the deploy reply is not accepted.
        assertFalse(deploy(slot, base));

        level.setBlockAndUpdate(blocked, Blocks.AIR.defaultBlockState());
        assertTrue(deploy(slot, base));
        tick(100);
        // After 100 ticks the first template position is already built, so the rollback has a
        // placed block to remove.
        assertFalse(level.getBlockState(blocked).isAir());
        // The reservation set by the accepted deploy names the archive whose manifest records the
        // cancel.
        UUID id = BuildingPackage.reservation(player.getInventory().getItem(slot));
        // With true, the control on the controller position cancels: the status reply arrives at
        // once as ROLLING_BACK, and the blocks are removed over the next 20 ticks.
        PacketDistributor.sendToServer(new BuildingPayloads.TransferControl(UUID.randomUUID(), null, slot, controller, true));
        assertEquals("ROLLING_BACK", statuses.getLast().state());
        tick(20);

        // Every template position is air again, the first one placed included.
        for (var entry : template) assertTrue(level.getBlockState(controller.offset(entry.offset())).isAir(), entry.offset().toString());
        assertEquals("CANCELLED", manifest(id).getString("state"));
        ItemStack kept = player.getInventory().getItem(slot);
        assertEquals(BuildingType.STAR_ORRERY_L1, BuildingPackage.type(kept));
        // The package comes back unreserved and keeps its type, so it can be deployed again.
        assertNull(BuildingPackage.reservation(kept));
    }

    @Test
    void aRestartInTheMiddleResumesTheDeploymentFromItsJournal() throws Exception {
        BlockPos base = new BlockPos(-3200, 110, 3100);
        UUID profile = UUID.randomUUID();
        ServerPlayer player = join(profile, base);
        int slot = give(player, BuildingPackage.fresh(BuildingType.STAR_ORRERY_L1));
        BlockPos controller = BuildingTransfer.controllerAtBase(BuildingType.STAR_ORRERY_L1.template(), base);
        assertTrue(deploy(slot, base));
        UUID id = BuildingPackage.reservation(player.getInventory().getItem(slot));
        // 80 ticks leave the deployment unfinished, as the DEPLOYING state after the restart
        // shows.
        tick(80);

        // The server stops with the player on it and starts again; the player joins from their saved data.
        server.getPlayerList().remove(player);
        // Posting the stop and start events runs the mod's shutdown and startup handlers on the
        // same server object.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = join(profile, base);
        // The rejoined player's package in the same slot still holds the same reservation id.
        assertEquals(id, BuildingPackage.reservation(player.getInventory().getItem(slot)));
        assertEquals("DEPLOYING", manifest(id).getString("state"));
        // The next 200 ticks finish the build from the journal.
        tick(200);

        var engine = (StarComputationEngineCoreBlockEntity) level.getBlockEntity(controller);
        assertTrue(engine.isFormed());
        // A fresh order binds the controller to the player who placed it.
        assertEquals(profile, engine.getBoundTeam());
        assertEquals("DEPLOYED", manifest(id).getString("state"));
        // No package is left anywhere in the main inventory.
        assertEquals(-1, packageSlot(player));
    }

    @Test
    void anInFlightSiteRefusesOtherBlockChangesAndItsBlockEntitiesDoNotTick() {
        BlockPos base = new BlockPos(-3400, 110, 3000);
        ServerPlayer player = join(UUID.randomUUID(), base);
        int slot = give(player, BuildingPackage.fresh(BuildingType.FABRICATION_WELL));
        BlockPos controller = BuildingTransfer.controllerAtBase(BuildingType.FABRICATION_WELL.template(), base);
        // The port position, one block west of the controller, is still empty after 20 ticks.
        BlockPos port = controller.west();
        assertTrue(deploy(slot, base));
        tick(20);

        // A stone placed against a block beside the site, into a site position not yet built, is refused.
        level.setBlockAndUpdate(port.below(), Blocks.STONE.defaultBlockState());
        // Using stone on the top face of the block under the port would place it into the port
        // position.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(port.below()), Direction.UP, port.below(), false));
        // The port position stays air, so the placement was refused.
        assertTrue(level.getBlockState(port).isAir());

        // The server stops, and the world it starts again holds the well's controller at its place in the site.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        level.setBlockAndUpdate(controller, ModContent.MATTER_FABRICATION_CONTROLLER.get().defaultBlockState());
        // The same block entity instance is kept and checked after both waits.
        var well = (MatterFabricationBlockEntity) level.getBlockEntity(controller);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        tick(100);
        // The well's parts stand around it, but it checks its structure only when it ticks, and no cable finds its node,
        // until the deployment is done.
        assertTrue(level.getBlockState(port).is(ModContent.MATTER_FABRICATION_PORT.get()));
        assertFalse(well.isStructureFormed());
        assertNull(level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, controller, null));
        // 80 more ticks finish the deployment, and then the well forms and offers its grid node.
        tick(80);
        assertTrue(well.isStructureFormed());
        assertNotNull(level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, controller, null));
    }
}
