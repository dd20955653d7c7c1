// Stand-in for Minecraft's ContainerLevelAccess: where in the world a menu's block is; NULL for a menu with none.
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {
    /**
     * This interface has no methods in this stub, unlike Minecraft's, which lets a menu run code
     * against its level and block position.
     */
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
    };
}
