// Stand-in for AE2's AEKey: an immutable identity of a storable resource, with its tag and packet forms.
package appeng.api.stacks;

import java.util.List;

import appeng.api.config.FuzzyMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AEKey {
    public static final String TYPE_FIELD = "#t";
    private Component displayName;

    public abstract AEKeyType getType();

    public abstract AEKey dropSecondary();

    public abstract CompoundTag toTag(HolderLookup.Provider registries);

    public abstract Object getPrimaryKey();

    public abstract ResourceLocation getId();

    public abstract void writeToPacket(RegistryFriendlyByteBuf buffer);

    protected abstract Component computeDisplayName();

    public abstract void addDrops(long amount, List<ItemStack> drops, Level level, BlockPos pos);

    public abstract boolean hasComponents();

    public final Component getDisplayName() {
        if (displayName == null) displayName = computeDisplayName();
        return displayName;
    }

    /**
     * Ignores both the format and the key type's unit and gives the bare number, so 1500 of a
     * fluid prints as 1500. AE2 formats the amount by key type.
     */
    public String formatAmount(long amount, AmountFormat format) {
        return Long.toString(amount);
    }

    public String getModId() {
        return getId().getNamespace();
    }

    public int getAmountPerUnit() {
        return getType().getAmountPerUnit();
    }

    public int getAmountPerByte() {
        return getType().getAmountPerByte();
    }

    public int getFuzzySearchValue() {
        return 0;
    }

    public int getFuzzySearchMaxValue() {
        return 0;
    }

    public boolean supportsFuzzyRangeSearch() {
        return getType().supportsFuzzyRangeSearch();
    }

    public boolean fuzzyEquals(AEKey other, FuzzyMode mode) {
        if (other == null || other.getClass() != getClass()) return false;
        if (mode == FuzzyMode.IGNORE_ALL || !supportsFuzzyRangeSearch()) return getPrimaryKey() == other.getPrimaryKey();
        if (getPrimaryKey() != other.getPrimaryKey()) return false;
        int max = getFuzzySearchMaxValue();
        if (max <= 0) return equals(other);
        int breakPoint = mode.calculateBreakPoint(max);
        return getFuzzySearchValue() <= breakPoint == other.getFuzzySearchValue() <= breakPoint;
    }

    public boolean matches(GenericStack stack) {
        return stack != null && equals(stack.what());
    }

    public final CompoundTag toTagGeneric(HolderLookup.Provider registries) {
        CompoundTag tag = toTag(registries);
        tag.putString(TYPE_FIELD, getType().getId().toString());
        return tag;
    }

    public static AEKey fromTagGeneric(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation typeId = ResourceLocation.tryParse(tag.getString(TYPE_FIELD));
        AEKeyType type = typeId == null ? null : AEKeyTypes.get(typeId);
        if (type == null) return null;
        CompoundTag data = tag.copy();
        data.remove(TYPE_FIELD);
        return type.codec().codec().parse(NbtOps.INSTANCE, data).result().orElse(null);
    }

    public static void writeKey(RegistryFriendlyByteBuf buffer, AEKey key) {
        buffer.writeResourceLocation(key.getType().getId());
        key.writeToPacket(buffer);
    }

    public static void writeOptionalKey(RegistryFriendlyByteBuf buffer, AEKey key) {
        buffer.writeBoolean(key != null);
        if (key != null) writeKey(buffer, key);
    }

    public static AEKey readKey(RegistryFriendlyByteBuf buffer) {
        AEKeyType type = AEKeyTypes.get(buffer.readResourceLocation());
        if (type == null) throw new io.netty.handler.codec.DecoderException("Unknown key type");
        return type.readFromPacket(buffer);
    }

    public static AEKey readOptionalKey(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean() ? readKey(buffer) : null;
    }

    public AEKey wrapForDisplayOrFilter() {
        return this;
    }
}
