// Stand-in for AE2's AEBlocks: the AE2 blocks a player needs beside the mod's machines, registered with their items under the ae2 namespace.
package appeng.core.definitions;

import appeng.block.crafting.MolecularAssemblerBlock;
import appeng.block.crafting.PatternProviderBlock;
import appeng.block.storage.DriveBlock;
import appeng.block.storage.MEChestBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class AEBlocks {
    public static final DriveBlock DRIVE = block("drive", new DriveBlock());
    public static final appeng.block.misc.InscriberBlock INSCRIBER = block("inscriber", new appeng.block.misc.InscriberBlock());
    public static final MEChestBlock CHEST = block("chest", new MEChestBlock());
    public static final PatternProviderBlock PATTERN_PROVIDER = block("pattern_provider", new PatternProviderBlock());
    public static final MolecularAssemblerBlock MOLECULAR_ASSEMBLER = block("molecular_assembler", new MolecularAssemblerBlock());

    private AEBlocks() {
    }

    private static <T extends Block> T block(String name, T block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ae2", name);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        // This stub gives each block a plain BlockItem; AE2 uses its own block item classes.
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
