// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, by id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = create("block.amethyst_block.chime");
    /**
     * A direct holder here, not the registered reference Minecraft gives, so it has no registry
     * key.
     */
    public static final net.minecraft.core.Holder<SoundEvent> AMBIENT_CAVE = net.minecraft.core.Holder.direct(create("ambient.cave"));
    public static final SoundEvent BEACON_ACTIVATE = create("block.beacon.activate");
    public static final SoundEvent END_PORTAL_FRAME_FILL = create("block.end_portal_frame.fill");
    public static final SoundEvent ENDERMAN_TELEPORT = create("entity.enderman.teleport");
    public static final SoundEvent FIRE_EXTINGUISH = create("block.fire.extinguish");
    public static final SoundEvent FLINTANDSTEEL_USE = create("item.flintandsteel.use");
    public static final SoundEvent ITEM_PICKUP = create("entity.item.pickup");

    private SoundEvents() {
    }

    private static SoundEvent create(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
