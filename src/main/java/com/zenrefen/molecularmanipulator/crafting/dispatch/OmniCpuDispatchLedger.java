/*
 * Keeps a crafting CPU's output and dispatch accounting. It holds credits for output the CPU still
 * expects, layered on top of the physical waiting list, and final output the ledger owns until a
 * Destination takes it. It also holds pre-paid energy and at most one open dispatch stage. stage()
 * opens an Accounting that must be committed, rolled back or retained before another can open, and
 * receive()/consume() draw expected output from credit first and then from the physical list.
 * flushFinal() records a delivery intent around each insertion, and write()/read() persist the
 * state, keeping unreadable data verbatim and pausing.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;

import com.zenrefen.molecularmanipulator.crafting.OmniExactCraftingState;
import com.zenrefen.molecularmanipulator.crafting.OmniExactInventory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class OmniCpuDispatchLedger {
    public static final String NBT_KEY = "molecularmanipulator:ecoDispatchHost";

    /**
     * Upper bound used to clamp BigInteger amounts before they are handed to long-based inventory
     * and destination calls.
     */
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * Expected output beyond what the long-valued waiting list can hold, used only when no exact
     * admission state is supplied; refill() moves it onto the physical list as room allows.
     */
    private final Map<AEKey, BigInteger> ordinaryCredits = new LinkedHashMap<>();
    /**
     * Output owned by this ledger that has not yet been accepted by a Destination; flushFinal()
     * drains it and refundFinal() hands it back.
     */
    private final Map<AEKey, BigInteger> finalStock = new LinkedHashMap<>();
    /**
     * Amount mid-delivery inside flushFinal(); if it is non-empty at any other time, a delivery
     * was cut off between recording and clearing, and paused() stays true.
     */
    private final Map<AEKey, BigInteger> deliveryIntent = new LinkedHashMap<>();
    private final Energy energy = new Energy();
    /**
     * The single open stage; stage() refuses to open another while this is set, and settling the
     * stage clears it.
     */
    private Stage active;
    /**
     * Pause reason; an empty string means no reason-based pause.
     */
    private String paused = "";
    private boolean exactOrder;
    /**
     * Raw tag kept when read() fails, so write() returns that data unchanged instead of the
     * partially loaded state.
     */
    private CompoundTag failedSnapshot;

    public boolean exactOrder() {
        return this.exactOrder;
    }

    public void exactOrder(boolean value) {
        this.exactOrder = value;
    }

    public boolean paused() {
        // Three separate conditions pause the ledger: an explicit reason, an unreadable saved
        // state, or an interrupted final delivery.
        return !this.paused.isEmpty() || this.failedSnapshot != null || !this.deliveryIntent.isEmpty();
    }

    public boolean staging() {
        return this.active != null;
    }

    public boolean hasFinalStock() {
        // In-flight delivery intent counts as held stock, so a cut-off delivery still reports
        // stock.
        return !this.finalStock.isEmpty() || !this.deliveryIntent.isEmpty();
    }

    public Energy energy() {
        return this.energy;
    }

    public Map<AEKey, BigInteger> finalStock() {
        return Map.copyOf(this.finalStock);
    }

    public void pause(String reason) {
        // A null or empty reason is replaced with default text, because an empty reason would
        // leave paused() false.
        this.paused = reason != null && !reason.isEmpty() ? reason : "Uncertain CPU output ownership";
    }

    /**
     * Total expected amount for a key, as the physical waiting count plus credit; for example,
     * physical 5 and credit 10 give 15. A negative physical count throws.
     */
    public BigInteger available(
            ListCraftingInventory waiting,
            OmniExactCraftingState admission,
            AEKey key) {
        var physical = waiting.list.get(key);
        if (physical < 0) {
            throw new IllegalStateException("Negative CPU waiting ledger");
        }
        return BigInteger.valueOf(physical).add(this.credit(admission, key));
    }

    private BigInteger credit(OmniExactCraftingState admission, AEKey key) {
        // Credit comes from the ordinary map when there is no admission state, and from the
        // admission's uncredited output otherwise.
        return admission == null
                ? this.ordinaryCredits.getOrDefault(key, BigInteger.ZERO)
                : admission.uncreditedOutput(key);
    }

    private void debitCredit(OmniExactCraftingState admission, AEKey key, BigInteger amount) {
        if (admission != null) {
            admission.consumeOutputCredit(key, amount);
        } else {
            subtract(this.ordinaryCredits, key, amount);
        }
    }

    /**
     * Moves as much credit onto the physical waiting list as fits in a long. For example, if
     * physical is Long.MAX_VALUE minus 3 and credit is 10, 3 is imported and 7 stays as credit.
     */
    public void refill(
            ListCraftingInventory waiting,
            OmniExactCraftingState admission,
            AEKey key) {
        var physical = waiting.list.get(key);
        if (physical < 0) {
            throw new IllegalStateException("Negative CPU waiting ledger");
        }
        // Capping at the remaining long headroom keeps longValueExact from throwing and keeps
        // physical plus imported from overflowing.
        var imported = this.credit(admission, key)
                .min(BigInteger.valueOf(Long.MAX_VALUE - physical))
                .longValueExact();
        if (imported > 0) {
            this.debitCredit(admission, key, BigInteger.valueOf(imported));
            waiting.list.set(key, physical + imported);
        }
    }

    /**
     * Only a non-deferring stage that staged this key is marked received, and that mark makes
     * rollback() throw instead of undoing.
     */
    public void received(AEKey key) {
        if (this.active != null && !this.active.receipt.defersWaiting()
                && this.active.amounts.containsKey(key)) {
            this.active.received = true;
        }
    }

    public void consume(
            ListCraftingInventory waiting,
            OmniExactCraftingState admission,
            AEKey key,
            BigInteger amount) {
        // The amount must be positive and no more than credit plus physical, so withdraw() below
        // cannot drive the physical count negative.
        if (amount.signum() <= 0 || this.available(waiting, admission, key).compareTo(amount) < 0) {
            throw new IllegalArgumentException("CPU output exceeds waiting ledger");
        }
        this.received(key);
        this.withdraw(waiting, admission, key, amount);
        // Refilling after the withdrawal tops the physical list back up from any credit that
        // remains.
        this.refill(waiting, admission, key);
        // A key that reaches zero is removed from the list rather than kept with a zero amount.
        if (waiting.list.get(key) == 0) {
            waiting.list.remove(key);
        }
        // Completion is reported to the exact admission only after the ledger has settled the
        // amount.
        if (admission != null) {
            admission.recordCompleted(key, amount);
        }
    }

    /**
     * Accepts incoming output into stock and settles whatever part of it was expected. For
     * example, if 8 arrive with 5 available, all 8 enter stock and 5 are consumed from waiting.
     * SIMULATE reports the full amount without changing anything, and a paused ledger or invalid
     * argument accepts zero.
     */
    public BigInteger receive(
            ListCraftingInventory waiting,
            OmniExactCraftingState admission,
            OmniExactInventory stock,
            ListCraftingInventory actual,
            AEKey key,
            BigInteger amount,
            Actionable mode) {
        if (this.paused() || key == null || amount == null || amount.signum() <= 0
                || mode == null) {
            return BigInteger.ZERO;
        }
        // Computed before the SIMULATE branch, so a negative waiting entry throws in both modes.
        var committed = amount.min(this.available(waiting, admission, key));
        if (mode == Actionable.SIMULATE) {
            return amount;
        }

        // The whole amount enters stock, even the part beyond what was expected.
        stock.insertWithoutNotification(actual, key, amount);
        // A receipt of a staged key marks the open non-deferring stage.
        this.received(key);
        if (committed.signum() > 0) {
            this.consume(waiting, admission, key, committed);
        }
        // Pushes stock back into the CPU's physical inventory list through the notification-free
        // view.
        refillPhysical(stock, actual);
        return amount;
    }

    /**
     * Takes from credit first and only the remainder from the physical list. For example, an
     * amount of 10 with credit 4 takes 4 from credit and 6 from physical. Callers check
     * available() first.
     */
    private void withdraw(
            ListCraftingInventory waiting,
            OmniExactCraftingState admission,
            AEKey key,
            BigInteger amount) {
        var fromCredit = amount.min(this.credit(admission, key));
        this.debitCredit(admission, key, fromCredit);
        var fromPhysical = amount.subtract(fromCredit).longValueExact();
        if (fromPhysical > 0) {
            waiting.list.set(key, Math.subtractExact(waiting.list.get(key), fromPhysical));
        }
    }

    /**
     * Adds expected output as credit, either ordinary or in the admission, and then refills so as
     * much of it as fits appears on the physical waiting list.
     */
    public void queueWaiting(
            ListCraftingInventory waiting,
            OmniExactCraftingState admission,
            AEKey key,
            BigInteger amount) {
        if (admission == null) {
            this.ordinaryCredits.merge(key, amount, BigInteger::add);
        } else {
            admission.queueOutput(key, amount);
        }
        this.refill(waiting, admission, key);
    }

    /**
     * Opens the single dispatch stage and returns it as the Accounting to settle. It returns null
     * while the ledger is paused or another stage is open.
     */
    public OmniCpuDispatchHost.Accounting stage(
            ListCraftingInventory waiting,
            OmniExactCraftingState admission,
            OmniCpuDispatchReceipt receipt,
            Consumer<OmniCpuDispatchReceipt> commit) {
        if (this.paused() || this.active != null) {
            return null;
        }
        var stagedWaiting = receipt.waiting();
        // The results are discarded; the calls exist only to throw on a negative physical entry
        // before anything is queued.
        stagedWaiting.keySet().forEach(key -> this.available(waiting, admission, key));
        var stage = new Stage(waiting, admission, receipt, stagedWaiting, commit);
        // A non-deferring receipt queues its waiting now so arrivals can be matched at once; a
        // deferring receipt queues it only on commit.
        if (!receipt.defersWaiting()) {
            stagedWaiting.forEach((key, amount) ->
                    this.queueWaiting(waiting, admission, key, amount));
        }
        this.active = stage;
        return stage;
    }

    /**
     * Settles the staged waiting. The settled flag makes every later commit, rollback or retain
     * call a no-op, and each settlement clears the ledger's active stage.
     */
    private final class Stage implements OmniCpuDispatchHost.Accounting {
        final ListCraftingInventory waiting;
        final OmniExactCraftingState admission;
        final Map<AEKey, BigInteger> amounts;
        final OmniCpuDispatchReceipt receipt;
        final Consumer<OmniCpuDispatchReceipt> commit;
        boolean received;
        boolean settled;

        Stage(
                ListCraftingInventory waiting,
                OmniExactCraftingState admission,
                OmniCpuDispatchReceipt receipt,
                Map<AEKey, BigInteger> amounts,
                Consumer<OmniCpuDispatchReceipt> commit) {
            this.waiting = waiting;
            this.admission = admission;
            this.receipt = receipt;
            this.amounts = amounts;
            this.commit = commit;
        }

        @Override
        public void commit() {
            this.commit(this.receipt);
        }

        @Override
        public void commit(OmniCpuDispatchReceipt actual) {
            if (this.settled) {
                return;
            }
            if (!actual.equals(this.receipt)) {
                // Since actual differs from the staged receipt, its craft count must be strictly
                // smaller.
                if (!actual.jobId().equals(this.receipt.jobId())
                        || !actual.pattern().equals(this.receipt.pattern())
                        || actual.exact() != this.receipt.exact()
                        || actual.defersWaiting() != this.receipt.defersWaiting()
                        || actual.crafts().compareTo(this.receipt.crafts()) >= 0
                        || !this.isPrefix(this.receipt.inputs(), actual.inputs(), actual.crafts())
                        || !this.isPrefix(this.receipt.outputs(), actual.outputs(), actual.crafts())
                        || !this.isPrefix(this.receipt.remainders(), actual.remainders(), actual.crafts())) {
                    throw new IllegalArgumentException("Actual dispatch is not a prefix of staged dispatch");
                }
                if (!this.receipt.defersWaiting()) {
                    var acceptedWaiting = actual.waiting();
                    var rejected = new LinkedHashMap<AEKey, BigInteger>();
                    this.amounts.forEach((key, amount) ->
                            rejected.put(key, amount.subtract(acceptedWaiting.get(key))));
                    this.undo(rejected);
                }
            }
            this.settled = true;
            if (this.receipt.defersWaiting()) {
                // When the staged receipt itself is committed, the stored amounts are reused
                // instead of asking the receipt again.
                var acceptedWaiting = actual == this.receipt ? this.amounts : actual.waiting();
                acceptedWaiting.forEach((key, amount) -> queueWaiting(this.waiting, this.admission, key, amount));
            }
            // The caller's commit callback runs only after the ledger's waiting is settled, and
            // the stage closes after it.
            this.commit.accept(actual);
            active = null;
        }

        @Override
        public void rollback() {
            if (this.settled) {
                return;
            }
            // Once output for a staged key has arrived, the staged waiting can no longer be
            // withdrawn without losing track of it, so this throws instead.
            if (this.received) {
                throw new IllegalStateException("Rejected dispatch batch already returned owned output");
            }
            if (!this.receipt.defersWaiting()) {
                this.undo(this.amounts);
            }
            this.settled = true;
            active = null;
        }

        /**
         * Checks that actual has exactly the staged keys and that each amount equals the staged
         * amount times actualCrafts over stagedCrafts, using cross-multiplication with no
         * division. For example, staged 12 over 4 crafts with 3 actual crafts requires 9, since 9
         * × 4 = 12 × 3 = 36.
         */
        private boolean isPrefix(
                Map<AEKey, BigInteger> staged,
                Map<AEKey, BigInteger> actual,
                BigInteger actualCrafts) {
            if (staged.size() != actual.size()) {
                return false;
            }
            for (var entry : staged.entrySet()) {
                var actualAmount = actual.get(entry.getKey());
                if (actualAmount == null) {
                    return false;
                }
                if (actualAmount.multiply(this.receipt.crafts())
                        .equals(entry.getValue().multiply(actualCrafts))) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * The first pass checks every key before any is changed, so a shortfall throws with the
         * ledger untouched. The second pass withdraws, refills and drops zero entries, as
         * consume() does.
         */
        private void undo(Map<AEKey, BigInteger> rejected) {
            for (var entry : rejected.entrySet()) {
                if (available(this.waiting, this.admission, entry.getKey())
                        .compareTo(entry.getValue()) < 0) {
                    throw new IllegalStateException("Rejected CPU waiting has already settled");
                }
            }
            for (var entry : rejected.entrySet()) {
                withdraw(this.waiting, this.admission, entry.getKey(), entry.getValue());
                refill(this.waiting, this.admission, entry.getKey());
                if (this.waiting.list.get(entry.getKey()) == 0) {
                    this.waiting.list.remove(entry.getKey());
                }
            }
        }

        @Override
        public void retain() {
            this.settled = true;
            active = null;
            pause("Uncertain dispatch submission");
        }
    }

    /**
     * Sums, over each pattern input, the first possible-input slot matching the key, as amount ×
     * multiplier × crafts. For example, slot amount 2, multiplier 3 and 5 crafts give 30.
     * Nonpositive crafts give zero.
     */
    public static BigInteger reservedInput(IPatternDetails pattern, BigInteger crafts, AEKey key) {
        var total = BigInteger.ZERO;
        if (crafts.signum() <= 0) {
            return total;
        }
        for (var input : pattern.getInputs()) {
            var possible = input.getPossibleInputs();
            for (int slot = 0; slot < possible.length; slot++) {
                if (key.equals(possible[slot].what())) {
                    total = total.add(BigInteger.valueOf(possible[slot].amount())
                            .multiply(BigInteger.valueOf(input.getMultiplier())).multiply(crafts));
                    // Only the first matching slot of each input is counted.
                    break;
                }
            }
        }
        return total;
    }

    /**
     * Extracts all inputs from stock or none: every amount must be positive and fully present
     * before any extraction happens. An empty map or any shortfall returns null. The lease
     * returned supports commit() to keep everything, commit(accepted) to return the unaccepted
     * part, or refund() to return all, and the first settlement wins.
     */
    public static OmniCpuDispatchHost.Lease reserve(
            OmniExactInventory stock,
            ListCraftingInventory actual,
            Map<AEKey, BigInteger> inputs) {
        if (inputs.isEmpty()) {
            return null;
        }
        // The copy fixes the reserved amounts that commit(accepted) and refund() later compare
        // against and return.
        var amounts = Map.copyOf(inputs);
        var inventory = silent(actual);
        for (var entry : amounts.entrySet()) {
            if (entry.getValue().signum() <= 0 ||
                    stock.amount(inventory, entry.getKey()).compareTo(entry.getValue()) < 0) {
                return null;
            }
        }
        for (var entry : amounts.entrySet()) {
            stock.extract(inventory, entry.getKey(), entry.getValue(), Actionable.MODULATE);
        }
        return new OmniCpuDispatchHost.Lease() {
            boolean settled;

            @Override
            public void commit() {
                this.settled = true;
            }

            @Override
            public void commit(Map<AEKey, BigInteger> accepted) {
                if (this.settled) {
                    return;
                }
                // Validation runs before settled is set, so a bad accepted map throws while the
                // lease is still open.
                for (var entry : accepted.entrySet()) {
                    var staged = amounts.get(entry.getKey());
                    if (staged == null || entry.getValue().signum() <= 0
                            || entry.getValue().compareTo(staged) > 0) {
                        throw new IllegalArgumentException("Accepted material exceeds CPU reservation");
                    }
                }
                this.settled = true;
                amounts.forEach((key, amount) -> {
                    // Keys missing from accepted get their full amount back; reserving 10 with 7
                    // accepted reinserts 3.
                    var unaccepted = amount.subtract(accepted.getOrDefault(key, BigInteger.ZERO));
                    if (unaccepted.signum() > 0) {
                        stock.insertWithoutNotification(actual, key, unaccepted);
                    }
                });
            }

            @Override
            public void refund() {
                if (this.settled) {
                    return;
                }
                this.settled = true;
                amounts.forEach((key, amount) -> stock.insertWithoutNotification(actual, key, amount));
            }
        };
    }

    /**
     * Returns stock.refill's result, and the target list is changed without change notifications.
     */
    public static boolean refillPhysical(OmniExactInventory stock, ListCraftingInventory actual) {
        return stock.refill(silent(actual));
    }

    // Direct view on the list that bypasses change notifications.
    private static ICraftingInventory silent(ListCraftingInventory inventory) {
        return new ICraftingInventory() {
            @Override
            public long extract(AEKey key, long amount, Actionable mode) {
                // The request is clamped to the range from zero to the current count, so
                // extraction never drives an entry negative; asking 10 of 4 yields 4.
                var extracted = Math.min(Math.max(0, amount), inventory.list.get(key));
                if (mode == Actionable.MODULATE && extracted > 0) {
                    inventory.list.set(key, inventory.list.get(key) - extracted);
                }
                return extracted;
            }

            @Override
            public void insert(AEKey key, long amount, Actionable mode) {
                if (mode == Actionable.MODULATE) {
                    // Overflow throws instead of wrapping, and SIMULATE leaves the list unchanged.
                    inventory.list.set(key, Math.addExact(inventory.list.get(key), amount));
                }
            }

            @Override
            public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
                return inventory.findFuzzyTemplates(input);
            }
        };
    }

    /**
     * Holds energy already taken from the network but not yet spent, as an exact BigDecimal that
     * is drawn down before the network is asked again.
     */
    public static final class Energy {
        private BigDecimal credit = BigDecimal.ZERO;

        public void addCredit(BigDecimal amount) {
            if (amount.signum() < 0) {
                throw new IllegalArgumentException("Negative energy credit");
            }
            this.credit = this.credit.add(amount);
        }

        /**
         * Serves a native energy request from credit first and passes the rest to debit. For
         * example, credit 3 and a request of 10 use 3 and ask debit for 7; if debit returns 5, the
         * result is 8. With no credit or a nonpositive or non-finite amount, the request goes to
         * debit unchanged.
         */
        public double extractNative(
                double amount,
                Actionable mode,
                DoubleUnaryOperator debit) {
            if (this.credit.signum() == 0 || amount <= 0 || !Double.isFinite(amount)) {
                return debit.applyAsDouble(amount);
            }

            var required = new BigDecimal(amount);
            var used = this.credit.min(required);
            var deficit = required.subtract(used);
            if (mode == Actionable.MODULATE) {
                this.credit = this.credit.subtract(used);
            }
            if (deficit.signum() == 0) {
                return amount;
            }

            // Rounded up so the request is never below the exact deficit.
            var request = coveringDouble(deficit);
            var extracted = debit.applyAsDouble(request);
            validateEnergy(extracted, request);
            var total = used.add(new BigDecimal(extracted));
            // Any surplus from rounding up is kept as credit in MODULATE mode.
            if (total.compareTo(required) >= 0) {
                if (mode == Actionable.MODULATE) {
                    this.addCredit(total.subtract(required));
                }
                return amount;
            }

            var rounded = total.doubleValue();
            // The returned double must not exceed the energy actually obtained, so a conversion
            // that rounded up is stepped down one ulp.
            return new BigDecimal(rounded).compareTo(total) > 0
                    ? Math.nextDown(rounded)
                    : rounded;
        }

        /**
         * Returns how many crafts can be paid for, up to wanted, from credit plus a simulated
         * network draw for the deficit. For example, perCraft 2.5, credit 4 and 10 wanted give a
         * deficit of 21; if the simulation yields 11, the result is (4 + 11) / 2.5 = 6. A zero
         * cost returns wanted without dividing.
         */
        BigInteger maximum(IEnergyService service, BigDecimal perCraft, BigInteger wanted) {
            if (perCraft.signum() == 0) {
                return wanted;
            }
            var deficit = total(perCraft, wanted).subtract(this.credit);
            if (deficit.signum() <= 0) {
                return wanted;
            }
            var request = coveringDouble(deficit);
            // The cap keeps an infinite request out of the service call.
            var extracted = debit(service, Math.min(Double.MAX_VALUE, request), Actionable.SIMULATE);
            return this.credit.add(new BigDecimal(extracted))
                    .divideToIntegralValue(perCraft)
                    .toBigIntegerExact()
                    .min(wanted);
        }

        /**
         * Draws any deficit from the network into credit, then takes the full cost out of credit.
         * It returns null when the request is not finite or the draw falls short; energy drawn
         * before a shortfall stays as credit.
         */
        Reservation reserve(IEnergyService service, BigDecimal perCraft, BigInteger crafts) {
            var required = total(perCraft, crafts);
            var deficit = required.subtract(this.credit);
            if (deficit.signum() > 0) {
                var request = coveringDouble(deficit);
                if (!Double.isFinite(request)) {
                    return null;
                }
                var extracted = debit(service, request, Actionable.MODULATE);
                this.addCredit(new BigDecimal(extracted));
                if (this.credit.compareTo(required) < 0) {
                    return null;
                }
            }
            this.credit = this.credit.subtract(required);
            return new Reservation(perCraft, crafts);
        }

        private static BigDecimal total(BigDecimal perCraft, BigInteger crafts) {
            return perCraft.multiply(new BigDecimal(crafts));
        }

        /**
         * The nearest double may be below the exact value, so the result is bumped up one ulp;
         * non-finite results pass through.
         */
        private static double coveringDouble(BigDecimal required) {
            var request = required.doubleValue();
            return Double.isFinite(request) && new BigDecimal(request).compareTo(required) < 0
                    ? Math.nextUp(request)
                    : request;
        }

        private static double debit(IEnergyService service, double request, Actionable mode) {
            var extracted = service.extractAEPower(request, mode, PowerMultiplier.CONFIG);
            validateEnergy(extracted, request);
            return extracted;
        }

        /**
         * An extraction must be finite, nonnegative and no more than what was requested.
         */
        private static void validateEnergy(double extracted, double request) {
            if (!Double.isFinite(extracted) || extracted < 0 || extracted > request) {
                throw new IllegalStateException("Invalid crafting energy extraction");
            }
        }

        /**
         * Tracks reserved energy so unused crafts can be refunded once. commit(accepted) credits
         * back the cost of crafts minus accepted: perCraft 2 with 5 crafts and 3 accepted returns
         * 4. refund() returns everything, and commit() keeps it all.
         */
        final class Reservation {
            private final BigDecimal perCraft;
            private final BigInteger crafts;
            private boolean settled;

            private Reservation(BigDecimal perCraft, BigInteger crafts) {
                this.perCraft = perCraft;
                this.crafts = crafts;
            }

            void commit() {
                this.settled = true;
            }

            void commit(BigInteger accepted) {
                if (this.settled) {
                    return;
                }
                if (accepted.signum() < 0 || accepted.compareTo(this.crafts) > 0) {
                    throw new IllegalArgumentException("Accepted work exceeds energy reservation");
                }
                this.settled = true;
                addCredit(total(this.perCraft, this.crafts.subtract(accepted)));
            }

            void refund() {
                this.commit(BigInteger.ZERO);
            }
        }
    }

    @FunctionalInterface
    public interface Destination {
        /**
         * Returns the amount accepted, and the ledger calls it in both SIMULATE and MODULATE
         * modes.
         */
        long insert(AEKey key, long amount, Actionable mode);
    }

    /**
     * Returns zero while any final stock is held for the key. Otherwise it asks the destination,
     * in SIMULATE mode, for the smallest of wanted, provisioned minus held, and Long.MAX_VALUE.
     * For example, wanted 50 with 30 provisioned asks for 30, and a destination that accepts 20
     * yields 20.
     */
    public BigInteger finalCapacity(
            AEKey key,
            BigInteger wanted,
            BigInteger provisioned,
            Destination destination) {
        if (this.finalStock.getOrDefault(key, BigInteger.ZERO).signum() > 0) {
            return BigInteger.ZERO;
        }
        var remaining = wanted.min(
                provisioned.subtract(this.finalStock.getOrDefault(key, BigInteger.ZERO))
                        .max(BigInteger.ZERO)).min(LONG_MAX);
        if (remaining.signum() == 0) {
            return BigInteger.ZERO;
        }

        var accepted = destination.insert(key, remaining.longValueExact(), Actionable.SIMULATE);
        // A destination answer outside zero to the requested amount throws.
        if (accepted < 0 || BigInteger.valueOf(accepted).compareTo(remaining) > 0) {
            throw new IllegalStateException("Invalid final-output capacity");
        }
        return BigInteger.valueOf(accepted);
    }

    public void ownFinal(AEKey key, BigInteger amount) {
        if (amount.signum() <= 0) {
            throw new IllegalArgumentException("Nonpositive final stock");
        }
        this.finalStock.merge(key, amount, BigInteger::add);
    }

    /**
     * Delivers final stock key by key, and does nothing while the ledger is paused or a stage is
     * open. It iterates over a copy of the keys because the map changes during the loop.
     */
    public void flushFinal(Destination destination, BiConsumer<AEKey, Long> delivered, Runnable dirty) {
        if (this.paused() || this.staging()) {
            return;
        }

        for (var key : List.copyOf(this.finalStock.keySet())) {
            // Amounts above a long are delivered in parts, and the rest stays as stock for a later
            // flush.
            var wanted = this.finalStock.get(key).min(LONG_MAX).longValueExact();
            var accepted = destination.insert(key, wanted, Actionable.SIMULATE);
            if (accepted < 0 || accepted > wanted) {
                throw new IllegalStateException("Invalid final-output capacity");
            }
            if (accepted == 0) {
                continue;
            }

            var acceptedAmount = BigInteger.valueOf(accepted);
            subtract(this.finalStock, key, acceptedAmount);
            // The intent is recorded and dirty runs before the real insert, so saved state taken
            // mid-insert keeps paused() true after a reload.
            this.deliveryIntent.put(key, acceptedAmount);
            dirty.run();
            var actual = destination.insert(key, accepted, Actionable.MODULATE);
            if (actual < 0 || actual > accepted) {
                throw new IllegalStateException("Invalid final-output acceptance");
            }
            // Whatever the destination declined in MODULATE mode goes back to final stock.
            var unaccepted = accepted - actual;
            if (unaccepted > 0) {
                this.finalStock.merge(key, BigInteger.valueOf(unaccepted), BigInteger::add);
            }
            if (actual > 0) {
                this.deliveryIntent.put(key, BigInteger.valueOf(actual));
                delivered.accept(key, actual);
            }
            // Once the delivery is reported, the intent is cleared and dirty runs again so the
            // saved state no longer pauses.
            this.deliveryIntent.remove(key);
            dirty.run();
        }
    }

    /**
     * Hands all final stock to add and resets every other field. Delivery intent is cleared
     * without being passed to add, and an open stage is marked settled so its later calls return
     * early.
     */
    public void refundFinal(BiConsumer<AEKey, BigInteger> add) {
        this.finalStock.forEach(add);
        this.finalStock.clear();
        this.ordinaryCredits.clear();
        this.deliveryIntent.clear();
        if (this.active != null) {
            this.active.settled = true;
        }
        this.active = null;
        this.paused = "";
        this.failedSnapshot = null;
        this.exactOrder = false;
    }

    /**
     * Removes the key when the result is zero and throws when it would go negative.
     */
    private static void subtract(Map<AEKey, BigInteger> values, AEKey key, BigInteger amount) {
        var current = values.getOrDefault(key, BigInteger.ZERO);
        var remaining = current.subtract(amount);
        if (remaining.signum() < 0) {
            throw new IllegalStateException("CPU credit over-consumed");
        }
        if (remaining.signum() == 0) {
            values.remove(key);
        } else {
            values.put(key, remaining);
        }
    }

    /**
     * Returns a copy of the unreadable tag when loading failed. Otherwise it writes version 1;
     * energy is written only when positive, and an open stage is saved only as a flag.
     */
    public CompoundTag write(HolderLookup.Provider registries) {
        if (this.failedSnapshot != null) {
            return this.failedSnapshot.copy();
        }

        var tag = new CompoundTag();
        tag.putInt("version", 1);
        tag.putBoolean("exactOrder", this.exactOrder);
        tag.putString("paused", this.paused);
        tag.put("credits", writeAmounts(this.ordinaryCredits, registries));
        tag.put("finalStock", writeAmounts(this.finalStock, registries));
        tag.put("deliveryIntent", writeAmounts(this.deliveryIntent, registries));
        if (this.energy.credit.signum() > 0) {
            tag.putString("dispatchEnergy", this.energy.credit.toString());
        }
        if (this.active != null) {
            tag.putBoolean("interruptedStage", true);
        }
        return tag;
    }

    /**
     * Resets all state first and reads exactOrder even from an empty tag, which leaves everything
     * else fresh. Any runtime failure keeps a copy of the tag for write() and pauses with the
     * failure text, and maps filled before the failure stay as loaded.
     */
    public void read(CompoundTag tag, HolderLookup.Provider registries) {
        this.active = null;
        this.failedSnapshot = null;
        this.paused = "";
        this.ordinaryCredits.clear();
        this.finalStock.clear();
        this.deliveryIntent.clear();
        this.energy.credit = BigDecimal.ZERO;
        this.exactOrder = tag.getBoolean("exactOrder");
        if (tag.isEmpty()) {
            return;
        }

        try {
            if (tag.getInt("version") != 1) {
                throw new IllegalArgumentException("Unsupported dispatch host version");
            }
            readAmounts(tag.getList("credits", Tag.TAG_COMPOUND), registries, this.ordinaryCredits);
            readAmounts(tag.getList("finalStock", Tag.TAG_COMPOUND), registries, this.finalStock);
            readAmounts(tag.getList("deliveryIntent", Tag.TAG_COMPOUND), registries, this.deliveryIntent);
            if (tag.contains("dispatchEnergy")) {
                this.energy.addCredit(new BigDecimal(tag.getString("dispatchEnergy")));
            }
            this.paused = tag.getString("paused");
            // A saved stage cannot be rebuilt, so loading one pauses the ledger.
            if (tag.getBoolean("interruptedStage")) {
                this.pause("Interrupted dispatch staged submission");
            }
        } catch (RuntimeException failure) {
            this.failedSnapshot = tag.copy();
            this.pause("Invalid CPU dispatch accounting: " + failure);
        }
    }

    /**
     * Each entry is the key's generic tag with the amount added as a decimal string, so values
     * beyond a long survive.
     */
    private static ListTag writeAmounts(
            Map<AEKey, BigInteger> amounts,
            HolderLookup.Provider registries) {
        var list = new ListTag();
        amounts.forEach((key, amount) -> {
            var tag = key.toTagGeneric(registries);
            tag.putString("amount", amount.toString());
            list.add(tag);
        });
        return list;
    }

    /**
     * A non-compound entry throws a ClassCastException, which read() catches like the explicit
     * checks for a null key, a nonpositive amount or a duplicate key.
     */
    private static void readAmounts(
            ListTag list,
            HolderLookup.Provider registries,
            Map<AEKey, BigInteger> target) {
        for (var value : list) {
            var tag = (CompoundTag) value;
            var key = AEKey.fromTagGeneric(registries, tag);
            var amount = new BigInteger(tag.getString("amount"));
            if (key == null || amount.signum() <= 0
                    || target.putIfAbsent(key, amount) != null) {
                throw new IllegalArgumentException("Invalid CPU output stock");
            }
        }
    }
}
