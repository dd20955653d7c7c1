/*
 * Checks the per-CPU dispatch ledger with amounts too big for a long. A stage opened for one
 * receipt is either committed for a smaller receipt or rolled back. Output that does not fit the
 * waiting list is held as credit, and final stock survives a write and read. A tag with another
 * version loads paused and is written back unchanged. A stage can no longer roll back once one of
 * its staged outputs has been received.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.crafting.pattern.AEProcessingPattern;
import com.zenrefen.molecularmanipulator.crafting.OmniExactInventory;
import net.minecraft.world.item.Items;

class OmniCpuDispatchLedgerTest {
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_BLOCK);
    private static final AEItemKey GOLD = AEItemKey.of(Items.GOLD_BLOCK);
    /**
     * 2^62 gold per craft, so two crafts already reach 2^63, one past Long.MAX_VALUE.
     */
    private static final BigInteger PER_CRAFT = BigInteger.TWO.pow(62);
    private static final UUID JOB = UUID.randomUUID();
    private static final AEProcessingPattern PATTERN = new AEProcessingPattern(AEItemKey.of(Items.STONE),
            new GenericStack[] {new GenericStack(IRON, 2)}, new GenericStack[] {new GenericStack(GOLD, 1)});

    private static OmniCpuDispatchReceipt receipt(long crafts) {
        var count = BigInteger.valueOf(crafts);
        // Each receipt asks 2 iron and 2^62 gold per craft, and all receipts share the same JOB
        // and PATTERN.
        return new OmniCpuDispatchReceipt(JOB, PATTERN, count, Map.of(IRON, count.shiftLeft(1)),
                Map.of(GOLD, PER_CRAFT.multiply(count)), Map.of(), false, false);
    }

    @Test
    void creditPastLongCommitsAPrefixRollsBackAndSurvivesSaving() {
        var ledger = new OmniCpuDispatchLedger();
        var waiting = new ListCraftingInventory();
        var committed = new BigInteger[1];
        // Staging 4 crafts and committing a receipt of 3 commits a prefix, and the callback gets
        // 3.
        ledger.stage(waiting, null, receipt(4), actual -> committed[0] = actual.crafts()).commit(receipt(3));
        assertEquals(BigInteger.valueOf(3), committed[0]);
        // 3 × 2^62 exceeds a long. The waiting list holds Long.MAX_VALUE and the ledger keeps the
        // other 3 × 2^62 − Long.MAX_VALUE = 2^62 + 1, which available adds back.
        assertEquals(Long.MAX_VALUE, waiting.list.get(GOLD), "the waiting list holds a long, the rest is credit");
        assertEquals(PER_CRAFT.multiply(BigInteger.valueOf(3)), ledger.available(waiting, null, GOLD));

        // A rolled-back stage changes no available amount and closes staging.
        ledger.stage(waiting, null, receipt(1), actual -> {
        }).rollback();
        assertEquals(PER_CRAFT.multiply(BigInteger.valueOf(3)), ledger.available(waiting, null, GOLD));
        assertFalse(ledger.staging());

        ledger.ownFinal(GOLD, PER_CRAFT.shiftLeft(8));
        var saved = ledger.write(null);
        var loaded = new OmniCpuDispatchLedger();
        loaded.read(saved, null);
        assertEquals(Map.of(GOLD, PER_CRAFT.shiftLeft(8)), loaded.finalStock());
        assertEquals(PER_CRAFT.multiply(BigInteger.valueOf(3)), loaded.available(waiting, null, GOLD));
        assertFalse(loaded.paused());

        // With the version changed, the read fails; the ledger pauses and keeps the tag as it was
        // read.
        saved.putInt("version", 2);
        var corrupt = new OmniCpuDispatchLedger();
        corrupt.read(saved, null);
        assertTrue(corrupt.paused());
        assertEquals(saved, corrupt.write(null), "a tag that failed to load is written back as it was");
    }

    @Test
    void onlyAReturnOfAStagedKeyKeepsTheOpenStageFromRollingBack() {
        var ledger = new OmniCpuDispatchLedger();
        var waiting = new ListCraftingInventory();
        var stock = new OmniExactInventory();
        var actual = new ListCraftingInventory();
        var stage = ledger.stage(waiting, null, receipt(1), done -> {
        });
        // Iron is the receipt's input, not a staged output, so receiving it does not block the
        // rollback.
        ledger.receive(waiting, null, stock, actual, IRON, BigInteger.ONE, Actionable.MODULATE);
        stage.rollback();
        assertFalse(ledger.staging());

        var returned = ledger.stage(waiting, null, receipt(1), done -> {
        });
        ledger.receive(waiting, null, stock, actual, GOLD, BigInteger.ONE, Actionable.MODULATE);
        // Gold is the staged output, and once some of it has been received the stage refuses to
        // roll back.
        assertThrows(IllegalStateException.class, returned::rollback);
    }
}
