// Stand-in for Minecraft's StructurePlacementType: the registered codec of a kind of structure placement.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

public interface StructurePlacementType<SP extends StructurePlacement> {
    MapCodec<SP> codec();
}
