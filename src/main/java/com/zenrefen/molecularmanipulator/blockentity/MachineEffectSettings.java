package com.zenrefen.molecularmanipulator.blockentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Per-block-entity dynamic effect override; INHERIT defers to the global
 * config, which is resolved at read time.
 */
public final class MachineEffectSettings {
    public static final int INHERIT = -1;
    public static final int OFF = 0;
    public static final int REDUCED = 1;
    public static final int FULL = 2;

    public static final String NBT_KEY = "omni_dynamic_effect_level";

    private int override = INHERIT;

    public int getOverride() {
        return override;
    }

    public static boolean isValidOverride(int value) {
        return value >= INHERIT && value <= FULL;
    }

    /** @return whether state actually changed. The setter knows
     * nothing about config, packets, or rendering. */
    public boolean setOverride(int value) {
        if (!isValidOverride(value) || this.override == value)
            return false;
        this.override = value;
        return true;
    }

    public static int resolve(int override, int clientDefault) {
        return isValidOverride(override) && override != INHERIT
            ? override
            : Math.clamp(clientDefault, OFF, FULL);
    }

    /** Preserves a BE override when cycling; inherit starts from the client default. */
    public static int nextLevel(int override, int clientDefault) {
        // The result cycles OFF, REDUCED, FULL and back to OFF, and never returns INHERIT. For
        // example, INHERIT with client default 2 yields 0.
        return (resolve(override, clientDefault) + 1) % 3;
    }

    public void save(CompoundTag tag) {
        // The key is removed for INHERIT, so an absent key loads back as INHERIT.
        if (override == INHERIT)
            tag.remove(NBT_KEY);
        else
            tag.putInt(NBT_KEY, override);
    }

    public void load(CompoundTag tag) {
        int stored = tag.contains(NBT_KEY, Tag.TAG_INT)
            ? tag.getInt(NBT_KEY)
            : INHERIT;
        this.override = isValidOverride(stored) ? stored : INHERIT;
    }

    public void write(FriendlyByteBuf data) {
        // Only the low byte is sent; readByte sign-extends it, so -1 to 2 round-trip.
        data.writeByte(override);
    }

    public boolean read(FriendlyByteBuf data) {
        int stored = data.readByte();
        // An invalid byte resets to INHERIT, and the result reports whether the value changed.
        return setOverride(isValidOverride(stored) ? stored : INHERIT);
    }
}
