/*
 * Checks that a machine block broken through the player's game mode leaves exactly one item entity
 * nearby, and that it holds the assembler item. The test uses the player and click helpers from
 * StarComputationEngineTest.
 */
package com.zenrefen.molecularmanipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.click;
import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.playerAt;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.registry.BuildingContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

class MachineDropsTest {
    @Test
    void aMachineAPlayerBreaksDropsItsItem() {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos pos = new BlockPos(3200, 120, -3200);
        ServerPlayer player = playerAt(level, pos, "breaker");
        // The assembler item is in hand when click runs at pos, and the drop check below expects
        // that same item back.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuildingContent.ASSEMBLER_ITEM.get()));
        click(player, pos);
        player.gameMode.destroyBlock(pos);
        // Collects every item entity within one block of pos. A second drop, or none, fails the
        // size check.
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).stream().map(ItemEntity::getItem).toList();
        assertEquals(1, drops.size());
        assertEquals(BuildingContent.ASSEMBLER_ITEM.get(), drops.getFirst().getItem());
    }
}
