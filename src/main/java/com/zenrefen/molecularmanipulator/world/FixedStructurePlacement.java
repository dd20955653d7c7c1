/*
 * Makes a structure placement that always names one configured chunk. It reuses the random-spread
 * placement with spacing 1, separation 0 and linear spread. It then overrides the candidate-chunk
 * lookup so that every region, for any seed, answers with the same stored chunk. The codec reads
 * the usual placement fields plus chunk_x and chunk_z.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.registry.WarpContent;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

public final class FixedStructurePlacement extends RandomSpreadStructurePlacement {
	/**
	 * The base placement fields come first via placementCodec, followed by the two chunk
	 * coordinates, and this order must match the argument order of the seven-parameter
	 * constructor.
	 */
	public static final MapCodec<FixedStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> placementCodec(instance)
			.and(instance.group(
					Codec.INT.fieldOf("chunk_x").forGetter(placement -> placement.chunk.x),
					Codec.INT.fieldOf("chunk_z").forGetter(placement -> placement.chunk.z)
			))
			.apply(instance, FixedStructurePlacement::new));

	private final ChunkPos chunk;

	public FixedStructurePlacement(
			Vec3i locateOffset,
			StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
			float frequency,
			int salt,
			Optional<StructurePlacement.ExclusionZone> exclusionZone,
			int chunkX,
			int chunkZ
	) {
		// Spacing 1 with separation 0 makes each chunk a region of its own.
		super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone, 1, 0, RandomSpreadType.LINEAR);
		this.chunk = new ChunkPos(chunkX, chunkZ);
	}

	public FixedStructurePlacement(int chunkX, int chunkZ) {
		// Defaults are no locate offset, frequency 1 with the default reduction method, salt 0 and
		// no exclusion zone.
		this(Vec3i.ZERO, StructurePlacement.FrequencyReductionMethod.DEFAULT, 1, 0, Optional.empty(), chunkX, chunkZ);
	}

	@Override
	public ChunkPos getPotentialStructureChunk(long seed, int regionX, int regionZ) {
		// Seed and region coordinates are ignored, so every call returns this same chunk.
		return chunk;
	}

	@Override
	public StructurePlacementType<?> type() {
		return WarpContent.FIXED_PLACEMENT.get();
	}
}
