// Stand-in for AE2's AECapabilities: the block capabilities AE2 declares.
package appeng.api;

import appeng.api.storage.MEStorage;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class AECapabilities {
    public static final BlockCapability<MEStorage, Direction> ME_STORAGE =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ae2", "me_storage"), MEStorage.class);
    public static final BlockCapability<appeng.api.networking.IInWorldGridNodeHost, Void> IN_WORLD_GRID_NODE_HOST =
            BlockCapability.create(ResourceLocation.fromNamespaceAndPath("ae2", "in_world_grid_node_host"),
                    appeng.api.networking.IInWorldGridNodeHost.class, Void.class);

    private AECapabilities() {
    }
}
