/*
 * Checks a client request to change a machine's effect override and applies it only when every
 * check passes, returning whether it did. The checks run from the request value and player state,
 * through level, block entity and menu identity, to a reach rule that depends on how the menu was
 * opened, and finally the menu's own stillValid.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.blockentity.AEBaseBlockEntity;
import appeng.menu.AEBaseMenu;

import com.zenrefen.molecularmanipulator.blockentity.MachineEffectHost;
import com.zenrefen.molecularmanipulator.blockentity.MachineEffectSettings;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminalLocator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Shared server-side checks for changing a machine's effect level from its menu.
 */
public final class MachineEffectMenuAccess {
    public static final String ACTION = "set_machine_effect_level";

    private MachineEffectMenuAccess() {}

    public static boolean apply(AEBaseMenu menu, AEBaseBlockEntity machine, Integer requested) {
        if (requested == null || !MachineEffectSettings.isValidOverride(requested) || menu.isClientSide()
                || !(menu.getPlayer() instanceof ServerPlayer player)) {
            return false;
        }
        if (player.containerMenu != menu || !menu.isValidMenu() || player.isSpectator() || !player.mayBuild()
                || !(machine instanceof MachineEffectHost host)) {
            return false;
        }
        Level level = machine.getLevel();
        BlockPos pos = machine.getBlockPos();
        if (level == null || level.isClientSide() || machine.isRemoved() || player.level() != level
                || !level.hasChunkAt(pos) || level.getBlockEntity(pos) != machine || menu.getBlockEntity() != machine
                || !level.mayInteract(player, pos)) {
            return false;
        }
        if (menu.getLocator() instanceof BuildingTerminalLocator terminal) {
            if (!terminal.target().dimension().equals(level.dimension()) || !terminal.target().pos().equals(pos)
                    || !terminal.isValid(player)) {
                return false;
            }
        } else if (player.distanceToSqr(pos.getCenter()) > 64.0) {
            return false;
        }
        // A false return from setOverride also ends here. The machine is saved and marked for a
        // client update only on success.
        if (!menu.stillValid(player) || !host.getMachineEffects().setOverride(requested)) {
            return false;
        }
        machine.saveChanges();
        machine.markForClientUpdate();
        return true;
    }
}
