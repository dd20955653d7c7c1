// Stand-in for Minecraft's TextureManager: keeps one texture object per location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location) {
        // Makes an unloaded texture, while Minecraft loads a SimpleTexture from the resources.
        return textures.computeIfAbsent(location, ignored -> new AbstractTexture());
    }
}
