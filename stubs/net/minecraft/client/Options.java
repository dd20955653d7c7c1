// Stand-in for Minecraft's Options: the client settings the mod reads, at their defaults.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    public final KeyMapping keyPickItem = key("key.pickItem", 2, "key.categories.gameplay");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** Every key binding, the mods' ones added as RegisterKeyMappingsEvent runs. */
    public final java.util.List<KeyMapping> keyMappings = new java.util.ArrayList<>(java.util.List.of(keyPickItem));

    public Options() {
        for (int i = 0; i < keyHotbarSlots.length; i++) {
            keyHotbarSlots[i] = key("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
            keyMappings.add(keyHotbarSlots[i]);
        }
    }

    private static KeyMapping key(String name, int code, String category) {
        return new KeyMapping(name, net.neoforged.neoforge.client.settings.KeyConflictContext.IN_GAME,
                com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, code, category);
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    /** The render distance in chunks, at its default. */
    public int getEffectiveRenderDistance() {
        // The value is fixed here, while the game takes the smaller of the render-distance option
        // and the server's view distance.
        return 12;
    }
}
