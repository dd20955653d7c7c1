// Stand-in for Minecraft's BlockRenderDispatcher: a block state's model; no block-state model is baked here, so it is the missing model.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager models;

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.getMissingModel();
    }

    /** Draws the block's model; the stand-in draws nothing. */
    public void renderSingleBlock(BlockState state, com.mojang.blaze3d.vertex.PoseStack poses,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light, int overlay) {
    }
}
