// Stand-in for Minecraft's ShaderInstance: a shader program, of which none loads here.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
