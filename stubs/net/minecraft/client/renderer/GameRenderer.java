// Stand-in for Minecraft's GameRenderer: the core shaders, which are null because no shader program loads here.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static ShaderInstance positionTexShader;

    public static ShaderInstance getPositionTexShader() {
        return positionTexShader;
    }
}
