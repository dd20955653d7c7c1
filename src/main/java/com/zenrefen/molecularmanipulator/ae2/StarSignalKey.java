/*
 * Defines the single AE2 key that stands for star signal flow. The key carries no data: its codec
 * is a unit codec that always yields INSTANCE, its tag is empty and it writes nothing to packets.
 * StarSignalKeyType.readFromPacket mirrors that by returning INSTANCE without reading, so every
 * decoded key is the same object.
 */
package com.zenrefen.molecularmanipulator.ae2;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class StarSignalKey extends AEKey {
    public static final ResourceLocation ID = MolecularManipulator.id("star_signal_flow");
    public static final StarSignalKey INSTANCE = new StarSignalKey();
    public static final MapCodec<StarSignalKey> MAP_CODEC = MapCodec.unit(INSTANCE);
    public static final Codec<StarSignalKey> CODEC = MAP_CODEC.codec();

    private StarSignalKey() {
    }

    @Override
    public AEKeyType getType() {
        return StarSignalKeyType.INSTANCE;
    }

    @Override
    public AEKey dropSecondary() {
        // The key has no secondary data, so its reduced form is itself.
        return this;
    }

    @Override
    public CompoundTag toTag(HolderLookup.Provider registries) {
        // Empty because the unit codec needs no fields to rebuild the key.
        return new CompoundTag();
    }

    @Override
    public Object getPrimaryKey() {
        // Both the primary key and the id are ID, the same location used for the key type.
        return ID;
    }

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    @Override
    public void writeToPacket(RegistryFriendlyByteBuf buffer) {
    }

    @Override
    protected Component computeDisplayName() {
        return Component.translatable("key.molecularmanipulator.star_signal_flow");
    }

    @Override
    public void addDrops(long amount, List<ItemStack> drops, Level level, BlockPos pos) {
        if (amount > 0) {
            // Only positive amounts become a drop, wrapped as a generic item stack that holds this
            // key and that amount; zero or a negative amount adds nothing.
            drops.add(GenericStack.wrapInItemStack(this, amount));
        }
    }

    @Override
    public boolean hasComponents() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        // Every StarSignalKey counts as equal, and hashCode comes from ID, so equal keys always
        // share a hash.
        return other instanceof StarSignalKey;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public String toString() {
        return "StarSignalKey{}";
    }
}
