// Stand-in for Minecraft's BooleanOp: how two shapes combine.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp OR = (first, second) -> first || second;
    BooleanOp AND = (first, second) -> first && second;
    BooleanOp ONLY_FIRST = (first, second) -> first && !second;
    BooleanOp NOT_SAME = (first, second) -> first != second;

    boolean apply(boolean first, boolean second);
}
