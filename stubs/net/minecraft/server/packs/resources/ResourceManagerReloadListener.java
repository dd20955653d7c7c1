// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener that runs at once with the new resources.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
