// Stand-in for AE2's CableBusBlockEntity: the block entity of a cable bus, holding parts by side.
package appeng.blockentity.networking;

import java.util.HashMap;
import java.util.Map;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.parts.AEBasePart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CableBusBlockEntity extends BlockEntity implements IPartHost {
    private final Map<Direction, IPart> parts = new HashMap<>();

    public CableBusBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Mounts a part on a side (null is the center), or removes it when part is null. */
    public void setPart(@Nullable Direction side, @Nullable IPart part) {
        if (part == null) {
            parts.remove(side);
            return;
        }
        // Mounting only records the part here; AE2's cable bus also adds a placed part to the
        // world and updates its neighbours.
        parts.put(side, part);
        if (part instanceof AEBasePart basePart) basePart.setPartHostInfo(side, this, this);
    }

    @Override
    @Nullable
    public IPart getPart(@Nullable Direction side) {
        return parts.get(side);
    }
}
