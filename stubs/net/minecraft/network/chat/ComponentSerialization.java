// Stand-in for Minecraft's ComponentSerialization: components over the network, contents, style and siblings included.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * Writes its own byte layout and ignores the registries, unlike the game, which sends the
     * component's full codec form as NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    private static void write(RegistryFriendlyByteBuf buffer, Component component) {
        if (component.getContents() instanceof TranslatableContents translatable) {
            buffer.writeBoolean(true);
            buffer.writeUtf(translatable.key());
            buffer.writeBoolean(translatable.fallback() != null);
            if (translatable.fallback() != null) buffer.writeUtf(translatable.fallback());
            buffer.writeVarInt(translatable.args().length);
            // Arguments travel as components; any other argument as its text.
            for (Object arg : translatable.args()) write(buffer, arg instanceof Component argument ? argument : Component.literal(String.valueOf(arg)));
        } else {
            buffer.writeBoolean(false);
            buffer.writeUtf(component.getContents().text());
        }
        Style style = component.getStyle();
        buffer.writeBoolean(style.color() != null);
        if (style.color() != null) buffer.writeInt(style.color());
        buffer.writeByte((style.bold() ? 1 : 0) | (style.italic() ? 2 : 0) | (style.underlined() ? 4 : 0)
                | (style.strikethrough() ? 8 : 0) | (style.obfuscated() ? 16 : 0));
        buffer.writeVarInt(component.getSiblings().size());
        for (Component sibling : component.getSiblings()) write(buffer, sibling);
    }

    private static Component read(RegistryFriendlyByteBuf buffer) {
        MutableComponent component;
        if (buffer.readBoolean()) {
            String key = buffer.readUtf();
            String fallback = buffer.readBoolean() ? buffer.readUtf() : null;
            Object[] args = new Object[buffer.readVarInt()];
            for (int index = 0; index < args.length; index++) args[index] = read(buffer);
            component = MutableComponent.create(new TranslatableContents(key, fallback, args));
        } else {
            component = Component.literal(buffer.readUtf());
        }
        Integer color = buffer.readBoolean() ? buffer.readInt() : null;
        int flags = buffer.readByte();
        // The click event is never written, so a read component always has none, unlike the game's
        // codec, which keeps it.
        component.setStyle(new Style(color, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0,
                (flags & 16) != 0, null));
        int siblings = buffer.readVarInt();
        for (int index = 0; index < siblings; index++) component.append(read(buffer));
        return component;
    }
}
