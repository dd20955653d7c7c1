/*
 * Sends the player a BuildingPayloads.Open packet naming a base position and a target position.
 * Clicking a block makes that block the target and its neighbour on the clicked face the base.
 * Using the item in the air first calls BuildingTransfer.collect, then aims with a ray from the
 * player's view.
 */
package com.zenrefen.molecularmanipulator.item;

import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StarChartCalibratorItem extends Item {
    public StarChartCalibratorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        var player = context.getPlayer();
        // Only a server-side player gets the packet; on the client the call just reports success.
        if (player instanceof ServerPlayer serverPlayer) {
            open(serverPlayer, context.getClickedPos().relative(context.getClickedFace()), context.getClickedPos());
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            BuildingTransfer.collect(serverPlayer);
            // The ray reaches 8 blocks and ignores fluids; on a miss its location is the end of
            // the ray, so the target can be an air block.
            var hit = player.pick(8.0D, 0.0F, false);
            var pos = BlockPos.containing(hit.getLocation());
            // With no clicked face available, the base is the position directly above the aimed
            // point.
            open(serverPlayer, pos.above(), pos);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    private static void open(ServerPlayer player, BlockPos base, BlockPos target) {
        PacketDistributor.sendToPlayer(player, new BuildingPayloads.Open(base, target, false));
    }
}
