// Stand-in for Minecraft's ParticleStatus: how many particles the player's settings allow.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
