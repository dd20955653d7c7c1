/*
 * Handles a player using a star computation engine block and routes AE2 grid node lookups for its
 * parts to the owning core. Using the core rescans its structure, then opens the menu if it is
 * formed; otherwise it reports the first problem, checking the core structure before the
 * foundation. Using a casing, observation port or Star Orrery position anchor opens the menu of
 * the core found by findCore, but only when that block's FORMED state is true. Any other block
 * passes, so normal interaction goes on.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;

import com.zenrefen.molecularmanipulator.block.StarComputationEngineCasingBlock;
import com.zenrefen.molecularmanipulator.block.StarComputationEngineCoreBlock;
import com.zenrefen.molecularmanipulator.block.StarComputationObservationPortBlock;
import com.zenrefen.molecularmanipulator.block.StarOrreryFoundationBlock;
import com.zenrefen.molecularmanipulator.block.StarPositionAnchorBlock;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class StarComputationInteraction {
    private StarComputationInteraction() {
    }

    public static InteractionResult open(Level level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        // The core reports the first problem in its structure; other parts open the formed engine's menu
        if (state.getBlock() instanceof StarComputationEngineCoreBlock) {
            // Menus and messages are handled only on the server; the client goes straight to the
            // sided success result below.
            if (!level.isClientSide()
                    && level.getBlockEntity(pos) instanceof StarComputationEngineCoreBlockEntity engine) {
                // Rescan now so the result reflects the current blocks
                engine.refreshStructureNow();
                if (engine.isFormed()) {
                    engine.openMenu(player);
                    return InteractionResult.CONSUME;
                } else {
                    StarOrreryCoreStructure.Scan core = engine.getCoreScan();
                    // A missing or complete core scan moves on to the foundation check; an
                    // incomplete one returns here, so only one message is shown.
                    if (core != null && !core.complete()) {
                        // An unresolved scan gets the core_unloaded message instead of a block
                        // name and position.
                        if (!core.resolved()) {
                            player.displayClientMessage(Component.translatable(
                                    "message.molecularmanipulator.star_orrery.core_unloaded"), false);
                        } else {
                            // The expected material picks the block name in the message; any
                            // material other than CASING is named as the observation port.
                            Block block = core.expected()
                                    == StarOrreryCoreStructure.Material.CASING
                                    ? ModContent.STAR_COMPUTATION_ENGINE_CASING.get()
                                    : ModContent.STAR_COMPUTATION_OBSERVATION_PORT.get();
                            var missing = core.problem();
                            player.displayClientMessage(Component.translatable(
                                    "message.molecularmanipulator.star_orrery.core_missing",
                                    block.getName(), missing.getX(), missing.getY(), missing.getZ()), false);
                        }
                        return InteractionResult.CONSUME;
                    }
                    // Reached only when the core scan is missing or complete; an incomplete
                    // foundation is reported without returning early.
                    StarOrreryFoundation.Scan scan = engine.getFoundationScan();
                    if (scan != null && !scan.complete()) {
                        var missing = scan.problem();
                        if (!scan.resolved()) {
                            player.displayClientMessage(Component.translatable(
                                    "message.molecularmanipulator.star_orrery.foundation_unloaded"), false);
                        } else {
                            // PLINTH names the engraved plinth; any other material names the
                            // gilded plinth.
                            StarOrreryFoundationBlock block = scan.expected() == StarOrreryFoundation.Material.PLINTH
                                    ? ModContent.STAR_ORRERY_ENGRAVED_PLINTH.get()
                                    : ModContent.STAR_ORRERY_GILDED_PLINTH.get();
                            player.displayClientMessage(Component.translatable(
                                    "message.molecularmanipulator.star_orrery.foundation_missing",
                                    block.getName(), missing.getX(), missing.getY(), missing.getZ()), false);
                        }
                    }
                }
            }
            // Core use ends here on both sides unless a formed menu or a core problem already
            // returned CONSUME.
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        boolean supported = state.getBlock() instanceof StarComputationEngineCasingBlock
                || state.getBlock() instanceof StarComputationObservationPortBlock
                // Position anchors belong to the engine only in the Star Orrery variant
                || (state.getBlock() instanceof StarPositionAnchorBlock && StarPositionAnchorBlock.isStarOrrery(state));
        // Unsupported blocks, and parts whose FORMED state is false, pass so that default handling
        // applies.
        if (!supported || !state.getValue(StarComputationEngineCoreBlock.FORMED)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            var engine = StarComputationEngineCoreBlockEntity.findCore(level, pos);
            // With no owning core the server passes, while the client has already returned
            // success.
            if (engine == null) return InteractionResult.PASS;
            engine.openMenu(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    public static IInWorldGridNodeHost gridHost(Level level, BlockPos pos) {
        // Delegates grid node lookups to the engine core that owns this part
        return new IInWorldGridNodeHost() {
            @Override
            public IGridNode getGridNode(Direction dir) {
                // The core is looked up on every call instead of being stored, so the host follows
                // whichever core owns the position now, and gives null when there is none.
                var engine = StarComputationEngineCoreBlockEntity.findCore(level, pos);
                return engine == null ? null : engine.getGridNode(dir);
            }
        };
    }
}
