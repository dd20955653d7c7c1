// Stand-in for AE2's IPartHost: a block holding parts by side (null is the center).
package appeng.api.parts;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IPartHost {
    @Nullable
    IPart getPart(@Nullable Direction side);
}
