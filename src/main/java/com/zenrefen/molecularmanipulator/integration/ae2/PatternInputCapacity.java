/*
 * Estimates how many whole crafts' worth of pattern inputs a block can take on one side before
 * anything is pushed. It answers with a count, 0 when not even one craft fits, or -1 when no bound
 * can be proven. limit sorts the target by shape: AE2 interfaces go to limitInterface's slot
 * simulation, basic cells in ME chests to limitCell, a FluidTank or a recognised item container to
 * direct slot arithmetic, and other targets to probe's simulated inserts. Reflective lookups are
 * cached per class in ClassValue fields, and one MethodHandle is bound when the class loads.
 * limitItems builds one ItemNeed per distinct item, and ItemSlots then searches for the largest
 * count whose ordered insertion still fits.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.MEStorage;
import appeng.api.storage.SupplierStorage;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.blockentity.storage.MEChestBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.helpers.InterfaceLogic;
import appeng.helpers.InterfaceLogicHost;
import appeng.helpers.externalstorage.GenericStackInv;
import appeng.helpers.patternprovider.PatternProviderTarget;
import appeng.items.storage.BasicStorageCell;
import appeng.me.cells.BasicCellInventory;

import com.zenrefen.molecularmanipulator.integration.mekanism.MekanismBatchSupport;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.entity.DropperBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.extensions.IItemExtension;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.VanillaHopperItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.jetbrains.annotations.Nullable;

/** Estimates how many crafts' worth of inputs a target can absorb; -1 when that can't be determined. */
public final class PatternInputCapacity {
    /**
     * Caches, per item class, whether getMaxStackSize(ItemStack) is inherited unchanged from
     * IItemExtension; hasConstantStackLimit reads this, and limitItems returns -1 for items whose
     * class overrides it.
     */
    private static final ClassValue<Boolean> COMPONENT_STACK_LIMIT = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // getMethod also finds interface default methods, so the declaring class is
                // IItemExtension only when no class in the hierarchy overrides the method.
                return type.getMethod("getMaxStackSize", ItemStack.class).getDeclaringClass() == IItemExtension.class;
            }
            catch (NoSuchMethodException ignored) {
                // A missing method counts as a non-constant limit, so those items are never
                // counted slot by slot.
                return false;
            }
        }
    };
    /**
     * Caches, per adapter class, the field named val$storage for the two named AE2 adapter
     * classes; every other class maps to null, so targetStorage returns null for it.
     */
    private static final ClassValue<Field> TARGET_STORAGE = new ClassValue<>() {
        @Override
        protected @Nullable Field computeValue(Class<?> type) {
            if (!type.getName().equals("appeng.helpers.patternprovider.PatternProviderTargetCache$1")
                    && !type.getName().equals("appeng.helpers.patternprovider.PatternProviderTarget$1")) {
                return null;
            }
            try {
                var field = type.getDeclaredField("val$storage");
                // The field is used only when its type is exactly MEStorage and access can be
                // granted; otherwise the class is cached as having no storage field.
                return field.getType() == MEStorage.class && field.trySetAccessible() ? field : null;
            }
            catch (ReflectiveOperationException | SecurityException unavailable) {
                return null;
            }
        }
    };
    /**
     * Reads BasicCellInventory's private hasVoidUpgrade flag; when it is null because the lookup
     * failed, the ME chest branch of limit returns -1.
     */
    private static final @Nullable MethodHandle CELL_VOID_UPGRADE = bindVoidUpgrade();

    private static @Nullable MethodHandle bindVoidUpgrade() {
        try {
            return MethodHandles.privateLookupIn(BasicCellInventory.class, MethodHandles.lookup())
                    .findGetter(BasicCellInventory.class, "hasVoidUpgrade", boolean.class);
        }
        catch (ReflectiveOperationException | SecurityException unavailable) {
            return null;
        }
    }

    /** Returns the storage wrapped by AE2's internal adapter classes, or null for any other adapter. */
    public static @Nullable MEStorage targetStorage(PatternProviderTarget target) {
        // ClassValue runs the reflective lookup once per adapter class and reuses the result on
        // later calls.
        var field = TARGET_STORAGE.get(target.getClass());
        try {
            return field == null ? null : (MEStorage) field.get(target);
        }
        catch (IllegalAccessException unavailable) {
            return null;
        }
    }

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private PatternInputCapacity() {}

    /**
     * Checks, in order: an ME storage capability on the side, a single non-item, non-fluid input,
     * other key types (handed to MekanismBatchSupport), then fluid tank and item slot arithmetic.
     * Each branch that can't prove a layout falls back to probe, but only for a single input,
     * because probe simulates one key.
     */
    public static long limit(
            ServerLevel level, BlockPos pos, Direction inputSide, @Nullable BlockEntity target,
            PatternProviderTarget adapter, List<GenericStack> unitInputs, long requestedCrafts
    ) {
        // A zero or negative request needs no room, so 0 is exact here.
        if (requestedCrafts <= 0) {
            return 0;
        }
        if (unitInputs.isEmpty()) {
            return -1;
        }
        // single is non-null only for one-input patterns; probe can only test those.
        var single = unitInputs.size() == 1 ? unitInputs.getFirst() : null;
        if (single != null && single.amount() <= 0) {
            return -1;
        }

        var state = target == null ? level.getBlockState(pos) : target.getBlockState();
        // Targets with ME storage on this side are handled entirely inside this block and never
        // reach the item or fluid arithmetic below.
        if (level.getCapability(AECapabilities.ME_STORAGE, pos, state, target, inputSide) != null) {
            var storage = targetStorage(adapter);
            // The interface host is either the block entity itself or the part mounted on the
            // cable bus at the input side.
            InterfaceLogicHost host = target instanceof InterfaceLogicHost block ? block : null;
            if (host == null
                    && target instanceof CableBusBlockEntity cable
                    && cable.getPart(inputSide) instanceof InterfaceLogicHost part) {
                host = part;
            }
            if (host != null) {
                var logic = host.getInterfaceLogic();
                // Slot simulation is used only for the exact InterfaceLogic class, with at least
                // one config entry, when the adapter's storage is that interface's own inventory;
                // otherwise the interface is treated like any other ME storage below.
                if (logic.getClass() == InterfaceLogic.class
                        && !logic.getConfig().isEmpty()
                        && storage != null
                        && storage == logic.getInventory()) {
                    return limitInterface(logic.getStorage(), unitInputs, requestedCrafts);
                }
            }
            // Only an ME chest holding exactly a BasicStorageCell gets cell arithmetic; any other
            // chest returns -1 at the end of this block.
            if (target != null
                    && target.getClass() == MEChestBlockEntity.class
                    && ((MEChestBlockEntity) target).getCell().getItem().getClass() == BasicStorageCell.class) {
                var chest = (MEChestBlockEntity) target;
                if (storage instanceof SupplierStorage supplier && CELL_VOID_UPGRADE != null) {
                    try {
                        var delegate = SupplierStorageAccess.delegate(supplier);
                        // The supplier's delegate must be the very cell inventory the chest
                        // exposes in slot 0, so that inserts through the adapter land in the cell
                        // that is measured.
                        if (delegate != null && delegate == chest.getCellInventory(0)
                                && chest.getOriginalCellInventory(0) instanceof BasicCellInventory cell) {
                            // A void upgrade, either from the private flag or an installed void
                            // card, gives -1. Otherwise multi-input patterns go to limitCell and
                            // single ones to probe.
                            return (boolean) CELL_VOID_UPGRADE.invokeExact(cell)
                                    || cell.getUpgradesInventory().isInstalled(AEItems.VOID_CARD)
                                    ? -1
                                    : single == null
                                    ? limitCell(cell, adapter, unitInputs, requestedCrafts)
                                    : probe(adapter, single, requestedCrafts);
                        }
                        return -1;
                    }
                    catch (RuntimeException | Error failure) {
                        throw failure;
                    }
                    catch (Throwable unavailable) {
                        return -1;
                    }
                }
                return -1;
            }
            // Any other ME storage is probed when the pattern has one input, and is unknown
            // otherwise.
            return single == null ? -1 : probe(adapter, single, requestedCrafts);
        }
        // A lone input that is neither item nor fluid is probed directly, whatever the block's
        // layout.
        if (single != null && !(single.what() instanceof AEItemKey) && !(single.what() instanceof AEFluidKey)) {
            return probe(adapter, single, requestedCrafts);
        }

        boolean hasItems = false;
        boolean hasFluids = false;
        boolean hasOther = false;
        // Sorts the inputs into items, fluids and other keys; a non-positive amount anywhere makes
        // the estimate unknown.
        for (var unit : unitInputs) {
            if (unit.amount() <= 0) {
                return -1;
            }
            switch (unit.what()) {
                case AEItemKey ignored -> hasItems = true;
                case AEFluidKey ignored -> hasFluids = true;
                default -> hasOther = true;
            }
        }

        // The item handler is looked up only when items are present, and it is also passed on to
        // the Mekanism branch.
        var itemHandler = hasItems
                ? level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, target, inputSide)
                : null;
        if (hasOther) {
            return MekanismBatchSupport.limit(target, itemHandler, adapter, unitInputs, requestedCrafts);
        }
        // Item counts are computed only for handlers whose slots knownItems recognises.
        if (hasItems && !knownItems(level, pos, target, itemHandler)) {
            return single == null ? -1 : probe(adapter, single, requestedCrafts);
        }
        // upper starts at the request and only shrinks as the fluid and item checks run.
        long upper = requestedCrafts;
        FluidFill fluidFill = null;

        if (hasFluids) {
            var handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, state, target, inputSide);
            // Only the exact FluidTank class is measured; its single tank gives capacity and
            // contents directly.
            if (handler == null || handler.getClass() != FluidTank.class) {
                return single == null ? -1 : probe(adapter, single, requestedCrafts);
            }
            // With fluids present, any item handler must be an exact ItemStackHandler, or nothing
            // is proven.
            if (itemHandler != null && itemHandler.getClass() != ItemStackHandler.class) {
                return -1;
            }

            var tank = (FluidTank) handler;
            var stored = tank.getFluid();
            // Free room is capacity minus stored, floored at 0; for example, capacity 16000 with
            // 4000 stored gives 12000.
            long room = Math.max(0, (long) tank.getCapacity() - stored.getAmount());
            long perCraft = 0;
            AEFluidKey fluid = null;

            // Every fluid input must use one fluid, and the per-craft sum must fit in the room.
            // For example, with room 12000, inputs of 5000 and 6000 pass (6000 ≤ 12000 - 5000) and
            // give perCraft 11000.
            for (var unit : unitInputs) {
                if (!(unit.what() instanceof AEFluidKey key)) {
                    continue;
                }
                if (fluid == null) {
                    fluid = key;
                }
                // Comparing against room - perCraft rather than summing first keeps the check free
                // of overflow; a second fluid or an overfull single craft gives 0.
                if (!fluid.equals(key) || unit.amount() > room - perCraft) {
                    return 0;
                }
                perCraft += unit.amount();
            }
            // fluid is non-null here because hasFluids means at least one fluid key was seen; a
            // tank holding a different fluid can take none.
            if (!stored.isEmpty() && !fluid.matches(stored)) {
                return 0;
            }

            // perCraft is positive because every amount was checked above; in the example 12000 /
            // 11000 allows 1 craft.
            upper = Math.min(upper, room / perCraft);
            // FluidFill reuses one stack, whose amount fit overwrites for each check.
            fluidFill = new FluidFill(tank, fluid.toStack(1));
        }

        // Items are measured only while at least one craft is still possible.
        if (itemHandler != null && upper > 0) {
            upper = limitItems(itemHandler, unitInputs, upper);
            // -1 from limitItems means an item's stack limit isn't constant.
            if (upper < 0) {
                return single == null ? -1 : probe(adapter, single, requestedCrafts);
            }
        }

        // When the tank rejects the scaled fluid, a bound of 1 proves that none fit. A larger
        // bound gives -1, since a smaller count was not tested.
        if (upper != 0 && fluidFill != null && !fluidFill.fit(unitInputs, upper)) {
            return upper == 1 ? 0 : -1;
        }
        return upper;
    }

    /**
     * Bounds crafts by the cell's remaining capacity, counted in the key type's units, after
     * paying the byte cost of any new types. It then narrows the result with one simulated adapter
     * insert per distinct key.
     */
    private static long limitCell(
            BasicCellInventory cell, PatternProviderTarget adapter, List<GenericStack> inputs, long maximum) {
        long room = cell.getRemainingItemCount();
        long total = 0;
        var amounts = new Object2LongOpenHashMap<AEKey>();

        for (var input : inputs) {
            if (input.amount() <= 0) {
                return -1;
            }
            // Testing against room - total avoids overflow and gives 0 as soon as one craft's
            // inputs exceed the cell's remaining count.
            if (input.amount() > room - total) {
                return 0;
            }
            total += input.amount();
            amounts.addTo(input.what(), input.amount());
        }

        // A key counts as a new type when a simulated extract of one unit finds nothing in the
        // cell.
        long newTypes = 0;
        var type = inputs.getFirst().what().getType();
        for (var key : amounts.keySet()) {
            // Every key must share the first input's key type; a mix gives 0.
            if (key.getType() != type) {
                return 0;
            }
            if (cell.extract(key, 1, Actionable.SIMULATE, IActionSource.empty()) == 0) {
                newTypes++;
            }
        }

        if (newTypes > 0) {
            long bytesPerType = cell.getBytesPerType();
            long unitsPerByte = type.getAmountPerByte();
            if (bytesPerType <= 0 || unitsPerByte <= 0) {
                return -1;
            }
            // Each new type costs bytesPerType bytes, that is bytesPerType × unitsPerByte units.
            // With 8 and 8, room 1000 and 2 new types: 2 ≤ 1000/8/8 = 15, so room drops by 128 to
            // 872.
            if (newTypes > cell.getRemainingItemTypes()
                    || newTypes > room / unitsPerByte / bytesPerType) {
                return 0;
            }
            room -= newTypes * bytesPerType * unitsPerByte;
        }

        // Continuing the example with 10 units per craft gives 872 / 10 = 87 crafts.
        maximum = Math.min(maximum, room / total);
        // maximum × perCraft can't overflow, since maximum ≤ room / total and perCraft ≤ total.
        // Each partial simulated insert lowers maximum to the whole crafts it covers, and the loop
        // stops once that reaches 0.
        for (var entry : amounts.object2LongEntrySet()) {
            if (maximum == 0) {
                break;
            }
            long perCraft = entry.getLongValue();
            maximum = adapter.insert(entry.getKey(), maximum * perCraft, Actionable.SIMULATE) / perCraft;
        }
        return maximum;
    }

    /**
     * Simulates filling the interface's slots in input order for maximum crafts. When an input
     * doesn't fit, it retries with next, the largest lower count at which some slot decision would
     * change. It returns the first count that fits, 0 once none remain, or -1 for a non-positive
     * amount or an overflowing total.
     */
    static long limitInterface(
            GenericStackInv storage, List<GenericStack> inputs, long maximum) {
        int slots = storage.size();
        var keys = new AEKey[slots];
        var counts = new long[slots];
        var rates = new long[slots];

        outer:
        while (maximum > 0) {
            // Each pass starts from the slots' current contents, because the arrays are changed as
            // the simulated fill proceeds.
            for (int slot = 0; slot < slots; slot++) {
                var stored = storage.getStack(slot);
                keys[slot] = stored == null ? null : stored.what();
                counts[slot] = stored == null ? 0 : stored.amount();
                rates[slot] = 0;
            }

            long next = 0;
            for (var request : inputs) {
                var key = request.what();
                long rate = request.amount();
                // Guards maximum × rate against long overflow.
                if (rate <= 0 || maximum > Long.MAX_VALUE / rate) {
                    return -1;
                }
                long remaining = maximum * rate;
                long limit = storage.getMaxAmount(key);

                for (int slot = 0; slot < slots && remaining > 0; slot++) {
                    // Skips slots holding another key, slots that refuse the key, and slots
                    // already at the key's maximum amount.
                    if ((keys[slot] != null && !key.equals(keys[slot]))
                            || !storage.isAllowedIn(slot, key) || counts[slot] >= limit) {
                        continue;
                    }
                    // combinedRate is this input's per-craft amount plus what earlier inputs add
                    // per craft to the same slot.
                    long combinedRate = rate + rates[slot];
                    // When adding remaining would overflow the slot's count, the candidate is the
                    // count at which demand shrinks into the headroom.
                    if (remaining > Long.MAX_VALUE - counts[slot]) {
                        if (combinedRate > 0) {
                            next = Math.max(next, maximum
                                    - Math.ceilDiv(remaining - (Long.MAX_VALUE - counts[slot]), combinedRate));
                        }
                        continue;
                    }
                    // Claiming an empty slot: at maximum - ceil(remaining / rate) crafts this
                    // input would no longer reach the slot.
                    if (keys[slot] == null) {
                        if (rate > 0) {
                            next = Math.max(next, maximum - Math.ceilDiv(remaining, rate));
                        }
                        keys[slot] = key;
                    }
                    long room = limit - counts[slot];
                    // Filling the slot: with maximum 10, rate 3, room 20 and remaining 30,
                    // remaining becomes 10 and the candidate is 10 - 3 - 1 = 6, where 18 units no
                    // longer fill the slot. rate takes the slot's rate, because one craft fewer
                    // also frees that much here.
                    if (remaining >= room) {
                        remaining -= room;
                        if (combinedRate > 0) {
                            next = Math.max(next, maximum - remaining / combinedRate - 1);
                        }
                        counts[slot] = limit;
                        rates[slot] = 0;
                        rate = combinedRate;
                    }
                    else {
                        // A part-filled slot keeps its rate, so later inputs sharing it account
                        // for the room one craft fewer would free.
                        counts[slot] += remaining;
                        rates[slot] = combinedRate;
                        remaining = 0;
                    }
                }
                // Leftover demand means this count fails. With maximum 10, rate 4 and 6 left over,
                // the candidate is 10 - 2 = 8; next is always below maximum, so the loop ends.
                if (remaining > 0) {
                    if (rate > 0) {
                        next = Math.max(next, maximum - Math.ceilDiv(remaining, rate));
                    }
                    maximum = next;
                    continue outer;
                }
            }
            return maximum;
        }
        return 0;
    }

    /** Probes an arbitrary adapter when there is no concrete container layout to prove preflight capacity. */
    static long probe(PatternProviderTarget adapter, GenericStack unit, long requestedCrafts) {
        long amount = unit.amount();
        if (amount <= 0) {
            return -1;
        }
        // Caps copies so that copies × amount can't overflow; copies stays positive for any
        // positive request.
        long copies = Math.min(requestedCrafts, Long.MAX_VALUE / amount);
        if (copies <= 0) {
            return 0;
        }
        long requested = copies * amount;
        long inserted = adapter.insert(unit.what(), requested, Actionable.SIMULATE);
        if (inserted == requested) {
            return copies;
        }
        // An answer outside 0..requested can't be trusted.
        if (inserted < 0 || inserted > requested) {
            return -1;
        }
        // A partial answer is turned into whole copies and checked once more. With amount 4, 10
        // copies and 26 accepted, whole is 6, and a second simulated insert of 24 must accept all
        // 24.
        long whole = inserted / amount;
        if (whole == 0) {
            // Accepting less than one copy proves 0 only when one copy was all that was asked.
            return copies == 1 ? 0 : -1;
        }
        return adapter.insert(unit.what(), whole * amount, Actionable.SIMULATE) == whole * amount
                ? whole : -1;
    }

    public static boolean hasConstantStackLimit(AEItemKey key) {
        // Decided by the item's class, not by the stack, so every stack of the item shares one
        // answer.
        return COMPONENT_STACK_LIMIT.get(key.getItem().getClass());
    }

    /**
     * Accepts only layouts whose slots can be read directly: an exact ItemStackHandler, or a
     * listed vanilla container with no pending loot table, including a double chest. A pending
     * loot table means the slots don't yet show their final contents.
     */
    private static boolean knownItems(
            ServerLevel level, BlockPos pos, @Nullable BlockEntity target, @Nullable IItemHandler handler
    ) {
        if (handler == null) {
            return false;
        }
        if (handler.getClass() == ItemStackHandler.class) {
            return true;
        }
        if (!(target instanceof RandomizableContainerBlockEntity container) || container.getLootTable() != null) {
            return false;
        }
        if (handler.getClass() == VanillaHopperItemHandler.class) {
            // The hopper wrapper counts only when it wraps this exact hopper.
            return target.getClass() == HopperBlockEntity.class && ((InvWrapper) handler).getInv() == target;
        }
        if (handler.getClass() != InvWrapper.class) {
            return false;
        }

        var backing = ((InvWrapper) handler).getInv();
        var type = target.getClass();
        // A wrapper directly over the block entity is accepted for the listed plain container
        // classes only.
        if (backing == target) {
            return type == ChestBlockEntity.class
                    || type == TrappedChestBlockEntity.class
                    || type == BarrelBlockEntity.class
                    || type == DispenserBlockEntity.class
                    || type == DropperBlockEntity.class;
        }
        // Otherwise the wrapper must sit over a double chest's CompoundContainer.
        if (backing == null
                || backing.getClass() != CompoundContainer.class
                || (type != ChestBlockEntity.class && type != TrappedChestBlockEntity.class)) {
            return false;
        }

        var state = target.getBlockState();
        if (!state.hasProperty(ChestBlock.TYPE) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return false;
        }
        // The partner half must be in a loaded chunk; an unloaded partner gives false rather than
        // a chunk load.
        var otherPos = pos.relative(ChestBlock.getConnectedDirection(state));
        if (!level.hasChunkAt(otherPos)) {
            return false;
        }
        var other = level.getBlockEntity(otherPos);
        var combined = (CompoundContainer) backing;
        // The partner must be a different chest of the same class with no loot table, and the
        // combined container must hold both halves.
        return other != target
                && other instanceof ChestBlockEntity chest
                && other.getClass() == type
                && chest.getLootTable() == null
                && combined.contains(container)
                && combined.contains(chest);
    }

    /**
     * Pairs the tank with a reusable stack. fit gives the stack each fluid input's total for the
     * given copies and asks whether tank slot 0 accepts it.
     */
    private record FluidFill(FluidTank tank, FluidStack stack) {
        private boolean fit(List<GenericStack> unitInputs, long copies) {
            for (int i = 0; i < unitInputs.size(); i++) {
                var unit = unitInputs.get(i);
                if (!(unit.what() instanceof AEFluidKey)) {
                    continue;
                }
                // The int cast holds because copies ≤ room / perCraft, so each amount stays within
                // the tank's int capacity.
                stack.setAmount((int) (unit.amount() * copies));
                if (!tank.isFluidValid(0, stack)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns how many copies of the item inputs fit into the handler's slots, 0 when none fit, or -1 when an item's
     * stack limit isn't constant.
     */
    static long limitItems(IItemHandler handler, List<GenericStack> unitInputs, long maximum) {
        int slotCount = handler.getSlots();
        // A handler without slots, or a zero bound, fits nothing.
        if (slotCount <= 0 || maximum <= 0) {
            return 0;
        }

        var needs = new HashMap<AEItemKey, ItemNeed>();
        var ordered = new ItemNeed[unitInputs.size()];
        // Slot 0's limit is used as the limit for every slot.
        int slotLimit = handler.getSlotLimit(0);
        for (int i = 0; i < ordered.length; i++) {
            var unit = unitInputs.get(i);
            if (!(unit.what() instanceof AEItemKey key)) {
                continue;
            }
            var need = needs.get(key);
            if (need == null) {
                // Any item without a constant stack limit makes the whole count unknown before any
                // slot is read.
                if (!hasConstantStackLimit(key)) {
                    return -1;
                }
                // Per-slot capacity is the smaller of the slot limit and the item's max stack, for
                // example 64 and 16 give 16.
                int limit = Math.min(slotLimit, key.getMaxStackSize());
                if (limit <= 0) {
                    return 0;
                }
                need = new ItemNeed(key, limit);
                needs.put(key, need);
            }
            if (unit.amount() <= 0) {
                return -1;
            }
            if (unit.amount() > Long.MAX_VALUE - need.perCraft) {
                return 0;
            }
            need.perCraft += unit.amount();
            // ordered maps each input index to its shared ItemNeed; non-item inputs stay null.
            ordered[i] = need;
        }

        var distinct = needs.values().toArray(ItemNeed[]::new);
        long emptySlotsNeeded = 0;
        for (var need : distinct) {
            // Upper bound if every slot held only this item: 9 slots × 64 / 100 per craft gives 5.
            maximum = Math.min(maximum, (long) slotCount * need.slotLimit / need.perCraft);
        }
        if (maximum == 0) {
            return 0;
        }
        for (var need : distinct) {
            // Empty slots needed if no partial stack helped: 5 × 100 / 64 rounds up to 8.
            emptySlotsNeeded += Math.ceilDiv(maximum * need.perCraft, need.slotLimit);
        }

        IdentityHashMap<ItemStack, Boolean> seen = null;
        int emptySlots = 0;
        // Once enough empty slots are seen, maximum is returned without reading partial stacks.
        for (int slot = 0; slot < slotCount; slot++) {
            var stored = handler.getStackInSlot(slot);
            if (stored.isEmpty()) {
                if (++emptySlots >= emptySlotsNeeded) {
                    return maximum;
                }
                continue;
            }

            int count = stored.getCount();
            for (var need : distinct) {
                // A non-full matching stack adds its headroom to that item, tagged with the number
                // of empty slots before it, because insertion order decides which room is reached
                // first.
                if (count < need.slotLimit && need.key.matches(stored)) {
                    if (handler.getClass() == ItemStackHandler.class) {
                        if (seen == null) {
                            seen = new IdentityHashMap<>();
                        }
                        if (seen.put(stored, Boolean.TRUE) != null) {
                            // The same stack object backs an earlier slot; its room is already counted.
                            break;
                        }
                    }
                    need.addRoom(emptySlots, need.slotLimit - count);
                    break;
                }
            }
        }

        // Otherwise the partial stacks matter, and ItemSlots refines maximum from the recorded
        // layout.
        return new ItemSlots(ordered, distinct, emptySlots).largest(unitInputs, maximum);
    }

    /**
     * Holds one distinct item's capacity, per-craft total, and headroom in partial slots as
     * running totals keyed by preceding empty slots. claimed, demand and variablePerCraft are
     * scratch values that fitOrLower resets.
     */
    private static final class ItemNeed {
        private final AEItemKey key;
        private final int slotLimit;
        private final IntArrayList emptyPrefixes = new IntArrayList();
        private final LongArrayList rooms = new LongArrayList();
        private long perCraft;
        private long occupiedRoom;
        private int claimed;
        private long demand;
        private long variablePerCraft;

        private ItemNeed(AEItemKey key, int slotLimit) {
            this.key = key;
            this.slotLimit = slotLimit;
        }

        /**
         * Partial slots with no empty slot between them merge: rooms 10 and 5 after 0 empty slots
         * give (0, 15); 20 more after 2 empty slots gives (2, 35).
         */
        private void addRoom(int emptySlots, int room) {
            occupiedRoom += room;
            int last = emptyPrefixes.size() - 1;
            if (last >= 0 && emptyPrefixes.getInt(last) == emptySlots) {
                rooms.set(last, occupiedRoom);
            }
            else {
                emptyPrefixes.add(emptySlots);
                rooms.add(occupiedRoom);
            }
        }

        /**
         * Room this item can use if its insertion reaches empty slot emptyPrefix: empty slots from
         * alreadyClaimed up to there plus its own earlier claims, plus partial room before that
         * point. With (0, 15) and (2, 35), an emptyPrefix of 1 adds 15.
         */
        private long roomAt(int emptyPrefix, int alreadyClaimed) {
            long emptyRoom = (long) (emptyPrefix - alreadyClaimed + claimed) * slotLimit;
            int low = 0;
            int high = emptyPrefixes.size();
            while (low < high) {
                int mid = low + (high - low) / 2;
                if (emptyPrefixes.getInt(mid) <= emptyPrefix) {
                    low = mid + 1;
                }
                else {
                    high = mid;
                }
            }
            return emptyRoom + (low == 0 ? 0 : rooms.getLong(low - 1));
        }

        private long fitsAtMost(long copies, long room) {
            // One craft fewer lowers demand by variablePerCraft: copies 10, demand 100, room 80
            // and 10 per craft give 8. With no variable part, 0 is returned.
            return variablePerCraft == 0 ? 0 : copies - Math.ceilDiv(demand - room, variablePerCraft);
        }
    }

    private record ItemSlots(ItemNeed[] ordered, ItemNeed[] distinct, int emptySlots) {
        /**
         * Bounds each item by all its room, which is exact for one item. Otherwise it
         * binary-searches a count that slot totals allow, then checks it with fitOrLower.
         */
        private long largest(List<GenericStack> inputs, long maximum) {
            for (var need : distinct) {
                long room = need.occupiedRoom + (long) emptySlots * need.slotLimit;
                maximum = Math.min(maximum, room / need.perCraft);
            }
            if (distinct.length == 1) {
                // The single-item bound is exact.
                return maximum;
            }

            long low = 0;
            long high = maximum;
            while (low < high) {
                long middle = low + Math.ceilDiv(high - low, 2L);
                long free = emptySlots;
                for (var need : distinct) {
                    // Only demand beyond the item's partial room uses empty slots, rounded up to
                    // whole slots.
                    long shortage = need.perCraft * middle - need.occupiedRoom;
                    if (shortage > 0) {
                        free -= Math.ceilDiv(shortage, need.slotLimit);
                    }
                    if (free < 0) {
                        break;
                    }
                }
                if (free >= 0) {
                    low = middle;
                }
                else {
                    high = middle - 1;
                }
            }

            boolean monotone = true;
            int runs = 0;
            ItemNeed previous = null;
            for (int i = 0; i < ordered.length; i++) {
                var need = ordered[i];
                if (need == null) {
                    continue;
                }
                if (need != previous) {
                    runs++;
                }
                previous = need;
                if (inputs.get(i).amount() * high > Integer.MAX_VALUE) {
                    monotone = false;
                }
            }
            // Binary search only when each item's inputs are contiguous and every input total fits in one chunk;
            // otherwise step down from the upper bound.
            monotone &= runs == distinct.length;

            long best = 0;
            long retry = high;
            // When monotone, halves between best and retry; otherwise jumps straight to
            // fitOrLower's lower candidate.
            for (long copies = retry; copies > best;
                    copies = monotone ? best + Math.ceilDiv(retry - best, 2L) : retry) {
                long next = fitOrLower(inputs, copies);
                if (next == copies) {
                    if (!monotone || copies == retry) {
                        return copies;
                    }
                    best = copies;
                }
                else {
                    retry = next;
                }
            }
            return best;
        }

        /**
         * Simulates ordered, chunked insertion in which each item claims the shortest run of empty
         * slots its running demand needs. It returns copies when everything fits, or a lower
         * candidate count.
         */
        private long fitOrLower(List<GenericStack> inputs, long copies) {
            for (var need : distinct) {
                need.claimed = 0;
                need.demand = 0;
                need.variablePerCraft = 0;
            }

            // Inputs are fed in chunks of at most Integer.MAX_VALUE; an input spanning several chunks bounds the
            // fallback by the copies its earlier chunks cover.
            long largestOffer = 0;
            long next = 0;
            for (int i = 0; i < ordered.length; i++) {
                if (ordered[i] == null) {
                    continue;
                }
                long unit = inputs.get(i).amount();
                long total = unit * copies;
                largestOffer = Math.max(largestOffer, total);
                if (total > Integer.MAX_VALUE) {
                    // With unit 1e9 and 3 copies, total 3e9 spans one earlier chunk, so 2147483647
                    // / 1e9 gives a candidate of 2.
                    long earlierChunks = (total - 1) / Integer.MAX_VALUE;
                    next = Math.max(next, earlierChunks * Integer.MAX_VALUE / unit);
                }
            }

            int used = 0;
            for (long previous = 0; previous < largestOffer; previous += Integer.MAX_VALUE) {
                for (int i = 0; i < ordered.length; i++) {
                    var need = ordered[i];
                    if (need == null) {
                        continue;
                    }
                    long unit = inputs.get(i).amount();
                    long remaining = unit * copies - previous;
                    if (remaining <= 0) {
                        continue;
                    }

                    // variablePerCraft grows only in the chunk where the input ends, since only
                    // that chunk shrinks with one craft fewer.
                    need.demand += Math.min(remaining, Integer.MAX_VALUE);
                    if (remaining <= Integer.MAX_VALUE) {
                        need.variablePerCraft += unit;
                    }
                    // Available room counts the unused empty slots plus those this item already
                    // claimed.
                    long available = need.occupiedRoom + (long) (emptySlots - used + need.claimed) * need.slotLimit;
                    if (need.demand > available) {
                        return Math.max(next, need.fitsAtMost(copies, available));
                    }

                    // Find the shortest empty-slot prefix, starting at the slots already used, that covers the demand.
                    int low = used;
                    int high = emptySlots;
                    while (low < high) {
                        int mid = low + (high - low) / 2;
                        if (need.demand > need.roomAt(mid, used)) {
                            low = mid + 1;
                        }
                        else {
                            high = mid;
                        }
                    }
                    // Newly claimed slots move used forward; the candidate is the count that would
                    // fit within one slot fewer.
                    if (low > used) {
                        next = Math.max(next, need.fitsAtMost(copies, need.roomAt(low - 1, used)));
                        need.claimed += low - used;
                        used = low;
                    }
                }
            }
            return copies;
        }
    }
}
