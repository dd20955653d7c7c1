// Stand-in for AE2's AEKeyRendering: the render handler registered for each key type.
package appeng.api.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class AEKeyRendering {
    private static final Map<AEKeyType, AEKeyRenderHandler<?>> HANDLERS = new ConcurrentHashMap<>();

    private AEKeyRendering() {
    }

    public static <T extends AEKey> void register(AEKeyType type, Class<T> keyClass, AEKeyRenderHandler<T> handler) {
        // The keyClass argument is ignored here; AE2 rejects one unlike the type's key class.
        if (HANDLERS.putIfAbsent(type, handler) != null) throw new IllegalStateException("Render handler for " + type + " is already registered");
    }

    @SuppressWarnings("unchecked")
    public static <T extends AEKey> AEKeyRenderHandler<T> get(AEKeyType type) {
        return (AEKeyRenderHandler<T>) HANDLERS.get(type);
    }

    public static boolean has(AEKeyType type) {
        return HANDLERS.containsKey(type);
    }

    /**
     * Here and below, a type without a handler is skipped or falls back, where AE2 throws.
     */
    public static void drawInGui(Minecraft minecraft, GuiGraphics graphics, int x, int y, AEKey what) {
        AEKeyRenderHandler<AEKey> handler = get(what.getType());
        if (handler != null) handler.drawInGui(minecraft, graphics, x, y, what);
    }

    public static Component getDisplayName(AEKey what) {
        AEKeyRenderHandler<AEKey> handler = get(what.getType());
        return handler != null ? handler.getDisplayName(what) : what.getDisplayName();
    }

    public static List<Component> getTooltip(AEKey what) {
        AEKeyRenderHandler<AEKey> handler = get(what.getType());
        return handler != null ? handler.getTooltip(what) : List.of(what.getDisplayName());
    }
}
