// Stand-in for Minecraft's Mirror: reflections across the vertical planes.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"),
    LEFT_RIGHT("left_right"),
    FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) {
        this.id = id;
    }

    public Direction mirror(Direction facing) {
        if (this == FRONT_BACK && facing.getAxis() == Direction.Axis.X) return facing.getOpposite();
        if (this == LEFT_RIGHT && facing.getAxis() == Direction.Axis.Z) return facing.getOpposite();
        return facing;
    }

    public Rotation getRotation(Direction facing) {
        Direction.Axis axis = facing.getAxis();
        return (this == LEFT_RIGHT && axis == Direction.Axis.Z) || (this == FRONT_BACK && axis == Direction.Axis.X)
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public int mirror(int rotation, int positionCount) {
        int half = positionCount / 2;
        int value = rotation > half ? rotation - positionCount : rotation;
        return switch (this) {
            case LEFT_RIGHT -> (half - value + positionCount) % positionCount;
            case FRONT_BACK -> (positionCount - value) % positionCount;
            default -> rotation;
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
