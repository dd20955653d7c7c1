/*
 * Lets block entity renderers receive geometry captured earlier in the same frame. A renderer
 * calls take; the first call for a machine and source pair registers an Entry and returns null. At
 * the AFTER_SKY stage, stage closes leftover snapshots and, for each entry that is still valid and
 * visible, asks its Source to capture a snapshot against a camera-relative pose. A later take in
 * the same frame with the same partial tick and pose receives that snapshot and owns it from then
 * on. At AFTER_LEVEL, unclaimed snapshots are closed; clear and logout close every entry.
 * Everything is skipped during the optional shadow pass.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.invoke.MethodHandle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class EarlyFrameGeometry {
    /**
     * Narrows close so that it declares no checked exception.
     */
    public interface Snapshot extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * capture receives the entry's own geometry object; release is called once when the entry is
     * dropped, before that geometry is closed.
     */
    public interface Source<T extends BlockEntity, S extends Snapshot> {
        S capture(T machine, float partialTick, PoseStack base, ParallelEffectGeometry geometry);
        default void release(ParallelEffectGeometry geometry) {}
    }

    /**
     * Null when the optional shadow-state class is absent.
     */
    private static final MethodHandle SHADOW = shadowProbe();
    /**
     * Holds one entry per machine and source pair, matched by identity, with the machine held
     * weakly.
     */
    private static final ArrayList<Entry<?, ?>> ENTRIES = new ArrayList<>();
    /**
     * True from AFTER_SKY until finish or clear runs; take only hands out snapshots while it is
     * set.
     */
    private static boolean inFrame;

    private EarlyFrameGeometry() {}

    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity, S extends Snapshot> S take(
            Source<T, S> source, T machine, float partialTick, PoseStack base) {
        // Shadow passes and machines outside the current client level never get an entry.
        if (shadowPass() || machine.getLevel() != net.minecraft.client.Minecraft.getInstance().level) return null;
        for (Entry<?, ?> raw : ENTRIES)
            if (raw.machine.get() == machine && raw.source == source) {
                Entry<T, S> entry = (Entry<T, S>) raw;
                // The lookup is linear and identity-based; on a match the snapshot, if any, is
                // handed over.
                return entry.pending.take(inFrame, partialTick, base);
            }
        // Because a new entry returns null here, geometry first becomes available on the following
        // frame.
        ENTRIES.add(new Entry<>(source, machine));
        return null;
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (shadowPass()) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Closes snapshots from a frame that never reached AFTER_LEVEL before new ones are
            // stored.
            finish();
            inFrame = true;
            Minecraft client = Minecraft.getInstance();
            var iterator = ENTRIES.iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                BlockEntity machine = entry.machine.get();
                // Entries are dropped when the machine was collected, was removed, is in another
                // level, or is no longer rendered by this source.
                if (machine == null || machine.isRemoved() || machine.getLevel() != client.level
                        || client.getBlockEntityRenderDispatcher().getRenderer(machine) != entry.source) {
                    entry.close();
                    iterator.remove();
                    continue;
                }
                // While the geometry is unavailable, entries are kept but stay empty, so take
                // returns null.
                if (!ParallelEffectGeometry.isAvailable()) continue;
                var renderer = client.getBlockEntityRenderDispatcher().getRenderer(machine);
                // Mirrors the checks that decide whether the machine renders at all, so no
                // snapshot is captured for an invisible machine.
                if (!machine.getType().isValid(machine.getBlockState()) || !renderer.shouldRender(
                        machine, event.getCamera().getPosition())
                        || !ClientHooks.isBlockEntityRendererVisible(
                        client.getBlockEntityRenderDispatcher(), machine, event.getFrustum())) continue;
                entry.prepare(event);
            }
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) finish();
    }

    /**
     * Stores at most one snapshot, together with the partial tick and pose it was captured for.
     */
    static final class Pending<S extends Snapshot> {
        private S snapshot;
        private PoseStack.Pose base;
        private float partialTick;

        void set(S snapshot, float partialTick, PoseStack base) {
            // Any earlier snapshot is closed first so that it is not leaked.
            close();
            this.snapshot = snapshot;
            this.partialTick = partialTick;
            // A copy is taken so that later changes to the stack cannot alter the stored key.
            this.base = base.last().copy();
        }

        S take(boolean inFrame, float partialTick, PoseStack current) {
            if (snapshot == null) return null;
            // The snapshot is used only if the partial tick matches bit for bit and the pose and
            // normal matrices are equal; any mismatch discards it.
            if (!inFrame || Float.floatToIntBits(this.partialTick)
                    != Float.floatToIntBits(partialTick) || !base.pose().equals(current.last().pose())
                    || !base.normal().equals(current.last().normal())) {
                close();
                return null;
            }
            S result = snapshot;
            // Clearing the reference passes ownership to the caller, who must close it; finish
            // will no longer touch it.
            snapshot = null;
            base = null;
            return result;
        }

        void close() {
            S value = snapshot;
            // Fields are cleared before close, so a throwing close still leaves the Pending empty
            // and it is never closed twice.
            snapshot = null;
            base = null;
            if (value != null) value.close();
        }
    }

    private static final class Entry<T extends BlockEntity, S extends Snapshot> implements AutoCloseable {
        final Source<T, S> source;
        final WeakReference<T> machine;
        final ParallelEffectGeometry geometry = new ParallelEffectGeometry();
        final Pending<S> pending = new Pending<>();

        Entry(Source<T, S> source, T machine) {
            this.source = source;
            this.machine = new WeakReference<>(machine);
        }

        void prepare(RenderLevelStageEvent event) {
            T value = machine.get();
            if (value == null) return;
            Vec3 eye = event.getCamera().getPosition();
            BlockPos pos = value.getBlockPos();
            // The base pose is the block position minus the camera, so take accepts the snapshot
            // only when the renderer's stack holds that exact translation.
            PoseStack base = new PoseStack();
            base.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            pending.set(source.capture(value, partialTick, base, geometry), partialTick, base);
        }

        @Override
        public void close() {
            // Nested finally blocks run all three steps even if one throws: the snapshot, then the
            // source release, then the geometry.
            try {
                pending.close();
            } finally {
                try {
                    source.release(geometry);
                } finally {
                    geometry.close();
                }
            }
        }
    }

    private static void finish() {
        inFrame = false;
        Throwable failure = null;
        // Entries are kept; every pending snapshot is closed, the first failure is rethrown after
        // all have been tried, and later ones are attached as suppressed. The identity check is
        // there because adding a throwable to itself throws.
        for (Entry<?, ?> entry : ENTRIES)
            try {
                entry.pending.close();
            } catch (RuntimeException | Error error) {
                if (failure == null) failure = error;
                else if (error != failure) failure.addSuppressed(error);
            }
        rethrow(failure);
    }

    public static void clear() {
        // Calls from other threads are re-queued on the render thread and return at once, so any
        // failure surfaces there.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(EarlyFrameGeometry::clear);
            return;
        }
        inFrame = false;
        Throwable failure = null;
        for (Entry<?, ?> entry : ENTRIES)
            try {
                entry.close();
            } catch (RuntimeException | Error error) {
                if (failure == null) failure = error;
                else if (error != failure) failure.addSuppressed(error);
            }
        // The list is emptied before rethrowing, so entries are gone even when a close failed.
        ENTRIES.clear();
        rethrow(failure);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void rethrow(Throwable failure) {
        // A null failure falls through both checks and nothing is thrown.
        if (failure instanceof RuntimeException error) throw error;
        if (failure instanceof Error error) throw error;
    }

    // Iris is optional; without it there is never a shadow pass.
    private static MethodHandle shadowProbe() {
        // A missing class means there is never a shadow pass; a class present without a reachable
        // method fails when this class is initialised.
        try {
            return java.lang.invoke.MethodHandles.publicLookup().unreflect(
                    Class.forName("net.irisshaders.iris.shadows.ShadowRenderingState")
                            .getMethod("areShadowsCurrentlyBeingRendered"));
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot inspect Iris render view", failure);
        }
    }

    private static boolean shadowPass() {
        if (SHADOW == null) return false;
        try {
            // invokeExact requires the exact ()boolean type, which the cast supplies.
            return (boolean) SHADOW.invokeExact();
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot inspect Iris render view", failure);
        }
    }
}
