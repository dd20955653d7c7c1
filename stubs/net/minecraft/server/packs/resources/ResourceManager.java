// Stand-in for Minecraft's ResourceManager: opens a resource of the loaded packs by its location.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Throws FileNotFoundException when no pack has the resource. */
    InputStream open(ResourceLocation location) throws IOException;
}
