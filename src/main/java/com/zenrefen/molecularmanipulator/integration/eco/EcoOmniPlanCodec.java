/*
 * Saves an ECO execution plan to NBT and rebuilds it, checking that the restored plan still
 * matches what was saved. write puts the upstream plan encoding under "eco" and adds four more
 * parts: a signature (final output, used, emitted and missing amounts, per-task pattern counts),
 * an identity entry per task, the schedule phases, and the phase dependencies. read decodes the
 * upstream part first. It then checks each task against the saved identities and rebuilds the
 * signature and schedule from the extra tags. Finally it builds a new plan from the restored
 * signature and schedule and the decoded tasks, phases and mode.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import cn.dancingsnow.neoecoae.grid.crafting.execution.job.ECOExecutionPlanNbtCodec;
import cn.dancingsnow.neoecoae.grid.crafting.planner.compile.PlanIdentity;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionPlan;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionSchedule;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/** Persists ECO execution plans around the upstream plan codec using AE key tags. */
public final class EcoOmniPlanCodec {

    private EcoOmniPlanCodec() {
    }

    public static CompoundTag write(ECOExecutionPlan plan, HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        // The signature and schedule are written again below because read rebuilds them from these
        // tags rather than taking them from the decoded plan.
        root.put("eco", ECOExecutionPlanNbtCodec.encode(plan, registries));

        var signature = new CompoundTag();
        signature.put("output", GenericStack.writeTag(
                registries, new GenericStack(plan.signature().finalWhat(), plan.signature().finalAmount())));
        signature.put("used", writeAmounts(big(plan.signature().usedItems()), registries));
        signature.put("emitted", writeAmounts(big(plan.signature().emittedItems()), registries));
        signature.put("missing", writeAmounts(big(plan.signature().missingItems()), registries));
        var counts = new ListTag();
        // Counts are keyed by the id of the first task whose identity equals the signature
        // identity, since identities themselves are not written; read maps the id back through
        // plan.task. A signature identity with no task fails the whole write.
        plan.signature().patternTimes().forEach((identity, count) -> {
            var task = plan.tasks().stream().filter(t -> t.identity().equals(identity)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "ECO signature has no matching task identity"));
            var entry = new CompoundTag();
            entry.putInt("task", task.id());
            entry.putLong("count", count);
            counts.add(entry);
        });
        signature.put("counts", counts);
        root.put("signature", signature);

        // Written in plan.tasks() order; read fetches each entry by task id, so the check only
        // lines up when ids match these list positions.
        var identities = new ListTag();
        for (var task : plan.tasks()) {
            var entry = new CompoundTag();
            entry.putString("kind", task.identity().kind().name());
            // An OBJECT identity aborts the write, so every saved plan carries only kinds that
            // have a definition to compare on read.
            if (task.identity().kind() == PlanIdentity.Kind.OBJECT) {
                throw new IllegalArgumentException("ECO object-only task identity cannot be persisted");
            }
            entry.put("definition", task.pattern().getDefinition().toTagGeneric(registries));
            // Structural tasks also save their full pattern shape, so a pattern with the same
            // definition but different inputs or outputs is caught on read.
            if (task.identity().kind() == PlanIdentity.Kind.STRUCTURAL) {
                entry.put("shape", patternShape(task.pattern(), registries));
            }
            identities.add(entry);
        }
        root.put("identities", identities);

        var schedule = new ListTag();
        for (var phase : plan.schedule().phases()) {
            var entry = new CompoundTag();
            entry.putInt("component", phase.componentId());
            entry.putString("type", phase.type().name());
            // Phases keep only pattern definitions; read resolves them back to pattern objects
            // through resolvePattern.
            entry.put("patterns", writePatterns(phase.patternSet(), registries));
            entry.put("witness", writePatterns(phase.cycleWitness(), registries));
            schedule.add(entry);
        }
        root.put("schedule", schedule);
        var scheduleDependencies = new ListTag();
        for (var dependency : plan.schedule().dependencies()) {
            var entry = new CompoundTag();
            entry.putInt("from", dependency.producerPhase());
            entry.putInt("to", dependency.consumerPhase());
            scheduleDependencies.add(entry);
        }
        root.put("scheduleDependencies", scheduleDependencies);
        return root;
    }

    public static ECOExecutionPlan read(
            CompoundTag root, HolderLookup.Provider registries, Level level,
            Map<AEItemKey, IPatternDetails> available) {
        var signatureTag = root.getCompound("signature");
        var output = GenericStack.readTag(registries, signatureTag.getCompound("output"));
        // A missing or unreadable output, or an amount of zero or less, is rejected before the
        // upstream decode runs.
        if (output == null || output.amount() <= 0) throw new IllegalArgumentException("Invalid ECO signature output");
        var plan = ECOExecutionPlanNbtCodec.decode(
                root.getCompound("eco"), registries, output, definition -> {
                    var bound = available.get(definition);
                    return bound != null ? bound : PatternDetailsHelper.decodePattern(definition, level);
                });
        var identities = root.getList("identities", Tag.TAG_COMPOUND);
        // A saved identity count that differs from the decoded task count means the stored plan no
        // longer matches, so it is rejected instead of partly restored.
        if (identities.size() != plan.tasks().size()) throw new IllegalArgumentException("ECO identity vector changed");
        for (var task : plan.tasks()) {
            var entry = identities.getCompound(task.id());
            // Kind names and definitions must both be equal; comparing the definition key recovers
            // a changed pattern item even when the kind is unchanged.
            if (!task.identity().kind().name().equals(entry.getString("kind"))
                    || !task.pattern().getDefinition().equals(
                    AEKey.fromTagGeneric(registries, entry.getCompound("definition")))) {
                throw new IllegalArgumentException("ECO restored task identity changed");
            }
            // The shape is recomputed from the pattern just resolved, so a bound pattern whose
            // implementation class, multipliers, alternatives, remainders or outputs changed fails
            // here.
            if (task.identity().kind() == PlanIdentity.Kind.STRUCTURAL
                    && !entry.getCompound("shape").equals(patternShape(task.pattern(), registries))) {
                throw new IllegalArgumentException("ECO restored structural task identity changed");
            }
        }
        var counts = new LinkedHashMap<PlanIdentity.PatternIdentity, Long>();
        for (var value : root.getCompound("signature").getList("counts", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) value;
            var identity = plan.task(entry.getInt("task")).identity();
            long times = entry.getLong("count");
            // Each count must be positive, and two entries that resolve to the same identity are
            // rejected instead of one overwriting the other.
            if (times <= 0L || counts.putIfAbsent(identity, times) != null) {
                throw new IllegalArgumentException("Invalid ECO signature task count");
            }
        }
        // longs narrows with longValueExact, so a saved amount beyond the long range throws
        // ArithmeticException here.
        var restored = new PlanIdentity.Signature(output.what(), output.amount(), counts,
                longs(readAmounts(signatureTag.getList("used", Tag.TAG_COMPOUND), registries)),
                longs(readAmounts(signatureTag.getList("emitted", Tag.TAG_COMPOUND), registries)),
                longs(readAmounts(signatureTag.getList("missing", Tag.TAG_COMPOUND), registries)));
        // Same precedence as the decode resolver, but a pattern that cannot be decoded throws, so
        // schedule phases never hold a null pattern.
        Function<AEItemKey, IPatternDetails> resolvePattern = definition -> {
            var bound = available.get(definition);
            if (bound != null) return bound;
            var fallback = PatternDetailsHelper.decodePattern(definition, level);
            if (fallback == null) throw new IllegalArgumentException("Cannot decode ECO schedule pattern");
            return fallback;
        };
        var schedulePhases = new ArrayList<ECOExecutionSchedule.ComponentExecutionPhase>();
        for (var value : root.getList("schedule", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) value;
            schedulePhases.add(new ECOExecutionSchedule.ComponentExecutionPhase(
                    entry.getInt("component"), ECOExecutionSchedule.Type.valueOf(entry.getString("type")),
                    new LinkedHashSet<>(readPatterns(entry.getList("patterns", Tag.TAG_COMPOUND), registries, resolvePattern)),
                    readPatterns(entry.getList("witness", Tag.TAG_COMPOUND), registries, resolvePattern)));
        }
        var scheduleDependencies = new ArrayList<ECOExecutionSchedule.PhaseDependency>();
        for (var value : root.getList("scheduleDependencies", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) value;
            scheduleDependencies.add(new ECOExecutionSchedule.PhaseDependency(
                    entry.getInt("from"), entry.getInt("to")));
        }
        // Mode, tasks and phases come from the upstream decode; only the signature and schedule
        // are swapped for the ones restored here.
        return new ECOExecutionPlan(restored, plan.mode(), plan.tasks(), plan.phases(),
                new ECOExecutionSchedule(List.copyOf(schedulePhases), List.copyOf(scheduleDependencies)));
    }

    /**
     * Each amount is written as the key's generic tag plus a decimal "omniAmount" string, so
     * values beyond the long range survive; for example, key K with 12 gives K's tag with
     * omniAmount "12". Zero or negative amounts throw, and the map's iteration order is kept in
     * the list.
     */
    public static ListTag writeAmounts(Map<AEKey, BigInteger> amounts, HolderLookup.Provider registries) {
        var result = new ListTag();
        amounts.forEach((key, amount) -> {
            if (amount.signum() <= 0) throw new IllegalArgumentException("Invalid ECO amount");
            var tag = key.toTagGeneric(registries);
            tag.putString("omniAmount", amount.toString());
            result.add(tag);
        });
        return result;
    }

    /**
     * The reverse of writeAmounts, in list order. An unreadable key, a non-positive amount or a
     * repeated key throws; a malformed number string makes the BigInteger constructor throw
     * NumberFormatException.
     */
    public static Map<AEKey, BigInteger> readAmounts(ListTag tags, HolderLookup.Provider registries) {
        var result = new LinkedHashMap<AEKey, BigInteger>();
        for (var tag : tags) {
            var entry = (CompoundTag) tag;
            var key = AEKey.fromTagGeneric(registries, entry);
            var amount = new BigInteger(entry.getString("omniAmount"));
            if (key == null || amount.signum() <= 0 || result.putIfAbsent(key, amount) != null) {
                throw new IllegalArgumentException("Invalid saved ECO amount");
            }
        }
        return result;
    }

    /**
     * Builds a comparable description of a pattern: its class name, each input slot's multiplier
     * and alternative stacks (with the remainder key when getRemainingKey returns one), and its
     * outputs. write and read both call it, so any change here makes saved structural plans fail
     * to load.
     */
    private static CompoundTag patternShape(IPatternDetails pattern, HolderLookup.Provider registries) {
        var shape = new CompoundTag();
        shape.putString("implementation", pattern.getClass().getName());
        var inputs = new ListTag();
        for (var input : pattern.getInputs()) {
            var slot = new CompoundTag();
            slot.putLong("multiplier", input.getMultiplier());
            var variants = new ListTag();
            for (var variant : input.getPossibleInputs()) {
                var compound = GenericStack.writeTag(registries, variant);
                var remainder = input.getRemainingKey(variant.what());
                if (remainder != null) compound.put("remainder", remainder.toTagGeneric(registries));
                variants.add(compound);
            }
            slot.put("alternatives", variants);
            inputs.add(slot);
        }
        shape.put("inputs", inputs);
        var outputs = new ListTag();
        for (var output : pattern.getOutputs()) outputs.add(GenericStack.writeTag(registries, output));
        shape.put("outputs", outputs);
        return shape;
    }

    /**
     * Widens signature long amounts to BigInteger so writeAmounts serves both these maps and
     * callers with larger amounts.
     */
    private static Map<AEKey, BigInteger> big(Map<AEKey, Long> values) {
        var result = new LinkedHashMap<AEKey, BigInteger>();
        values.forEach((key, amount) -> result.put(key, BigInteger.valueOf(amount)));
        return result;
    }

    /**
     * The opposite of big; longValueExact throws instead of silently truncating an oversized
     * amount.
     */
    private static Map<AEKey, Long> longs(Map<AEKey, BigInteger> values) {
        var result = new LinkedHashMap<AEKey, Long>();
        values.forEach((key, amount) -> result.put(key, amount.longValueExact()));
        return result;
    }

    private static ListTag writePatterns(Iterable<IPatternDetails> patterns, HolderLookup.Provider registries) {
        var result = new ListTag();
        for (var pattern : patterns) {
            result.add(pattern.getDefinition().toTagGeneric(registries));
        }
        return result;
    }

    /**
     * Every entry must decode to an item key, since pattern definitions are items. The result is
     * an unmodifiable copy, and List.copyOf would reject a null, so the resolver must not return
     * one.
     */
    private static List<IPatternDetails> readPatterns(
            ListTag entries, HolderLookup.Provider registries, Function<AEItemKey, IPatternDetails> resolve) {
        var result = new ArrayList<IPatternDetails>();
        for (var value : entries) {
            if (!(AEKey.fromTagGeneric(registries, (CompoundTag) value) instanceof AEItemKey key)) {
                throw new IllegalArgumentException("Invalid ECO schedule definition");
            }
            result.add(resolve.apply(key));
        }
        return List.copyOf(result);
    }
}
