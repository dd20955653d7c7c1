// Stand-in for Minecraft's PreparableReloadListener: something that reloads with the resources.
package net.minecraft.server.packs.resources;

/**
 * Has no reload method, unlike Minecraft's.
 */
public interface PreparableReloadListener {
}
