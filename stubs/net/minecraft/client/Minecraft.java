// Stand-in for Minecraft's Minecraft: the client, with its window, options, font, resources and textures; level and player stay null until something sets them.
package net.minecraft.client;

import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final Window window = new Window(854, 480);
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final GuiSpriteManager guiSprites = new GuiSpriteManager(resourceManager);

    private Minecraft() {
        resourceManager.registerReloadListener(guiSprites);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public DeltaTracker getTimer() {
        return DeltaTracker.ZERO;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public GuiSpriteManager getGuiSprites() {
        return guiSprites;
    }

    /** Closes the open screen and shows this one, sized to the GUI. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** One client tick: the open screen ticks. */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /**
     * The client joins as the given server player, unless it already plays as them: its player is
     * a local copy in a client level of the same dimension.
     */
    public void joinAs(net.minecraft.world.entity.player.Player connected) {
        if (player != null && player.getUUID().equals(connected.getUUID()) && player.level().dimension() == connected.level().dimension()) return;
        level = new ClientLevel(connected.level().dimension(), connected.level().registryAccess());
        player = new LocalPlayer(level, connected.blockPosition(), connected.getGameProfile());
    }

    /** Reloads the resources: every registered reload listener runs, in order, on the calling thread. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceManager.reload();
        return CompletableFuture.completedFuture(null);
    }
}
