/*
 * Wires Omni into ECO's extension points. Each molecular manipulator, molecular center and
 * assembler-matrix pattern logic gets a provider that forwards every dispatch context to
 * `EcoMolecularFastPathAdapter`. Matter fabrication logic uses `MatterProvider` plus a callback
 * that pushes patterns for a job. `CpuAdapter` answers ECO's external-crafting queries by
 * delegating to plan admission, the big-order menu, dispatch output and cancellation data.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.api.me.ECOExternalCrafting;
import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider;
import cn.dancingsnow.neoecoae.api.me.provider.ECOParallelCraftingProviders;

import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPatternLogic;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterLogic;
import com.zenrefen.molecularmanipulator.blockentity.MolecularManipulatorLogic;
import com.zenrefen.molecularmanipulator.crafting.MolecularBatchCancellationData;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchHost;
import com.glodblock.github.extendedae.common.tileentities.matrix.TileAssemblerMatrixPattern;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.world.level.Level;

/**
 * Registers Omni-owned dispatch extensions with ECO.
 */
public final class OmniEcoIntegration {
    private OmniEcoIntegration() {
    }

    public static void register() {
        // Each registration maps a logic instance to a provider lambda that forwards each batch
        // context, together with that logic, to the shared fast-path adapter.
        ECOParallelCraftingProviders.registerFastPath(
                MolecularManipulatorLogic.class,
                logic -> context -> EcoMolecularFastPathAdapter.prepare(logic, context)
        );
        ECOParallelCraftingProviders.registerFastPath(
                MolecularCenterLogic.class,
                logic -> context -> EcoMolecularFastPathAdapter.prepare(logic, context)
        );
        ECOParallelCraftingProviders.registerFastPath(
                TileAssemblerMatrixPattern.class,
                logic -> context -> EcoMolecularFastPathAdapter.prepare(logic, context)
        );
        // Unlike the three above, this takes a provider factory and a separate push callback that
        // hands the pattern, context and amount to the logic.
        ECOParallelCraftingProviders.registerFastPath(
                MatterFabricationPatternLogic.class,
                MatterProvider::new,
                (logic, pattern, context, amount) -> logic.pushPatternForJob(pattern, context, amount)
        );
        ECOExternalCrafting.register(new CpuAdapter());
    }

    /**
     * ECO consults this adapter for CPU dispatch ownership, plan acceptance, big-order submission,
     * output insertion and job cancel or restore events.
     */
    private static final class CpuAdapter implements ECOExternalCrafting.Adapter {
        @Override
        public boolean ownsDispatch(Object cpuLogic) {
            // ECO treats dispatch as Omni-owned only when the logic implements both dispatch
            // interfaces and its Omni dispatch flag is currently enabled.
            return cpuLogic instanceof EcoCpuDispatchAccess
                    && cpuLogic instanceof OmniCpuDispatchHost host
                    && host.omniDispatch$enabled();
        }

        @Override
        public boolean accepts(ICraftingCPU cpu, ICraftingPlan plan) {
            return EcoOmniPlanAdmission.supports(cpu, plan);
        }

        @Override
        public boolean isSubmitting(ICraftingPlan plan) {
            return EcoOmniPlanAdmission.supportsActive(plan);
        }

        @Override
        public boolean supportsBigOrders(ICraftingCPU cpu) {
            return EcoOmniPlanMenu.isOmni(cpu);
        }

        @Override
        public boolean bigOrderAvailable(IGrid grid, ICraftingCPU cpu) {
            return EcoOmniPlanMenu.available(grid, cpu);
        }

        @Override
        public ECOExternalCrafting.BigOrderSubmission submit(ECOExternalCrafting.BigOrderContext context) {
            // The confirmed result is passed as both the confirmed and the resolved result, so the
            // identity check in `prepare` rejects only when the context carries no confirmed
            // result.
            var outcome = EcoOmniPlanMenu.submit(
                    context.grid(),
                    context.cpu(),
                    context.visible(),
                    context.confirmed(),
                    context.confirmed(),
                    context.options(),
                    context.forced(),
                    context.source()
            );
            // Prefixes the reason code, so a successful submission reports just the prefix.
            return new ECOExternalCrafting.BigOrderSubmission(
                    "Omni: " + outcome.reason(),
                    outcome.submitted()
            );
        }

        @Override
        public BigInteger insert(
                Iterable<ICraftingCPU> cpus,
                UUID jobId,
                AEKey key,
                BigInteger amount,
                Actionable mode
        ) {
            // Delegates routing of returned output to Omni's CPU dispatch output handling across
            // the given CPUs for the job.
            return EcoCpuDispatchOutput.insert(cpus, jobId, key, amount, mode);
        }

        @Override
        public void jobCanceled(Level level, UUID jobId) {
            // Records the job as canceled in level data so molecular batch work can see the
            // cancellation.
            MolecularBatchCancellationData.markCanceled(level, jobId);
        }

        @Override
        public void jobRestored(Level level, UUID jobId) {
            // Resumes persisted molecular batch state for a job that ECO restores.
            MolecularBatchCancellationData.resumePersisted(level, jobId);
        }
    }

    /**
     * Adapts matter fabrication logic to ECO's fast-path provider, with ordinary and exact-amount
     * preparation both going to `EcoMatterBatchAdapter`.
     */
    private record MatterProvider(MatterFabricationPatternLogic logic) implements ECOFastPathDispatchProvider {
        @Override
        public Preparation eco$prepareFastPath(ECOBatchDispatchContext context) {
            return EcoMatterBatchAdapter.prepare(logic, context);
        }

        @Override
        public ExactPreparation eco$prepareExactFastPath(ECOBatchDispatchContext context, BigInteger requested) {
            return EcoMatterBatchAdapter.prepareExact(logic, context, requested);
        }
    }
}
