// Stand-in for Minecraft's Sheets: the render types that draw block-atlas quads outside the chunk meshes.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Both types here set up nothing, unlike Minecraft's, which bind the block atlas.
 */
public final class Sheets {
    private static final RenderType CUTOUT_BLOCK = new RenderType("entity_cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
            256, true, false, () -> { }, () -> { });
    private static final RenderType TRANSLUCENT_CULL_BLOCK = new RenderType("item_entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 256, true, true, () -> { }, () -> { });

    private Sheets() {
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK;
    }

    public static RenderType translucentCullBlockSheet() {
        return TRANSLUCENT_CULL_BLOCK;
    }
}
