// Stand-in for Minecraft's EntityDataSerializers: the kinds of synced entity values the mod uses.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = value -> value;
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = BlockPos::immutable;

    private EntityDataSerializers() {
    }
}
