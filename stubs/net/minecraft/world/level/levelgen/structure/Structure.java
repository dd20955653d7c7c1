// Stand-in for Minecraft's Structure: a kind of worldgen structure that proposes a start and its pieces for a chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** The codec of a structure made from its settings alone. */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return StructureSettings.CODEC.xmap(factory, structure -> structure.settings);
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The settings a structure's JSON gives; the stand-in generates no terrain, so it keeps none of them. */
    public record StructureSettings() {
        /**
         * Any input decodes to empty settings, unlike Minecraft, whose codec reads biomes, spawn
         * overrides, step and terrain adaptation.
         */
        public static final MapCodec<StructureSettings> CODEC = MapCodec.unit(new StructureSettings());
    }

    /** What a structure is asked to start in: the chunk and the templates at hand. */
    public record GenerationContext(StructureTemplateManager structureTemplateManager, ChunkPos chunkPos) {
    }

    /** A proposed start: its position and how its pieces are added. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
