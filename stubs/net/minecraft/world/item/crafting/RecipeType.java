// Stand-in for Minecraft's RecipeType: a recipe category registered by id.
package net.minecraft.world.item.crafting;

import net.minecraft.core.registries.BuiltInRegistries;

public interface RecipeType<T> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = register("campfire_cooking");
    RecipeType<SmithingRecipe> SMITHING = register("smithing");
    RecipeType<StonecutterRecipe> STONECUTTING = register("stonecutting");

    /**
     * Vanilla types built here print with their namespace, such as minecraft:crafting, where
     * Minecraft's print only the bare name, such as crafting.
     */
    private static <T> RecipeType<T> register(String name) {
        return net.minecraft.core.Registry.register(BuiltInRegistries.RECIPE_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace(name),
                simple(net.minecraft.resources.ResourceLocation.withDefaultNamespace(name)));
    }

    static <T> RecipeType<T> simple(net.minecraft.resources.ResourceLocation id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id.toString();
            }
        };
    }

    default String name() {
        return String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(this));
    }
}
