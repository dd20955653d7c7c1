// Stand-in for Minecraft's ModelManager: the baked models by location; a standalone model registered on ModelEvent.RegisterAdditional bakes when its JSON is in the resources, to a model with no quads, and anything else gives the missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    /**
     * Draws nothing, while Minecraft's missing model is a cube in the missing texture.
     */
    private final BakedModel missing = new Quadless();
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public BakedModel getMissingModel() {
        return missing;
    }

    /** Bakes the registered standalone models whose models/<path>.json the resources hold. */
    public void bakeStandalone(Set<ModelResourceLocation> locations, ResourceManager resources) {
        for (ModelResourceLocation location : locations) {
            if (resources.getResource(location.id().withPath("models/" + location.id().getPath() + ".json")).isPresent()) {
                models.put(location, new Quadless());
            }
        }
    }

    private static final class Quadless implements BakedModel {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }

        @Override
        public boolean isGui3d() {
            return true;
        }

        @Override
        public boolean usesBlockLight() {
            return true;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            // Null here, while Minecraft's missing model gives the missing-texture sprite.
            return null;
        }
    }
}
