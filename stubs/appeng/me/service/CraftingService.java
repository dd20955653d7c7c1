// Stand-in for AE2's CraftingService: the grid's crafting providers and the patterns they offer, its crafting CPUs, and a storage offering inserts to the CPUs waiting for them.
package appeng.me.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageProvider;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.helpers.NetworkCraftingProviders;

import net.minecraft.network.chat.Component;

public class CraftingService implements ICraftingService, IStorageProvider {
    private final NetworkCraftingProviders craftingProviders = new NetworkCraftingProviders();
    private final Set<CraftingCPUCluster> cpus = new LinkedHashSet<>();
    /** Mounted first in the grid's storage: an insert of a key a CPU waits for goes to that CPU before any cell. */
    private final MEStorage cpuStorage = new MEStorage() {
        @Override
        public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
            return cpus.stream().anyMatch(cpu -> cpu.craftingLogic.getWaitingFor(what) > 0);
        }

        /**
         * Offers the items to each CPU waiting for them in turn; each counts off what it waits for, even a job's final
         * output that it leaves with the inserter. Answers what the CPUs kept.
         */
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            long inserted = 0;
            long offered = amount;
            for (CraftingCPUCluster cpu : List.copyOf(cpus)) {
                long waiting = cpu.craftingLogic.getWaitingFor(what);
                if (offered <= 0 || waiting <= 0) continue;
                inserted += cpu.craftingLogic.insert(what, offered, mode);
                offered -= Math.min(offered, waiting);
            }
            return inserted;
        }

        @Override
        public Component getDescription() {
            return Component.literal("Crafting CPUs");
        }
    };

    public void addProvider(ICraftingProvider provider) {
        craftingProviders.addProvider(provider);
    }

    public void removeProvider(ICraftingProvider provider) {
        craftingProviders.removeProvider(provider);
    }

    /** The providers that currently offer the pattern, taken in turns. */
    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        return craftingProviders.getProviders(pattern);
    }

    public void addCpu(CraftingCPUCluster cpu) {
        cpus.add(cpu);
    }

    public void removeCpu(CraftingCPUCluster cpu) {
        cpus.remove(cpu);
    }

    /** The crafting CPU clusters on the grid's nodes. */
    @Override
    public Set<ICraftingCPU> getCpus() {
        return java.util.Collections.unmodifiableSet(cpus);
    }

    @Override
    public void mountInventories(Consumer<MEStorage> mounts) {
        mounts.accept(cpuStorage);
    }

    @Override
    public Set<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        return craftingProviders.getCraftingFor(whatToCraft);
    }
}
