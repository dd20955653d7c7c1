/*
 * Describes a fixed foundation below the core as offsets relative to the core, spanning layers -37
 * to -34 within radius 18, and a wider set of restoration offsets. The members are found by
 * testing every position in that box with materialAt. position turns each offset by the facing
 * through StarOrreryLayout before adding it to the core, and scan walks the members in order the
 * same way the core-shell scan does. The chunk helpers map the member and restoration offsets onto
 * the chunks they occupy.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Foundation below the orrery core. The floor layer holds two rings joined by
 * cross-shaped bridges; the layers above hold a collar around the open central
 * well and, one layer above the floor, an outer dial. Trim marks the ring edges,
 * the bridge axes and the outer edges of collar and dial.
 */
public final class StarOrreryFoundation {
    /**
     * The layers run from -37 to -34 inclusive, four in total; the floor is the lowest of them.
     */
    public static final int FLOOR_Y = -37;
    public static final int TOP_Y = -34;
    public static final int OUTER_RADIUS = 18;
    public static final int WELL_RADIUS = 5;

    public enum Material { PLINTH, TRIM }
    public enum Probe { MATCH, OTHER, UNLOADED }
    public record Member(BlockPos offset, Material material) {}
    public record Scan(boolean complete, boolean resolved,
                       BlockPos problem, Material expected) {}

    private static final List<Member> MEMBERS = create();
    private static final List<BlockPos> RESTORATION_OFFSETS = createRestorationOffsets();

    private StarOrreryFoundation() {}

    private static List<Member> create() {
        var members = new ArrayList<Member>();
        for (int y = FLOOR_Y; y <= TOP_Y; ++y) {
            for (int x = -OUTER_RADIUS; x <= OUTER_RADIUS; ++x) {
                for (int z = -OUTER_RADIUS; z <= OUTER_RADIUS; ++z) {
                    BlockPos offset = new BlockPos(x, y, z);
                    var material = materialAt(offset);
                    if (material != null) members.add(new Member(offset, material));
                }
            }
        }
        return List.copyOf(members);
    }

    @Nullable
    public static Material materialAt(BlockPos offset) {
        int y = offset.getY();
        int x = offset.getX();
        int z = offset.getZ();
        // The long casts make Math.abs of Integer.MIN_VALUE positive, so that value is rejected
        // instead of passing as negative.
        if (y < FLOOR_Y || y > TOP_Y
                || Math.abs((long) x) > OUTER_RADIUS || Math.abs((long) z) > OUTER_RADIUS) return null;
        // Squared distances are compared against squared radii, so no square root is needed.
        int square = x * x + z * z;
        // Every layer leaves the well empty: any square of 25 or less holds nothing.
        if (square <= WELL_RADIUS * WELL_RADIUS) return null;
        if (y == FLOOR_Y) {
            // The inner ring covers squares 50 to 100 and the outer ring covers 226 to 324.
            boolean ring = square > 49 && square <= 100 || square > 225 && square <= 324;
            // The bridges form a cross three blocks wide along both axes, reaching out to radius
            // 18.
            boolean bridge = square <= OUTER_RADIUS * OUTER_RADIUS
                    && (Math.abs(x) <= 1 || Math.abs(z) <= 1);
            if (!ring && !bridge) return null;
            // Example: (0,12) has square 144, lies outside both rings and is bridge trim because x
            // is 0, while (1,12) is bridge plinth.
            return square > 81 && square <= 100 || square > 289 && square <= OUTER_RADIUS * OUTER_RADIUS
                    || x == 0 || z == 0 ? Material.TRIM : Material.PLINTH;
        }

        // The collar occupies every layer above the floor at squares 26 to 49, with trim at 37 to
        // 49; the dial occupies layer -36 only at squares 145 to 196, with trim at 170 to 196.
        boolean collar = square <= 49;
        boolean dial = y == FLOOR_Y + 1 && square > 144 && square <= 196;
        if (!collar && !dial) return null;
        return (collar && square > 36) || (dial && square > 169)
                ? Material.TRIM : Material.PLINTH;
    }

    private static List<BlockPos> createRestorationOffsets() {
        var offsets = new LinkedHashSet<BlockPos>();
        // Six disc layers from one below the floor upward, narrowing every two
        // layers; the top two keep the central well open.
        for (int layer = 0; layer < 6; ++layer) {
            // The radii are 30, 30, 24, 24, 18 and 18 for layers y = -38 through -33; the two
            // radius-18 layers skip the well.
            int radius = 30 - (layer / 2) * 6;
            for (int x = -radius; x <= radius; ++x) {
                for (int z = -radius; z <= radius; ++z) {
                    int square = x * x + z * z;
                    if (square > radius * radius || (layer >= 4 && square <= WELL_RADIUS * WELL_RADIUS)) continue;
                    offsets.add(new BlockPos(x, FLOOR_Y - 1 + layer, z));
                }
            }
        }
        // Every member is added explicitly, so coverage does not depend on the disc radii; the
        // LinkedHashSet drops duplicates and keeps the disc-first order.
        for (var member : MEMBERS) offsets.add(member.offset());
        return List.copyOf(offsets);
    }

    /**
     * Offsets covered when restoring the foundation area, including every
     * foundation member.
     */
    public static List<BlockPos> restorationOffsets() { return RESTORATION_OFFSETS; }

    public static List<Member> members() { return MEMBERS; }

    public static BlockPos position(BlockPos core, Direction facing, Member member) {
        return core.offset(member.offset().rotate(StarOrreryLayout.rotationFor(facing)));
    }

    public static Scan scan(BlockPos core, Direction facing,
                            BiFunction<BlockPos, Material, Probe> reader) {
        BlockPos unloaded = null;
        Material expected = null;
        for (var member : MEMBERS) {
            BlockPos pos = position(core, facing, member);
            var probe = reader.apply(pos, member.material());
            if (probe == Probe.OTHER) return new Scan(false, true, pos, member.material());
            if (probe == Probe.UNLOADED && unloaded == null) {
                unloaded = pos;
                expected = member.material();
            }
        }
        return new Scan(unloaded == null, unloaded == null, unloaded, expected);
    }

    /**
     * materialAt depends only on x²+z², |x|, |z| and whether x or z is zero, so the footprint is
     * unchanged by quarter turns about the vertical axis and the unrotated offsets touch the same
     * chunks.
     */
    public static Set<ChunkPos> chunksFor(BlockPos core) {
        var chunks = new HashSet<ChunkPos>();
        for (var member : MEMBERS) chunks.add(new ChunkPos(core.offset(member.offset())));
        return Set.copyOf(chunks);
    }

    /**
     * The discs are circles centred on the core, so these chunks likewise do not depend on the
     * facing.
     */
    public static Set<ChunkPos> restorationChunksFor(BlockPos core) {
        var chunks = new HashSet<ChunkPos>();
        for (var offset : RESTORATION_OFFSETS) chunks.add(new ChunkPos(core.offset(offset)));
        return Set.copyOf(chunks);
    }
}
