// Stand-in for AE2's GenericStack: a key and an amount, with its tag, packet and wrapped-item forms.
package appeng.api.stacks;

import com.mojang.serialization.Codec;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEItems;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public record GenericStack(AEKey what, long amount) {
    /**
     * This codec goes through the tag form with no registry lookup, and an empty tag decodes to
     * null; AE2 builds its codec from the key's own codec plus a "#" amount field.
     */
    public static final Codec<GenericStack> CODEC = CompoundTag.CODEC.xmap(tag -> readTag(null, tag), stack -> writeTag(null, stack));
    public static final StreamCodec<RegistryFriendlyByteBuf, GenericStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                AEKey.writeKey(buffer, stack.what);
                buffer.writeVarLong(stack.amount);
            },
            buffer -> new GenericStack(AEKey.readKey(buffer), buffer.readVarLong()));
    public static final StreamCodec<RegistryFriendlyByteBuf, GenericStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                buffer.writeBoolean(stack != null);
                if (stack != null) STREAM_CODEC.encode(buffer, stack);
            },
            buffer -> buffer.readBoolean() ? STREAM_CODEC.decode(buffer) : null);

    public GenericStack {
        if (what == null) throw new NullPointerException("what");
    }

    public static GenericStack readTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return null;
        AEKey key = AEKey.fromTagGeneric(registries, tag);
        return key == null ? null : new GenericStack(key, tag.getLong("#"));
    }

    public static CompoundTag writeTag(HolderLookup.Provider registries, GenericStack stack) {
        if (stack == null) return new CompoundTag();
        CompoundTag tag = stack.what.toTagGeneric(registries);
        tag.putLong("#", stack.amount);
        return tag;
    }

    public static void writeBuffer(GenericStack stack, RegistryFriendlyByteBuf buffer) {
        OPTIONAL_STREAM_CODEC.encode(buffer, stack);
    }

    public static GenericStack readBuffer(RegistryFriendlyByteBuf buffer) {
        return OPTIONAL_STREAM_CODEC.decode(buffer);
    }

    public static GenericStack fromItemStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        GenericStack wrapped = unwrapItemStack(stack);
        if (wrapped != null) return wrapped;
        return new GenericStack(AEItemKey.of(stack), stack.getCount());
    }

    public static GenericStack fromFluidStack(FluidStack stack) {
        return stack == null || stack.isEmpty() ? null : new GenericStack(AEFluidKey.of(stack), stack.getAmount());
    }

    public static boolean isWrapped(ItemStack stack) {
        return stack != null && stack.is(AEItems.WRAPPED_GENERIC_STACK.asItem());
    }

    public static ItemStack wrapInItemStack(GenericStack stack) {
        return wrapInItemStack(stack.what, stack.amount);
    }

    public static ItemStack wrapInItemStack(AEKey what, long amount) {
        ItemStack stack = new ItemStack(AEItems.WRAPPED_GENERIC_STACK.asItem());
        stack.set(AEComponents.WRAPPED_STACK, new GenericStack(what, amount));
        return stack;
    }

    public static GenericStack unwrapItemStack(ItemStack stack) {
        return isWrapped(stack) ? stack.get(AEComponents.WRAPPED_STACK) : null;
    }

    public static GenericStack sum(GenericStack first, GenericStack second) {
        if (first == null) return second;
        if (second == null) return first;
        if (!first.what.equals(second.what)) throw new IllegalArgumentException("Cannot sum different keys");
        return new GenericStack(first.what, first.amount + second.amount);
    }
}
