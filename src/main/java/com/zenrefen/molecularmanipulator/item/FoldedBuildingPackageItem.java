/*
 * Displays and services a packaged building held as an item stack, reading its type, data, archive
 * and reservation through BuildingPackage. The display name embeds the building type when one is
 * set. The tooltip adds lines for a retired engine, a sealed archive and a pending deployment.
 * BuildingTransfer does the server-side work: it settles reservations periodically and explains
 * the package when it is used.
 */
package com.zenrefen.molecularmanipulator.item;

import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.building.BuildingType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class FoldedBuildingPackageItem extends Item {
    public FoldedBuildingPackageItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        var type = BuildingPackage.type(stack);
        // Without a type the plain item name is used; otherwise the type's translation key is
        // inserted into the named format.
        return type == null
                ? super.getName(stack)
                : Component.translatable("item.molecularmanipulator.folded_building_package.named", Component.translatable(type.translationKey()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        var data = BuildingPackage.data(stack);
        tooltip.add(Component.translatable("tooltip.molecularmanipulator.folded_package.calibrate").withStyle(ChatFormatting.GRAY));
        // A star computation engine package that has no archive gets the retired-engine warning.
        if (BuildingPackage.type(stack) == BuildingType.STAR_COMPUTATION_ENGINE && BuildingPackage.archive(stack) == null) {
            tooltip.add(Component.translatable("tooltip.molecularmanipulator.folded_package.retired_engine").withStyle(ChatFormatting.GOLD));
        }
        if (BuildingPackage.archive(stack) != null) {
            // The sealed line reports the block count stored under the "blocks" key of the package
            // data.
            tooltip.add(Component.translatable("tooltip.molecularmanipulator.folded_package.sealed", data.getInt("blocks")).withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("tooltip.molecularmanipulator.folded_package.world_archive").withStyle(ChatFormatting.GRAY));
        }
        if (BuildingPackage.reservation(stack) != null) {
            tooltip.add(Component.translatable("tooltip.molecularmanipulator.folded_package.deploying").withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.translatable("tooltip.molecularmanipulator.folded_package.cancel").withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // inventoryTick runs on both sides for every carried stack. The ServerPlayer check limits
        // it to the server, and the modulo limits it to one settle attempt every 100 game ticks,
        // shared by all packages because it keys on world time.
        if (holder instanceof ServerPlayer player && level.getGameTime() % 100L == 0L) BuildingTransfer.settleReservation(player, stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the server explains the package; the client just returns success so the hand
        // swings.
        if (player instanceof ServerPlayer serverPlayer) BuildingTransfer.explainPackage(serverPlayer, player.getItemInHand(hand));
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
