/*
 * Connects pattern uploads to matter fabrication. It recognises the fabrication recipe category
 * from a category id or a translated title. It marks uploads with a fixed translatable target
 * component. It accepts an upload container only after checks on the player, the world and team
 * ownership. Any failed check rejects the upload instead of throwing.
 */
package com.zenrefen.molecularmanipulator.integration.extendedaeplus;

import appeng.helpers.patternprovider.PatternContainer;

import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPatternAssemblyBlockEntity;
import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MatterFabricationProviderUpload {
    private MatterFabricationProviderUpload() {}

    public static Component automaticTarget() {
        return Component.translatable("gui.molecularmanipulator.fabrication.jei_title");
    }

    /** Matches the fabrication category ids, with or without namespace, or the translated title. */
    public static boolean isFabricationCategory(String categoryUid) {
        return categoryUid != null && (
            categoryUid.equals("molecularmanipulator:matter_fabrication_processing")
                || categoryUid.equals("molecularmanipulator:matter_fabrication")
                || categoryUid.equals("matter_fabrication_processing")
                || categoryUid.equals("matter_fabrication")
                || categoryUid.equals(automaticTarget().getString()));
    }

    public static boolean isAutomaticTarget(Component target) {
        // Components compare by content and style, so any target made by automaticTarget()
        // matches, whatever instance it is.
        return automaticTarget().equals(target);
    }

    /** Accepts only loaded assembly blocks whose controller is bound to the player's team. */
    public static boolean accepts(PatternContainer container, ServerPlayer player) {
        // The checks run in order from cheapest to most specific. Later checks rely on the
        // pattern-bound assembly and level. The server-identity check rejects a player from
        // another server instance, and hasChunkAt rejects an unloaded position without loading it.
        if (!(container instanceof MatterFabricationPatternAssemblyBlockEntity assembly)
            || player == null || player.isSpectator() || assembly.isRemoved()
            || !(assembly.getLevel() instanceof ServerLevel level)
            || level.getServer() != player.server || !level.hasChunkAt(assembly.getBlockPos())) {
            return false;
        }
        MatterFabricationBlockEntity controller = assembly.getController();
        UUID team = FtbTeamOwnership.forPlayer(player);
        // A player without a team, or an assembly not linked to a controller, is rejected. The
        // team must also equal the controller's bound team exactly.
        return controller != null && team != null && team.equals(controller.getBoundTeam());
    }
}
