// Stand-in for NeoForge's GlStateBackup: holds the GL state a renderer saves and puts back; the stand-in has none.
package net.neoforged.neoforge.client;

public final class GlStateBackup {
}
