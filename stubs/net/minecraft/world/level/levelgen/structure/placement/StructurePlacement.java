// Stand-in for Minecraft's StructurePlacement: where a structure set may start, with the fields every placement's JSON shares.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;

public abstract class StructurePlacement {
    /**
     * No bound on the components here; Minecraft's offset codec limits each to between -16 and 16.
     */
    private static final Codec<Vec3i> OFFSET_CODEC = Codec.INT.listOf(3, 3)
            .xmap(values -> new Vec3i(values.get(0), values.get(1), values.get(2)), offset -> java.util.List.of(offset.getX(), offset.getY(), offset.getZ()));
    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /** The shared fields: locate_offset, frequency_reduction_method, frequency, salt, exclusion_zone. */
    protected static <S extends StructurePlacement> RecordCodecBuilder.P5<S, Vec3i, FrequencyReductionMethod, Float, Integer, Optional<ExclusionZone>> placementCodec(
            RecordCodecBuilder.Instance<S> instance) {
        // frequency accepts any float here, where Minecraft's codec keeps it between 0 and 1.
        return instance.group(
                OFFSET_CODEC.optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                        .forGetter(StructurePlacement::frequencyReductionMethod),
                Codec.FLOAT.optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(StructurePlacement::salt),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::exclusionZone));
    }

    protected Vec3i locateOffset() {
        return locateOffset;
    }

    protected FrequencyReductionMethod frequencyReductionMethod() {
        return frequencyReductionMethod;
    }

    protected float frequency() {
        return frequency;
    }

    protected int salt() {
        return salt;
    }

    protected Optional<ExclusionZone> exclusionZone() {
        return exclusionZone;
    }

    public abstract StructurePlacementType<?> type();

    public enum FrequencyReductionMethod {
        /**
         * Only DEFAULT here; Minecraft also has three legacy methods.
         */
        DEFAULT;

        /**
         * An unknown name makes valueOf throw here instead of giving the codec error Minecraft's
         * enum codec returns.
         */
        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.xmap(
                name -> valueOf(name.toUpperCase(java.util.Locale.ROOT)), method -> method.name().toLowerCase(java.util.Locale.ROOT));
    }

    /** Keeps this set's starts at least chunkCount chunks from the other set's. */
    public record ExclusionZone(ResourceLocation otherSet, int chunkCount) {
        /**
         * other_set stays a bare id here; Minecraft's codec resolves it to a structure set holder.
         */
        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ResourceLocation.CODEC.fieldOf("other_set").forGetter(ExclusionZone::otherSet),
                Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount))
                .apply(instance, ExclusionZone::new));
    }
}
