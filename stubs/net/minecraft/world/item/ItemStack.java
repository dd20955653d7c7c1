// Stand-in for Minecraft's ItemStack: an item, a count and component overrides, saved to NBT.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    public static final Codec<ItemStack> CODEC = CompoundTag.CODEC.comapFlatMap(tag -> {
        Optional<ItemStack> stack = parse(null, tag);
        return stack.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a valid item stack: " + tag));
    }, stack -> (CompoundTag) stack.save(null));
    public static final Codec<ItemStack> OPTIONAL_CODEC = CompoundTag.CODEC.xmap(tag -> parseOptional(null, tag),
            stack -> stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(null));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    /**
     * A player's use on the server captures the blocks it changes and posts NeoForge's place event for them; a cancelled
     * event puts the blocks and the stack back.
     */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        net.minecraft.world.level.Level level = context.getLevel();
        // Unlike Minecraft, there is no adventure-mode check before the use and no used-item
        // statistic after it.
        if (context.getPlayer() == null || level.isClientSide) return getItem().useOn(context);
        int count = getCount();
        level.captureBlockSnapshots = true;
        net.minecraft.world.InteractionResult result;
        try {
            result = getItem().useOn(context);
        } finally {
            level.captureBlockSnapshots = false;
        }
        java.util.List<net.neoforged.neoforge.common.util.BlockSnapshot> snapshots = new java.util.ArrayList<>(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        if (snapshots.isEmpty()) return result;
        net.minecraft.world.level.block.state.BlockState against = level.getBlockState(context.getClickedPos());
        net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event = snapshots.size() == 1
                ? new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(snapshots.getFirst(), against, context.getPlayer())
                : new net.neoforged.neoforge.event.level.BlockEvent.EntityMultiPlaceEvent(snapshots, against, context.getPlayer());
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return result;
        level.restoringBlockSnapshots = true;
        try {
            for (int i = snapshots.size() - 1; i >= 0; i--) snapshots.get(i).restore(net.minecraft.world.level.block.Block.UPDATE_ALL);
        } finally {
            level.restoringBlockSnapshots = false;
        }
        setCount(count);
        return net.minecraft.world.InteractionResult.FAIL;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && getCount() > max) setCount(max);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack split = copyWithCount(taken);
        shrink(taken);
        return split;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> other) {
        return other.isBound() && getItem() == other.value();
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        // A damageable item is never stackable here; Minecraft lets it stack while it is undamaged
        // and its maximum stack size exceeds 1.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public boolean isDamageableItem() {
        // The unbreakable component is not checked here, unlike Minecraft, where it makes an item
        // not damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    @Override
    public DataComponentMap getComponents() {
        if (isEmpty()) return DataComponentMap.EMPTY;
        DataComponentMap.Builder builder = DataComponentMap.builder().addAll(item.components());
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) put(builder, entry.getKey(), entry.getValue().orElse(null));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** The components that differ from the item's defaults; an empty Optional marks a removed default. */
    public Map<DataComponentType<?>, Optional<?>> getComponentsPatch() {
        return java.util.Collections.unmodifiableMap(patch);
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        if (isEmpty()) return null;
        @SuppressWarnings("unchecked")
        T previous = (T) getComponents().get(type);
        if (value == null) return remove(type) == null ? previous : previous;
        if (Objects.equals(item.components().get(type), value)) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        T previous = getComponents().get(type);
        if (item.components().has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    public void applyComponents(DataComponentMap components) {
        for (DataComponentType<?> type : components.keySet()) setComponent(type, components.get(type));
    }

    @SuppressWarnings("unchecked")
    private <T> void setComponent(DataComponentType<T> type, Object value) {
        set(type, (T) value);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) return false;
        if (first.isEmpty() && second.isEmpty()) return true;
        return first.patch.equals(second.patch);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
            if (key == null || entry.getKey().isTransient()) continue;
            if (entry.getValue().isEmpty()) components.put("!" + key, new CompoundTag());
            else encode(entry.getKey(), entry.getValue().get()).ifPresent(value -> components.put(key.toString(), value));
        }
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Optional<Tag> encode(DataComponentType<T> type, Object value) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) value).result();
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        // The registries argument is ignored and components are read with plain NBT ops, while
        // Minecraft reads them with the registries.
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag components = compound.getCompound("components");
        for (String key : components.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            // An unknown component key is skipped here, while Minecraft's codec rejects the whole
            // stack.
            if (type == null || type.isTransient()) continue;
            if (removed) stack.remove(type);
            else decode(stack, type, components.get(key));
        }
        return Optional.of(stack);
    }

    private static <T> void decode(ItemStack stack, DataComponentType<T> type, Tag value) {
        // A value that fails to decode is dropped here rather than failing the parse as in
        // Minecraft.
        type.codec().parse(NbtOps.INSTANCE, value).result().ifPresent(decoded -> stack.set(type, decoded));
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    public Set<DataComponentType<?>> componentTypes() {
        return getComponents().keySet();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
