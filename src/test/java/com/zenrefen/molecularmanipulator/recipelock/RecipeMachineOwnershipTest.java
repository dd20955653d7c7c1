/*
 * Checks that recipe machines record the acting player's team as owner, both when the player
 * places one from an item and when the player sneak-clicks one placed without an owner. Both tests
 * share one test server's overworld and the player and click helpers.
 */
package com.zenrefen.molecularmanipulator.recipelock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.click;
import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.playerAt;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.WirelessContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

class RecipeMachineOwnershipTest {
    @Test
    void aMachineAPlayerPlacesIsHisTeams() {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos pos = new BlockPos(-3200, 120, 3200);
        ServerPlayer player = playerAt(level, pos, "placer");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WirelessContent.HUB_ITEM.get()));
        // The assertion reads the block entity at pos itself, so this click must leave the placed
        // machine exactly there.
        click(player, pos);
        // Without FTB Teams, each player is a team of one.
        assertEquals(player.getUUID(), RecipeMachineOwnership.team(level.getBlockEntity(pos)));
    }

    @Test
    void sneakingWithAnEmptyHandBindsAnUnownedEngineCore() {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos pos = new BlockPos(-3200, 120, 3240);
        // Placed directly by the level rather than by a player, so the core starts with no owner.
        level.setBlockAndUpdate(pos, ModContent.STAR_COMPUTATION_ENGINE_CORE.get().defaultBlockState());
        ServerPlayer player = playerAt(level, pos, "binder");
        // No item is set, so the main hand stays empty.
        player.setShiftKeyDown(true);
        click(player, pos);
        assertEquals(player.getUUID(), RecipeMachineOwnership.team(level.getBlockEntity(pos)));
    }
}
