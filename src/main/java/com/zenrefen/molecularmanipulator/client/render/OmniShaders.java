/*
 * Holds the loaded ShaderInstance of each of the mod's programs in a static field. register must
 * be called with the shader registration event. Each load builds a program from the mod's
 * namespace and gives the event a callback that stores it in its field. The getters only read
 * those fields.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * The mod's core shader programs, loaded each time the client registers its shaders. A getter
 * returns null until its program has loaded, and callers then skip the pass.
 */
public final class OmniShaders {
    private static ShaderInstance starOrreryWellInk;
    private static ShaderInstance starOrreryNebula;
    private static ShaderInstance starOrreryNebulaComposite;
    private static ShaderInstance lanternSimulation;
    private static ShaderInstance cosmicSingularity;

    private OmniShaders() {
    }

    /**
     * Programs are built in this order, and a failing one stops those after it.
     */
    public static void register(RegisterShadersEvent event) {
        load(event, "star_orrery_well_ink", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> starOrreryWellInk = shader);
        // The post passes draw one screen quad whose positions are already in clip space.
        load(event, "star_orrery_nebula", DefaultVertexFormat.POSITION, shader -> starOrreryNebula = shader);
        load(event, "star_orrery_nebula_composite", DefaultVertexFormat.POSITION,
                shader -> starOrreryNebulaComposite = shader);
        load(event, "lantern_simulation", DefaultVertexFormat.POSITION, shader -> lanternSimulation = shader);
        load(event, "cosmic_singularity", DefaultVertexFormat.POSITION, shader -> cosmicSingularity = shader);
    }

    private static void load(RegisterShadersEvent event, String name, VertexFormat format,
            Consumer<ShaderInstance> loaded) {
        try {
            // The ShaderInstance is constructed here from the event's resource provider, and the
            // callback stores it when the event registers it.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), MolecularManipulator.id(name), format),
                    loaded);
        } catch (IOException failure) {
            // A missing or unreadable program is rethrown unchecked with its name, so it aborts
            // registration instead of silently leaving its getter null.
            throw new UncheckedIOException("Cannot load shader " + name, failure);
        }
    }

    public static ShaderInstance starOrreryWellInk() {
        return starOrreryWellInk;
    }

    public static ShaderInstance starOrreryNebula() {
        return starOrreryNebula;
    }

    public static ShaderInstance starOrreryNebulaComposite() {
        return starOrreryNebulaComposite;
    }

    public static ShaderInstance lanternSimulation() {
        return lanternSimulation;
    }

    /**
     * Package-private; CosmicSingularityPostRenderer reads it and skips its pass while it is null.
     */
    static ShaderInstance cosmicSingularity() {
        return cosmicSingularity;
    }
}
