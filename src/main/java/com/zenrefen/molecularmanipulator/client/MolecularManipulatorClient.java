/*
 * Wires up the client side. init first stores the client handlers that the warp, lantern and time
 * payloads call when they arrive. It then adds listeners to the mod event bus for shaders,
 * screens, block entity renderers, extra models, a setup task and a resource reload hook. Each
 * listener runs only when the bus fires its event, so init just has to run before those events.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.client.AEKeyRendering;
import appeng.init.client.InitScreens;

import com.zenrefen.molecularmanipulator.ae2.StarSignalKey;
import com.zenrefen.molecularmanipulator.ae2.StarSignalKeyType;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqFonts;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqSpriteRenderer;
import com.zenrefen.molecularmanipulator.client.render.EarlyFrameGeometry;
import com.zenrefen.molecularmanipulator.client.render.EndWarpPadRenderer;
import com.zenrefen.molecularmanipulator.client.render.GpuEffectLayers;
import com.zenrefen.molecularmanipulator.client.render.OmniShaders;
import com.zenrefen.molecularmanipulator.client.render.StarOrreryRenderer;
import com.zenrefen.molecularmanipulator.client.render.StarSeaCalculationModel;
import com.zenrefen.molecularmanipulator.client.render.StarSeaCalculationRenderer;
import com.zenrefen.molecularmanipulator.client.render.StarSignalRenderer;
import com.zenrefen.molecularmanipulator.client.render.WarpTransitionOverlay;
import com.zenrefen.molecularmanipulator.network.DetachedSignalTimePayload;
import com.zenrefen.molecularmanipulator.network.LanternPayloads;
import com.zenrefen.molecularmanipulator.menu.BuildingTerminalMenu;
import com.zenrefen.molecularmanipulator.menu.MolecularAutoCrafterMenu;
import com.zenrefen.molecularmanipulator.menu.SingularityMenu;
import com.zenrefen.molecularmanipulator.menu.StarComputationEngineMenu;
import com.zenrefen.molecularmanipulator.network.WarpScreenPayload;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.StarSeaCalculationContent;
import com.zenrefen.molecularmanipulator.registry.WarpContent;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** The client half of the start; the mod's constructor calls it on the client only. */
public final class MolecularManipulatorClient {
    private MolecularManipulatorClient() {
    }

    public static void init(IEventBus modBus) {
        // Each payload type is given the client method that takes its contents; these are plain
        // assignments made once, at start.
        WarpScreenPayload.setClientHandler(WarpTransitionOverlay::begin);
        LanternPayloads.setClientHandler(LanternClient::receive);
        DetachedSignalTimePayload.setClientHandler(DetachedSignalClientTime::receive);
        modBus.addListener(MolecularManipulatorClient::registerReloadListeners);
        modBus.addListener(MolecularManipulatorClient::setup);
        modBus.addListener(OmniShaders::register);
        modBus.addListener(MolecularManipulatorClient::registerRenderers);
        modBus.addListener(MolecularManipulatorClient::registerModels);
        modBus.addListener(MolecularManipulatorClient::registerScreens);
    }

    /** Each menu's screen, made with its AE2 screen style when it opens. */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        // Each call ties a menu type to its screen constructor and to the style path InitScreens
        // reads for it.
        InitScreens.register(event, MolecularAutoCrafterMenu.TYPE, MolecularAutoCrafterScreen::new,
                "/screens/molecular_auto_crafter.json");
        InitScreens.register(event, BuildingTerminalMenu.TYPE, BuildingTerminalScreen::new, "/screens/building_access_terminal.json");
        InitScreens.register(event, StarComputationEngineMenu.TYPE, StarComputationEngineScreen::new, "/screens/star_computation_engine.json");
        InitScreens.register(event, SingularityMenu.TYPE, SingularityScreen::new, "/screens/singularity.json");
    }

    private static void setup(FMLClientSetupEvent event) {
        // Client setup runs in parallel with other mods, so the AE2 key renderer is registered
        // through enqueueWork, which defers it to the main thread.
        event.enqueueWork(() -> AEKeyRendering.register(StarSignalKeyType.INSTANCE, StarSignalKey.class, new StarSignalRenderer()));
    }

    /**
     * Font metrics, icon ink and sprite meshes depend on the loaded resources, and so do the GPU
     * effect programs, the geometry and quads taken from models and the star chart's ghost meshes.
     */
    private static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast picks the single-method reload listener, whose lambda runs on every resource
        // reload and clears each cache that depends on resources.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            OsqFonts.clearInkMetrics();
            OsqSpriteRenderer.clear();
            GpuEffectLayers.clear();
            EarlyFrameGeometry.clear();
            StarChartClient.onResourceReload();
            StarOrreryRenderer.clear();
        });
    }

    /**
     * The warp pad's, the star sea mainframe's and the star orrery's renderers; the observation ring's renderers
     * register themselves (HighEnergyLabRenderer).
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each renderer factory is bound to its block entity type through the type's registry
        // holder.
        event.registerBlockEntityRenderer(WarpContent.WARP_PAD_BE.get(), EndWarpPadRenderer::new);
        event.registerBlockEntityRenderer(StarSeaCalculationContent.BLOCK_ENTITY.get(), StarSeaCalculationRenderer::new);
        event.registerBlockEntityRenderer(ModContent.STAR_COMPUTATION_ENGINE_CORE_BE.get(), StarOrreryRenderer::new);
    }

    /** The models the renderers draw by location rather than through a block state. */
    private static void registerModels(ModelEvent.RegisterAdditional event) {
        // Registering a model location makes the game load and bake that model even though no
        // block state points at it.
        event.register(StarSeaCalculationModel.SHELL);
        event.register(StarSeaCalculationModel.GLASS);
        // Each form's parts and rings; ring n of the orrery draws model ring_n.
        for (String form : StarOrreryRenderer.FORMS) {
            // Every form registers every part, giving FORMS times PARTS models, each under the
            // location StarOrreryRenderer.model builds.
            for (String part : StarOrreryRenderer.PARTS) event.register(StarOrreryRenderer.model(form, part));
            // Rings count from 1 up to StarOrreryLayout.RINGS inclusive, so a form with three
            // rings registers ring_1, ring_2 and ring_3.
            for (int ring = 1; ring <= StarOrreryLayout.RINGS; ring++) event.register(StarOrreryRenderer.model(form, "ring_" + ring));
        }
    }
}
