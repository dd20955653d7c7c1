// Stand-in for Minecraft's ResourceManager: opens a resource of the loaded packs by its location.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Throws FileNotFoundException when no pack has the resource. */
    InputStream open(ResourceLocation location) throws IOException;

    default BufferedReader openAsReader(ResourceLocation location) throws IOException {
        return new BufferedReader(new InputStreamReader(open(location), StandardCharsets.UTF_8));
    }

    /** Empty when no pack has the resource. */
    default Optional<Resource> getResource(ResourceLocation location) {
        // Existence is tested by opening the resource, so read errors other than absence throw
        // here.
        try (InputStream ignored = open(location)) {
            return Optional.of(new Resource());
        } catch (FileNotFoundException missing) {
            return Optional.empty();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
