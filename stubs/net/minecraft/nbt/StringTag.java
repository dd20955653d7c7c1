// Stand-in for Minecraft's StringTag: an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override public byte getId() { return TAG_STRING; }
    @Override public void write(DataOutput output) throws IOException { output.writeUTF(data); }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return data; }
    @Override public boolean equals(Object other) { return other instanceof StringTag tag && tag.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    /**
     * Always quotes with a double quote in this stub; Minecraft switches to single quotes when the
     * text contains a double quote.
     */
    @Override public String toString() { return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
