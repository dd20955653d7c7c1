// Stand-in for Minecraft's LevelStorageSource: the saves folder; only its access to one world is named here.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    /** Access to one world's folder; the stand-in server keeps its folder itself. */
    public static class LevelStorageAccess {
    }
}
