// Stand-in for AE2's ScreenStyle: a screen's style document, read from ae2:screens/ in the resources.
package appeng.client.gui.style;

import java.io.Reader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class ScreenStyle {
    private final JsonObject document;

    private ScreenStyle(JsonObject document) {
        this.document = document;
    }

    /** path is "/screens/<name>.json"; a missing or malformed document fails. */
    public static ScreenStyle load(String path) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath("ae2", path.substring(1));
        try (Reader reader = Minecraft.getInstance().getResourceManager().openAsReader(file)) {
            // Parsed as is; AE2's style loader also merges in the files a style includes.
            return new ScreenStyle(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("Screen style " + file, e);
        }
    }
}
