// Stand-in for Minecraft's RandomSpreadType: how a spread placement picks a chunk in its region.
package net.minecraft.world.level.levelgen.structure.placement;

public enum RandomSpreadType {
    /**
     * Only LINEAR; Minecraft also has TRIANGULAR.
     */
    LINEAR
}
