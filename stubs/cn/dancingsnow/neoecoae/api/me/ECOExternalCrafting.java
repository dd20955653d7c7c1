// Stand-in for NeoECOAE's ECOExternalCrafting: the adapters through which other mods' crafting CPUs take part in ECO's crafting.
package cn.dancingsnow.neoecoae.api.me;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;

import net.minecraft.world.level.Level;

public final class ECOExternalCrafting {
    private static final List<Adapter> ADAPTERS = new CopyOnWriteArrayList<>();

    private ECOExternalCrafting() {
    }

    public static void register(Adapter adapter) {
        ADAPTERS.add(adapter);
    }

    public interface Adapter {
        boolean ownsDispatch(Object cpuLogic);

        boolean accepts(ICraftingCPU cpu, ICraftingPlan plan);

        boolean isSubmitting(ICraftingPlan plan);

        boolean supportsBigOrders(ICraftingCPU cpu);

        boolean bigOrderAvailable(IGrid grid, ICraftingCPU cpu);

        BigOrderSubmission submit(BigOrderContext context);

        BigInteger insert(Iterable<ICraftingCPU> cpus, UUID jobId, AEKey key, BigInteger amount, Actionable mode);

        void jobCanceled(Level level, UUID jobId);

        void jobRestored(Level level, UUID jobId);
    }

    public record BigOrderContext(IGrid grid, ICraftingCPU cpu, ICraftingPlan visible, ECOPlanningResult confirmed,
                                  ECOPlannerOptions options, boolean forced, IActionSource source) {
    }

    public record BigOrderSubmission(String message, ICraftingSubmitResult result) {
    }
}
