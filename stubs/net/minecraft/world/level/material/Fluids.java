// Stand-in for Minecraft's Fluids: the fluid types the mod names.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final Fluid WATER = register("water", new Fluid());
    /**
     * Lava is registered but bound to no tag here, unlike the vanilla data.
     */
    public static final Fluid LAVA = register("lava", new Fluid());

    static {
        // The vanilla data's water tag.
        net.minecraft.core.registries.BuiltInRegistries.FLUID.bindTag(net.minecraft.tags.FluidTags.WATER,
                java.util.List.of(net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(WATER)));
    }

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
