// Stand-in for AE2's AEBlockEntities: the block entity types of AE2's blocks, bound to their blocks, and the grid-node and storage capabilities AE2 gives them.
package appeng.core.definitions;

import java.util.Set;

import appeng.api.AECapabilities;
import appeng.blockentity.crafting.MolecularAssemblerBlockEntity;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.blockentity.storage.MEChestBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class AEBlockEntities {
    public static final BlockEntityType<DriveBlockEntity> DRIVE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("ae2", "drive"), new BlockEntityType<>(DriveBlockEntity::new, Set.of(AEBlocks.DRIVE), null));
    public static final BlockEntityType<MEChestBlockEntity> CHEST = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("ae2", "chest"),
            new BlockEntityType<>((pos, state) -> new MEChestBlockEntity(AEBlockEntities.CHEST, pos, state), Set.of(AEBlocks.CHEST), null));
    public static final BlockEntityType<PatternProviderBlockEntity> PATTERN_PROVIDER = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("ae2", "pattern_provider"),
            new BlockEntityType<>(PatternProviderBlockEntity::new, Set.of(AEBlocks.PATTERN_PROVIDER), null));
    public static final BlockEntityType<MolecularAssemblerBlockEntity> MOLECULAR_ASSEMBLER = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("ae2", "molecular_assembler"), new BlockEntityType<>(
                    (pos, state) -> new MolecularAssemblerBlockEntity(AEBlockEntities.MOLECULAR_ASSEMBLER, pos, state), Set.of(AEBlocks.MOLECULAR_ASSEMBLER), null));

    public static final BlockEntityType<appeng.blockentity.misc.InscriberBlockEntity> INSCRIBER = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("ae2", "inscriber"), new BlockEntityType<>(appeng.blockentity.misc.InscriberBlockEntity::new, Set.of(AEBlocks.INSCRIBER), null));

    static {
        AEBlocks.DRIVE.setBlockEntity(DriveBlockEntity.class, DRIVE, null, null);
        AEBlocks.INSCRIBER.setBlockEntity(appeng.blockentity.misc.InscriberBlockEntity.class, INSCRIBER, null, null);
        AEBlocks.PATTERN_PROVIDER.setBlockEntity(PatternProviderBlockEntity.class, PATTERN_PROVIDER, null, null);
        AEBlocks.MOLECULAR_ASSEMBLER.setBlockEntity(MolecularAssemblerBlockEntity.class, MOLECULAR_ASSEMBLER, null, null);
    }

    private AEBlockEntities() {
    }

    /** AE2's own listener: cables and machines beside a drive find its grid node. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, DRIVE, (drive, context) -> drive);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, INSCRIBER, (inscriber, context) -> inscriber);
        // The chest and molecular assembler get no grid-node capability here, though in AE2 both
        // are in-world grid node hosts.
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, PATTERN_PROVIDER, (provider, context) -> provider);
        // The chest offers its cell's storage to whatever touches it.
        event.registerBlockEntity(AECapabilities.ME_STORAGE, CHEST, (chest, side) -> chest.getCellInventory(0));
    }
}
