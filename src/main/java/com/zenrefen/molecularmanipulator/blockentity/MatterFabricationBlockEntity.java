/*
 * Controller of the Fabrication Well: it owns the research progress, research orders and bound
 * team, and rechecks its structure against MatterFabricationStructure on onReady and every
 * twentieth game tick. Member block entities find it through controllerOf, which accepts a well
 * only while it is formed. The formed flag is never saved, so after loading it reads false until
 * onReady runs. The bound team and research progress persist in the block's tag.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.research.MatterResearchProgress;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Fabrication Well controller. It checks its structure when it becomes ready and once a second.
 */
public class MatterFabricationBlockEntity extends SequenceWirelessMachineBlockEntity {
    private final MatterResearchProgress research = new MatterResearchProgress();
    private final ResearchOrders researchOrders = new ResearchOrders();
    /**
     * Whether every structure part was in place at the last check; rebuilt rather than persisted.
     */
    private boolean formed;
    @Nullable
    private UUID boundTeam;

    public MatterFabricationBlockEntity(BlockPos pos, BlockState state) {
        // The supplier handed to the superclass always yields 0.0.
        super(ModContent.MATTER_FABRICATION_CONTROLLER_BE.get(), pos, state, () -> 0.0);
    }

    /** The research orders the well is working on. */
    public static final class ResearchOrders {
        private int activeJobs;

        public int activeJobs() {
            return activeJobs;
        }
    }

    public boolean isStructureFormed() {
        return formed;
    }

    @Override
    protected boolean linkFormed() {
        return formed;
    }

    /** The well builds no structure itself; its parts are placed by hand or by a package. */
    public boolean isBuilding() {
        return false;
    }

    public boolean isDismantling() {
        return false;
    }

    /** The structure check runs in one call, so it is never in progress between calls. */
    public boolean isUpdatingStructure() {
        return false;
    }

    public MatterResearchProgress getResearch() {
        return research;
    }

    public ResearchOrders getResearchOrders() {
        return researchOrders;
    }

    /** The team of the player who placed the well; null when that player has no team. */
    @Nullable
    public UUID getBoundTeam() {
        return boundTeam;
    }

    @Override
    public void setOwner(Player player) {
        // Only a server-side player is resolved to a team; for any other player the previous
        // binding is kept.
        if (player instanceof ServerPlayer serverPlayer) {
            boundTeam = FtbTeamOwnership.forPlayer(serverPlayer);
            saveChanges();
        }
    }

    /**
     * The formed well that has this part of the given type, found by trying the controller position
     * of each facing.
     */
    @Nullable
    static MatterFabricationBlockEntity controllerOf(BlockEntity member, MatterFabricationStructure.PartType type) {
        // A member not yet in a level has no controller.
        if (member.getLevel() == null) return null;
        for (var part : MatterFabricationStructure.parts()) {
            if (part.type() != type) continue;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // This is the part's offset from a controller at the origin, so subtracting it
                // from the member's position gives the controller position for this facing. For
                // the port the local offset is (-1, 0, 0), before StructureOffsets turns it for
                // the facing.
                BlockPos offset = MatterFabricationStructure.worldPos(BlockPos.ZERO, facing, part);
                // A formed well at the candidate position counts only if it faces the facing that
                // was tried, since the offset was computed for that facing.
                if (member.getLevel().getBlockEntity(member.getBlockPos().subtract(offset)) instanceof MatterFabricationBlockEntity well
                        && well.formed && well.getBlockState().getValue(HorizontalDirectionalBlock.FACING) == facing) {
                    return well;
                }
            }
        }
        return null;
    }

    void refreshStructure() {
        formed = MatterFabricationStructure.complete(level, worldPosition,
                getBlockState().getValue(HorizontalDirectionalBlock.FACING));
    }

    @Override
    public void onReady() {
        super.onReady();
        refreshStructure();
        refreshRemoteConnection();
    }

    public void serverTick() {
        // The structure is rechecked before the link refresh, so the refresh sees the current
        // formed flag through linkFormed.
        if (level.getGameTime() % 20L == 0L) {
            refreshStructure();
            refreshRemoteConnection();
        }
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        research.save(tag);
        if (boundTeam != null) tag.putUUID("bound_team", boundTeam);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        research.load(tag);
        // A missing key loads as no team, so a binding cleared before saving does not linger from
        // an earlier tag.
        boundTeam = tag.hasUUID("bound_team") ? tag.getUUID("bound_team") : null;
    }
}
