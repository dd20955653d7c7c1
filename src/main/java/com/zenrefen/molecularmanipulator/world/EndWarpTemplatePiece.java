/*
 * Places the ruin template with entities included, then applies coordinate inscriptions derived
 * from the world seed within each chunk's bounding box. The first constructor builds a fresh piece
 * at generation time. The second rebuilds it from saved structure data using the same placement
 * settings, so both paths place identically.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.registry.WarpContent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class EndWarpTemplatePiece extends TemplateStructurePiece {
    public EndWarpTemplatePiece(StructureTemplateManager templates,
            ResourceLocation template,
            BlockPos origin) {
        // Generation depth 0; the template id string becomes the piece's stored template name.
        super(WarpContent.RUIN_PIECE_TYPE.get(), 0, templates, template,
                template.toString(), settings(), origin);
    }

    public EndWarpTemplatePiece(StructureTemplateManager templates, CompoundTag tag) {
        super(WarpContent.RUIN_PIECE_TYPE.get(), tag, templates,
                ignored -> settings());
    }

    public static StructurePlaceSettings settings() {
        // False means entities saved in the template are spawned with it.
        return new StructurePlaceSettings().setIgnoreEntities(false);
    }

    @Override
    public void postProcess(WorldGenLevel level,
            StructureManager structures,
            ChunkGenerator generator,
            RandomSource random,
            BoundingBox box,
            ChunkPos chunk,
            BlockPos pos) {
        super.postProcess(level, structures, generator, random, box, chunk, pos);
        // Runs after the template blocks are placed, clipped to the same box, so inscriptions are
        // not overwritten by the template.
        WarpCoordinates.applyInscriptions(level, level.getSeed(), box);
    }

    @Override
    protected void handleDataMarker(String dataMarker,
            BlockPos position,
            ServerLevelAccessor level,
            RandomSource random,
            BoundingBox box) {
    }
}
