/*
 * Checks that a star marrow seed used on the parent rock moves it up one stage, from heavily
 * damaged to damaged to flawed, and uses up one seed each time. It also checks that flawed rock
 * refuses a further seed with PASS. Use goes straight to the item's useOn with a hit on the rock's
 * top face.
 */
package com.zenrefen.molecularmanipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class StarMarrowSeedTest {
    @Test
    void aSeedStepsTheRockOneStageAndIsUsedUp() {
        ServerLevel level = TestGame.get().server().overworld();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "seeder"));
        BlockPos pos = new BlockPos(300, 64, 300);
        level.setBlockAndUpdate(pos, ModContent.HEAVILY_DAMAGED_STAR_MARROW_PARENT_ROCK.get().defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.STAR_MARROW_SEED.get(), 2));

        // Two seeds give two steps. After the second, the hand count is 0.
        assertTrue(use(player, pos).consumesAction());
        assertTrue(level.getBlockState(pos).is(ModContent.DAMAGED_STAR_MARROW_PARENT_ROCK.get()));
        assertTrue(use(player, pos).consumesAction());
        assertTrue(level.getBlockState(pos).is(ModContent.FLAWED_STAR_MARROW_PARENT_ROCK.get()));
        assertEquals(0, player.getMainHandItem().getCount());
        // Flawed rock is the last stage.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.STAR_MARROW_SEED.get()));
        // A refused use returns PASS, so the rock stays flawed.
        assertEquals(InteractionResult.PASS, use(player, pos));
    }

    private static InteractionResult use(ServerPlayer player, BlockPos pos) {
        // Calls the item's useOn directly, skipping the game mode, so only the seed's own logic
        // runs.
        return player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
