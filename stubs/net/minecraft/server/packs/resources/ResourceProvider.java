// Stand-in for Minecraft's ResourceProvider: opens a resource by its location.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    /** Throws FileNotFoundException when there is no such resource. */
    InputStream open(ResourceLocation location) throws IOException;
}
