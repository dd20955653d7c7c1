// Stand-in for Minecraft's SoundSource: the volume category of a sound.
package net.minecraft.sounds;

/**
 * Lacks Minecraft's getName lookup.
 */
public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE
}
