// Stand-in for Minecraft's NbtAccounter: limits how many bytes and how deep a read may go.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, 512);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, 512);
    }

    public void accountBytes(long bytes) {
        // This stub throws plain NbtException here; Minecraft throws its NbtAccounterException
        // subclass.
        if (usage + bytes > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + (usage + bytes) + " bytes where max allowed: " + quota);
        usage += bytes;
    }

    public void pushDepth() {
        if (++depth > maxDepth) throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }

    /**
     * This stub has no underflow check; Minecraft throws when popping at depth 0.
     */
    public void popDepth() {
        depth--;
    }

    public long getUsage() {
        return usage;
    }
}
