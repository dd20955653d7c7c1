/*
 * Places the missing Star Orrery anchor blocks for every ring up to a chosen target, paying for
 * them from the player's inventory and the core's ME network. preview and plan read each socket
 * into a Socket state, count placed and required anchors per tier in SocketCounts, and price each
 * tier against a simulated stock lookup. assemble repeats that inspection and rejects blocked
 * sockets or short stock before anything changes. It then withdraws materials, places blocks with
 * snapshots, posts place events and re-checks every socket. Any failure rolls back the blocks in
 * reverse order and refunds the withdrawals, sending any leftovers to the player.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.me.helpers.MachineSource;
import appeng.me.helpers.PlayerSource;

import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.integration.ae2.LiveStorageListing;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntToLongFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/** Places the missing Star Orrery anchors up to a selected ring, paid from the player and the ME network. */
public final class StarOrreryAutoAssembly {
    /**
     * Required counts every socket of the tier, including filled ones, so the amount still needed
     * is required minus placed.
     */
    public record Supply(int tier, int placed, int required, long available) {}

    /**
     * blocked holds the message key of the first unusable socket, or null when every socket is
     * filled or empty.
     */
    public record Plan(List<Supply> supplies, @Nullable String blocked) {
        public Plan {
            supplies = List.copyOf(supplies);
        }

        @Nullable
        public String blocked() {
            return blocked;
        }
    }

    /** Identity of a declared socket. The tier is derived from its ring. */
    record Slot(BlockPos pos, int ring) {
        /**
         * The tier is derived from the ring and indexes the three-slot arrays in SocketCounts, so
         * StarOrreryRings.tierOf must return 0, 1 or 2.
         */
        int tier() {
            return StarOrreryRings.tierOf(ring);
        }
    }

    /** Player/ownership-aware observation of one socket. */
    enum Socket {
        /**
         * MATCH means the correct anchor is already there, AIR means the socket is empty and may
         * be filled, and the other states map to the keys in blocked().
         */
        MATCH,
        AIR,
        SPACE,
        CHUNKS,
        PERMISSION
    }

    /** Plan from one read of the sockets plus the empty sockets still to fill. */
    record Inspection(Plan plan, List<Slot> missing) {
        Inspection {
            missing = List.copyOf(missing);
        }
    }

    private StarOrreryAutoAssembly() {}

    /**
     * Builds a fresh preview for a single target, so no cached rings are reused across calls.
     */
    public static Plan plan(StarComputationEngineCoreBlockEntity core, int target, @Nullable ServerPlayer player) {
        return preview(core, player).apply(target);
    }

    /**
     * Builds plans for every target. The sockets of each ring are inspected once, as larger targets
     * extend the previous prefix. Material lookups are memoized by anchor tier.
     */
    public static IntFunction<Plan> preview(StarComputationEngineCoreBlockEntity core, @Nullable ServerPlayer player) {
        // Outside a server level, every target reports anchor_chunks and no socket is read.
        if (!(core.getLevel() instanceof ServerLevel level)) return target -> new Plan(List.of(), "anchor_chunks");
        IntToLongFunction stock = previewStock(core, player);
        Direction facing = core.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // counts and plans are shared by every call of the returned function, so sockets are added
        // cumulatively: plans.get(i) covers rings 0..i. For example, a call for target 3 after
        // target 1 reads only rings 1 and 2.
        SocketCounts counts = new SocketCounts();
        List<Plan> plans = new ArrayList<>(StarOrreryRings.RINGS);
        return target -> {
            // Out-of-range targets return a blocked plan instead of throwing, unlike slots().
            if (target < 1 || target > StarOrreryRings.RINGS) return new Plan(List.of(), "anchor_chunks");
            for (int ring = plans.size(); ring < target; ring++) {
                for (int index = 0; index < StarOrreryRings.slotCount(ring); index++) {
                    Slot slot = new Slot(StarOrreryRings.slot(core.getBlockPos(), facing, ring, index), ring);
                    counts.add(slot, socket(core, level, player, facing, slot));
                }
                plans.add(counts.plan(stock));
            }
            return plans.get(target - 1);
        };
    }

    /**
     * Each tier's stock is read at most once per preview, and only when that tier has a required
     * socket. The sources use the memoized network listing.
     */
    private static IntToLongFunction previewStock(StarComputationEngineCoreBlockEntity core, @Nullable ServerPlayer player) {
        List<MaterialSource> sources = sources(core, player, true);
        HashMap<Integer, Long> counts = new HashMap<>();
        return tier -> counts.computeIfAbsent(tier, t -> available(sources, anchorItem(t)));
    }

    public static @Nullable String assemble(StarComputationEngineCoreBlockEntity core, int target, ServerPlayer player) {
        // The player must be in the core's level, because socket checks and placement both use
        // that level with this player.
        if (!(core.getLevel() instanceof ServerLevel level) || player.level() != level) {
            return "anchor_failed";
        }
        if (target < 1 || target > StarOrreryRings.RINGS) return "anchor_failed";

        // Each socket is checked again right before placing; any failure restores the placed blocks
        // and refunds the withdrawn materials.
        Direction facing = core.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // Inspection uses simulated stock; the real extraction below uses sources built with
        // preview false.
        Inspection inspection = inspect(slots(core.getBlockPos(), facing, target),
                slot -> socket(core, level, player, facing, slot), previewStock(core, player));
        if (inspection.plan().blocked() != null) return inspection.plan().blocked();
        for (Supply supply : inspection.plan().supplies()) {
            // For example, 5 required, 2 placed and 2 available gives 2 < 3, so nothing is
            // withdrawn or placed.
            if (supply.available() < supply.required() - supply.placed()) return "anchor_materials";
        }

        ArrayList<Withdrawal> taken = new ArrayList<>();
        List<MaterialSource> sources = sources(core, player, false);
        for (Supply supply : inspection.plan().supplies()) {
            // A tier that is already complete has demand 0, and withdraw returns true without
            // extracting anything.
            if (!withdraw(sources, anchorItem(supply.tier()), supply.required() - supply.placed(), taken)) {
                // Withdrawals from tiers handled earlier in this loop are returned before the
                // early exit.
                refund(taken, stack -> returnToPlayer(player, stack));
                return "anchor_materials";
            }
        }

        ArrayList<Placed> changed = new ArrayList<>();
        String failed = null;
        for (Slot slot : inspection.missing()) {
            // A socket may have changed since inspection; any state other than AIR, including one
            // that now matches, stops placement with the mapped key.
            Socket current = socket(core, level, player, facing, slot);
            if (current != Socket.AIR) {
                failed = blocked(current);
                break;
            }
            BlockState previous = level.getBlockState(slot.pos());
            BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, slot.pos());
            BlockState expected = StarComputationEngineCoreBlockEntity.starOrreryAnchorFor(slot.ring()).defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, facing);
            // The snapshot is recorded before setBlock, so the rollback also covers this socket if
            // setBlock or a later check fails.
            changed.add(new Placed(slot, snapshot));
            // UPDATE_CLIENTS sends the change to clients without neighbor updates, which are
            // deferred until every block is in place.
            if (!level.setBlock(slot.pos(), expected, Block.UPDATE_CLIENTS)) {
                failed = "anchor_failed";
                break;
            }
            BlockEvent.EntityPlaceEvent event = NeoForge.EVENT_BUS
                    .post(new BlockEvent.EntityPlaceEvent(snapshot, previous, player));
            if (event.isCanceled()) {
                failed = "anchor_permission";
                break;
            }
            // The socket is read again so that a block the probe does not accept as the correct
            // anchor is caught.
            if (socket(core, level, player, facing, slot) != Socket.MATCH) {
                failed = "anchor_failed";
                break;
            }
        }

        if (failed == null) {
            for (Placed placed : changed) {
                level.updateNeighborsAt(placed.slot().pos(),
                        StarComputationEngineCoreBlockEntity.starOrreryAnchorFor(placed.slot().ring()));
            }
            // Neighbor updates may change the placed blocks; check them again before committing.
            for (Slot slot : inspection.missing()) {
                if (socket(core, level, player, facing, slot) != Socket.MATCH) {
                    failed = "anchor_failed";
                    break;
                }
            }
        }
        if (failed != null) {
            // Snapshots are restored newest first, so sockets go back to their prior state in the
            // reverse order of placement.
            for (int index = changed.size() - 1; index >= 0; index--) changed.get(index).snapshot().restore(Block.UPDATE_CLIENTS);
            refund(taken, stack -> returnToPlayer(player, stack));
            return failed;
        }
        // null signals success; every other return is a message key.
        return null;
    }

    private record Placed(Slot slot, BlockSnapshot snapshot) {}

    /**
     * Slots are listed ring by ring from ring 0 and in index order within a ring, so read order
     * and first failure follow the same order as preview.
     */
    static List<Slot> slots(BlockPos core, Direction facing, int target) {
        if (target < 1 || target > StarOrreryRings.RINGS) throw new IllegalArgumentException("Target ring must be 1..9");
        ArrayList<Slot> result = new ArrayList<>();
        for (int ring = 0; ring < target; ring++) {
            for (int index = 0; index < StarOrreryRings.slotCount(ring); index++) {
                result.add(new Slot(StarOrreryRings.slot(core, facing, ring, index), ring));
            }
        }
        return List.copyOf(result);
    }

    /** Reads every socket once, counting them per tier and collecting the empty ones. */
    static Inspection inspect(List<Slot> slots, Function<Slot, Socket> reader, IntToLongFunction available) {
        // SocketCounts keeps only the first blocking socket, so the reported reason depends on the
        // order of the slots list.
        SocketCounts counts = new SocketCounts();
        ArrayList<Slot> missing = new ArrayList<>();
        for (Slot slot : slots) {
            Socket socket = reader.apply(slot);
            counts.add(slot, socket);
            if (socket == Socket.AIR) missing.add(slot);
        }
        return new Inspection(counts.plan(available), missing);
    }

    /** Per-tier placed and required counts plus the first blocking socket. */
    private static final class SocketCounts {
        /**
         * One entry per tier, indexes 0 to 2.
         */
        private final int[] placed = new int[3];
        private final int[] required = new int[3];
        /**
         * null until a socket that is neither MATCH nor AIR is added; later failures never
         * overwrite it.
         */
        private String firstFailure;

        void add(Slot slot, Socket socket) {
            int tier = slot.tier();
            required[tier]++;
            if (socket == Socket.MATCH) placed[tier]++;
            else if (socket != Socket.AIR && firstFailure == null) firstFailure = blocked(socket);
        }

        Plan plan(IntToLongFunction available) {
            ArrayList<Supply> supplies = new ArrayList<>(3);
            for (int tier = 0; tier < required.length; tier++) {
                supplies.add(new Supply(tier, placed[tier], required[tier],
                        required[tier] == 0 ? 0L : available.applyAsLong(tier)));
            }
            return new Plan(supplies, firstFailure);
        }
    }

    private static Socket socket(StarComputationEngineCoreBlockEntity core, ServerLevel level,
                                 @Nullable ServerPlayer player, Direction facing, Slot slot) {
        BlockPos pos = slot.pos();
        // Checks run in a fixed order: bounds and world border, loaded chunk, locks and
        // permissions, foreign ownership, then block contents. The chunk check comes before any
        // block read.
        if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)) return Socket.SPACE;
        if (!level.hasChunkAt(pos)) return Socket.CHUNKS;
        // With a null player, only the lock check applies; the player-specific build, spectator,
        // interaction and use checks are skipped.
        if (BuildingTransfer.locked(level, pos)
                || player != null && (!player.mayBuild() || player.isSpectator()
                || !level.mayInteract(player, pos) || !player.mayUseItemAt(pos, Direction.UP, ItemStack.EMPTY))) {
            return Socket.PERMISSION;
        }
        // A socket claimed by a different core reports SPACE, like an occupied socket.
        if (StarOrreryOwnership.ownedByOther(level, pos, core.getBlockPos())) return Socket.SPACE;
        BlockState state = level.getBlockState(pos);
        if (StarComputationEngineCoreBlockEntity.starOrreryProbe(state,
                StarComputationEngineCoreBlockEntity.starOrreryAnchorFor(slot.ring()),
                facing, slot.ring(), false) == StarOrreryRings.Probe.MATCH) return Socket.MATCH;
        // Only true air with no block entity counts as fillable; any other block is reported as
        // occupied space.
        return state.isAir() && level.getBlockEntity(pos) == null ? Socket.AIR : Socket.SPACE;
    }

    private static String blocked(Socket socket) {
        return switch (socket) {
            case SPACE -> "anchor_space";
            case CHUNKS -> "anchor_chunks";
            case PERMISSION -> "anchor_permission";
            // MATCH and AIR never reach here from SocketCounts, but assemble can pass MATCH when a
            // socket was filled after inspection.
            default -> "anchor_failed";
        };
    }

    private static Item anchorItem(int tier) {
        // Uses the anchor of ring tier * 3 as the item for the whole tier, for example tier 1 uses
        // the anchor of ring 3.
        return StarComputationEngineCoreBlockEntity.starOrreryAnchorFor(tier * 3)
                .asItem();
    }

    /** One exact amount from one source. */
    record Withdrawal(MaterialSource source, AEItemKey key, long amount) {}

    /** Simulated total across all sources; nothing is extracted. */
    static long available(List<MaterialSource> sources, Item item) {
        long total = 0L;
        for (MaterialSource source : sources) {
            for (AEItemKey key : source.keys()) {
                if (key.getItem() != item) continue;
                // The simulated extract asks for everything; a negative result counts as zero.
                long amount = Math.max(0L, source.extract(key, Long.MAX_VALUE, Actionable.SIMULATE));
                // The sum saturates rather than overflowing: a total of Long.MAX_VALUE - 10 plus
                // 50 stays at Long.MAX_VALUE.
                total = amount > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + amount;
            }
        }
        return total;
    }

    /** Extracts up to the demand, recording each withdrawal; returns whether the whole demand was met. */
    static boolean withdraw(List<MaterialSource> sources, Item item, int demand,
                            List<Withdrawal> taken) {
        // Sources are drained in list order, so the player inventory is used before the network.
        long remaining = demand;
        for (MaterialSource source : sources) {
            if (remaining <= 0L) break;
            for (AEItemKey key : source.keys()) {
                if (remaining <= 0L) break;
                if (key.getItem() != item) continue;
                long amount = source.extract(key, remaining, Actionable.MODULATE);
                if (amount > 0L) {
                    // Partial takes are recorded even when the demand is not met, so the caller
                    // can refund them. For example, a demand of 5 met by 3 from the inventory and
                    // 2 from the network gives two entries.
                    taken.add(new Withdrawal(source, key, amount));
                    remaining -= amount;
                }
            }
        }
        return remaining == 0L;
    }

    /** Restores in reverse order. Anything a source no longer accepts is handed to the remainder consumer. */
    static void refund(List<Withdrawal> taken, Consumer<ItemStack> remainder) {
        for (int index = taken.size() - 1; index >= 0; index--) {
            Withdrawal entry = taken.get(index);
            // Each amount goes back to the source it came from; whatever the source does not
            // accept becomes stacks for the consumer.
            long left = entry.amount() - entry.source().insert(entry.key(), entry.amount());
            while (left > 0L) {
                // Leftovers are split by max stack size: 100 left with a limit of 64 gives stacks
                // of 64 and 36.
                int count = (int) Math.min(left, entry.key().toStack().getMaxStackSize());
                remainder.accept(entry.key().toStack(count));
                left -= count;
            }
        }
        // Clearing the list makes a second refund on the same list do nothing.
        taken.clear();
    }

    interface MaterialSource {
        List<AEItemKey> keys();

        /**
         * Returns the amount taken, or the amount that would be taken when simulating.
         */
        long extract(AEItemKey key, long amount, Actionable mode);

        /**
         * Always modulates and returns the amount accepted.
         */
        long insert(AEItemKey key, long amount);
    }

    private static List<MaterialSource> sources(StarComputationEngineCoreBlockEntity core,
                                                @Nullable ServerPlayer player, boolean preview) {
        ArrayList<MaterialSource> result = new ArrayList<>(2);
        // The inventory is listed first so that both available and withdraw draw from the player
        // before the network.
        if (player != null) result.add(new InventorySource(player.getInventory()));
        // An inactive node or a missing grid leaves the network out, so only the inventory is
        // counted.
        IGrid grid = core.getMainNode().isActive() ? core.getMainNode().getGrid() : null;
        if (grid != null) {
            MEStorage storage = grid.getStorageService().getInventory();
            // Preview reads the live listing once and reuses it across tiers. Real withdrawal
            // reads the network's available stacks again on each keys() call.
            Supplier<List<AEItemKey>> keys = preview
                    ? Suppliers.memoize(() -> anchorKeys(
                    LiveStorageListing.read(storage, core.getLevel().getGameTime(), null)))
                    : () -> anchorKeys(storage.getAvailableStacks());
            // Extraction is attributed to the player when there is one, otherwise to the core as a
            // machine.
            result.add(new NetworkSource(storage, player == null ? new MachineSource(core) : new PlayerSource(player), keys));
        }
        return result;
    }

    private static List<AEItemKey> anchorKeys(KeyCounter listing) {
        ArrayList<AEItemKey> keys = new ArrayList<>();
        for (int tier = 0; tier < 3; tier++) {
            // IGNORE_ALL fuzzy matching collects every stored variant of each anchor item,
            // whatever its data components.
            for (var entry : listing.findFuzzy(AEItemKey.of(anchorItem(tier)), FuzzyMode.IGNORE_ALL)) {
                if (entry.getKey() instanceof AEItemKey key) keys.add(key);
            }
        }
        return keys;
    }

    private record NetworkSource(MEStorage storage, IActionSource source,
                                 Supplier<List<AEItemKey>> listedKeys) implements MaterialSource {
        @Override public List<AEItemKey> keys() { return listedKeys.get(); }
        @Override public long extract(AEItemKey key, long amount, Actionable mode) { return storage.extract(key, amount, mode, source); }
        @Override public long insert(AEItemKey key, long amount) { return storage.insert(key, amount, Actionable.MODULATE, source); }
    }

    private record InventorySource(Inventory inventory) implements MaterialSource {
        /**
         * Distinct keys in slot order; empty slots yield no key.
         */
        @Override public List<AEItemKey> keys() {
            LinkedHashSet<AEItemKey> result = new LinkedHashSet<>();
            for (int index = 0; index < inventory.getContainerSize(); index++) {
                AEItemKey key = AEItemKey.of(inventory.getItem(index));
                if (key != null) result.add(key);
            }
            return List.copyOf(result);
        }

        @Override public long extract(AEItemKey key, long amount, Actionable mode) {
            long taken = 0L;
            // The loop stops as soon as the requested amount is covered, scanning the whole
            // container including armor and offhand slots.
            for (int index = 0; index < inventory.getContainerSize() && taken < amount; index++) {
                ItemStack stack = inventory.getItem(index);
                if (!key.matches(stack)) continue;
                int count = (int) Math.min(amount - taken, stack.getCount());
                taken += count;
                // In SIMULATE mode the slots are only counted, never changed.
                if (mode == Actionable.MODULATE) inventory.removeItem(index, count);
            }
            if (mode == Actionable.MODULATE && taken > 0L) inventory.setChanged();
            return taken;
        }

        @Override public long insert(AEItemKey key, long amount) {
            long remaining = amount;
            // Existing matching stacks in the main item list are topped up first, so refunded
            // items merge before new slots are used.
            for (ItemStack stack : inventory.items) {
                if (!key.matches(stack)) continue;
                int count = (int) Math.min(remaining, Math.max(0, stack.getMaxStackSize() - stack.getCount()));
                stack.grow(count);
                remaining -= count;
                if (remaining == 0L) break;
            }
            // Whatever remains fills empty main slots, up to one max-size stack each.
            for (int index = 0; index < inventory.items.size() && remaining > 0L; index++) {
                if (inventory.items.get(index).isEmpty()) {
                    int count = (int) Math.min(remaining, key.toStack().getMaxStackSize());
                    inventory.items.set(index, key.toStack(count));
                    remaining -= count;
                }
            }
            inventory.setChanged();
            // The remainder that fitted nowhere is excluded from the return value, so callers can
            // hand it on.
            return amount - remaining;
        }
    }

    private static void returnToPlayer(ServerPlayer player, ItemStack stack) {
        AEItemKey key = AEItemKey.of(stack);
        if (key == null) return;
        // The stack shrinks by the amount that fitted in the inventory, and whatever is left is
        // dropped at the player.
        stack.shrink((int) new InventorySource(player.getInventory()).insert(key, stack.getCount()));
        if (!stack.isEmpty()) player.drop(stack, false);
    }
}
