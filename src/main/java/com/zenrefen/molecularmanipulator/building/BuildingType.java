/*
 * Lists the kinds of folded building, maps stored ids and controller block entities to those
 * kinds, and builds for some kinds a template of block states at offsets from the controller with
 * everything facing north. template() is built lazily once per constant and cached; materials()
 * counts construction items from it. rotation() and rotateState() turn that north-relative data
 * toward another facing. template() succeeds for exactly the types in orderable(); the engine, L0
 * and L4–L9 throw, so those only come from sealed archives.
 */
package com.zenrefen.molecularmanipulator.building;

import appeng.api.stacks.AEItemKey;
import appeng.block.crafting.PatternProviderBlock;
import appeng.block.crafting.PushDirection;

import com.zenrefen.molecularmanipulator.block.StarComputationEngineCoreBlock;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationStructure;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterStructure;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationStructure;
import com.zenrefen.molecularmanipulator.blockentity.SingularityBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.SingularityStructure;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryCoreStructure;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryFoundation;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Each id is the string stored as "type" in package data and used in the translation key.
 */
public enum BuildingType {
    FABRICATION_WELL("fabrication_well"),
    SEQUENCE_ARRAY("sequence_array"),
    OMNI_COMPUTATION("omni_computation"),
    EVENT_HORIZON_SINGULARITY("event_horizon_singularity"),
    STAR_COMPUTATION_ENGINE("star_computation_engine"),
    STAR_ORRERY_L0("star_orrery_l0", 0),
    STAR_ORRERY_L1("star_orrery_l1", 1),
    STAR_ORRERY_L2("star_orrery_l2", 2),
    STAR_ORRERY_L3("star_orrery_l3", 3),
    STAR_ORRERY_L4("star_orrery_l4", 4),
    STAR_ORRERY_L5("star_orrery_l5", 5),
    STAR_ORRERY_L6("star_orrery_l6", 6),
    STAR_ORRERY_L7("star_orrery_l7", 7),
    STAR_ORRERY_L8("star_orrery_l8", 8),
    STAR_ORRERY_L9("star_orrery_l9", 9);

    /**
     * Written into every fresh package as "template".
     */
    public static final int TEMPLATE_VERSION = 1;
    public final String id;
    private final int orreryLevel;
    /**
     * Cached result of template(): null until the first call, which the synchronized method fills
     * once.
     */
    private List<BuildingArchiveStore.Entry> template;
    /**
     * Types without a level get orrery level 0.
     */
    BuildingType(String id) { this(id, 0); }
    BuildingType(String id, int orreryLevel) { this.id = id; this.orreryLevel = orreryLevel; }
    public String translationKey() { return "building.molecularmanipulator." + id; }

    private static final List<BuildingType> ORDERABLE = List.of(
            FABRICATION_WELL, SEQUENCE_ARRAY, OMNI_COMPUTATION,
            EVENT_HORIZON_SINGULARITY, STAR_ORRERY_L1, STAR_ORRERY_L2, STAR_ORRERY_L3);

    /** Only these shapes can be ordered; the other types require a sealed archive. */
    public static List<BuildingType> orderable() { return ORDERABLE; }
    public int orreryLevel() { return orreryLevel; }
    /**
     * L0 has level 0 like the non-orrery types, so it is matched by identity; the other orrery
     * types have levels 1–9.
     */
    public boolean isStarOrrery() { return this == STAR_ORRERY_L0
            || orreryLevel > 0; }
    /**
     * Maps a lit-ring count to its orrery type, e.g. 3 → STAR_ORRERY_L3; any value outside 0–9
     * throws.
     */
    public static BuildingType starOrrery(int level) {
        return switch (level) {
            case 0 -> STAR_ORRERY_L0;
            case 1 -> STAR_ORRERY_L1;
            case 2 -> STAR_ORRERY_L2;
            case 3 -> STAR_ORRERY_L3;
            case 4 -> STAR_ORRERY_L4;
            case 5 -> STAR_ORRERY_L5;
            case 6 -> STAR_ORRERY_L6;
            case 7 -> STAR_ORRERY_L7;
            case 8 -> STAR_ORRERY_L8;
            case 9 -> STAR_ORRERY_L9;
            default -> throw new IllegalArgumentException(
                    "Star orrery level must be L0-L9: " + level);
        };
    }
    /**
     * A linear scan of all constants; an unknown id, including an empty string, throws.
     */
    public static BuildingType byId(String id) {
        return Arrays.stream(values()).filter(type -> type.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown folded building: " + id));
    }

    /**
     * Single-block omni and singularity controllers are not buildings and fall through to null, as
     * does any other block entity. A star engine core in orrery mode picks its type from its lit
     * rings, so 2 lit rings give STAR_ORRERY_L2.
     */
    public static BuildingType forController(BlockEntity block) {
        if (block instanceof MatterFabricationBlockEntity) {
            return FABRICATION_WELL;
        }
        if (block instanceof MolecularCenterBlockEntity) {
            return SEQUENCE_ARRAY;
        }
        if (block instanceof OmniComputationCoreBlockEntity core
                && !core.isSingleBlock()) return OMNI_COMPUTATION;
        if (block instanceof SingularityBlockEntity singularity && !singularity.isSingleBlock()) {
            return EVENT_HORIZON_SINGULARITY;
        }
        if (block instanceof StarComputationEngineCoreBlockEntity core) {
            return core.isStarOrrery() ? starOrrery(core.getLitRings()) : STAR_COMPUTATION_ENGINE;
        }
        return null;
    }

    /**
     * Entries are keyed by offset, so a later put at the same offset replaces the earlier one; the
     * map is then sorted into the cached list.
     */
    public synchronized List<BuildingArchiveStore.Entry> template() {
        if (template != null) return template;
        LinkedHashMap<BlockPos, BuildingArchiveStore.Entry> result = new LinkedHashMap<>();
        switch (this) {
            case FABRICATION_WELL -> {
                for (var part : MatterFabricationStructure.parts()) {
                    put(result, MatterFabricationStructure.worldPos(BlockPos.ZERO, Direction.NORTH, part),
                            MatterFabricationStructure.partState(part.type()));
                }
            }
            case SEQUENCE_ARRAY -> {
                for (var part : MolecularCenterStructure.parts()) {
                    BlockPos pos = MolecularCenterStructure.worldPos(BlockPos.ZERO, Direction.NORTH, part);
                    // The part at the origin is the controller, so it gets the controller's
                    // default state instead of a part state.
                    put(result, pos, pos.equals(BlockPos.ZERO)
                            ? ModContent.MOLECULAR_CENTER_CONTROLLER.get().defaultBlockState()
                            : MolecularCenterStructure.partState(part.partType()));
                }
            }
            case OMNI_COMPUTATION -> {
                for (var part : OmniComputationStructure.parts()) {
                    put(result, OmniComputationStructure.worldPos(BlockPos.ZERO, Direction.NORTH, part),
                            OmniComputationStructure.block(part.type()).defaultBlockState());
                }
            }
            case EVENT_HORIZON_SINGULARITY -> {
                for (var part : SingularityStructure.parts()) {
                    BlockPos pos = SingularityStructure.worldPos(BlockPos.ZERO, Direction.NORTH, part);
                    // This bypasses put(), so the state from SingularityStructure keeps its own
                    // facing instead of being forced to north.
                    result.put(pos, new BuildingArchiveStore.Entry(pos,
                            SingularityStructure.state(part, Direction.NORTH), null));
                }
                // Cells the structure requires to be empty.
                for (BlockPos local : SingularityStructure.requiredAir()) {
                    // The air cells go through put() after the parts, so one at a part's offset
                    // would replace it; materials() skips air entries.
                    put(result, SingularityStructure.worldPos(BlockPos.ZERO, Direction.NORTH, local),
                            Blocks.AIR.defaultBlockState());
                }
            }
            // These types have no buildable shape; anything that calls template() or materials()
            // on them gets this exception.
            case STAR_COMPUTATION_ENGINE, STAR_ORRERY_L0, STAR_ORRERY_L4, STAR_ORRERY_L5,
                    STAR_ORRERY_L6, STAR_ORRERY_L7, STAR_ORRERY_L8, STAR_ORRERY_L9 -> {
                throw new IllegalStateException(
                        "This building identity requires a sealed archive; order a star orrery"
                                + " L1-L3 package for construction");
            }
            case STAR_ORRERY_L1, STAR_ORRERY_L2, STAR_ORRERY_L3 -> {
                for (var member : StarOrreryCoreStructure.members()) {
                    Block block = member.material() == StarOrreryCoreStructure.Material.CASING
                            ? ModContent.STAR_COMPUTATION_ENGINE_CASING.get()
                            : ModContent.STAR_COMPUTATION_OBSERVATION_PORT.get();
                    put(result, member.offset(), block.defaultBlockState());
                }
                for (var member : StarOrreryFoundation.members()) {
                    var block = member.material() == StarOrreryFoundation.Material.PLINTH
                            ? ModContent.STAR_ORRERY_ENGRAVED_PLINTH.get()
                            : ModContent.STAR_ORRERY_GILDED_PLINTH.get();
                    put(result, member.offset(), block.defaultBlockState());
                }
                // One ring per level, so L3 places rings 0, 1 and 2; tierOf picks the anchor
                // block, and any tier above 1 uses the terminal anchor.
                for (int ring = 0; ring < orreryLevel; ring++) {
                    var anchor = switch (StarOrreryLayout.tierOf(ring)) {
                        case 0 -> ModContent.REFERENCE_STAR_POSITION_ANCHOR.get();
                        case 1 -> ModContent.QUANTUM_STAR_POSITION_ANCHOR.get();
                        default -> ModContent.TERMINAL_STAR_POSITION_ANCHOR.get();
                    };
                    for (int slot = 0; slot < StarOrreryLayout.slotCount(ring); slot++) {
                        put(result, StarOrreryLayout.offset(Direction.NORTH, ring, slot),
                                anchor.defaultBlockState());
                    }
                }
                // The core goes in last at the origin, so it replaces any core or foundation
                // member there, with STAR_ORRERY set to true.
                put(result, BlockPos.ZERO, ModContent.STAR_COMPUTATION_ENGINE_CORE.get()
                        .defaultBlockState()
                        .setValue(StarComputationEngineCoreBlock.STAR_ORRERY, true));
            }
        }
        // The origin entry sorts last and the rest by y, then x, then z, so lower layers come
        // first and the controller follows every other block. Stream.toList() returns an
        // unmodifiable list, which is what gets cached.
        template = result.values().stream().sorted(Comparator
                .comparingInt((BuildingArchiveStore.Entry e) -> e.offset().equals(BlockPos.ZERO) ? 1 : 0)
                .thenComparingInt(e -> e.offset().getY())
                .thenComparingInt(e -> e.offset().getX())
                .thenComparingInt(e -> e.offset().getZ())).toList();
        return template;
    }

    private static void put(Map<BlockPos, BuildingArchiveStore.Entry> out, BlockPos pos,
                            BlockState state) {
        // Any block with a horizontal FACING is turned north, matching the north-relative offsets.
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            state = state.setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
        }
        out.put(pos, new BuildingArchiveStore.Entry(pos, state, null));
    }

    /**
     * Counts one item per non-air template entry, e.g. nine casing entries give casing → 9. A
     * block without an item throws, and addExact throws on overflow; the returned map is
     * unmodifiable and keeps template order.
     */
    public Map<AEItemKey, Long> materials() {
        LinkedHashMap<AEItemKey, Long> result = new LinkedHashMap<>();
        for (BuildingArchiveStore.Entry part : template()) {
            if (part.state().isAir()) continue;
            AEItemKey key = AEItemKey.of(part.state().getBlock().asItem());
            if (key == null || part.state().getBlock().asItem() == Items.AIR) {
                throw new IllegalStateException("No construction item for " + part.state());
            }
            result.merge(key, 1L, Math::addExact);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * North is the template's own facing, so EAST means turning every offset and state clockwise
     * by 90; UP and DOWN throw.
     */
    public static Rotation rotation(Direction facing) {
        return switch (facing) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException("Horizontal facing required");
        };
    }
    /**
     * Blocks without a horizontal FACING count as facing north, i.e. no rotation.
     */
    public static Direction facing(BlockState state) {
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
    }

    /**
     * Rotates a block state, including Direction properties the block's own rotation ignores
     * and the push direction of AE2 pattern providers.
     */
    public static BlockState rotateState(BlockState state, Rotation rotation) {
        if (rotation == Rotation.NONE) return state;
        BlockState result = state.rotate(rotation);
        // Block states are shared instances per property combination, so an unchanged identity
        // means the block's own rotate() did nothing.
        if (result == state) {
            // The block did not rotate itself; rotate every Direction property that accepts the new value.
            for (Property<?> property : state.getProperties()) {
                if (property.getValueClass() != Direction.class) continue;
                @SuppressWarnings("unchecked")
                Property<Direction> direction = (Property<Direction>) property;
                Direction old = state.getValue(direction);
                Direction next = rotation.rotate(old);
                // A rotated value the property does not allow is left as it was.
                if (direction.getPossibleValues().contains(next)) result = result.setValue(direction, next);
            }
        }
        // Pattern providers keep their push direction in a separate property; rotate it when set.
        if (state.hasProperty(PatternProviderBlock.PUSH_DIRECTION)) {
            var push = state.getValue(PatternProviderBlock.PUSH_DIRECTION);
            // With no push direction set there is nothing to rotate, and the property stays as it
            // is.
            if (push.getDirection() != null) {
                result = result.setValue(PatternProviderBlock.PUSH_DIRECTION,
                        PushDirection.fromDirection(rotation.rotate(push.getDirection())));
            }
        }
        return result;
    }
}
