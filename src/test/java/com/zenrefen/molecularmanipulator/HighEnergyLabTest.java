/*
 * Places the high-energy lab template as worldgen leaves it and runs one full batch. The test
 * loads cores into the input cradle, checks that an unpowered ring refuses to start, then powers
 * the inlet's ME grid. It then starts the cradle, ticks until the cores are used up and collects
 * the seeds from the output cradle. The use helper picks the empty-hand or item path from what the
 * player holds.
 */
package com.zenrefen.molecularmanipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.blockentity.HighEnergyLabCradleBlockEntity;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.world.HighEnergyLabPiece;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class HighEnergyLabTest {
    @Test
    void aPoweredRingCrystallizesTheCoresOfItsInputCradleIntoStarMarrowSeeds() {
        ServerLevel level = TestGame.get().server().overworld();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "observer"));
        // The ring as worldgen leaves it: its platform, inlet, cradles and effects entity.
        BlockPos origin = new BlockPos(2000, 0, 2000);
        // Places the template unrotated at y 0 with update flag 2. The cradle and inlet offsets
        // below are in the template's own frame and would move under another rotation.
        level.getServer().getStructureManager().get(HighEnergyLabPiece.TEMPLATE).orElseThrow()
                .placeInWorld(level, origin, origin, HighEnergyLabPiece.settings(Rotation.NONE), level.getRandom(), 2);
        BlockPos inlet = origin.offset(83, 37, 134);
        BlockPos input = origin.offset(81, 37, 135);
        BlockPos output = origin.offset(85, 37, 135);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.PRIMORDIAL_CRYSTAL_CORE.get(), 40));
        use(level, player, input);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.PRIMORDIAL_CRYSTAL_CORE.get(), 40));
        // The first use stores 40 cores. The second fills the cradle from 40 up to its 64, taking
        // 24 of the new 40 and leaving 16 in hand.
        use(level, player, input);
        HighEnergyLabCradleBlockEntity cradle = (HighEnergyLabCradleBlockEntity) level.getBlockEntity(input);
        assertEquals(64, cradle.count());
        assertEquals(16, player.getMainHandItem().getCount());

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-handed use before the ring has power gives the ready_required message and does
        // not start.
        use(level, player, input);
        assertEquals("message.molecularmanipulator.lab.ready_required",
                ((TranslatableContents) player.receivedActionBar().getLast().getContents()).getKey());
        assertTrue(!cradle.running());

        // An energy acceptor on the inlet's ME grid feeds it.
        level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, inlet, null, null, null).getGridNode(Direction.UP)
                .getGrid().getEnergyService().injectPower(10000, Actionable.MODULATE);
        level.tick();
        assertTrue(level.getBlockState(inlet).getValue(BlockStateProperties.LIT));
        use(level, player, input);
        assertTrue(cradle.running());
        // 160 ticks are enough to use up all 64 cores.
        for (int tick = 0; tick < 160; tick++) level.tick();
        assertEquals(0, cradle.count());

        // An empty-handed use on the output cradle hands over the result: 64 seeds for 64 cores,
        // one each.
        use(level, player, output);
        assertEquals(64, player.getInventory().countItem(ModContent.STAR_MARROW_SEED.get()));
    }

    private static void use(ServerLevel level, ServerPlayer player, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Chooses useWithoutItem for an empty hand, as the game does, and useItemOn otherwise.
        if (player.getMainHandItem().isEmpty()) level.getBlockState(pos).useWithoutItem(level, player, hit);
        else level.getBlockState(pos).useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit);
    }
}
