/*
 * Gives the byte offsets of each attribute in the vertex formats that effects write, with one
 * cached layout per known format. of matches a format by identity and returns null for any format
 * it does not know. Layouts for the Iris ENTITY format are built once, the first time IrisHolder
 * is used, from fields and methods found by reflection, so nothing about Iris is looked up when no
 * such format is asked for. captureLevel yields a State only when Sodium batching and shaders are
 * active and Iris reports that it is rendering the level.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

/** Attribute offsets of the vertex formats effects can write, including Iris' ENTITY layout. */
final class SingularityVertexLayout {
    /**
     * Position, color and two packed UV elements, with no texture UV or normal.
     */
    static final VertexFormat COLOR_MATERIAL_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV1", VertexFormatElement.UV1)
            .add("UV2", VertexFormatElement.UV2)
            .build();

    /**
     * Non-extended layouts mark the Iris attributes -1, so entityIds and recalculateNormals return
     * early without touching Iris.
     */
    private static final SingularityVertexLayout COLOR_MATERIAL = new SingularityVertexLayout(COLOR_MATERIAL_FORMAT, false);
    private static final SingularityVertexLayout COLOR = new SingularityVertexLayout(DefaultVertexFormat.POSITION_COLOR, false);
    private static final SingularityVertexLayout VANILLA = new SingularityVertexLayout(DefaultVertexFormat.NEW_ENTITY, false);

    final VertexFormat format;
    final int stride;
    final int position;
    final int color;
    final int uv;
    final int overlay;
    final int light;
    final int normal;
    final int entities;
    final int midUv;
    final int tangent;

    private SingularityVertexLayout(VertexFormat format, boolean extended) {
        this.format = format;
        stride = format.getVertexSize();
        position = format.getOffset(VertexFormatElement.POSITION);
        color = format.getOffset(VertexFormatElement.COLOR);
        uv = format.getOffset(VertexFormatElement.UV0);
        overlay = format.getOffset(VertexFormatElement.UV1);
        light = format.getOffset(VertexFormatElement.UV2);
        normal = format.getOffset(VertexFormatElement.NORMAL);
        entities = extended ? offset(format, "iris_Entity") : -1;
        midUv = extended ? offset(format, "mc_midTexCoord") : -1;
        tangent = extended ? offset(format, "at_tangent") : -1;
    }

    static SingularityVertexLayout of(VertexFormat format) {
        // Identity comparisons: an equal but separately built format gets no layout.
        if (format == COLOR_MATERIAL_FORMAT) return COLOR_MATERIAL;
        if (format == DefaultVertexFormat.POSITION_COLOR) return COLOR;
        if (format == DefaultVertexFormat.NEW_ENTITY) return VANILLA;
        // The first access here runs IrisState.load; a null state means no extended layout exists.
        IrisState iris = IrisHolder.STATE;
        return iris != null && format == iris.format ? iris.layout : null;
    }

    record State(SingularityVertexLayout layout, long entityIds, boolean recalculateNormals) {
    }

    static State captureLevel() {
        if (!SodiumVertexBatch.available() || !SingularityEffectLayers.shadersActive()) {
            return null;
        }
        IrisState iris = IrisHolder.STATE;
        // A State exists only for the Iris layout during level rendering, and it carries the ids
        // read at capture time.
        if (iris == null || !iris.layout.recalculateNormals()) {
            return null;
        }
        return new State(iris.layout, iris.layout.entityIds(), true);
    }

    long entityIds() {
        if (entities < 0) return 0L;
        IrisState iris = IrisHolder.STATE;
        try {
            // invokeExact needs the (int) cast to match each handle's return type exactly.
            int entity = (int) iris.entity.invokeExact();
            int blockEntity = (int) iris.blockEntity.invokeExact();
            int item = (int) iris.item.invokeExact();
            // Keeps the low 16 bits of each id; entity 5, block entity 3 and item 7 pack to
            // 0x0000_0007_0003_0005.
            return (entity & 0xffffL)
                    | ((blockEntity & 0xffffL) << 16)
                    | ((item & 0xffffL) << 32);
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot capture Iris effect materials", failure);
        }
    }

    boolean recalculateNormals() {
        if (entities < 0) return false;
        try {
            // Reads the static isRenderingLevel field through a getter handle.
            return (boolean) IrisHolder.STATE.renderingLevel.invokeExact();
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot read Iris rendering phase", failure);
        }
    }

    /**
     * Finds the first element whose name matches; orElseThrow raises NoSuchElementException if the
     * format has none.
     */
    private static int offset(VertexFormat format, String name) {
        return format.getElements().stream()
                .filter(element -> format.getElementName(element).equals(name))
                .mapToInt(format::getOffset)
                .findFirst()
                .orElseThrow();
    }

    private static final class IrisHolder {
        /**
         * JVM class initialization runs load once, on first access, under the class-init lock.
         */
        static final IrisState STATE = IrisState.load();
    }

    private record IrisState(
            VertexFormat format,
            SingularityVertexLayout layout,
            MethodHandle entity,
            MethodHandle blockEntity,
            MethodHandle item,
            MethodHandle renderingLevel
    ) {
        /**
         * A missing Iris class means Iris is not installed and returns null with no log.
         */
        static IrisState load() {
            try {
                VertexFormat format = (VertexFormat) Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats")
                        .getField("ENTITY").get(null);
                Class<?> state = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
                Object instance = state.getField("INSTANCE").get(null);
                Class<?> immediate = Class.forName("net.irisshaders.iris.vertices.ImmediateState");
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // The getters are bound to the shared INSTANCE, so each handle takes no arguments.
                return new IrisState(
                        format,
                        new SingularityVertexLayout(format, true),
                        lookup.unreflect(state.getMethod("getCurrentRenderedEntity")).bindTo(instance),
                        lookup.unreflect(state.getMethod("getCurrentRenderedBlockEntity")).bindTo(instance),
                        lookup.unreflect(state.getMethod("getCurrentRenderedItem")).bindTo(instance),
                        lookup.unreflectGetter(immediate.getField("isRenderingLevel"))
                );
            } catch (ClassNotFoundException absent) {
                return null;
            } catch (ReflectiveOperationException incompatible) {
                // Iris is present but exposes an incompatible API; fall back to ordinary vertices.
                RateLimitedLog.warn(
                        "Iris native effect attributes unavailable, using ordinary vertices: {}",
                        incompatible.toString()
                );
                return null;
            }
        }
    }
}
