// Stand-in for Minecraft's SoundType: the sound set of a block; sounds are not played here.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType GLASS = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType AMETHYST = new SoundType();
    public static final SoundType LANTERN = new SoundType();
    public static final SoundType NETHERITE_BLOCK = new SoundType();
    public static final SoundType DEEPSLATE = new SoundType();
}
