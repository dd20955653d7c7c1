/*
 * Checks how the dispatch budget ledger shares one tick's budget among lanes. At level 7, 64 work
 * units are drawn lane by lane through allowances claimed against a server budget. At level 3 the
 * ledger leaves capacity mode and hands out parallel copies instead.
 */
package com.zenrefen.molecularmanipulator.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.starcomputation.StarComputationBenefits;

class OmniDispatchBudgetLedgerTest {
    @Test
    void splitsWorkUnitsByLaneAndLevel() {
        var lanes = List.of("a", "b", "c", "d", "e", "f");
        var server = new OmniDispatchBudgetLedger.ServerBudget(() -> 0L);
        var capacity = new OmniDispatchBudgetLedger<String>();
        // Order followed here: ledger and server both begun for tick 1, lanes registered, priority
        // selected, and only then claims.
        capacity.beginTick(1, new StarComputationBenefits(7, false), true, 64, lanes);
        server.beginTick(1, 16, 2_000_000);
        capacity.registerServerLanes(1, server);
        server.selectPriority();
        var work = new ArrayList<Integer>();
        for (var lane : lanes) {
            var allowance = capacity.claim(lane, 1, server);
            int units = 0;
            while (allowance.tryWork()) units++;
            work.add(units);
        }
        // 64 = 4 × 13 + 12, so the sixth lane gets nothing.
        assertEquals(List.of(13, 13, 13, 13, 12, 0), work, "64 units over five recipients of about 12");

        var nativeMode = new OmniDispatchBudgetLedger<String>();
        nativeMode.beginTick(1, new StarComputationBenefits(3, false), true, 64, lanes.subList(0, 3));
        assertFalse(nativeMode.capacityMode());
        var copies = lanes.subList(0, 3).stream().map(lane -> nativeMode.claim(lane, 1, server).remainingCopies()).toList();
        // 2048 / 3 is 682 remainder 2, so the first two lanes get 683.
        assertEquals(List.of(683L, 683L, 682L), copies, "level 3's 2048 parallel copies shared out");
    }
}
