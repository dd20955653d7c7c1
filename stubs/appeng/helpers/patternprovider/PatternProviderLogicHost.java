// Stand-in for AE2's PatternProviderLogicHost: a pattern provider, and the sides it pushes to.
package appeng.helpers.patternprovider;

import java.util.Set;

import net.minecraft.core.Direction;

public interface PatternProviderLogicHost {
    Set<Direction> getTargets();
}
