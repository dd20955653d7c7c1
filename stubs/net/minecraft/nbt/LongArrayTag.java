// Stand-in for Minecraft's LongArrayTag: an NBT long array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsLongArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(data.length); for (long value : data) output.writeLong(value); }
    @Override public Tag copy() { return new LongArrayTag(data.clone()); }
    @Override public boolean equals(Object other) { return other instanceof LongArrayTag tag && Arrays.equals(tag.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Gives the Arrays.toString form, such as [1, 2], in this stub, unlike Minecraft, which prints
     * SNBT such as [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
