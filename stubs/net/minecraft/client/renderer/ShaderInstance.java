// Stand-in for Minecraft's ShaderInstance: a core shader program read from its JSON, which names a vertex and a fragment program that must both exist; nothing is compiled.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;

public class ShaderInstance {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat format) throws IOException {
        String name = shaderLocation.toString();
        JsonObject program;
        try (InputStream json = provider.open(shaderLocation.withPath("shaders/core/" + shaderLocation.getPath() + ".json"))) {
            program = JsonParser.parseReader(new InputStreamReader(json, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String[] stage : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            if (!program.has(stage[0])) throw new IOException(name + " names no " + stage[0] + " program");
            ResourceLocation source = ResourceLocation.parse(program.get(stage[0]).getAsString());
            provider.open(source.withPath("shaders/core/" + source.getPath() + stage[1])).close();
        }
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
    }

    public void setSampler(String name, Object texture) {
    }

    public AbstractUniform safeGetUniform(String name) {
        // Every name gets the same no-op uniform here; Minecraft's returns the program's uniform
        // of that name, and the dummy only when it has none.
        return DUMMY_UNIFORM;
    }

    public void apply() {
    }

    public void clear() {
    }
}
