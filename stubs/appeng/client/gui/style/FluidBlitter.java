// Stand-in for AE2's FluidBlitter: a blitter over a fluid's still texture (namespace:textures/block/<path>_still.png, 16 x 16).
package appeng.client.gui.style;

import appeng.api.stacks.AEFluidKey;

import net.minecraft.resources.ResourceLocation;

public final class FluidBlitter {
    private FluidBlitter() {
    }

    public static Blitter create(AEFluidKey fluid) {
        ResourceLocation id = fluid.getId();
        // AE2 takes the fluid's still sprite from its client extensions.
        return new Blitter(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/block/" + id.getPath() + "_still.png"), 16, 16)
                .src(0, 0, 16, 16);
    }
}
