// Stand-in for Minecraft's TickingBlockEntity: one block entity's tick, as the level runs it.
package net.minecraft.world.level.block.entity;

public interface TickingBlockEntity {
    void tick();
}
