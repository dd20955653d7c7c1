// Stand-in for AE2's PushDirection: the side a pattern provider pushes to, or all sides.
package appeng.block.crafting;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

public enum PushDirection implements StringRepresentable {
    DOWN(Direction.DOWN), UP(Direction.UP), NORTH(Direction.NORTH), SOUTH(Direction.SOUTH), WEST(Direction.WEST),
    EAST(Direction.EAST), ALL(null);

    @Nullable
    private final Direction direction;

    PushDirection(@Nullable Direction direction) {
        this.direction = direction;
    }

    @Nullable
    public Direction getDirection() {
        return direction;
    }

    public static PushDirection fromDirection(@Nullable Direction direction) {
        for (PushDirection push : values()) {
            if (push.direction == direction) return push;
        }
        return ALL;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
