// Stand-in for Minecraft's GameRenderer: the core shaders, which are null because no shader program loads here, and the render distance at its default.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionColorShader;
    private static ShaderInstance rendertypeEntityTranslucentEmissiveShader;

    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();

    public net.minecraft.client.Camera getMainCamera() {
        return mainCamera;
    }

    /** The default 12 chunks, in blocks. */
    public float getRenderDistance() {
        // Fixed here; Minecraft's follows the render-distance option.
        return 12 * 16F;
    }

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
