// Stand-in for Minecraft's GuiSpriteManager: GUI sprites read from textures/gui/sprites on the class path (size from the PNG, scaling from its .mcmeta "gui" section), each filling its own atlas; a missing sprite is 16 x 16 and stretched.
package net.minecraft.client.resources;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class GuiSpriteManager implements ResourceManagerReloadListener {
    public static final ResourceLocation ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/gui.png");

    private final ResourceManager resources;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    private final Map<TextureAtlasSprite, GuiSpriteScaling> scalings = new HashMap<>();

    public GuiSpriteManager(ResourceManager resources) {
        this.resources = resources;
    }

    /**
     * Each sprite loads on its first request, while Minecraft stitches all GUI sprites into one
     * atlas during a resource reload.
     */
    public synchronized TextureAtlasSprite getSprite(ResourceLocation id) {
        return sprites.computeIfAbsent(id, this::load);
    }

    public synchronized GuiSpriteScaling getSpriteScaling(TextureAtlasSprite sprite) {
        return scalings.getOrDefault(sprite, GuiSpriteScaling.DEFAULT);
    }

    @Override
    public synchronized void onResourceManagerReload(ResourceManager manager) {
        sprites.clear();
        scalings.clear();
    }

    private TextureAtlasSprite load(ResourceLocation id) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/gui/sprites/" + id.getPath() + ".png");
        int width = 16;
        int height = 16;
        GuiSpriteScaling scaling = GuiSpriteScaling.DEFAULT;
        try (InputStream stream = resources.open(file)) {
            BufferedImage image = ImageIO.read(stream);
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
                scaling = scaling(file.withSuffix(".mcmeta"));
            }
        } catch (IOException missing) {
            // The missing sprite stands in.
        }
        TextureAtlasSprite sprite = new TextureAtlasSprite(ATLAS, new SpriteContents(id, width, height), width, height, 0, 0);
        scalings.put(sprite, scaling);
        return sprite;
    }

    private GuiSpriteScaling scaling(ResourceLocation metadata) {
        JsonObject root;
        try (InputStream stream = resources.open(metadata)) {
            root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException missing) {
            return GuiSpriteScaling.DEFAULT;
        }
        if (!root.has("gui") || !root.getAsJsonObject("gui").has("scaling")) return GuiSpriteScaling.DEFAULT;
        JsonObject scaling = root.getAsJsonObject("gui").getAsJsonObject("scaling");
        return switch (scaling.get("type").getAsString()) {
            case "tile" -> new GuiSpriteScaling.Tile(scaling.get("width").getAsInt(), scaling.get("height").getAsInt());
            case "nine_slice" -> new GuiSpriteScaling.NineSlice(scaling.get("width").getAsInt(), scaling.get("height").getAsInt(), border(scaling.get("border")));
            default -> GuiSpriteScaling.DEFAULT;
        };
    }

    private static GuiSpriteScaling.NineSlice.Border border(JsonElement border) {
        if (border.isJsonPrimitive()) {
            int all = border.getAsInt();
            return new GuiSpriteScaling.NineSlice.Border(all, all, all, all);
        }
        JsonObject sides = border.getAsJsonObject();
        return new GuiSpriteScaling.NineSlice.Border(sides.get("left").getAsInt(), sides.get("top").getAsInt(),
                sides.get("right").getAsInt(), sides.get("bottom").getAsInt());
    }
}
