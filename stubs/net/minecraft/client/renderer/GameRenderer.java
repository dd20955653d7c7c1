// Stand-in for Minecraft's GameRenderer: the core shaders, which are null because no shader program loads here.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionColorShader;
    private static ShaderInstance rendertypeEntityTranslucentEmissiveShader;

    public static ShaderInstance getPositionTexShader() {
        return positionTexShader;
    }

    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }

    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return rendertypeEntityTranslucentEmissiveShader;
    }
}
