/*
 * Entry point of the mod, built by NeoForge with the mod event bus and container. The constructor
 * first runs the content classes' init, then attaches the classes that own registries to the bus,
 * registers the config on the container, and adds listeners for network payloads, common setup,
 * capabilities and AE2 key types. Client-only setup runs only on a client distribution. Later
 * events then finish the work: commonSetup binds content and hooks into AE2's storage,
 * registerKeyTypes adds the star signal key type once, and registerCapabilities tells ME cables
 * which blocks host grid nodes.
 */
package com.zenrefen.molecularmanipulator;

import appeng.api.AECapabilities;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.stacks.AEKeyTypes;
import appeng.api.storage.StorageCells;

import com.zenrefen.molecularmanipulator.ae2.CreativeStarSignalDiskHandler;
import com.zenrefen.molecularmanipulator.ae2.StarSignalKeyType;
import com.zenrefen.molecularmanipulator.client.MolecularManipulatorClient;
import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.integration.eco.OmniEcoIntegration;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;
import com.zenrefen.molecularmanipulator.network.LanternPayloads;
import com.zenrefen.molecularmanipulator.network.SingularityCollectionPayload;
import com.zenrefen.molecularmanipulator.network.WarpScreenPayload;
import com.zenrefen.molecularmanipulator.registry.BuildingContent;
import com.zenrefen.molecularmanipulator.registry.HighEnergyLabContent;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;
import com.zenrefen.molecularmanipulator.registry.SingularityContent;
import com.zenrefen.molecularmanipulator.registry.StarSeaCalculationContent;
import com.zenrefen.molecularmanipulator.registry.WarpContent;
import com.zenrefen.molecularmanipulator.registry.WirelessContent;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationInteraction;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminalLocator;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The Mod annotation's id must equal MOD_ID, so the loader pairs this class with the mod's
 * metadata and builds it with the bus and container arguments the constructor declares.
 */
@Mod(MolecularManipulator.MOD_ID)
public final class MolecularManipulator {
    /**
     * Also the namespace of every ResourceLocation built by id.
     */
    public static final String MOD_ID = "molecularmanipulator";

    public MolecularManipulator(IEventBus modBus, ModContainer container) {
        // The init calls all come before any register(modBus) call. The classes that have only
        // init here are never attached to the bus in this constructor.
        SingularityContent.init();
        WarpContent.init();
        HighEnergyLabContent.init();
        SimulationLanternContent.init();
        BuildingContent.init();
        StarSeaCalculationContent.init();
        ModContent.register(modBus);
        WirelessContent.register(modBus);
        WarpContent.register(modBus);
        HighEnergyLabContent.register(modBus);
        // Config is registered on the container, not the event bus.
        ModConfig.register(container);
        // DetachedSignalTimePayload subscribes itself on the mod bus.
        modBus.addListener(WarpScreenPayload::register);
        modBus.addListener(SingularityCollectionPayload::register);
        modBus.addListener(LanternPayloads::register);
        modBus.addListener(BuildingPayloads::register);
        // These three listeners receive their event types from the mod bus. They do not run until
        // those events fire, which is after the constructor returns.
        modBus.addListener(MolecularManipulator::commonSetup);
        modBus.addListener(MolecularManipulator::registerCapabilities);
        modBus.addListener(MolecularManipulator::registerKeyTypes);
        // The client check keeps client-only setup from being called on a dedicated server.
        if (FMLEnvironment.dist.isClient()) MolecularManipulatorClient.init(modBus);
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // Common setup runs in parallel across mods, so enqueueWork defers these steps to the main
        // thread, one after another in this order.
        event.enqueueWork(() -> {
            ModContent.bind();
            SingularityContent.bind();
            HighEnergyLabContent.bindBlockEntity();
            BuildingContent.bind();
            WirelessContent.bind();
            BuildingTerminalLocator.register();
            // Registers the creative star signal disk handler with AE2's storage cells.
            StorageCells.addCellHandler(CreativeStarSignalDiskHandler.INSTANCE);
            // Both mods must be loaded before the integration registers. If either one is absent,
            // the integration's code is never reached.
            if (ModList.get().isLoaded("neoecoae") && ModList.get().isLoaded("extendedae")) OmniEcoIntegration.register();
        });
    }

    private static void registerKeyTypes(RegisterEvent event) {
        // RegisterEvent fires once for each registry. Checking for the block registry makes the
        // key type register exactly once, during that registry's event.
        if (event.getRegistryKey().equals(Registries.BLOCK)) AEKeyTypes.register(StarSignalKeyType.INSTANCE);
    }

    /** Lets ME cables find the grid nodes of the mod's networked machines. */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The power interface's block entity is itself the grid node host, on every side.
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, HighEnergyLabContent.POWER_INTERFACE_BE.get(), (inlet, side) -> inlet);
        // The engine's core, casing and ports all lead to the core's node once it is formed.
        event.registerBlock(AECapabilities.IN_WORLD_GRID_NODE_HOST, (level, pos, state, blockEntity, side) -> StarComputationInteraction.gridHost(level, pos),
                ModContent.STAR_COMPUTATION_ENGINE_CORE.get(), ModContent.STAR_COMPUTATION_ENGINE_CASING.get(), ModContent.STAR_COMPUTATION_OBSERVATION_PORT.get());
        for (var type : List.of(WirelessContent.HUB_BE, BuildingContent.ASSEMBLER_BE, ModContent.MOLECULAR_CENTER_CONTROLLER_BE,
                ModContent.MATTER_FABRICATION_CONTROLLER_BE, ModContent.OMNI_COMPUTATION_CORE_BE, ModContent.MOLECULAR_MANIPULATOR_BE,
                ModContent.MOLECULAR_AUTO_CRAFTER_BE, ModContent.ASSEMBLER_MATRIX_MOLECULAR_CORE_BE, SingularityContent.SINGULARITY_BE,
                StarSeaCalculationContent.BLOCK_ENTITY)) {
            // The cast assumes every block entity type in the list implements
            // IInWorldGridNodeHost. The host is returned whatever side is queried.
            event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, type.get(), (machine, side) -> (IInWorldGridNodeHost) machine);
        }
    }

    /**
     * Builds an id in the mod's namespace: id("core") gives molecularmanipulator:core.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
