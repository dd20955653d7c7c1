// Stand-in for AE2's AEComponents: the item components AE2 registers that the mod uses.
package appeng.api.ids;

import appeng.api.stacks.GenericStack;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class AEComponents {
    public static final DataComponentType<GenericStack> WRAPPED_STACK = register("wrapped_stack",
            DataComponentType.<GenericStack>builder().persistent(GenericStack.CODEC).networkSynchronized(GenericStack.STREAM_CODEC));

    private AEComponents() {
    }

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath("ae2", name), builder.build());
    }
}
