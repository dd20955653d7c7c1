// Stand-in for Minecraft's StructureStart: the pieces of one structure generated from a chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public class StructureStart {
    private final List<StructurePiece> pieces;

    /**
     * Only pieces here; Minecraft's start also keeps its structure, chunk and reference count.
     */
    public StructureStart(List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** A start with no pieces stands for no structure. */
    public boolean isValid() {
        return !pieces.isEmpty();
    }
}
