/*
 * Describes a fixed 3x3x3 shell around a core block as offsets paired with their required
 * materials, and checks it in the world through a caller-supplied reader. The member list is built
 * once by testing every offset in the cube with materialAt; the centre is skipped, leaving 26
 * members, 4 of them observation ports. scan returns at the first mismatched block but only
 * remembers the first unloaded one, so a mismatch found later still takes precedence over an
 * earlier unloaded position.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * 3x3x3 shell around the orrery core: observation ports on the four side faces
 * of the middle layer, casing everywhere else.
 */
public final class StarOrreryCoreStructure {
    public enum Material { CASING, OBSERVATION_PORT }
    public enum Probe { MATCH, OTHER, UNLOADED }
    public record Member(BlockPos offset, Material material) {}
    /**
     * complete is true only when every member matched; resolved is false when an unloaded member
     * left the result undecided.
     */
    public record Scan(boolean complete, boolean resolved,
                       @Nullable BlockPos problem, @Nullable Material expected) {}

    private static final List<Member> MEMBERS = create();

    private StarOrreryCoreStructure() {}

    private static List<Member> create() {
        var members = new ArrayList<Member>();
        for (int y = -1; y <= 1; ++y) {
            for (int x = -1; x <= 1; ++x) {
                for (int z = -1; z <= 1; ++z) {
                    BlockPos offset = new BlockPos(x, y, z);
                    var material = materialAt(offset);
                    if (material != null) members.add(new Member(offset, material));
                }
            }
        }
        return List.copyOf(members);
    }

    public static List<Member> members() { return MEMBERS; }

    @Nullable
    public static Material materialAt(BlockPos offset) {
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        if (x < -1 || x > 1 || y < -1 || y > 1 || z < -1 || z > 1
                || offset.equals(BlockPos.ZERO)) return null;
        // Example: (1,0,0) is a port, while (1,0,1) and (0,1,0) are casing.
        return y == 0 && Math.abs(x) + Math.abs(z) == 1
                ? Material.OBSERVATION_PORT : Material.CASING;
    }

    public static Scan scan(BlockPos core, BiFunction<BlockPos, Material, Probe> reader) {
        BlockPos unloaded = null;
        Material expected = null;
        for (var member : MEMBERS) {
            BlockPos pos = core.offset(member.offset());
            var probe = reader.apply(pos, member.material());
            // A wrong block gives a definite answer, so resolved is true even if some members were
            // unloaded earlier.
            if (probe == Probe.OTHER) return new Scan(false, true, pos, member.material());
            if (probe == Probe.UNLOADED && unloaded == null) {
                unloaded = pos;
                expected = member.material();
            }
        }
        // When a member is unloaded, complete and resolved are both false, and problem is the
        // first unloaded position in member order (y, then x, then z).
        return new Scan(unloaded == null, unloaded == null, unloaded, expected);
    }
}
