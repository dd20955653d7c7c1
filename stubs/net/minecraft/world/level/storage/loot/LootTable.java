// Stand-in for Minecraft's LootTable: only named as the target of a container's loot table key.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
