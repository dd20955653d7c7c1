// Stand-in for AE2's PatternProviderLogicHost: a pattern provider, and the sides it pushes to.
package appeng.helpers.patternprovider;

import java.util.Set;

import net.minecraft.core.Direction;

public interface PatternProviderLogicHost {
    Set<Direction> getTargets();

    /** The block entity of the provider, or of the part host it sits on. */
    net.minecraft.world.level.block.entity.BlockEntity getBlockEntity();
}
