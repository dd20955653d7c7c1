/*
 * Computes how many copies of one pattern's inputs a supported Mekanism machine can accept in a
 * single push. It returns -1 when the machine, its exposed side or the input mix falls outside the
 * layouts handled here. limit folds the per-craft inputs into at most one item, one fluid and one
 * chemical key. It then narrows the copy count in stages: limitItems measures item room after
 * proving that the AE2 storage facades wrap proxies of this very block entity on one shared side,
 * and simulated inserts then cap the fluid and the chemical. Reflective handles are resolved once
 * per block-entity class in MACHINES and once globally in OptionalAccess, and if resolution fails
 * the handle set is null, so limit answers -1.
 */
package com.zenrefen.molecularmanipulator.integration.mekanism;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.helpers.patternprovider.PatternProviderTarget;
import appeng.me.storage.CompositeStorage;

import com.zenrefen.molecularmanipulator.integration.ae2.PatternInputCapacity;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Mekanism-specific binding for automatic pattern-batch sizing.
 */
public final class MekanismBatchSupport {

    /**
     * Keys, facades and proxies are recognised by exact runtime class name through hasClass, so
     * subclasses of these types never match.
     */
    private static final String CHEMICAL_KEY = "me.ramidzkh.mekae2.ae2.MekanismKey";
    private static final String CHEMICAL_FACADE = "me.ramidzkh.mekae2.ae2.stack.ChemicalHandlerFacade";
    private static final String ITEM_FACADE = "appeng.me.storage.ExternalStorageFacade$ItemHandlerFacade";

    private MekanismBatchSupport() {
    }

    /**
     * Matches only the exact class name, so a subclass of the chemical key type is treated as
     * unsupported.
     */
    public static boolean isChemicalKey(AEKey key) {
        return hasClass(key, CHEMICAL_KEY);
    }

    /**
     * Returns {@code -1} for unsupported Mekanism providers/layouts, otherwise the safe craft
     * count.
     */
    public static long limit(
            @Nullable BlockEntity target,
            @Nullable IItemHandler items,
            PatternProviderTarget adapter,
            List<GenericStack> unitInputs,
            long requestedCrafts) {
        // Inputs are folded per kind; a second, different key of the same kind makes the layout
        // unsupported, while repeated entries of the same key are summed.
        AEItemKey item = null;
        AEFluidKey fluid = null;
        AEKey chemical = null;
        long itemsPerCraft = 0;
        long fluidPerCraft = 0;
        long chemicalPerCraft = 0;
        for (int i = 0; i < unitInputs.size(); i++) {
            GenericStack input = unitInputs.get(i);
            long amount = input.amount();
            // A zero or negative amount would make the later per-craft divisions meaningless, so
            // it rejects the whole pattern.
            if (amount <= 0L) {
                return -1L;
            } else if (input.what() instanceof AEItemKey itemKey) {
                // Checking amount > MAX - sum before adding stops the total from wrapping; a
                // running sum of MAX-5 plus an entry of 10 would wrap, so it returns -1 instead.
                if ((item != null && !item.equals(itemKey)) || amount > Long.MAX_VALUE - itemsPerCraft) return -1L;
                item = itemKey;
                itemsPerCraft += amount;
            } else if (input.what() instanceof AEFluidKey fluidKey) {
                if ((fluid != null && !fluid.equals(fluidKey)) || amount > Long.MAX_VALUE - fluidPerCraft) return -1L;
                fluid = fluidKey;
                fluidPerCraft += amount;
            } else if (isChemicalKey(input.what())) {
                if ((chemical != null && !chemical.equals(input.what())) || amount > Long.MAX_VALUE - chemicalPerCraft) return -1L;
                chemical = input.what();
                chemicalPerCraft += amount;
            } else {
                return -1L;
            }
        }

        // A chemical is always required, and a fluid is accepted only together with an item on a
        // pressurized reaction chamber, since that is the only machine with a fluid input here.
        if (chemical == null || (fluid != null && (item == null || !hasClass(target, REACTION_CHAMBER)))) {
            return -1L;
        }
        // Caps copies so that every perCraft * copies product below fits in a long; with 1000
        // chemical per craft and 64 requested crafts, copies stays 64.
        long copies = Math.min(requestedCrafts, Long.MAX_VALUE / chemicalPerCraft);
        if (item != null) copies = Math.min(copies, Long.MAX_VALUE / itemsPerCraft);
        if (fluid != null) copies = Math.min(copies, Long.MAX_VALUE / fluidPerCraft);
        // A request of zero or fewer crafts has nothing to size, so it answers 0 rather than -1.
        if (copies <= 0L) return 0L;
        try {
            if (item != null) {
                if (target == null) return -1L;
                // A null from MACHINES means the class is not one of the listed machines or its
                // handles could not be bound.
                Machine machine = MACHINES.get(target.getClass());
                if (machine == null) return -1L;
                copies = limitItems(target, items, adapter, machine, item, itemsPerCraft, fluid, fluidPerCraft, chemical, chemicalPerCraft, copies);
                if (copies <= 0L) return copies;
            }
            if (fluid != null) {
                // Fluid and chemical are narrowed after items, so each stage only ever lowers the
                // count that the earlier stages allowed.
                copies = simulate(adapter, fluid, fluidPerCraft, copies);
                if (copies <= 0L) return copies;
            }
            copies = simulate(adapter, chemical, chemicalPerCraft, copies);
            if (copies <= 0L) return copies;
            // When a key was split over several entries, each entry alone is simulated at the
            // final count; a single entry equals its summed total and was already covered by
            // simulate, and item entries never match the fluid, so they are skipped.
            for (GenericStack input : unitInputs) {
                if (chemical.equals(input.what())) {
                    if (input.amount() == chemicalPerCraft) {
                        continue;
                    }
                } else if (!input.what().equals(fluid) || input.amount() == fluidPerCraft) {
                    continue;
                }
                // Cannot overflow, because a single entry never exceeds its key's per-craft total,
                // and that total times copies was capped above.
                long amount = input.amount() * copies;
                if (adapter.insert(input.what(), amount, Actionable.SIMULATE) != amount) {
                    return -1L;
                }
            }
            return copies;
        } catch (LinkageError unavailable) {
            return -1L;
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable unavailable) {
            return -1L;
        }
    }

    private static long limitItems(BlockEntity target, @Nullable IItemHandler items, PatternProviderTarget adapter,
            Machine machine, AEItemKey item, long itemsPerCraft, @Nullable AEFluidKey fluid,
            long fluidPerCraft, AEKey chemical, long chemicalPerCraft, long copies) throws Throwable {
        // Only an exact CompositeStorage is handled, because its storages map, keyed by key type,
        // is read reflectively to reach each channel's facade.
        Object storage = PatternInputCapacity.targetStorage(adapter);
        OptionalAccess access = OptionalAccess.INSTANCE;
        if (access == null || storage == null || storage.getClass() != CompositeStorage.class) return -1L;
        var channels = (Map<?, ?>) access.channels.invokeExact(storage);
        Object itemFacade = channels.get(item.getType());
        Object chemicalFacade = channels.get(chemical.getType());
        // A channel without a facade means the machine exposes no handler for that kind on this
        // side, so zero copies fit.
        if (itemFacade == null || chemicalFacade == null) return 0L;
        // Identity checks prove that the item facade wraps this very proxy and that the proxy
        // belongs to the target, so slot indices below refer to this machine.
        if (!hasClass(items, PROXY_ITEM)
                || !hasClass(itemFacade, ITEM_FACADE)
                || !hasClass(chemicalFacade, CHEMICAL_FACADE)
                || access.itemHandler.invokeExact(itemFacade) != items
                || access.itemOwner.invokeExact((Object) items) != target) {
            return -1L;
        }
        Object chemicalHandler = access.chemicalHandler.invokeExact(chemicalFacade);
        if (!hasClass(chemicalHandler, PROXY_CHEMICAL)
                || access.chemicalOwner.invokeExact(chemicalHandler) != target) {
            return -1L;
        }
        // Both proxies must expose the same side of this machine.
        Direction side = (Direction) access.side.invokeExact((Object) items);
        if (side == null || side != (Direction) access.side.invokeExact(chemicalHandler)) return -1L;
        // Only chemical tanks exposed on the shared side are considered, since that is what the
        // pattern provider can fill.
        List<?> tanks = (List<?>) machine.tanks.invokeExact(target, side);
        if (tanks.isEmpty()) return 0L;
        if (machine.reaction != null) {
            if (fluid == null) return -1L;
            Reaction reaction = machine.reaction;
            Object facade = channels.get(fluid.getType());
            if (facade == null) return 0L;
            if (!hasClass(facade, FLUID_FACADE)) return -1L;
            Object handler = reaction.fluidHandler.invokeExact(facade);
            if (!hasClass(handler, PROXY_FLUID) || reaction.fluidOwner.invokeExact(handler) != target
                    || (Direction) access.side.invokeExact(handler) != side) return -1L;
            // The fluid proxy must also belong to the target and face the same side as the item
            // and chemical proxies.
            List<?> fluidTanks = (List<?>) reaction.fluidTanks.invokeExact(target, side);
            if (fluidTanks.isEmpty()) return 0L;
            // Only a single exposed tank that is the machine's input fluid tank is supported.
            if (fluidTanks.size() != 1 || fluidTanks.get(0) != reaction.inputFluid.invokeExact((Object) target)
                    || !hasClass(fluidTanks.get(0), "mekanism.common.capabilities.fluid.BasicFluidTank")) return -1L;
            // Each exposed chemical tank must be the input tank, at most once, or the basic output
            // tank; at least one input tank is required, else 0.
            Object input = reaction.inputChemical.invokeExact((Object) target);
            if (!hasClass(input, BASIC_TANK)) return -1L;
            Object output = reaction.outputChemical.invokeExact((Object) target);
            boolean hasInput = false;
            for (Object tank : tanks) {
                if (tank == input && !hasInput) {
                    hasInput = true;
                } else if (tank != output || !hasClass(output, BASIC_TANK)) return -1L;
            }
            if (!hasInput) return 0L;
        } else {
            // A null side lists all of the machine's chemical tanks, so this requires the exposed
            // tank to be the machine's only chemical tank.
            List<?> internalTanks = (List<?>) machine.tanks.invokeExact(target, (Direction) null);
            if (tanks.size() != 1 || internalTanks.size() != 1 || tanks.get(0) != internalTanks.get(0)
                    || !hasClass(tanks.get(0), BASIC_TANK)) return -1L;
        }
        // Every exposed slot must be an input or an output slot of the machine's expected classes;
        // any other slot class rejects the layout.
        List<?> slots = (List<?>) machine.slots.invokeExact(target, side);
        int processSlots = 0;
        for (int i = 0; i < slots.size(); i++) {
            Object slot = slots.get(i);
            if (hasClass(slot, machine.inputSlot)) processSlots++;
            else if (!hasClass(slot, machine.outputSlot)) return -1L;
        }
        // Refuse unexpected slot layouts.
        if (processSlots == 0) return 0L;
        // Non-factory machines are only handled with exactly one process slot; factories may
        // expose several lanes.
        if (machine.findRecipe == null && processSlots != 1) return -1L;
        if (!PatternInputCapacity.hasConstantStackLimit(item)) return -1L;
        // One craft's inputs must match a recipe of this machine.
        var unitItem = item.toStack((int) Math.min(Integer.MAX_VALUE, itemsPerCraft));
        var unitChemical = access.withAmount.invokeExact((Object) chemical, chemicalPerCraft);
        if (machine.reaction != null) {
            Object unitFluid = fluid.toStack((int) Math.min(Integer.MAX_VALUE, fluidPerCraft));
            if (!(boolean) machine.containsRecipe.invokeExact(target, (Object) unitItem, unitFluid, unitChemical)) return -1L;
        } else if (!(boolean) machine.containsRecipe.invokeExact(target, (Object) unitItem, unitChemical)) return -1L;
        // For factories, lanes whose output buffer holds a different product could block, so they
        // are vetted before room is counted.
        if (machine.findRecipe != null && !factorySlotsStayValid(target, items, machine, slots, item,
                unitItem, unitChemical, access)) return -1L;
        long wanted = itemsPerCraft * copies;
        // The offer is clamped to an int stack size, while wanted stays a long so the room
        // comparison stays exact.
        int offerSize = (int) Math.min(Integer.MAX_VALUE, wanted);
        ItemStack offer = item.toStack(offerSize);
        long itemRoom = 0L;
        for (int i = 0; i < slots.size(); i++) {
            if (hasClass(slots.get(i), machine.inputSlot)) {
                // A simulated insert returns the remainder, so offer minus remainder is what slot
                // i would accept; slots are indexed in the order the side lists them.
                itemRoom += offerSize - items.insertItem(i, offer, true).getCount();
                if (itemRoom >= wanted) return copies;
            }
        }
        // Partial room is rounded down to whole crafts: 2 items per craft and two slots taking 7
        // each give 14, which is 7 copies.
        return itemRoom / itemsPerCraft;
    }

    /**
     * Pairs each exposed factory input slot with the output slot right after it in the full slot
     * list, and checks that any non-empty output buffer already holds the recipe's fixed output.
     */
    private static boolean factorySlotsStayValid(BlockEntity target, IItemHandler items, Machine machine,
            List<?> slots, AEItemKey item, ItemStack unitItem, Object unitChemical,
            OptionalAccess access) throws Throwable {
        // A null side lists every inventory slot, which is where a lane's input slot is followed
        // directly by its output slot.
        List<?> allSlots = (List<?>) machine.slots.invokeExact(target, (Direction) null);
        int nextLane = 0;
        ItemStack expectedOutput = null;
        for (int i = 0; i < slots.size(); i++) {
            Object slot = slots.get(i);
            if (!hasClass(slot, machine.inputSlot)) continue;
            while (nextLane < allSlots.size() && allSlots.get(nextLane) != slot) nextLane++;
            // Covers both an input slot not found at all and one found last, with no output slot
            // after it.
            if (nextLane >= allSlots.size() - 1) return false;
            Object outputSlot = allSlots.get(nextLane + 1);
            if (!hasClass(outputSlot, machine.outputSlot)) return false;
            nextLane += 2;

            // Skip lanes that cannot accept this item.
            ItemStack present = items.getStackInSlot(i);
            // A lane that holds another item or is already at its limit for this item gets no
            // inserts, so its output does not matter.
            if (!present.isEmpty() && (!item.matches(present)
                    || present.getCount() >= (int) access.slotLimit.invokeExact(slot, unitItem))) continue;

            // An occupied output buffer must hold the recipe's fixed output.
            ItemStack output = (ItemStack) access.slotStack.invokeExact(outputSlot);
            if (output.isEmpty()) continue;
            if (expectedOutput == null) {
                // The recipe is looked up once, on the first occupied output, and reused for every
                // later lane.
                Object recipe = machine.findRecipe.invokeExact(target, (Object) unitItem, unitChemical);
                // Only the listed recipe classes are treated as having an output that never
                // varies; any other result, or none, rejects the layout.
                if (!hasFixedOutput(recipe)) return false;
                expectedOutput = (ItemStack) access.recipeOutput.invokeExact(recipe);
            }
            // Items and data components must both match; a count difference is allowed.
            if (!ItemStack.isSameItemSameComponents(output, expectedOutput)) return false;
        }
        return true;
    }

    /**
     * Narrows crafts to what a simulated insert of key accepts, in whole crafts, or -1 if the
     * answer is inconsistent.
     */
    private static long simulate(PatternProviderTarget adapter, AEKey key, long perCraft, long crafts) {
        long requested = perCraft * crafts;
        long inserted = adapter.insert(key, requested, Actionable.SIMULATE);
        if (inserted == requested) return crafts;
        // A negative result or more than was offered cannot be trusted, so the layout is rejected.
        if (inserted < 0 || inserted > requested) return -1L;
        // Example: 250 per craft and 8 crafts ask for 2000; if 1100 is accepted, whole is 4, and
        // 1000 is simulated again to confirm.
        long whole = inserted / perCraft;
        if (whole == 0) return 0L;
        // The second simulation must accept exactly the rounded-down amount, otherwise the storage
        // does not behave linearly and -1 is returned.
        long exact = adapter.insert(key, whole * perCraft, Actionable.SIMULATE);
        return exact == whole * perCraft ? whole : -1L;
    }

    private static boolean hasClass(@Nullable Object object, String name) {
        // A null object never matches, which lets callers pass possibly-null handler results
        // straight in.
        return object != null && object.getClass().getName().equals(name);
    }

    private static boolean hasFixedOutput(@Nullable Object recipe) {
        // Recipes are identified by exact class name; subclasses fall to the default case and
        // count as not fixed.
        return recipe != null && switch (recipe.getClass().getName()) {
            case "mekanism.api.recipes.basic.BasicCompressingRecipe",
                    "mekanism.api.recipes.basic.BasicInjectingRecipe",
                    "mekanism.api.recipes.basic.BasicMetallurgicInfuserRecipe",
                    "mekanism.api.recipes.basic.BasicPurifyingRecipe" -> true;
            default -> false;
        };
    }

    private static final String PROXY_ITEM = "mekanism.common.capabilities.proxy.ProxyItemHandler";
    private static final String PROXY_CHEMICAL = "mekanism.common.capabilities.proxy.ProxyChemicalHandler";
    private static final String BASIC_TANK = "mekanism.api.chemical.BasicChemicalTank";
    private static final String REACTION_CHAMBER = "mekanism.common.tile.machine.TileEntityPressurizedReactionChamber";
    private static final String FLUID_FACADE = "appeng.me.storage.ExternalStorageFacade$FluidHandlerFacade";
    private static final String PROXY_FLUID = "mekanism.common.capabilities.proxy.ProxyFluidHandler";

    /**
     * Holds the slot class names and bound handles for one block-entity class; findRecipe is
     * non-null only for factories and reaction only for the pressurized reaction chamber.
     */
    private static final class Machine {
        private final String inputSlot;
        private final String outputSlot;
        private final MethodHandle slots;
        private final MethodHandle tanks;
        private final MethodHandle containsRecipe;
        @Nullable
        private final MethodHandle findRecipe;
        @Nullable
        private final Reaction reaction;

        private Machine(String inputSlot, String outputSlot, MethodHandle slots, MethodHandle tanks,
                MethodHandle containsRecipe, @Nullable MethodHandle findRecipe,
                @Nullable Reaction reaction) {
            this.inputSlot = inputSlot;
            this.outputSlot = outputSlot;
            this.slots = slots;
            this.tanks = tanks;
            this.containsRecipe = containsRecipe;
            this.findRecipe = findRecipe;
            this.reaction = reaction;
        }

        @Nullable
        private MethodHandle findRecipe() {
            return findRecipe;
        }

        @Nullable
        private Reaction reaction() {
            return reaction;
        }
    }

    /**
     * Extra handles used only for the pressurized reaction chamber to reach its fluid proxy,
     * exposed fluid tanks and internal input and output tanks.
     */
    private static final class Reaction {
        private final MethodHandle fluidHandler;
        private final MethodHandle fluidOwner;
        private final MethodHandle fluidTanks;
        private final MethodHandle inputFluid;
        private final MethodHandle inputChemical;
        private final MethodHandle outputChemical;

        private Reaction(MethodHandle fluidHandler, MethodHandle fluidOwner, MethodHandle fluidTanks,
                MethodHandle inputFluid, MethodHandle inputChemical, MethodHandle outputChemical) {
            this.fluidHandler = fluidHandler;
            this.fluidOwner = fluidOwner;
            this.fluidTanks = fluidTanks;
            this.inputFluid = inputFluid;
            this.inputChemical = inputChemical;
            this.outputChemical = outputChemical;
        }
    }

    /**
     * Resolved once per block-entity class and cached by ClassValue; unknown classes and classes
     * whose members cannot be bound both map to null.
     */
    private static final ClassValue<Machine> MACHINES = new ClassValue<>() {
        @Override
        @Nullable
        protected Machine computeValue(Class<?> type) {
            String inputSlot;
            String outputSlot = "mekanism.common.inventory.slot.OutputInventorySlot";
            // Factory classes get a findFirstRecipe handle so their lanes can be vetted; the
            // standalone machines set factory to false.
            boolean factory = true;
            switch (type.getName()) {
                case "com.jerry.mekextras.common.tile.factory.TileEntityExtraItemStackChemicalToItemStackFactory" -> {
                    inputSlot = "com.jerry.mekextras.common.inventory.slot.ExtraFactoryInputInventorySlot";
                    outputSlot = "com.jerry.mekextras.common.inventory.slot.ExtraFactoryOutputInventorySlot";
                }
                case "mekanism.common.tile.factory.TileEntityItemStackChemicalToItemStackFactory" ->
                        inputSlot = "mekanism.common.inventory.slot.FactoryInputInventorySlot";
                case "mekanism.common.tile.machine.TileEntityChemicalInjectionChamber",
                        "mekanism.common.tile.machine.TileEntityMetallurgicInfuser",
                        "mekanism.common.tile.machine.TileEntityOsmiumCompressor",
                        "mekanism.common.tile.machine.TileEntityPurificationChamber" -> {
                    factory = false;
                    inputSlot = "mekanism.common.inventory.slot.InputInventorySlot";
                }
                case REACTION_CHAMBER -> {
                    factory = false;
                    inputSlot = "mekanism.common.inventory.slot.InputInventorySlot";
                }
                default -> {
                    return null;
                }
            }
            try {
                // Handles are adapted to BlockEntity and Object parameters so the call sites in
                // limitItems can use one fixed shape for every machine class.
                var sidedList = MethodType.methodType(List.class, BlockEntity.class, Direction.class);
                var pair = MethodType.methodType(boolean.class, BlockEntity.class, Object.class, Object.class);
                // The Reaction handles are bound only for the reaction chamber, and its
                // three-input recipe check replaces the two-input one.
                Reaction reaction = type.getName().equals(REACTION_CHAMBER)
                        ? new Reaction(
                        getter(load(FLUID_FACADE), "handler", Object.class),
                        publicMethod(load(PROXY_FLUID), "getInternalHandler",
                                MethodType.methodType(Object.class, Object.class)),
                        publicMethod(type, "getFluidTanks", sidedList, Direction.class),
                        getter(type, "inputFluidTank", Object.class),
                        getter(type, "inputGasTank", Object.class),
                        getter(type, "outputGasTank", Object.class)) : null;
                return new Machine(inputSlot, outputSlot,
                        publicMethod(type, "getInventorySlots", sidedList, Direction.class),
                        publicMethod(type, "getChemicalTanks", sidedList, Direction.class),
                        reaction == null
                                ? publicMethod(type, "containsRecipeAB", pair, Object.class, Object.class)
                                : publicMethod(type, "containsRecipeABC",
                                        pair.appendParameterTypes(Object.class), Object.class, Object.class,
                                        Object.class),
                        factory ? publicMethod(type, "findFirstRecipe",
                                MethodType.methodType(Object.class, BlockEntity.class, Object.class,
                                        Object.class), Object.class, Object.class) : null,
                        reaction);
            } catch (ReflectiveOperationException | LinkageError | SecurityException unavailable) {
                return null;
            }
        }
    };

    /**
     * Holds the handles shared by all machines, reaching from AE2's composite storage through its
     * facades to Mekanism's proxies, slots, chemical keys and recipe outputs.
     */
    private record OptionalAccess(
            MethodHandle channels,
            MethodHandle itemHandler,
            MethodHandle chemicalHandler,
            MethodHandle side,
            MethodHandle itemOwner,
            MethodHandle chemicalOwner,
            MethodHandle withAmount,
            MethodHandle slotStack,
            MethodHandle slotLimit,
            MethodHandle recipeOutput
    ) {
        @Nullable
        private static final OptionalAccess INSTANCE = bind();

        @Nullable
        private static OptionalAccess bind() {
            try {
                var objectGetter = MethodType.methodType(Object.class, Object.class);
                var stackGetter = MethodType.methodType(ItemStack.class, Object.class);
                Class<?> slotType = load("mekanism.api.inventory.IInventorySlot");
                return new OptionalAccess(
                        getter(CompositeStorage.class, "storages", Map.class),
                        getter(load(ITEM_FACADE), "handler", Object.class),
                        publicMethod(load(CHEMICAL_FACADE), "handler", objectGetter),
                        getter(load("mekanism.common.capabilities.proxy.ProxyHandler"), "side",
                                Direction.class),
                        getter(load(PROXY_ITEM), "inventory", Object.class),
                        publicMethod(load(PROXY_CHEMICAL), "getInternalHandler", objectGetter),
                        publicMethod(load(CHEMICAL_KEY), "withAmount",
                                objectGetter.appendParameterTypes(long.class), long.class),
                        publicMethod(slotType, "getStack", stackGetter),
                        publicMethod(slotType, "getLimit",
                                MethodType.methodType(int.class, Object.class, ItemStack.class), ItemStack.class),
                        publicMethod(load("mekanism.api.recipes.basic.BasicItemStackChemicalToItemStackRecipe"),
                                "getOutputRaw", stackGetter));
            } catch (ReflectiveOperationException | LinkageError | SecurityException unavailable) {
                return null;
            }
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // Passing false avoids running the class's static initialisers just to look up members.
        return Class.forName(name, false, MekanismBatchSupport.class.getClassLoader());
    }

    /**
     * Reads a possibly private field; a field that cannot be opened is reported as
     * IllegalAccessException so callers' ReflectiveOperationException handlers catch it.
     */
    private static MethodHandle getter(Class<?> owner, String name, Class<?> type) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        if (!field.trySetAccessible()) throw new IllegalAccessException(name);
        // The getter is retyped to take Object and return the given type, so call sites need no
        // knowledge of the owner class.
        return MethodHandles.lookup().unreflectGetter(field).asType(MethodType.methodType(type, Object.class));
    }

    private static MethodHandle publicMethod(Class<?> owner, String name, MethodType type, Class<?>... parameters)
            throws ReflectiveOperationException {
        // getMethod finds only public methods, including inherited ones, and asType retypes the
        // receiver and arguments to the given shape.
        return MethodHandles.publicLookup().unreflect(owner.getMethod(name, parameters)).asType(type);
    }
}
