/*
 * Records which team owns a processing machine, for use in recipe lock checks. Fabricators and
 * engine cores keep their own bound-team field. Any other block entity stores the team UUID in its
 * persistent data. Ownership is bound at most once: when a server player places the block, or
 * sneak-right-clicks it with an empty main hand. bind() turns the request down if the machine is
 * already owned, if the player can't build or interact there, or if the player has no team.
 */
package com.zenrefen.molecularmanipulator.recipelock;

import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Weak ownership of an in-world processing machine. The UUID is only the production team used for
 * the research/rule lookup.
 */
@EventBusSubscriber(modid = "molecularmanipulator")
public final class RecipeMachineOwnership {
    /**
     * This is the persistent-data key. It is read by team() and written only by bind() for generic
     * machines.
     */
    private static final String TEAM = "molecularmanipulator_recipe_team";

    private RecipeMachineOwnership() {
    }

    @Nullable
    public static UUID team(BlockEntity machine) {
        if (machine instanceof MatterFabricationBlockEntity fabricator) {
            return fabricator.getBoundTeam();
        }
        if (machine instanceof StarComputationEngineCoreBlockEntity engine) {
            return engine.getBoundTeam();
        }
        CompoundTag data = machine.getPersistentData();
        return data.hasUUID(TEAM) ? data.getUUID(TEAM) : null;
    }

    /** Binds a still unowned machine to the player's current team. */
    public static boolean bind(BlockEntity machine, ServerPlayer player) {
        // Any existing owner blocks binding, so the first successful bind is permanent. A removed
        // machine, a machine in another level, a spectator, or a player without build or interact
        // rights is also turned down.
        if (team(machine) != null || machine.getLevel() != player.level() || machine.isRemoved()
                || !player.mayBuild() || player.isSpectator()
                || !player.level().mayInteract(player, machine.getBlockPos())) {
            return false;
        }
        // A player without a team can't bind, even for the two special machine types, which are
        // handed the player rather than this UUID.
        UUID team = FtbTeamOwnership.forPlayer(player);
        if (team == null) {
            return false;
        }
        // These two keep their own bound-team field; every other machine uses the generic
        // persistent-data tag.
        if (machine instanceof MatterFabricationBlockEntity fabricator) {
            fabricator.setOwner(player);
            return true;
        }
        if (machine instanceof StarComputationEngineCoreBlockEntity engine) {
            engine.bindOwner(player);
            return true;
        }
        // setChanged marks the block entity as dirty, so the new tag is saved.
        machine.getPersistentData().putUUID(TEAM, team);
        machine.setChanged();
        return true;
    }

    @SubscribeEvent
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // For a multi-block placement, each replaced position is checked, and every block entity
        // found there is bound separately.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent several) {
            for (BlockSnapshot replaced : several.getReplacedBlockSnapshots()) {
                BlockEntity machine = level.getBlockEntity(replaced.getPos());
                if (machine != null) {
                    bind(machine, player);
                }
            }
            return;
        }
        BlockEntity machine = level.getBlockEntity(event.getPos());
        if (machine != null) {
            bind(machine, player);
        }
    }

    @SubscribeEvent
    public static void firstBind(PlayerInteractEvent.RightClickBlock event) {
        // The event fires once per hand, so only MAIN_HAND is handled. The distance limit of 64 is
        // a squared distance, meaning 8 blocks.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND
                || !player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()
                || player.distanceToSqr(event.getPos().getCenter()) > 64) {
            return;
        }
        BlockEntity machine = player.serverLevel().getBlockEntity(event.getPos());
        // The confirmation is shown on the action bar, and only when a bind has just succeeded.
        // Clicking an already owned machine gives no message.
        if (machine != null && bind(machine, player)) {
            player.displayClientMessage(Component.literal("已将机器制作权限绑定至你的当前团队；不会复制 ME 共享研究进度。"), true);
        }
    }
}
