// Stand-in for Minecraft's DamageSource: what an entity is hurt by.
package net.minecraft.world.damagesource;

public class DamageSource {
}
