/*
 * Runs nine pattern slots against an AE2 grid while its node is active. Each server tick it first
 * delivers outputs still pending from earlier ticks. It then crafts every enabled slot whose retry
 * allows, as many times as the grid's stock and the destination's room permit. Inputs come out of
 * grid storage, and outputs and remainders go either to the network or to item handlers on chosen
 * adjacent sides. A failed craft puts every extracted input back and marks its slot waiting or
 * blocked.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The Molecular Auto Crafter: nine pattern slots, each run or paused, and where its crafts go.
 * outputSides holds one bit per world direction, by its 3D data value.
 */
public class MolecularAutoCrafterBlockEntity extends AENetworkedBlockEntity implements MolecularAutoCrafterHost,
        InternalInventoryHost {
    public enum OutputMode { NETWORK, ADJACENT }

    public static final int PATTERN_SLOTS = 9;

    private final AppEngInternalInventory patterns = new AppEngInternalInventory(this, PATTERN_SLOTS);
    /**
     * All bits are clear on a new block, so every slot starts paused.
     */
    private int enabledMask;
    /**
     * Bit n set means the side whose 3D data value is n receives output in ADJACENT mode; for
     * example, 0b000100 enables NORTH only.
     */
    private int outputSides;
    private OutputMode outputMode = OutputMode.NETWORK;
    private final MolecularAutoCraftPatternCache<AEItemKey, IPatternDetails> patternCache = new MolecularAutoCraftPatternCache<>();
    private final MolecularAutoCraftRetry[] retries = new MolecularAutoCraftRetry[PATTERN_SLOTS];
    /** Crafted outputs that a delivery could neither leave in the destination nor pull back; delivered first. */
    private Object2LongOpenHashMap<AEKey> pending = new Object2LongOpenHashMap<>();

    public MolecularAutoCrafterBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.MOLECULAR_AUTO_CRAFTER_BE.get(), pos, state);
        for (int slot = 0; slot < PATTERN_SLOTS; slot++) retries[slot] = new MolecularAutoCraftRetry();
    }

    public AppEngInternalInventory getPatterns() {
        return patterns;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        // Drops the slot's cached pattern so that a stale decode is not reused for the new stack.
        patternCache.invalidate(slot);
        saveChanges();
    }

    public int getEnabledMask() {
        return enabledMask;
    }

    public int getOutputSides() {
        return outputSides;
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }

    public void toggleSlot(int slot) {
        // Out-of-range slots are ignored, and XOR flips one bit, so two calls restore the previous
        // state.
        if (slot < 0 || slot >= PATTERN_SLOTS) return;
        enabledMask ^= 1 << slot;
        saveChanges();
    }

    public void toggleOutputSide(int direction) {
        if (direction < 0 || direction >= 6) return;
        outputSides ^= 1 << direction;
        saveChanges();
    }

    public void toggleOutputMode() {
        outputMode = outputMode == OutputMode.NETWORK ? OutputMode.ADJACENT : OutputMode.NETWORK;
        saveChanges();
    }

    /** Crafts each running slot's pattern from the grid's storage as often as its inputs and the destination's room allow. */
    public void serverTick() {
        IGrid grid = getMainNode().getGrid();
        // Without a grid or an active node, nothing is crafted and pending outputs wait.
        if (grid == null || !getMainNode().isActive()) return;
        MEStorage storage = grid.getStorageService().getInventory();
        IActionSource source = IActionSource.ofMachine(this);
        // The destination is rebuilt every tick, so changes of mode, sides or neighbouring blocks
        // take effect at once.
        OutputDestination destination = outputMode == OutputMode.NETWORK
                ? MolecularAutoCraftOutput.network(storage, source) : adjacent();
        if (!pending.isEmpty()) {
            var delivery = MolecularAutoCraftOutput.deliver(pending, new Object2LongOpenHashMap<>(), destination);
            // If the pending outputs still cannot be placed, the whole tick stops, so no slot
            // crafts more while earlier outputs are owed.
            if (!delivery.committed()) return;
            pending = delivery.recovery();
            saveChanges();
        }
        long tick = level.getGameTime();
        for (int slot = 0; slot < PATTERN_SLOTS; slot++) {
            ItemStack stack = patterns.getStackInSlot(slot);
            // A slot runs only when its enable bit is set, it holds a pattern and its retry
            // reports ready for this tick.
            if ((enabledMask & 1 << slot) == 0 || stack.isEmpty() || !retries[slot].ready(tick)) continue;
            IPatternDetails pattern = patternCache.get(slot, AEItemKey.of(stack), level, level.getRecipeManager().getRecipes(),
                    () -> PatternDetailsHelper.decodePattern(stack, level));
            if (pattern != null) craft(slot, pattern, storage, source, destination, tick);
        }
    }

    private void craft(int slot, IPatternDetails pattern, MEStorage storage, IActionSource source,
            OutputDestination destination, long tick) {
        // One snapshot of the grid's stock serves both the choice of inputs and the craft count.
        KeyCounter stored = storage.getAvailableStacks();
        // Per craft: each input takes the first of its possible keys the grid holds enough of.
        Object2LongOpenHashMap<AEKey> inputs = new Object2LongOpenHashMap<>();
        Object2LongOpenHashMap<AEKey> remainders = new Object2LongOpenHashMap<>();
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            GenericStack chosen = null;
            for (GenericStack possible : input.getPossibleInputs()) {
                long needed = possible.amount() * input.getMultiplier();
                // Subtracting the amounts already chosen keeps two inputs from counting the same
                // stock twice. For example, with 5 stored and 3 already taken by an earlier input,
                // a second input needing 3 of that key falls to its next option.
                if (stored.get(possible.what()) - inputs.getLong(possible.what()) >= needed) {
                    chosen = new GenericStack(possible.what(), needed);
                    break;
                }
            }
            if (chosen == null) {
                // An input with no option that can be met marks the slot waiting and ends the
                // craft before anything is extracted.
                retries[slot].waiting(tick, slot);
                return;
            }
            inputs.addTo(chosen.what(), chosen.amount());
            AEKey remainder = input.getRemainingKey(chosen.what());
            // A remainder adds one unit per multiplier, whichever key was chosen.
            if (remainder != null) remainders.addTo(remainder, input.getMultiplier());
        }
        long crafts = Long.MAX_VALUE;
        // The craft count is the smallest ratio of stock to need over all inputs. For example, 9
        // stored at 2 per craft and 10 stored at 5 per craft allow min(4, 2) = 2.
        for (var entry : inputs.object2LongEntrySet()) crafts = Math.min(crafts, stored.get(entry.getKey()) / entry.getLongValue());
        Object2LongOpenHashMap<AEKey> outputs = new Object2LongOpenHashMap<>();
        for (GenericStack output : pattern.getOutputs()) outputs.addTo(output.what(), output.amount());
        // The count is then narrowed by MolecularAutoCraftOutput.capacity against the destination,
        // using the per-craft outputs and remainders; zero marks the slot blocked with nothing
        // extracted.
        crafts = MolecularAutoCraftOutput.capacity(outputs, remainders, 1, crafts, destination);
        if (crafts == 0) {
            retries[slot].blocked(tick);
            return;
        }
        Object2LongOpenHashMap<AEKey> taken = new Object2LongOpenHashMap<>();
        boolean complete = true;
        for (var entry : inputs.object2LongEntrySet()) {
            long amount = entry.getLongValue() * crafts;
            // Extraction is real; a short extraction clears complete but still records what was
            // taken, so it can be returned.
            long extracted = storage.extract(entry.getKey(), amount, Actionable.MODULATE, source);
            taken.put(entry.getKey(), extracted);
            complete &= extracted == amount;
        }
        var delivery = complete ? MolecularAutoCraftOutput.deliver(scale(outputs, crafts), scale(remainders, crafts), destination) : null;
        if (delivery == null || !delivery.committed()) {
            // Every extracted amount is inserted back into storage on either kind of failure.
            for (var entry : taken.object2LongEntrySet()) storage.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE, source);
            // A short extraction means inputs were missing, so the slot waits; a full extraction
            // whose delivery did not commit means there was no room, so the slot is blocked.
            if (complete) retries[slot].blocked(tick);
            else retries[slot].waiting(tick, slot);
            return;
        }
        // Outputs that the delivery committed but could not settle join pending and are delivered
        // before the next craft.
        delivery.recovery().forEach((key, amount) -> pending.addTo(key, amount));
        retries[slot].reset();
        saveChanges();
    }

    private static Object2LongOpenHashMap<AEKey> scale(Object2LongOpenHashMap<AEKey> amounts, long crafts) {
        Object2LongOpenHashMap<AEKey> scaled = new Object2LongOpenHashMap<>();
        amounts.forEach((key, amount) -> scaled.put(key, amount * crafts));
        return scaled;
    }

    /** The item handlers of the adjacent blocks on the enabled output sides, filled in side order. */
    private OutputDestination adjacent() {
        List<IItemHandler> handlers = new ArrayList<>();
        // Direction.values() runs DOWN, UP, NORTH, SOUTH, WEST, EAST, which is also 3D data value
        // order, so bit n matches the n-th side and handlers fill in that order.
        for (Direction side : Direction.values()) {
            if ((outputSides & 1 << side.get3DDataValue()) == 0) continue;
            // The neighbour is asked for its handler on the face that touches the crafter, and a
            // side with no handler is dropped.
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.relative(side), side.getOpposite());
            if (handler != null) handlers.add(handler);
        }
        return new OutputDestination() {
            @Override
            public long insert(AEKey key, long amount, Actionable mode) {
                // Only item keys fit an item handler; any other key is refused entirely.
                if (!(key instanceof AEItemKey item)) return 0;
                long left = amount;
                for (IItemHandler handler : handlers) {
                    for (int slot = 0; slot < handler.getSlots() && left > 0; slot++) {
                        // Each slot is offered at most one stack, and the count not handed back is
                        // what it took. For example, 100 items of a 64-stack item are offered as
                        // 64, then the remaining 36.
                        int offered = (int) Math.min(left, item.getMaxStackSize());
                        // SIMULATE passes through as the handler's simulate flag, so a simulated
                        // insert leaves the handlers unchanged.
                        left -= offered - handler.insertItem(slot, item.toStack(offered), mode == Actionable.SIMULATE).getCount();
                    }
                }
                return amount - left;
            }

            @Override
            public long extract(AEKey key, long amount) {
                if (!(key instanceof AEItemKey item)) return 0;
                long left = amount;
                for (IItemHandler handler : handlers) {
                    for (int slot = 0; slot < handler.getSlots() && left > 0; slot++) {
                        if (item.matches(handler.getStackInSlot(slot))) {
                            // Extraction always acts for real, takes only stacks that match the
                            // key, and caps each request at Integer.MAX_VALUE.
                            left -= handler.extractItem(slot, (int) Math.min(left, Integer.MAX_VALUE), false).getCount();
                        }
                    }
                }
                return amount - left;
            }
        };
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        patterns.writeToNBT(tag, "patterns", registries);
        tag.putInt("enabled", enabledMask);
        tag.putInt("output_sides", outputSides);
        tag.putString("output_mode", outputMode.name());
        ListTag kept = new ListTag();
        pending.forEach((key, amount) -> kept.add(GenericStack.writeTag(registries, new GenericStack(key, amount))));
        tag.put("pending", kept);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        patterns.readFromNBT(tag, "patterns", registries);
        // Missing keys read as 0: every slot paused and no output sides.
        enabledMask = tag.getInt("enabled");
        outputSides = tag.getInt("output_sides");
        // Any stored string other than "ADJACENT", including a missing one, loads as NETWORK.
        outputMode = "ADJACENT".equals(tag.getString("output_mode")) ? OutputMode.ADJACENT : OutputMode.NETWORK;
        pending = new Object2LongOpenHashMap<>();
        // pending is rebuilt from scratch: stacks that fail to read are dropped, and repeats of
        // one key are summed.
        for (Tag kept : tag.getList("pending", Tag.TAG_COMPOUND)) {
            GenericStack stack = GenericStack.readTag(registries, (CompoundTag) kept);
            if (stack != null) pending.addTo(stack.what(), stack.amount());
        }
    }
}
