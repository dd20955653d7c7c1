// Stand-in for Minecraft's RandomSpreadStructurePlacement: one start chunk per square region of spacing chunks, picked from the seed.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

public abstract class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone, int spacing, int separation, RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.spacing = spacing;
        this.separation = separation;
    }

    /** A chunk of the region, at least separation chunks from the next region's, from the seed, region and salt. */
    public ChunkPos getPotentialStructureChunk(long seed, int regionX, int regionZ) {
        // Takes region numbers, unlike Minecraft, which takes a chunk and finds its region by
        // floorDiv; spreadType is ignored, so draws are uniform as with LINEAR.
        RandomSource random = RandomSource.create(seed + regionX * 341873128712L + regionZ * 132897987541L + salt());
        return new ChunkPos(regionX * spacing + random.nextInt(spacing - separation), regionZ * spacing + random.nextInt(spacing - separation));
    }
}
