// Stand-in for AE2's MolecularAssemblerBlock: the molecular assembler, which crafts the patterns pushed into it.
package appeng.block.crafting;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.crafting.MolecularAssemblerBlockEntity;

import net.minecraft.world.level.block.SoundType;

public class MolecularAssemblerBlock extends AEBaseEntityBlock<MolecularAssemblerBlockEntity> {
    public MolecularAssemblerBlock() {
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
    }
}
