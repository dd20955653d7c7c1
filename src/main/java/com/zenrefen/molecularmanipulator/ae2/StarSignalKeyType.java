/*
 * Registers the star signal key with AE2 as a key type of its own, tied to StarSignalKey through
 * its class, its map codec and the packet reader.
 */
package com.zenrefen.molecularmanipulator.ae2;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class StarSignalKeyType extends AEKeyType {
    public static final ResourceLocation TYPE_ID = MolecularManipulator.id("star_signal_flow");
    public static final StarSignalKeyType INSTANCE = new StarSignalKeyType();

    private StarSignalKeyType() {
        super(TYPE_ID, StarSignalKey.class,
                Component.translatable("key_type.molecularmanipulator.star_signal_flow"));
    }

    @Override
    public MapCodec<? extends AEKey> codec() {
        return StarSignalKey.MAP_CODEC;
    }

    @Override
    public AEKey readFromPacket(RegistryFriendlyByteBuf buffer) {
        // Nothing is read, matching StarSignalKey.writeToPacket, which writes nothing.
        return StarSignalKey.INSTANCE;
    }

    @Override
    public int getAmountPerByte() {
        // AE2 counts eight units of this key per storage byte, fitting the "bit" unit symbol
        // below; for example 16 units count as 2 bytes.
        return 8;
    }

    @Override
    public int getAmountPerOperation() {
        return 1;
    }

    @Override
    public String getUnitSymbol() {
        return "bit";
    }
}
