// Stand-in for NeoForge's ClientHooks: whether a block entity's renderer box lies in the frustum.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ClientHooks {
    private ClientHooks() {
    }

    public static <T extends BlockEntity> boolean isBlockEntityRendererVisible(BlockEntityRenderDispatcher dispatcher,
            T blockEntity, Frustum frustum) {
        BlockEntityRenderer<T> renderer = dispatcher.getRenderer(blockEntity);
        return renderer != null && frustum.isVisible(renderer.getRenderBoundingBox(blockEntity));
    }
}
