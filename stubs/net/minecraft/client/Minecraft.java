// Stand-in for Minecraft's Minecraft: the client, with its window, options, font, resources and textures; level and player stay null until something sets them.
package net.minecraft.client;

import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").startsWith("Mac");
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    /** The client's game mode: its player's inventory actions, sent on to the server. */
    public final net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public Screen screen;
    /** What the player's crosshair is on; null while nothing has picked it. */
    public net.minecraft.world.phys.HitResult hitResult;
    private final Window window = new Window(854, 480);
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final GuiSpriteManager guiSprites = new GuiSpriteManager(resourceManager);
    private final RenderTarget mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher(modelManager);

    private Minecraft() {
        resourceManager.registerReloadListener(guiSprites);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public DeltaTracker getTimer() {
        // This is always the zero tracker, so partial ticks read 0 here, while the game returns
        // its live frame timer.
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

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    /** Closes the open screen and shows this one, sized to the GUI. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        // A null screen just closes here, while the game shows the title screen when no level is
        // loaded, or the death screen when the player is dead.
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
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

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** No input device reaches the stand-in client: the tests click and press on the screens themselves. */
    public InputType getLastInputType() {
        return InputType.NONE;
    }

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    /** Reloads the resources: every registered reload listener runs, in order, on the calling thread. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceManager.reload();
        return CompletableFuture.completedFuture(null);
    }

    /** A screen that pauses the game is open. */
    public boolean isPaused() {
        // Any open pause screen pauses this stub, while the game pauses only when a local
        // single-player server runs and is not opened to the network.
        return screen != null && screen.isPauseScreen();
    }

    /** The stand-in client runs at the given rate. */
    public float getTickTargetMillis(float defaultValue) {
        // The default is always returned here, while the game uses the loaded level's tick rate
        // when there is one.
        return defaultValue;
    }

    /** One client tick: NeoForge's pre and post tick events around the key handling. */
    /** One client tick: the open screen ticks, or without one the key bindings are handled. */
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (screen == null && player != null) handleKeybinds();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
    }

    private void handleKeybinds() {
        for (int i = 0; i < options.keyHotbarSlots.length; i++) {
            if (options.keyHotbarSlots[i].consumeClick()) player.getInventory().selected = i;
        }
        while (options.keyPickItem.consumeClick()) pickBlock();
    }

    /** In creative, the block looked at goes into the main hand. */
    private void pickBlock() {
        if (!player.getAbilities().instabuild
                || !(player.pick(player.blockInteractionRange(), 1F, false) instanceof net.minecraft.world.phys.BlockHitResult hit)
                || hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return;
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(level.getBlockState(hit.getBlockPos()).getBlock());
        if (!stack.isEmpty()) player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
    }
}
