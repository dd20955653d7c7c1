/*
 * Models how a molecular pattern's inputs and remainders scale across a batch of crafts for the
 * ECO reusable-state calculator. analyze checks the first craft's per-slot inputs against the
 * pattern and classifies each slot as consumable, invariant reusable or deterministically damaged,
 * with at most one damaged slot. It rejects mixes of reusable inputs with item-changing
 * remainders. The resulting model answers batch input and remainder queries and builds
 * MolecularReusableBatchPlan values. When a qualifying damageable tool is the only reusable input,
 * calculatorModel hands out a native ECODurabilityBatchModel instead, and delivery then fits the
 * tools actually supplied into damage groups.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider;
import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state.ECODurabilityBatchModel;
import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state.reusable.ECOReusableStateModel;

import com.zenrefen.molecularmanipulator.crafting.MolecularRemainderContext;
import com.zenrefen.molecularmanipulator.crafting.MolecularReusableBatchPlan;
import com.zenrefen.molecularmanipulator.crafting.MolecularReusableInputAdapters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

final class EcoMolecularBatchModel implements ECOReusableStateModel {
    /**
     * One entry per pattern input, in pattern order, built by analyze.
     */
    private final Slot[] slots;
    /**
     * Remainders of a single craft, multiplied by the craft count when the model is not reusable.
     */
    private final KeyCounter firstRemainders;
    private final boolean reusable;
    /**
     * Computed once in the constructor; it stays null unless the slots qualify for the native
     * durability model.
     */
    private final @Nullable ECODurabilityBatchModel nativeToolPool;

    private EcoMolecularBatchModel(
            Slot[] slots,
            KeyCounter firstRemainders,
            boolean reusable
    ) {
        this.slots = slots;
        this.firstRemainders = firstRemainders;
        this.reusable = reusable;
        this.nativeToolPool = nativeToolPool(slots);
    }

    ECOReusableStateModel calculatorModel() {
        // The calculator gets the native durability model when one was built, and this model
        // otherwise.
        return nativeToolPool == null ? this : nativeToolPool;
    }

    // Builds the native durability model when the only reusable input is a single fully undamaged-window tool.
    private static ECODurabilityBatchModel nativeToolPool(
            Slot[] slots
    ) {
        boolean damage = false;
        ArrayList<ItemStack> before = new ArrayList<>(1);
        ArrayList<ItemStack> after = new ArrayList<>(1);
        // Any invariant reusable slot disqualifies the native model, so the loop returns null at
        // once.
        for (Slot slot : slots) {
            if (slot.mode()
                    == MolecularReusableBatchPlan.InputMode.INVARIANT_REUSABLE) {
                return null;
            }
            if (slot.mode()
                    != MolecularReusableBatchPlan.InputMode.DETERMINISTIC_DAMAGE) {
                continue;
            }
            var stack = ((AEItemKey) slot.key()).toStack();
            before.add(stack);
            // The window must be the tool's whole remaining durability, with no final item and at
            // most 2048 max damage. For example, max damage 100 and damage 40 require a window of
            // 60.
            if (stack.getMaxDamage() > 2048
                    || slot.window() != stack.getMaxDamage() - stack.getDamageValue()
                    || slot.windowRemainder() != null) {
                return null;
            }
            damage = true;
            // The after stack is the tool after one use. On its last use it is empty; otherwise it
            // is a copy with one more point of damage.
            if (slot.window() == 1) {
                after.add(ItemStack.EMPTY);
            } else {
                stack = stack.copy();
                stack.setDamageValue(stack.getDamageValue() + 1);
                after.add(stack);
            }
        }
        // Without a damage slot, or when analyze finds no model, the result is null.
        return damage
                ? ECODurabilityBatchModel.analyze(
                before,
                after
        ).orElse(null)
                : null;
    }

    record Delivery(KeyCounter[] inputs, MolecularReusableBatchPlan plan) {}

    /**
     * Splits a dispatched batch into per-slot input counters and a plan. Without the native pool,
     * both are rebuilt from the model. With it, the batch's real inputs are used: consumables are
     * taken first, and every leftover item must be a copy of the damage tool. Any supply that
     * cannot be accounted for exactly gives null.
     */
    Delivery delivery(
            ECOBatchDispatchContext context,
            ECOFastPathDispatchProvider.Batch batch
    ) {
        long crafts = batch.craftCount();
        if (nativeToolPool == null) {
            return new Delivery(inputs(crafts), reusablePlan(crafts));
        }
        KeyCounter owned = counter(batch.inputTotal());
        MolecularReusableBatchPlan.InputPlan[] plans =
                new MolecularReusableBatchPlan.InputPlan[slots.length];
        int damageSlot = -1;
        for (int index = 0; index < slots.length; index++) {
            Slot slot = slots[index];
            if (slot.mode()
                    == MolecularReusableBatchPlan.InputMode.DETERMINISTIC_DAMAGE) {
                damageSlot = index;
                continue;
            }
            // multiplyExact throws on overflow instead of wrapping to a small requirement.
            long required = Math.multiplyExact(slot.amount(), crafts);
            if (owned.get(slot.key()) < required) return null;
            owned.remove(slot.key(), required);
            plans[index] = new MolecularReusableBatchPlan.InputPlan(
                    slot.key(),
                    slot.amount(),
                    MolecularReusableBatchPlan.InputMode.CONSUMABLE,
                    null
            );
        }
        owned.removeZeros();
        // Null if there is no damage slot or no tools are left after the consumables are taken.
        if (damageSlot < 0 || owned.isEmpty()) return null;
        // Whatever is left must be copies of the damageable tool, differing only in damage.
        var template = ((AEItemKey) slots[damageSlot].key()).toStack();
        // Damage is zeroed on both stacks so the comparison ignores damage and nothing else.
        template.setDamageValue(0);
        var itemKeys = new ArrayList<AEItemKey>();
        for (var entry : owned) {
            if (!(entry.getKey() instanceof AEItemKey item)
                    || entry.getLongValue() <= 0) return null;
            var normalized = item.toStack();
            normalized.setDamageValue(0);
            if (!ItemStack.isSameItemSameComponents(
                    template,
                    normalized
            )) {
                return null;
            }
            itemKeys.add(item);
        }
        // Most damaged tools are used up first.
        itemKeys.sort(Comparator
                .<AEItemKey>comparingInt(key -> key.toStack().getDamageValue())
                .reversed());
        long remaining = crafts;
        var groups = new ArrayList<MolecularReusableBatchPlan.DamageGroup>();
        for (AEItemKey key : itemKeys) {
            // Each supplied tool variant is analysed again in the level to learn how many uses it
            // has left.
            var analysis = MolecularReusableInputAdapters.analyze(
                    context.pattern().getInputs()[damageSlot],
                    key,
                    context.level(),
                    2048
            );
            long uses = analysis.safeCrafts();
            // The variant must be in damage mode, leave no final item, and have uses equal to its
            // remaining durability.
            if (analysis.mode()
                    != MolecularReusableInputAdapters.Mode.DETERMINISTIC_DAMAGE
                    || analysis.finalKey() != null
                    || uses != key.toStack().getMaxDamage() - key.toStack().getDamageValue()
                    || uses <= 0) {
                return null;
            }
            long available = owned.get(key);
            // For example, with 25 crafts, 10 uses per tool and 3 tools, full is min(3, 2) = 2 and
            // remaining becomes 5. The one tool left then becomes a partial group.
            long full = Math.min(available, remaining / uses);
            if (full > 0) {
                groups.add(new MolecularReusableBatchPlan.DamageGroup(
                        key,
                        full,
                        uses,
                        null
                ));
                remaining -= Math.multiplyExact(full, uses);
                available -= full;
            }
            if (available > 0) {
                // Only one leftover tool may cover a tail shorter than its window; any other
                // leftover means the supply does not fit.
                if (available != 1 || remaining <= 0 || remaining >= uses) return null;
                var partial = key.toStack();
                // The partial group's final key is this tool damaged by the crafts it covers, for
                // example 5 more points.
                partial.setDamageValue(Math.toIntExact(Math.addExact(
                        partial.getDamageValue(),
                        remaining
                )));
                groups.add(new MolecularReusableBatchPlan.DamageGroup(
                        key,
                        1,
                        remaining,
                        AEItemKey.of(partial)
                ));
                remaining = 0;
            }
        }
        // Every craft must be covered by some group.
        if (remaining != 0 || groups.isEmpty()) return null;
        plans[damageSlot] = MolecularReusableBatchPlan.InputPlan.deterministicDamage(
                groups
        );
        var plan = new MolecularReusableBatchPlan(crafts, plans);
        KeyCounter[] inputs = new KeyCounter[plans.length];
        for (int index = 0; index < plans.length; index++) {
            inputs[index] = new KeyCounter();
            plans[index].addProvidedInputs(inputs[index], crafts);
        }
        return new Delivery(inputs, plan);
    }

    /**
     * The context's container items are the remainders the first craft is expected to return.
     */
    static EcoMolecularBatchModel analyze(ECOBatchDispatchContext context) {
        return analyze(
                context.pattern(),
                context.inputCounters(),
                context.level(),
                counter(context.containerItems())
        );
    }

    static EcoMolecularBatchModel analyze(
            IPatternDetails pattern,
            KeyCounter[] first,
            Level level,
            KeyCounter expectedRemainders
    ) {
        var patternInputs = pattern.getInputs();
        // Null for zero slots or when the counter count differs from the pattern's inputs.
        if (first.length == 0 || patternInputs.length != first.length) return null;
        var slots = new Slot[first.length];
        var actualRemainders = new KeyCounter();
        boolean reusable = false;
        boolean linearRemainder = false;
        int damageSlots = 0;
        for (int i = 0; i < first.length; i++) {
            var counter = first[i];
            // Each slot must hold exactly one item key with a positive amount equal to the input's
            // multiplier.
            if (counter == null || counter.size() != 1) return null;
            var entry = counter.getFirstEntry();
            if (!(entry.getKey() instanceof AEItemKey key)
                    || entry.getLongValue() <= 0) return null;
            long amount = entry.getLongValue();
            var input = patternInputs[i];
            if (input == null || input.getMultiplier() != amount) return null;
            var analysis = MolecularReusableInputAdapters.analyze(
                    input,
                    key,
                    level,
                    2048
            );
            var remainder = input.getRemainingKey(key);
            // A remainder is counted once per unit of the slot's amount for one craft.
            if (remainder != null) add(actualRemainders, remainder, amount);
            // Non-damage slots keep an unbounded window.
            long window = Long.MAX_VALUE;
            AEItemKey finalKey = null;
            var mode = switch (analysis.mode()) {
                case CONSUMABLE -> MolecularReusableBatchPlan.InputMode.CONSUMABLE;
                case INVARIANT_REUSABLE -> {
                    reusable = true;
                    yield MolecularReusableBatchPlan.InputMode.INVARIANT_REUSABLE;
                }
                case DETERMINISTIC_DAMAGE -> {
                    // Only one single-item damageable slot is supported.
                    if (amount != 1 || ++damageSlots > 1 || analysis.safeCrafts() <= 0) {
                        yield null;
                    }
                    reusable = true;
                    window = analysis.safeCrafts();
                    finalKey = (AEItemKey) analysis.finalKey();
                    yield MolecularReusableBatchPlan.InputMode.DETERMINISTIC_DAMAGE;
                }
                case UNSUPPORTED -> {
                    // Inputs that turn into a different item are consumed linearly.
                    if (remainder == null
                            || !input.isValid(key, level)
                            || !(remainder instanceof AEItemKey returned)
                            || key.getItem() == returned.getItem()) yield null;
                    linearRemainder = true;
                    yield MolecularReusableBatchPlan.InputMode.CONSUMABLE;
                }
                // Analysis modes outside the four handled cases throw.
                default -> throw new IllegalStateException("Unknown molecular input mode");
            };
            if (mode == null) return null;
            slots[i] = new Slot(key, amount, mode, window, finalKey);
        }
        // Reusable inputs cannot be combined with item-changing remainders, and actual remainders
        // must match the expected ones.
        if ((reusable && linearRemainder)
                || !MolecularRemainderContext.matches(
                expectedRemainders,
                actualRemainders
        )) {
            return null;
        }
        return new EcoMolecularBatchModel(slots, actualRemainders, reusable);
    }

    boolean reusable() {
        return reusable;
    }

    KeyCounter[] inputs(long crafts) {
        MolecularReusableBatchPlan.InputPlan[] plans = inputPlans(crafts);
        KeyCounter[] result = new KeyCounter[plans.length];
        for (int i = 0; i < plans.length; i++) {
            result[i] = new KeyCounter();
            plans[i].addProvidedInputs(result[i], crafts);
        }
        return result;
    }

    MolecularReusableBatchPlan reusablePlan(long crafts) {
        // A plan is built only for reusable models running more than one craft; otherwise null.
        return reusable && crafts > 1
                ? new MolecularReusableBatchPlan(crafts, inputPlans(crafts))
                : null;
    }

    private MolecularReusableBatchPlan.InputPlan[] inputPlans(long crafts) {
        // Zero or negative craft counts throw.
        if (crafts <= 0) throw new IllegalArgumentException("Non-positive molecular batch");
        MolecularReusableBatchPlan.InputPlan[] result =
                new MolecularReusableBatchPlan.InputPlan[slots.length];
        for (int i = 0; i < slots.length; i++) {
            var slot = slots[i];
            result[i] = switch (slot.mode()) {
                case CONSUMABLE -> new MolecularReusableBatchPlan.InputPlan(
                        slot.key(),
                        slot.amount(),
                        MolecularReusableBatchPlan.InputMode.CONSUMABLE,
                        null
                );
                // An invariant reusable input returns its own key after the batch.
                case INVARIANT_REUSABLE -> new MolecularReusableBatchPlan.InputPlan(
                        slot.key(),
                        slot.amount(),
                        MolecularReusableBatchPlan.InputMode.INVARIANT_REUSABLE,
                        slot.key()
                );
                case DETERMINISTIC_DAMAGE -> {
                    // Full windows of fresh tools, then one partly damaged tool for the rest.
                    var groups = new ArrayList<MolecularReusableBatchPlan.DamageGroup>(2);
                    // With window 60 and 150 crafts, full is 2 tools used 60 times each, ending as
                    // windowRemainder. partial is 30, so one tool takes 30 more points of damage.
                    long full = crafts / slot.window();
                    long partial = crafts % slot.window();
                    if (full > 0) {
                        groups.add(new MolecularReusableBatchPlan.DamageGroup(
                                (AEItemKey) slot.key(),
                                full,
                                slot.window(),
                                slot.windowRemainder()
                        ));
                    }
                    if (partial > 0) {
                        var stack = ((AEItemKey) slot.key()).toStack();
                        stack.setDamageValue(Math.toIntExact(Math.addExact(
                                stack.getDamageValue(),
                                partial
                        )));
                        groups.add(new MolecularReusableBatchPlan.DamageGroup(
                                (AEItemKey) slot.key(),
                                1,
                                partial,
                                Objects.requireNonNull(AEItemKey.of(stack))
                        ));
                    }
                    yield MolecularReusableBatchPlan.InputPlan
                            .deterministicDamage(groups);
                }
            };
        }
        return result;
    }

    @Override
    public long maxBatchSize() {
        // The model sets no batch size limit of its own.
        return Long.MAX_VALUE;
    }

    @Override
    public List<GenericStack> batchInputs(
            List<GenericStack> ordinaryInputs,
            long crafts
    ) {
        // All slots are summed into one counter, with overflow checked by add.
        KeyCounter result = new KeyCounter();
        for (KeyCounter counter : inputs(crafts)) {
            for (var entry : counter) {
                add(result, entry.getKey(), entry.getLongValue());
            }
        }
        return stacks(result);
    }

    @Override
    public List<GenericStack> batchRemainders(
            List<GenericStack> ordinaryRemainders,
            long crafts
    ) {
        KeyCounter result = new KeyCounter();
        // Reusable models take remainders from each slot's plan checkpoints. Otherwise the first
        // craft's remainders are multiplied, so 2 per craft over 10 crafts gives 20.
        if (reusable) {
            for (var input : inputPlans(crafts)) {
                KeyCounter slotRemainders = new KeyCounter();
                input.addCheckpointRemainders(slotRemainders, crafts);
                for (var entry : slotRemainders) {
                    add(result, entry.getKey(), entry.getLongValue());
                }
            }
        } else {
            for (var entry : firstRemainders) {
                add(
                        result,
                        entry.getKey(),
                        Math.multiplyExact(entry.getLongValue(), crafts)
                );
            }
        }
        return stacks(result);
    }

    @Override
    public boolean requiresSecondStepProof() {
        return false;
    }

    @Override
    public boolean sameTransition(
            ECOReusableStateModel other
    ) {
        // Transitions match only when the other model is this same instance.
        return other == this;
    }

    static KeyCounter counter(List<GenericStack> stacks) {
        KeyCounter result = new KeyCounter();
        for (var stack : stacks) {
            // Null keys or non-positive amounts throw rather than being skipped.
            if (stack == null || stack.what() == null || stack.amount() <= 0) {
                throw new IllegalArgumentException("Invalid ECO stack");
            }
            add(result, stack.what(), stack.amount());
        }
        return result;
    }

    static List<GenericStack> stacks(KeyCounter counter) {
        ArrayList<GenericStack> result = new ArrayList<>();
        for (var entry : counter) {
            // Non-positive counts are dropped, and the returned list is unmodifiable.
            if (entry.getLongValue() > 0) {
                result.add(new GenericStack(entry.getKey(), entry.getLongValue()));
            }
        }
        return List.copyOf(result);
    }

    // Fails on overflow before the counter is changed.
    private static void add(KeyCounter target, AEKey key, long amount) {
        Math.addExact(target.get(key), amount);
        target.add(key, amount);
    }

    /**
     * For a damage slot, window is the uses per fresh tool and windowRemainder is the key left
     * after them, if any. Other slots have Long.MAX_VALUE and null.
     */
    private record Slot(
            AEKey key,
            long amount,
            MolecularReusableBatchPlan.InputMode mode,
            long window,
            @Nullable AEItemKey windowRemainder
    ) {}
}
