/*
 * Defines a structure that generates at one hard-coded spot. Generation succeeds only when the
 * context's chunk is START_CHUNK. It then adds the lab template piece at ORIGIN with no rotation
 * and a landing template piece at LANDING_ORIGIN. The codec carries only the standard structure
 * settings.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.registry.HighEnergyLabContent;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class HighEnergyLabStructure extends Structure {
	public static final MapCodec<HighEnergyLabStructure> CODEC = simpleCodec(HighEnergyLabStructure::new);
	public static final BlockPos ORIGIN = new BlockPos(8109, 152, 8105);
	public static final Vec3i SIZE = new Vec3i(163, 73, 169);
	public static final ChunkPos START_CHUNK = new ChunkPos(512, 512);
	public static final ResourceLocation LANDING_TEMPLATE = MolecularManipulator.id("end_lab_warp_landing");
	/**
	 * This works out to (8189, 187, 8245).
	 */
	public static final BlockPos LANDING_ORIGIN = ORIGIN.offset(80, 35, 140);
	public static final Vec3i LANDING_SIZE = new Vec3i(7, 5, 12);

	public HighEnergyLabStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		// Every other chunk yields no stub, so only chunk (512, 512) can start this structure.
		if (!START_CHUNK.equals(context.chunkPos())) return Optional.empty();
		// The stub position is (8192, 186, 8192), from 8109 + 83, 152 + 34 and 8105 + 87. That is
		// also the minimum block corner of chunk (512, 512), since 512 * 16 = 8192.
		return Optional.of(new GenerationStub(ORIGIN.offset(83, 34, 87), pieces -> {
			pieces.addPiece(new HighEnergyLabPiece(
					context.structureTemplateManager(),
					ORIGIN,
					Rotation.NONE
			));
			pieces.addPiece(new EndWarpTemplatePiece(
					context.structureTemplateManager(),
					LANDING_TEMPLATE,
					LANDING_ORIGIN
			));
		}));
	}

	@Override
	public StructureType<?> type() {
		return HighEnergyLabContent.STRUCTURE_TYPE.get();
	}
}
