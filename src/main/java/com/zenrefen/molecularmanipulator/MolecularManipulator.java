package com.zenrefen.molecularmanipulator;

import appeng.api.stacks.AEKeyTypes;

import com.zenrefen.molecularmanipulator.ae2.StarSignalKeyType;
import com.zenrefen.molecularmanipulator.client.MolecularManipulatorClient;
import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.network.LanternPayloads;
import com.zenrefen.molecularmanipulator.network.SingularityCollectionPayload;
import com.zenrefen.molecularmanipulator.network.WarpScreenPayload;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;
import com.zenrefen.molecularmanipulator.registry.SingularityContent;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

@Mod(MolecularManipulator.MOD_ID)
public final class MolecularManipulator {
    public static final String MOD_ID = "molecularmanipulator";

    public MolecularManipulator(IEventBus modBus, ModContainer container) {
        SingularityContent.init();
        SimulationLanternContent.init();
        ModContent.register(modBus);
        ModConfig.register(container);
        // DetachedSignalTimePayload subscribes itself on the mod bus.
        modBus.addListener(WarpScreenPayload::register);
        modBus.addListener(SingularityCollectionPayload::register);
        modBus.addListener(LanternPayloads::register);
        modBus.addListener(MolecularManipulator::commonSetup);
        if (FMLEnvironment.dist.isClient()) MolecularManipulatorClient.init(modBus);
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            ModContent.bind();
            SingularityContent.bind();
            AEKeyTypes.register(StarSignalKeyType.INSTANCE);
        });
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
