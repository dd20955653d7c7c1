/*
 * Places a single template ruin at a fixed spot, and only when the start chunk is (0,14). The
 * generation stub hands the template piece the fixed origin, and that piece does the block
 * placement.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.registry.WarpContent;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class EndWarpRuinStructure extends Structure {
    public static final MapCodec<EndWarpRuinStructure> CODEC =
            simpleCodec(EndWarpRuinStructure::new);
    public static final ResourceLocation TEMPLATE =
            MolecularManipulator.id("end_warp_ruin");
    /**
     * The 41-wide template spans x -20..20 and z 204..244 from this corner.
     */
    public static final BlockPos ORIGIN = new BlockPos(-20, 68, 204);
    public static final Vec3i SIZE = new Vec3i(41, 32, 41);
    public static final ChunkPos START_CHUNK = new ChunkPos(0, 14);

    public EndWarpRuinStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Chunk (0,14) starts at block x 0, z 224, so only one chunk per world can start the ruin.
        if (!START_CHUNK.equals(context.chunkPos())) return Optional.empty();
        // Offsetting by 20 finds the horizontal centre of the 41-wide footprint: (0,90,224), which
        // lies inside the start chunk.
        return Optional.of(new GenerationStub(ORIGIN.offset(20, 22, 20),
                pieces -> pieces.addPiece(new EndWarpTemplatePiece(
                        context.structureTemplateManager(), TEMPLATE, ORIGIN))));
    }

    @Override
    public StructureType<?> type() {
        return WarpContent.RUIN_STRUCTURE_TYPE.get();
    }
}
