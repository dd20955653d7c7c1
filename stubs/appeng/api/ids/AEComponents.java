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

    /** The recipe of an encoded crafting pattern. */
    public static final DataComponentType<appeng.crafting.pattern.EncodedCraftingPattern> ENCODED_CRAFTING_PATTERN =
            register("encoded_crafting_pattern", DataComponentType.<appeng.crafting.pattern.EncodedCraftingPattern>builder()
                    .persistent(appeng.crafting.pattern.EncodedCraftingPattern.CODEC));
    public static final DataComponentType<appeng.crafting.pattern.EncodedProcessingPattern> ENCODED_PROCESSING_PATTERN =
            register("encoded_processing_pattern", DataComponentType.<appeng.crafting.pattern.EncodedProcessingPattern>builder()
                    .persistent(appeng.crafting.pattern.EncodedProcessingPattern.CODEC));
    /** The name of the machine a memory card's settings came from. */
    public static final DataComponentType<net.minecraft.network.chat.Component> EXPORTED_SETTINGS_SOURCE =
            register("exported_settings_source", DataComponentType.<net.minecraft.network.chat.Component>builder());

    private AEComponents() {
    }

    /**
     * Registers straight into the built-in registry when the class loads, unlike AE2, which
     * registers its components through a deferred register.
     */
    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath("ae2", name), builder.build());
    }
}
