// Stand-in for NeoECOAE's ECOBigCraftingOrder: a big order delivered by child jobs, with its stage, waits and retry backoff.
package cn.dancingsnow.neoecoae.grid.crafting.execution.bigorder;

import java.math.BigInteger;
import java.util.Objects;
import java.util.UUID;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderProgress;
import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderState;

public final class ECOBigCraftingOrder {
    private static final int FIRST_RETRY_DELAY = 20;
    private static final int MAX_RETRY_DELAY = 1200;
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private final UUID id;
    private final BigInteger requested;
    private final boolean forced;
    private BigInteger completed = BigInteger.ZERO;
    private ECOBigOrderState state = ECOBigOrderState.PLANNING;
    private long childTarget;
    private long retryTicks;
    private int retryDelay = FIRST_RETRY_DELAY;
    private String reason = "";

    public ECOBigCraftingOrder(UUID id, BigInteger requested, boolean forced) {
        this.id = Objects.requireNonNull(id);
        if (requested == null || requested.signum() <= 0) throw new IllegalArgumentException("Order amount must be positive");
        this.requested = requested;
        this.forced = forced;
    }

    public static ECOBigCraftingOrder restore(UUID id, BigInteger requested, BigInteger completed, boolean forced,
            ECOBigOrderState state, long childTarget, long retryTicks, int retryDelay, String reason) {
        ECOBigCraftingOrder order = new ECOBigCraftingOrder(id, requested, forced);
        if (completed.signum() < 0 || completed.compareTo(requested) > 0 || childTarget < 0 || retryTicks < 0 || retryDelay <= 0
                || (state == ECOBigOrderState.RUNNING_CHILD) != (childTarget > 0)
                || BigInteger.valueOf(childTarget).compareTo(requested.subtract(completed)) > 0) {
            throw new IllegalArgumentException("Invalid saved order");
        }
        order.completed = completed;
        order.state = Objects.requireNonNull(state);
        order.childTarget = childTarget;
        order.retryTicks = retryTicks;
        order.retryDelay = retryDelay;
        order.reason = Objects.requireNonNull(reason);
        return order;
    }

    /** A saved amount: a non-negative decimal. */
    public static BigInteger decode(String text) {
        BigInteger amount = new BigInteger(text);
        if (amount.signum() < 0) throw new IllegalArgumentException("Negative order amount");
        return amount;
    }

    public UUID id() {
        return id;
    }

    public BigInteger requested() {
        return requested;
    }

    public BigInteger completed() {
        return completed;
    }

    public BigInteger remaining() {
        return requested.subtract(completed);
    }

    public boolean forced() {
        return forced;
    }

    public ECOBigOrderState state() {
        return state;
    }

    public boolean terminal() {
        return state.terminal();
    }

    public long childTarget() {
        return childTarget;
    }

    public long retryTicks() {
        return retryTicks;
    }

    public int retryDelay() {
        return retryDelay;
    }

    public String reason() {
        return reason;
    }

    /** The next child's amount: what remains, within a long. */
    public long candidate() {
        return remaining().min(LONG_MAX).longValueExact();
    }

    /** Counts down a wait; true once a new attempt may start. */
    public boolean tickRetry() {
        if (terminal()) return false;
        if (retryTicks > 0) {
            retryTicks--;
            return false;
        }
        return true;
    }

    public void resetRetry() {
        retryTicks = 0;
        retryDelay = FIRST_RETRY_DELAY;
    }

    public void planning() {
        requireActive();
        state = ECOBigOrderState.PLANNING;
        reason = "";
    }

    /** Waits, doubling the delay before each further attempt. */
    public void waitFor(ECOBigOrderState waiting, String reason) {
        requireActive();
        if (waiting != ECOBigOrderState.WAITING_MATERIALS && waiting != ECOBigOrderState.WAITING_CAPACITY) {
            throw new IllegalArgumentException("Not a waiting state: " + waiting);
        }
        state = waiting;
        this.reason = Objects.requireNonNull(reason);
        retryTicks = retryDelay;
        retryDelay = Math.min(MAX_RETRY_DELAY, retryDelay * 2);
    }

    public void startChild(long target) {
        requireActive();
        if (state == ECOBigOrderState.RUNNING_CHILD || target <= 0 || BigInteger.valueOf(target).compareTo(remaining()) > 0) {
            throw new IllegalStateException("Cannot start a child of " + target);
        }
        state = ECOBigOrderState.RUNNING_CHILD;
        childTarget = target;
        reason = "";
    }

    /** Books the running child as delivered; true when that completes the order. */
    public boolean completeChild() {
        if (state != ECOBigOrderState.RUNNING_CHILD) throw new IllegalStateException("No child is running");
        completed = completed.add(BigInteger.valueOf(childTarget));
        childTarget = 0;
        if (completed.equals(requested)) {
            state = ECOBigOrderState.COMPLETED;
            return true;
        }
        state = ECOBigOrderState.PLANNING;
        return false;
    }

    public void fail(String reason) {
        if (terminal()) return;
        state = ECOBigOrderState.FAILED;
        this.reason = Objects.requireNonNull(reason);
        childTarget = 0;
    }

    public void cancel() {
        if (terminal()) return;
        state = ECOBigOrderState.CANCELLED;
        childTarget = 0;
    }

    /** Delivered so far, counting what the running child has already returned. */
    public ECOBigOrderProgress progress(long childRemaining) {
        long childDone = childTarget - Math.clamp(childRemaining, 0, childTarget);
        return new ECOBigOrderProgress(requested, completed.add(BigInteger.valueOf(childDone)), state, reason);
    }

    private void requireActive() {
        if (terminal()) throw new IllegalStateException("Order is " + state);
    }
}
