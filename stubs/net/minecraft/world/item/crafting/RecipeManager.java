// Stand-in for Minecraft's RecipeManager: the recipes loaded from the data packs' JSON, by id and by type, and recipe lookup for an input.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(RecipeManager.class);
    private Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();
    /** The same collection object until the recipes are replaced, as callers compare it by identity. */
    private Collection<RecipeHolder<?>> recipes = java.util.Collections.unmodifiableCollection(byName.values());

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> replaced = new LinkedHashMap<>();
        for (RecipeHolder<?> recipe : recipes) {
            if (replaced.putIfAbsent(recipe.id(), recipe) != null) throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.id());
        }
        byName = replaced;
        this.recipes = java.util.Collections.unmodifiableCollection(byName.values());
    }

    /**
     * Replaces the recipes with those of the data packs' data/<namespace>/recipe/**.json files, in pack order: a later
     * pack's recipe replaces an earlier one's of the same id. The "type" field names the serializer whose codec reads
     * the rest; a file that doesn't decode is logged and left out.
     */
    public void loadDataPacks(List<Map.Entry<ResourceLocation, Path>> files) {
        Map<ResourceLocation, RecipeHolder<?>> loaded = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Path> file : files) {
            try (Reader reader = Files.newBufferedReader(file.getValue())) {
                loaded.put(file.getKey(), fromJson(file.getKey(), JsonParser.parseReader(reader)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}: {}", file.getKey(), e.getMessage());
            }
        }
        replaceRecipes(loaded.values());
    }

    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonElement json) {
        JsonElement typeName = json.getAsJsonObject().get("type");
        if (typeName == null) throw new IllegalArgumentException("Missing recipe type");
        ResourceLocation type = ResourceLocation.parse(typeName.getAsString());
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) throw new IllegalArgumentException("Unknown recipe serializer " + type);
        Object recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow(IllegalArgumentException::new);
        return new RecipeHolder<>(id, (Recipe<?>) recipe);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    public Collection<ResourceLocation> getRecipeIds() {
        return java.util.Collections.unmodifiableSet(byName.keySet());
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> recipe : byName.values()) if (recipe.value().getType() == type) found.add((RecipeHolder<T>) recipe);
        return found;
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        // Matches stay in load order here; Minecraft's getRecipesFor sorts them by the result
        // item's description id.
        for (RecipeHolder<T> recipe : getAllRecipesFor(type)) if (recipe.value().matches(input, level)) found.add(recipe);
        return found;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return getRecipeFor(type, input, level, null);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level, RecipeHolder<T> lastRecipe) {
        // An empty input is still matched here; Minecraft returns an empty Optional for it before
        // trying lastRecipe or any other recipe.
        if (lastRecipe != null && lastRecipe.value().matches(input, level)) return Optional.of(lastRecipe);
        return getRecipesFor(type, input, level).stream().findFirst();
    }
}
