// Stand-in for AE2's AEKeyType: a kind of storable resource (items, fluids, mod types), with its units and codecs.
package appeng.api.stacks;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKeyType {
    private final ResourceLocation id;
    private final Class<? extends AEKey> keyClass;
    private final Component description;

    protected AEKeyType(ResourceLocation id, Class<? extends AEKey> keyClass, Component description) {
        this.id = id;
        this.keyClass = keyClass;
        this.description = description;
    }

    public static AEKeyType items() {
        return AEItemKey.TYPE;
    }

    public static AEKeyType fluids() {
        return AEFluidKey.TYPE;
    }

    public final ResourceLocation getId() {
        return id;
    }

    public final Class<? extends AEKey> getKeyClass() {
        return keyClass;
    }

    public Component getDescription() {
        return description;
    }

    public abstract MapCodec<? extends AEKey> codec();

    public abstract AEKey readFromPacket(RegistryFriendlyByteBuf buffer);

    public int getAmountPerByte() {
        return 8;
    }

    public int getAmountPerOperation() {
        return 1;
    }

    public int getAmountPerUnit() {
        return 1;
    }

    public String getUnitSymbol() {
        return null;
    }

    public boolean supportsFuzzyRangeSearch() {
        return false;
    }

    public AEKey tryCast(AEKey key) {
        return keyClass.isInstance(key) ? key : null;
    }

    public boolean contains(AEKey key) {
        return keyClass.isInstance(key);
    }

    @Override
    public String toString() {
        return id.toString();
    }

    /** Decodes a key of this type from its NBT form, or null when the tag holds none. */
    public final AEKey loadKeyFromTag(net.minecraft.nbt.CompoundTag tag) {
        return codec().codec().parse(net.minecraft.nbt.NbtOps.INSTANCE, tag).result().orElse(null);
    }
}
