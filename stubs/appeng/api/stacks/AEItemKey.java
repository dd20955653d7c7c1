// Stand-in for AE2's AEItemKey: an item and its component overrides, as an ME storage key.
package appeng.api.stacks;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class AEItemKey extends AEKey {
    public static final MapCodec<AEItemKey> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<AEItemKey> decode(com.mojang.serialization.DynamicOps<T> ops, com.mojang.serialization.MapLike<T> input) {
            T value = ops.createMap(input.entries());
            Tag tag = ops.convertTo(net.minecraft.nbt.NbtOps.INSTANCE, value);
            Optional<ItemStack> stack = ItemStack.parse(null, tag);
            return stack.map(AEItemKey::of).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not an item key: " + tag));
        }

        @Override
        public <T> com.mojang.serialization.RecordBuilder<T> encode(AEItemKey input, com.mojang.serialization.DynamicOps<T> ops, com.mojang.serialization.RecordBuilder<T> prefix) {
            CompoundTag tag = input.toTag(null);
            for (String key : tag.getAllKeys()) prefix.add(key, net.minecraft.nbt.NbtOps.INSTANCE.convertTo(ops, tag.get(key)));
            return prefix;
        }

        @Override
        public <T> java.util.stream.Stream<T> keys(com.mojang.serialization.DynamicOps<T> ops) {
            return java.util.stream.Stream.of(ops.createString("id"), ops.createString("components"));
        }
    };
    public static final Codec<AEItemKey> CODEC = MAP_CODEC.codec();
    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "i"), AEItemKey.class, Component.translatable("gui.ae2.Items")) {
        @Override
        public MapCodec<? extends AEKey> codec() {
            return MAP_CODEC;
        }

        @Override
        public AEKey readFromPacket(RegistryFriendlyByteBuf buffer) {
            return fromTag(null, buffer.readNbt());
        }

        @Override
        public int getAmountPerByte() {
            return 8;
        }

        @Override
        public boolean supportsFuzzyRangeSearch() {
            return true;
        }
    };

    private final Item item;
    private final Map<DataComponentType<?>, Optional<?>> components;
    private final int hash;

    private AEItemKey(Item item, Map<DataComponentType<?>, Optional<?>> components) {
        this.item = item;
        this.components = Map.copyOf(components);
        this.hash = Objects.hash(item, this.components);
    }

    public static AEItemKey of(ItemLike item) {
        return new AEItemKey(item.asItem(), Map.of());
    }

    public static AEItemKey of(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : new AEItemKey(stack.getItem(), stack.getComponentsPatch());
    }

    public static boolean matches(AEKey key, ItemStack stack) {
        return key instanceof AEItemKey itemKey && itemKey.matches(stack);
    }

    public static AEItemKey fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        return tag == null ? null : ItemStack.parse(registries, tag).map(AEItemKey::of).orElse(null);
    }

    public Item getItem() {
        return item;
    }

    public boolean is(Item other) {
        return item == other;
    }

    public boolean is(TagKey<Item> tag) {
        return item.builtInRegistryHolder().is(tag);
    }

    public boolean matches(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() == item && stack.getComponentsPatch().equals(components);
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        ItemStack stack = new ItemStack(item, count);
        applyTo(stack);
        return stack;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applyTo(ItemStack stack) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : components.entrySet()) {
            if (entry.getValue().isPresent()) stack.set((DataComponentType) entry.getKey(), entry.getValue().get());
            else stack.remove(entry.getKey());
        }
    }

    /**
     * Builds a fresh stack on each call, so changes to it never reach the key. AE2 instead returns
     * one stack held by the key, which callers must not change.
     */
    public ItemStack getReadOnlyStack() {
        return toStack();
    }

    public <T> T get(DataComponentType<T> type) {
        return toStack().get(type);
    }

    public int getMaxStackSize() {
        return toStack().getMaxStackSize();
    }

    public boolean isDamaged() {
        return toStack().isDamaged();
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public AEItemKey dropSecondary() {
        return components.isEmpty() ? this : of(item);
    }

    @Override
    public CompoundTag toTag(HolderLookup.Provider registries) {
        CompoundTag tag = (CompoundTag) toStack().save(registries);
        tag.remove("count");
        return tag;
    }

    @Override
    public Object getPrimaryKey() {
        return item;
    }

    @Override
    public int getFuzzySearchValue() {
        return toStack().getDamageValue();
    }

    @Override
    public int getFuzzySearchMaxValue() {
        return toStack().getMaxDamage();
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    @Override
    public void writeToPacket(RegistryFriendlyByteBuf buffer) {
        buffer.writeNbt(toTag(null));
    }

    @Override
    protected Component computeDisplayName() {
        return toStack().getHoverName();
    }

    @Override
    public void addDrops(long amount, List<ItemStack> drops, Level level, BlockPos pos) {
        while (amount > 0) {
            int count = (int) Math.min(amount, getMaxStackSize());
            drops.add(toStack(count));
            amount -= count;
        }
    }

    @Override
    public boolean hasComponents() {
        return !components.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AEItemKey key && key.item == item && key.components.equals(components);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return components.isEmpty() ? String.valueOf(getId()) : getId() + components.keySet().toString();
    }
}
