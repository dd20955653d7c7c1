// Stand-in for AE2's AEFluidKey: a fluid as an ME storage key.
package appeng.api.stacks;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public final class AEFluidKey extends AEKey {
    public static final int AMOUNT_BUCKET = 1000;
    public static final int AMOUNT_BLOCK = 1000;
    public static final MapCodec<AEFluidKey> MAP_CODEC = ResourceLocation.CODEC.fieldOf("id").flatXmap(id -> {
        Fluid fluid = BuiltInRegistries.FLUID.get(id);
        return fluid == null ? DataResult.error(() -> "Unknown fluid " + id) : DataResult.success(of(fluid));
    }, key -> DataResult.success(key.getId()));
    public static final Codec<AEFluidKey> CODEC = MAP_CODEC.codec();
    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "f"), AEFluidKey.class, Component.translatable("gui.ae2.Fluids")) {
        @Override
        public MapCodec<? extends AEKey> codec() {
            return MAP_CODEC;
        }

        @Override
        public AEKey readFromPacket(RegistryFriendlyByteBuf buffer) {
            return of(BuiltInRegistries.FLUID.get(buffer.readResourceLocation()));
        }

        @Override
        public int getAmountPerByte() {
            return 8 * AMOUNT_BUCKET;
        }

        @Override
        public int getAmountPerOperation() {
            return 125;
        }

        @Override
        public int getAmountPerUnit() {
            return AMOUNT_BUCKET;
        }

        @Override
        public String getUnitSymbol() {
            return "B";
        }
    };

    /**
     * Only the fluid is kept, with none of the component patch that AE2's fluid keys carry. Two
     * stacks of one fluid with different components therefore give equal keys, and toStack makes
     * stacks without components.
     */
    private final Fluid fluid;

    private AEFluidKey(Fluid fluid) {
        this.fluid = fluid;
    }

    public static AEFluidKey of(Fluid fluid) {
        return new AEFluidKey(fluid);
    }

    public static AEFluidKey of(FluidStack stack) {
        return stack == null || stack.isEmpty() ? null : of(stack.getFluid());
    }

    public static boolean matches(AEKey key, FluidStack stack) {
        return key instanceof AEFluidKey fluidKey && fluidKey.matches(stack);
    }

    public boolean matches(FluidStack stack) {
        // Compares only the fluid, while AE2 also compares the stack's components.
        return stack != null && !stack.isEmpty() && stack.getFluid() == fluid;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public FluidStack toStack(int amount) {
        return new FluidStack(fluid, amount);
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public AEFluidKey dropSecondary() {
        // Always returns this, since there are no components to drop; AE2 returns the key stripped
        // of its components.
        return this;
    }

    @Override
    public CompoundTag toTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", getId().toString());
        return tag;
    }

    @Override
    public Object getPrimaryKey() {
        return fluid;
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.FLUID.getKey(fluid);
    }

    @Override
    public void writeToPacket(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(getId());
    }

    @Override
    protected Component computeDisplayName() {
        ResourceLocation id = getId();
        return Component.translatable(id == null ? "fluid.unregistered" : id.toLanguageKey("fluid"));
    }

    @Override
    public void addDrops(long amount, List<ItemStack> drops, Level level, BlockPos pos) {
    }

    @Override
    public boolean hasComponents() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AEFluidKey key && key.fluid == fluid;
    }

    @Override
    public int hashCode() {
        return fluid.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(getId());
    }
}
