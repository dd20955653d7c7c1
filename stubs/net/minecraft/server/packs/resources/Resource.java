// Stand-in for Minecraft's Resource: a resource that a pack has; the mod only asks whether there is one.
package net.minecraft.server.packs.resources;

public final class Resource {
    /**
     * Carries nothing, unlike Minecraft's, which can open its contents.
     */
    Resource() {
    }
}
