// Stand-in for AE2's PatternProviderLogic: a pattern provider's patterns and its pushing, here to a molecular assembler on one of its target sides.
package appeng.helpers.patternprovider;

import java.util.ArrayList;
import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.MolecularAssemblerBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PatternProviderLogic implements ICraftingProvider {
    private final List<IPatternDetails> patterns = new ArrayList<>();
    private final PatternProviderLogicHost host;

    public PatternProviderLogic(PatternProviderLogicHost host) {
        this.host = host;
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return patterns;
    }

    @Override
    public boolean isBusy() {
        // Always false in this stub, while AE2's provider reports busy while inputs it has not yet
        // sent are waiting.
        return false;
    }

    @Override
    public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs) {
        BlockEntity provider = host.getBlockEntity();
        for (Direction side : host.getTargets()) {
            // Only molecular assemblers take patterns in this stub; AE2 also pushes the inputs
            // into other adjacent inventories.
            if (provider.getLevel().getBlockEntity(provider.getBlockPos().relative(side)) instanceof MolecularAssemblerBlockEntity assembler
                    && assembler.pushPattern(pattern, inputs, side.getOpposite())) {
                return true;
            }
        }
        return false;
    }
}
