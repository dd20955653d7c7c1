// Stand-in for Minecraft's ItemRenderer: drawing an item draws nothing; an item's model has no quads, and its particle sprite is the item's texture filling the block atlas.
package net.minecraft.client.renderer.entity;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poses,
            MultiBufferSource buffers, Level level, int seed) {
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay, BakedModel model) {
    }

    /**
     * Ignores level, entity and seed, which Minecraft uses to pick an override model.
     */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS,
                new SpriteContents(BuiltInRegistries.ITEM.getKey(stack.getItem()).withPrefix("item/"), 16, 16), 16, 16, 0, 0);
        // Every item gets these same flags here, while Minecraft's come from each item's model
        // JSON.
        return new BakedModel() {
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
                return false;
            }

            @Override
            public boolean usesBlockLight() {
                return false;
            }

            @Override
            public boolean isCustomRenderer() {
                return false;
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return sprite;
            }
        };
    }
}
