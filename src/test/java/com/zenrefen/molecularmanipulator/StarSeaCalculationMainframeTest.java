/*
 * Tests the star sea calculation mainframe: placing the whole building from one item, breaking it
 * down, its status messages and running conditions, and the creative star-signal disk. The helpers
 * lay a stone floor, use stacks through the player's game mode with the player facing south so the
 * building faces north, and read a status word off the action bar. JUnit makes a new instance per
 * test, so each test gets a fresh player, and each works at its own origin.
 */
package com.zenrefen.molecularmanipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.ae2.StarSignalKey;
import com.zenrefen.molecularmanipulator.block.StarSeaCalculationGeometry;
import com.zenrefen.molecularmanipulator.block.StarSeaCalculationMainframeBlock;
import com.zenrefen.molecularmanipulator.blockentity.StarSeaCalculationMainframeBlockEntity;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;
import com.zenrefen.molecularmanipulator.registry.StarSeaCalculationContent;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.core.definitions.AEBlocks;
import appeng.me.helpers.BaseActionSource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class StarSeaCalculationMainframeTest {
    private final ServerLevel level = TestGame.get().server().overworld();
    private final ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "astronomer"));

    @Test
    void theItemRaisesTheWholeBuildingOnClearGroundOnlyAndBreakingAPartTakesItDown() {
        BlockPos blockedOrigin = new BlockPos(-1640, 64, 1600);
        floor(blockedOrigin);
        // One stone block inside the building's volume, at (2, 8, 4), blocks placement. The item
        // must stay in hand, and none of the 224 parts may appear.
        level.setBlockAndUpdate(blockedOrigin.offset(2, 8, 4), Blocks.STONE.defaultBlockState());
        use(new ItemStack(StarSeaCalculationContent.ITEM.get()), blockedOrigin.below());
        assertEquals(1, player.getMainHandItem().getCount());
        for (int part = 0; part < 224; part++) assertTrue(level.getBlockState(member(blockedOrigin, part)).isAir());

        BlockPos origin = new BlockPos(-1600, 64, 1600);
        floor(origin);
        use(new ItemStack(StarSeaCalculationContent.ITEM.get()), origin.below());
        assertTrue(player.getMainHandItem().isEmpty());
        // On clear ground the item is used up and the whole building stands facing north.
        assertTrue(StarSeaCalculationMainframeBlock.structureComplete(level, origin, Direction.NORTH));

        // Breaking a single member through the game mode must clear every part of the building.
        player.gameMode.destroyBlock(origin.offset(1, 5, 3));
        for (int part = 0; part < StarSeaCalculationGeometry.PART_COUNT; part++) assertTrue(level.getBlockState(member(origin, part)).isAir());
    }

    @Test
    void atNightUnderAnOpenSkyItPaysAeToComputeStarSignalIntoMe() {
        BlockPos origin = new BlockPos(-1600, 64, 1640);
        floor(origin);
        use(new ItemStack(StarSeaCalculationContent.ITEM.get()), origin.below());
        // The drive stands on the core's front, where the core takes ME.
        use(new ItemStack(AEBlocks.DRIVE), origin.north().below());
        // The grid is reached through the core's north node, which is shared with the drive and
        // powered with 100000 AE.
        IGrid grid = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, origin, null).getGridNode(Direction.NORTH).getGrid();
        grid.getEnergyService().injectPower(100_000, Actionable.MODULATE);

        level.setDayTime(6000);
        // At day time 6000 the building refuses with daytime. The status is read from a member
        // other than the core, which reports it too.
        assertEquals("daytime", status(origin.offset(0, 3, 2)));
        level.setDayTime(18000);
        // A lit lantern over the roof is one bright column.
        level.setBlockAndUpdate(origin.above(10), SimulationLanternContent.LANTERN.get().defaultBlockState());
        // At night, a lit lantern ten blocks above the core gives too_bright.
        assertEquals("too_bright", status(origin));
        level.setBlockAndUpdate(origin.above(10), Blocks.AIR.defaultBlockState());
        // With the sky clear it would run, but the drive holds no disk yet, so the output is
        // reported full.
        assertEquals("output_full", status(origin));

        // Using the disk on the drive inserts it, which gives the star signal somewhere to go.
        use(new ItemStack(ModContent.CREATIVE_STAR_SIGNAL_DISK.get()), origin.north());
        for (int tick = 0; tick < 5; tick++) level.tick();
        StarSeaCalculationMainframeBlockEntity core = (StarSeaCalculationMainframeBlockEntity) level.getBlockEntity(origin);
        assertTrue(core.isRunning());
        // After 5 running ticks the grid holds 100000 minus five ticks' cost. For example, at 20
        // AE a tick that is 99900.
        assertEquals(100_000 - 5 * core.energyPerTick(), grid.getEnergyService().getStoredPower(), 1e-6);
        assertEquals("running", status(origin));
    }

    @Test
    void theCreativeDiskInADriveOffersStarSignalWithoutEndAndRefusesOtherKeys() {
        BlockPos drive = new BlockPos(-1600, 64, 1680);
        level.setBlockAndUpdate(drive.below(), Blocks.STONE.defaultBlockState());
        use(new ItemStack(AEBlocks.DRIVE), drive.below());
        use(new ItemStack(ModContent.CREATIVE_STAR_SIGNAL_DISK.get()), drive);
        IGrid grid = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, drive, null).getGridNode(Direction.UP).getGrid();
        grid.getEnergyService().injectPower(1000, Actionable.MODULATE);
        MEStorage storage = grid.getStorageService().getInventory();
        BaseActionSource source = new BaseActionSource();

        // Two full pulls of Long.MAX_VALUE each return the whole amount, so the disk never runs
        // dry.
        for (int pull = 0; pull < 2; pull++) assertEquals(Long.MAX_VALUE, storage.extract(StarSignalKey.INSTANCE, Long.MAX_VALUE, Actionable.MODULATE, source));
        // The cached inventory shows the signal at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, grid.getStorageService().getCachedInventory().get(StarSignalKey.INSTANCE));
        AEItemKey diamond = AEItemKey.of(Items.DIAMOND);
        // The disk takes none of 64 diamonds, so only the star signal is accepted.
        assertEquals(0, storage.insert(diamond, 64, Actionable.MODULATE, source));
    }

    private BlockPos member(BlockPos origin, int part) {
        // Resolves a part index to its world position for a north-facing building.
        return origin.offset(StarSeaCalculationGeometry.offset(part, Direction.NORTH));
    }

    /** Solid ground under the building's 5 x 5 footprint and the row in front of it. */
    private void floor(BlockPos origin) {
        for (int x = -2; x <= 2; x++) {
            // x from -2 to 2 and z from 0 to 4 cover the footprint, and z = -1 is the row in front
            // to the north, 30 blocks in all.
            for (int z = -1; z <= 4; z++) level.setBlockAndUpdate(origin.offset(x, -1, z), Blocks.STONE.defaultBlockState());
        }
    }

    /** The player, facing south, right-clicks the top of the block with the stack in hand. */
    private void use(ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Goes through the game mode's useItemOn, so block use and item use both run as for a real
        // click on the top face.
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private String status(BlockPos pos) {
        use(ItemStack.EMPTY, pos);
        // The action bar message's first argument is a translatable component that carries the
        // status key.
        Object[] args = ((TranslatableContents) player.receivedActionBar().getLast().getContents()).getArgs();
        String key = ((TranslatableContents) ((Component) args[0]).getContents()).getKey();
        // Keeps only the part after the last dot, so a key ending in ".running" gives "running".
        return key.substring(key.lastIndexOf('.') + 1);
    }
}
