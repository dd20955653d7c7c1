/*
 * Drives a large parent crafting order by planning and submitting child crafting jobs one at a
 * time. ECOBigCraftingOrder holds the amounts, state and retry timing. On each tick while no child
 * is running and the order is not terminal, the order waits for its retry to allow a new attempt,
 * then starts asynchronous planning through the Planner. Later ticks poll the future, and a valid
 * executable plan is submitted as a child through the Host. The Host supplies the grid, server,
 * storage, inventory flushing, child submission and dirty marking. State is saved and restored as
 * version 1 NBT, but an in-flight planning future is not saved.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingPlan;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderProgress;
import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderRequest;
import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderState;
import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;
import cn.dancingsnow.neoecoae.api.me.planning.ECOPlanningResultRegistry;
import cn.dancingsnow.neoecoae.grid.crafting.execution.bigorder.ECOBigCraftingOrder;
import cn.dancingsnow.neoecoae.grid.crafting.planner.ECOBigOrderPlanner;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.PlanningStatus;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionRequirement;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class EcoOmniParentOrder {
    public static final String NBT_KEY = "molecularmanipulator:ecoParentOrder";
    /**
     * Holds the plan whose carrier submission is running on this thread. submitCarrier sets it and
     * puts back the previous value afterwards.
     */
    private static final ThreadLocal<ICraftingPlan> CARRIER_SUBMISSION = new ThreadLocal<>();

    private final ECOBigCraftingOrder order;
    private final AEKey goal;
    private final ECOPlannerOptions options;
    /**
     * Extra pending amounts shown before a child starts. It is replaced by an empty map once a
     * child is submitted.
     */
    private Map<AEKey, BigInteger> preview;
    private final EcoOmniParentOrderSource source;
    private final Planner planner;
    /**
     * The in-flight planning future and the grid it was started on. Both are null when no planning
     * is running.
     */
    private Future<ECOBigOrderPlanner.Answer> planning;
    private IGrid planningGrid;

    public EcoOmniParentOrder(
            UUID id, ECOBigOrderRequest request, IActionSource source) {
        this(new ECOBigCraftingOrder(id, request.requested(), request.forced()), request.goal(),
                request.options(), request.pendingPreview(),
                EcoOmniParentOrderSource.capture(source), ECOBigOrderPlanner::begin);
    }

    /**
     * Same as the public constructor, but lets a caller supply the Planner instead of
     * ECOBigOrderPlanner::begin.
     */
    EcoOmniParentOrder(
            UUID id, ECOBigOrderRequest request, IActionSource source, Planner planner) {
        this(new ECOBigCraftingOrder(id, request.requested(), request.forced()), request.goal(),
                request.options(), request.pendingPreview(),
                EcoOmniParentOrderSource.capture(source), planner);
    }

    private EcoOmniParentOrder(
            ECOBigCraftingOrder order, AEKey goal, ECOPlannerOptions options,
            Map<AEKey, BigInteger> preview, EcoOmniParentOrderSource source, Planner planner) {
        this.order = order;
        this.goal = Objects.requireNonNull(goal);
        this.options = Objects.requireNonNull(options);
        // Map.copyOf throws on null keys or values before the loop runs. The loop then rejects any
        // amount that is not strictly positive.
        this.preview = Map.copyOf(preview);
        this.source = source;
        this.planner = Objects.requireNonNull(planner);
        preview.forEach((key, amount) -> {
            if (key == null || amount == null || amount.signum() <= 0) {
                throw new IllegalArgumentException("Invalid parent preview");
            }
        });
    }

    /**
     * Compares by identity, so only the exact plan instance being submitted on this thread counts.
     */
    public static boolean submittingCarrier(ICraftingPlan plan) {
        return CARRIER_SUBMISSION.get() == plan && plan != null;
    }

    /**
     * Supports nesting by saving the previous plan and restoring it in finally. When there was
     * none, the entry is removed so the thread keeps no reference.
     */
    public static <T> T submitCarrier(ICraftingPlan plan, Supplier<T> submission) {
        ICraftingPlan previous = CARRIER_SUBMISSION.get();
        CARRIER_SUBMISSION.set(plan);
        try {
            return submission.get();
        } finally {
            if (previous == null) {
                CARRIER_SUBMISSION.remove();
            } else {
                CARRIER_SUBMISSION.set(previous);
            }
        }
    }

    /**
     * Only an unstarted parent can be rebound: no planning, still in PLANNING, nothing completed.
     * The copy keeps the request, goal, options, preview, source and planner under the new id.
     */
    public EcoOmniParentOrder bind(UUID id) {
        if (planning != null || order.state() != ECOBigOrderState.PLANNING || order.completed().signum() != 0) {
            throw new IllegalStateException("Only a new parent can be bound");
        }
        return new EcoOmniParentOrder(
                new ECOBigCraftingOrder(id, order.requested(), order.forced()),
                goal, options, preview, source, planner);
    }

    public UUID id() {
        return order.id();
    }

    public boolean running() {
        return order.state() == ECOBigOrderState.RUNNING_CHILD;
    }

    public boolean terminal() {
        return order.terminal();
    }

    /**
     * True when the running child covers everything left. Example: 500 remaining with a child
     * target of 500.
     */
    public boolean lastChild() {
        return running() && order.remaining().equals(BigInteger.valueOf(order.childTarget()));
    }

    public ECOBigOrderProgress progress(long childRemaining) {
        return order.progress(childRemaining);
    }

    public GenericStack output() {
        return new GenericStack(goal, bounded(order.remaining()));
    }

    /**
     * Empty while a child runs or the order is terminal. Otherwise the goal takes the larger of
     * its preview amount and the remaining amount. Example: preview 100 and remaining 300 give
     * 300.
     */
    public Map<AEKey, BigInteger> pending() {
        if (running() || terminal()) {
            return Map.of();
        }
        LinkedHashMap<AEKey, BigInteger> pending = new LinkedHashMap<>(preview);
        pending.merge(goal, order.remaining(), BigInteger::max);
        return Map.copyOf(pending);
    }

    /**
     * Clamps large amounts to Long.MAX_VALUE. Example: 2^70 becomes Long.MAX_VALUE.
     */
    public static long bounded(BigInteger amount) {
        return amount.min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
    }

    public IActionSource actionSource(MinecraftServer server) {
        return source.resolve(server);
    }

    public void tick(Host host) {
        if (running() || terminal()) {
            return;
        }
        IGrid grid = host.ecoParent$grid();
        IActionSource action = actionSource(host.ecoParent$server());
        // Planning started on another grid, or whose source no longer resolves, is cancelled
        // before anything else happens.
        if (planning != null && (planningGrid != grid || action == null)) {
            stopPlanning();
        }
        if (planning == null) {
            // A new attempt is gated by the order's retry timing.
            if (!order.tickRetry()) {
                return;
            }
            // Each early wait marks the host dirty so the new state and reason are saved.
            if (grid == null || action == null) {
                waitFor(false, "SOURCE_UNAVAILABLE");
                host.ecoParent$dirty();
                return;
            }
            if (!host.ecoParent$flushInventory()) {
                waitFor(false, "OUTPUT_STORAGE");
                host.ecoParent$dirty();
                return;
            }
            // The order enters PLANNING before the planner is called. A rejected submission then
            // leaves it waiting with PLANNER_BUSY.
            order.planning();
            try {
                planning = planner.begin(grid, goal, order.candidate(), host.ecoParent$storage(), options);
                planningGrid = grid;
            } catch (RejectedExecutionException busy) {
                waitFor(false, "PLANNER_BUSY");
            }
            host.ecoParent$dirty();
            return;
        }
        // An unfinished future returns without marking dirty.
        if (!planning.isDone()) {
            return;
        }
        try {
            ECOBigOrderPlanner.Answer answer = planning.get();
            // The future is cleared before the answer is interpreted, so the next tick can start
            // fresh planning.
            planning = null;
            planningGrid = null;
            ECOPlanningResult result = answer.result();
            if (answer.fatal()) {
                order.fail(result.status().name());
            } else if (answer.capacity() || result.status() != PlanningStatus.SUCCESS) {
                // A capacity answer waits as CAPACITY. Any other non-success waits as MATERIALS.
                waitFor(!answer.capacity(), answer.capacity() ? "CAPACITY" : "MATERIALS");
            } else if (!executable(result, grid)) {
                waitFor(true, "PLAN_CHANGED_OR_BLOCKED");
            } else {
                CraftingPlan plan = result.plan();
                long target = plan.finalOutput().amount();
                // The child must produce the goal in a positive amount no larger than what
                // remains. Example: 1000 remaining with a plan for 1200 fails as
                // INVALID_CHILD_TARGET.
                if (!goal.equals(plan.finalOutput().what())
                        || target <= 0L
                        || BigInteger.valueOf(target).compareTo(order.remaining()) > 0) {
                    order.fail("INVALID_CHILD_TARGET");
                } else {
                    // The result is registered for the plan, and the child is submitted while the
                    // plan is aliased to that result.
                    ECOPlanningResultRegistry.register(plan, result);
                    ICraftingSubmitResult submitted =
                            ECOPlanningResultRegistry.withSubmissionAlias(plan, result,
                                    () -> host.ecoParent$submitChild(plan, action));
                    // Success resets the retry timing, records the child target and drops the
                    // preview. Failure waits with a reason built from the error code.
                    if (submitted.successful()) {
                        order.resetRetry();
                        order.startChild(target);
                        preview = Map.of();
                    } else {
                        waitFor(true, "CHILD_" + submitted.errorCode().name());
                    }
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            stopPlanning();
            order.fail("PLANNING_INTERRUPTED");
        } catch (Exception | LinkageError failure) {
            stopPlanning();
            order.fail("PLANNING_FAILED");
            RateLimitedLog.warn("ECO Omni parent planning failed", failure);
        }
        host.ecoParent$dirty();
    }

    /**
     * A plan counts as executable only when it succeeded, is not a simulation, has an executable
     * contract and is not BLOCKED. No component may be unresolved, unsupported or solved but not
     * emitted. Every pattern must also have an output and still be listed by the grid's crafting
     * service for its first output.
     */
    static boolean executable(ECOPlanningResult result, IGrid grid) {
        if (result == null || result.status() != PlanningStatus.SUCCESS || result.plan() == null
                || result.plan().simulation()
                || !result.executionContract().executable()
                || result.executionRequirement() == ECOExecutionRequirement.BLOCKED
                || result.components().stream().anyMatch(component -> switch (component.status()) {
                    case UNRESOLVED, UNSUPPORTED, SOLVED_NOT_EMITTED -> true;
                    default -> false;
                })) {
            return false;
        }
        return result.plan().patternTimes().keySet().stream().allMatch(pattern ->
                !pattern.getOutputs().isEmpty()
                        && grid.getCraftingService().getCraftingFor(pattern.getOutputs().getFirst().what())
                        .contains(pattern));
    }

    private void waitFor(boolean materials, String reason) {
        order.waitFor(materials ? ECOBigOrderState.WAITING_MATERIALS : ECOBigOrderState.WAITING_CAPACITY, reason);
    }

    public boolean childDelivered() {
        return order.completeChild();
    }

    /**
     * cancel(true) may interrupt the planner thread. Both fields are cleared even when nothing was
     * running.
     */
    public void stopPlanning() {
        if (planning != null) {
            planning.cancel(true);
        }
        planning = null;
        planningGrid = null;
    }

    public void cancel() {
        stopPlanning();
        order.cancel();
    }

    /**
     * BigInteger amounts are stored as decimal strings. The goal and preview keys are written as
     * stacks of amount 1 only to carry the key.
     */
    public CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", 1);
        tag.putUUID("id", id());
        tag.putString("requested", order.requested().toString());
        tag.putString("completed", order.completed().toString());
        tag.putBoolean("forced", order.forced());
        tag.putString("state", order.state().name());
        tag.putLong("child", order.childTarget());
        tag.putLong("retryTicks", order.retryTicks());
        tag.putInt("retryDelay", order.retryDelay());
        tag.putString("reason", order.reason());
        tag.put("goal", GenericStack.writeTag(registries, new GenericStack(goal, 1L)));
        tag.putBoolean("cycles", options.cyclePlanningEnabled());
        tag.putBoolean("ignoreSubstitutions", options.ignorePatternSubstitutions());
        tag.putBoolean("planningLog", options.planningLogEnabled());
        ListTag fuzzy = new ListTag();
        options.fuzzyPlanningItemIds().forEach(id -> fuzzy.add(StringTag.valueOf(id.toString())));
        tag.put("fuzzy", fuzzy);
        ListTag pending = new ListTag();
        preview.forEach((key, amount) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("key", GenericStack.writeTag(registries, new GenericStack(key, 1L)));
            entry.putString("amount", amount.toString());
            pending.add(entry);
        });
        tag.put("preview", pending);
        tag.put("source", source.write());
        return tag;
    }

    /**
     * Accepts only version 1 and throws IllegalArgumentException on a missing goal, a missing
     * preview key or a duplicate preview key. The restored order always uses
     * ECOBigOrderPlanner::begin.
     */
    public static EcoOmniParentOrder read(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.getInt("version") != 1) {
            throw new IllegalArgumentException("Unsupported ECO Omni parent version");
        }
        ECOBigCraftingOrder order = ECOBigCraftingOrder.restore(
                tag.getUUID("id"),
                ECOBigCraftingOrder.decode(tag.getString("requested")),
                ECOBigCraftingOrder.decode(tag.getString("completed")),
                tag.getBoolean("forced"),
                ECOBigOrderState.valueOf(tag.getString("state")),
                tag.getLong("child"),
                tag.getLong("retryTicks"),
                tag.getInt("retryDelay"),
                tag.getString("reason"));
        GenericStack goal = GenericStack.readTag(registries, tag.getCompound("goal"));
        if (goal == null) {
            throw new IllegalArgumentException("Missing parent goal");
        }
        LinkedHashSet<ResourceLocation> fuzzy = new LinkedHashSet<>();
        tag.getList("fuzzy", Tag.TAG_STRING).forEach(item -> fuzzy.add(ResourceLocation.parse(item.getAsString())));
        ECOPlannerOptions options = new ECOPlannerOptions(
                tag.getBoolean("cycles"), tag.getBoolean("ignoreSubstitutions"),
                Set.copyOf(fuzzy), tag.getBoolean("planningLog"));
        LinkedHashMap<AEKey, BigInteger> preview = new LinkedHashMap<>();
        for (Tag value : tag.getList("preview", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            GenericStack key = GenericStack.readTag(registries, entry.getCompound("key"));
            if (key == null || preview.putIfAbsent(key.what(), ECOBigCraftingOrder.decode(
                    entry.getString("amount"))) != null) {
                throw new IllegalArgumentException("Invalid parent preview key");
            }
        }
        return new EcoOmniParentOrder(order, goal.what(), options, preview,
                EcoOmniParentOrderSource.read(tag.getCompound("source")), ECOBigOrderPlanner::begin);
    }

    /**
     * Seam for starting planning, so a planner other than ECOBigOrderPlanner::begin can be passed
     * in.
     */
    @FunctionalInterface
    interface Planner {
        Future<ECOBigOrderPlanner.Answer> begin(
                IGrid grid, AEKey goal, long candidate, long storage,
                ECOPlannerOptions options);
    }

    /**
     * Callbacks into the block or CPU that owns the parent order. tick uses all of them.
     */
    public interface Host {
        IGrid ecoParent$grid();

        MinecraftServer ecoParent$server();

        long ecoParent$storage();

        boolean ecoParent$flushInventory();

        ICraftingSubmitResult ecoParent$submitChild(ICraftingPlan plan, IActionSource source);

        void ecoParent$dirty();
    }
}
