// Stand-in for Minecraft's CustomSpawner: a spawner a level runs each tick; the stand-in levels have none.
package net.minecraft.world.level;

public interface CustomSpawner {
}
