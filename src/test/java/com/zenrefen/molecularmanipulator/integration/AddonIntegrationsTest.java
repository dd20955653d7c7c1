/*
 * Checks the batch admissions built for other mods' crafting providers, and the compat paths for
 * mods absent from the test game. OmniThunderboltCapacity.prepare uses a provider's own batch
 * preparation first, and otherwise its batch capacity and pushBatch; each admission submits only
 * once. MegaCellsDecompression.prepare admits a decompression only when the CPU takes every item
 * it yields. The providers here log each call into pushes, so the order of calls can be checked.
 */
package com.zenrefen.molecularmanipulator.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.pattern.AEProcessingPattern;
import com.mojang.authlib.GameProfile;
import com.moakiee.thunderbolt.api.crafting.batch.BatchJobView;
import com.moakiee.thunderbolt.api.crafting.batch.IBatchCraftingProvider;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityRequest;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchHost;
import com.zenrefen.molecularmanipulator.integration.megacells.MegaCellsDecompression;
import com.zenrefen.molecularmanipulator.integration.thunderbolt.OmniThunderboltCapacity;
import gripe._90.megacells.misc.DecompressionPattern;
import gripe._90.megacells.misc.DecompressionService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/** Batch admissions of other mods' providers for one unit of 2 iron making 1 gold, and the mods reached by name. */
class AddonIntegrationsTest {
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_BLOCK);
    private static final AEItemKey GOLD = AEItemKey.of(Items.GOLD_BLOCK);
    private final IPatternDetails pattern = new AEProcessingPattern(AEItemKey.of(Items.STONE),
            new GenericStack[] {new GenericStack(IRON, 2)}, new GenericStack[] {new GenericStack(GOLD, 1)});
    private final List<String> pushes = new ArrayList<>();

    /**
     * Every request carries one input slot of 2 iron, the given output amount, an empty counter
     * and 10 as its craft limit.
     */
    private OmniCapacityRequest request(ICraftingProvider provider, IPatternDetails pattern, AEKey output, long amount) {
        var inputs = new KeyCounter();
        inputs.add(IRON, 2);
        var outputs = new KeyCounter();
        outputs.add(output, amount);
        return new OmniCapacityRequest(UUID.randomUUID(), provider, pattern, new KeyCounter[] {inputs}, outputs,
                new KeyCounter(), BigInteger.TEN, TestGame.get().server().overworld());
    }

    @Test
    void thunderboltAdmissionTriesItsPathsInOrderAndIsSingleUse() {
        var prepared = OmniThunderboltCapacity.prepare(request(new Prepared(), pattern, GOLD, 1), this, null, false);
        // Prepared's prepareBatch returns the smaller of the limit it is given and 3, which
        // becomes the maximum.
        assertEquals(BigInteger.valueOf(3), prepared.maximumCrafts(), "a provider's own preparation comes first");
        // The preparation's callback returns 0 and all 3 are admitted, just as Legacy's push below
        // returns 1 out of 5 and admits 4.
        assertEquals(BigInteger.valueOf(3), prepared.submit(BigInteger.valueOf(3)));
        // A second submit on the same admission throws.
        assertThrows(IllegalStateException.class, () -> prepared.submit(BigInteger.ONE));

        var legacy = OmniThunderboltCapacity.prepare(request(new Legacy(), pattern, GOLD, 1), this, null, false);
        // Legacy does not override prepareBatch, so its getBatchCapacity of 5 caps the request's
        // 10.
        assertEquals(BigInteger.valueOf(5), legacy.maximumCrafts(), "else its batch capacity and a plain batch push");
        assertEquals(BigInteger.valueOf(4), legacy.submit(BigInteger.valueOf(5)), "the push leaves one copy over");
        // The log shows the prepared callback ran with 3 and pushBatch ran with all 5 copies.
        assertEquals(List.of("prepared 3", "push 5"), pushes);

        // With the last argument true, a Legacy provider gets no admission at all.
        assertNull(OmniThunderboltCapacity.prepare(request(new Legacy(), pattern, GOLD, 1), this, null, true),
                "only ae2lt's overloaded providers answer for immediate capacity");
    }

    @Test
    void megaCellsDecompressionAdmitsAllOrNothing() {
        // A decompression pattern using the test pattern's first input with 9 gold out, added to
        // the service's available patterns.
        var decompression = new DecompressionPattern(AEItemKey.of(Items.DIAMOND), pattern.getInputs()[0],
                new GenericStack(GOLD, 9));
        var service = new DecompressionService();
        service.getAvailablePatterns().add(decompression);
        var offered = new BigInteger[1];
        OmniCpuDispatchHost cpu = new OmniCpuDispatchHost() {
            @Override
            public BigInteger omniDispatch$insertExact(UUID jobId, AEKey what, BigInteger amount, Actionable mode) {
                // insertExact takes the whole amount while offered[0] is null, and otherwise
                // exactly offered[0].
                return offered[0] == null ? amount : offered[0];
            }
        };
        var request = request(service, decompression, GOLD, 9);
        // 4 crafts yield 4 × 9 = 36 gold, all of it taken, so all 4 are admitted.
        assertEquals(BigInteger.valueOf(4), MegaCellsDecompression.prepare(request, cpu).submit(BigInteger.valueOf(4)));
        offered[0] = BigInteger.valueOf(35);
        // A partial take throws instead of admitting fewer crafts.
        assertThrows(IllegalStateException.class, () -> MegaCellsDecompression.prepare(request, cpu).submit(BigInteger.valueOf(4)),
                "35 of the 36 decompressed items is no admission");
        offered[0] = BigInteger.ZERO;
        // Taking zero is a plain refusal: zero crafts and no exception.
        assertEquals(BigInteger.ZERO, MegaCellsDecompression.prepare(request, cpu).submit(BigInteger.valueOf(4)));
    }

    @Test
    void modsReachedByNameAreNotAvailableWhenAbsent() {
        var server = TestGame.get().server();
        var player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "quester"));
        var quest = FtbQuestsProgress.check(server, player.getUUID(), "1A");
        assertFalse(quest.available());
        assertEquals("FTB Quests is not installed", quest.reason());
        assertFalse(AntarchyGravityCompat.controlsGravity(player));
    }

    /**
     * A batch provider that allows 5 copies and whose pushBatch logs the copies it gets and
     * returns 1.
     */
    private class Legacy implements ICraftingProvider, IBatchCraftingProvider {
        @Override
        public long getBatchCapacity(IPatternDetails pattern) {
            return 5;
        }

        @Override
        public long pushBatch(IPatternDetails pattern, KeyCounter[] unitInputs, long copies, BatchJobView job) {
            pushes.add("push " + copies);
            return 1;
        }

        @Override
        public List<IPatternDetails> getAvailablePatterns() {
            return List.of(pattern);
        }

        @Override
        public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
            return false;
        }

        @Override
        public boolean isBusy() {
            return false;
        }
    }

    /**
     * Adds its own prepareBatch, capped at 3, whose callback logs the copies submitted.
     */
    private final class Prepared extends Legacy {
        @Override
        public Preparation prepareBatch(IPatternDetails pattern, KeyCounter[] unitInputs, long maxOperations, BatchJobView job) {
            return new Preparation(Math.min(maxOperations, 3), copies -> {
                pushes.add("prepared " + copies);
                return 0;
            });
        }
    }
}
