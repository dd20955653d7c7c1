// Stand-in for Minecraft's ParticleOptions: a particle to spawn; particles are not drawn here.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
