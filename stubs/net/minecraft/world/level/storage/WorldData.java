// Stand-in for Minecraft's WorldData: the saved settings of a world; the mod only hands it on.
package net.minecraft.world.level.storage;

public interface WorldData {
}
