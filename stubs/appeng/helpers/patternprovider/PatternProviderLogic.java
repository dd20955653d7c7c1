// Stand-in for AE2's PatternProviderLogic: a pattern provider's pushing, here to a molecular assembler on one of its target sides.
package appeng.helpers.patternprovider;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.MolecularAssemblerBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PatternProviderLogic {
    private final PatternProviderLogicHost host;

    public PatternProviderLogic(PatternProviderLogicHost host) {
        this.host = host;
    }

    public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs) {
        BlockEntity provider = host.getBlockEntity();
        for (Direction side : host.getTargets()) {
            if (provider.getLevel().getBlockEntity(provider.getBlockPos().relative(side)) instanceof MolecularAssemblerBlockEntity assembler
                    && assembler.pushPattern(pattern, inputs, side.getOpposite())) {
                return true;
            }
        }
        return false;
    }
}
