// Stand-in for JEI's plugin loading: constructs the @JeiPlugin classes and runs them in JEI's order against its registrations, again on each recipe update.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class StandInJei implements ISubtypeRegistration, IModIngredientRegistration, IRecipeCategoryRegistration,
        IRecipeRegistration, IJeiRuntime, IIngredientManager {
    public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    public final Map<IIngredientType<?>, Collection<?>> ingredients = new LinkedHashMap<>();
    public final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private static StandInJei running;

    private StandInJei() {
    }

    /** JEI once the client has started, or null before. */
    public static StandInJei running() {
        return running;
    }

    /** Runs the plugins, and again each time the client receives the server's recipes, as JEI restarts on it. */
    static StandInJei start(List<IModPlugin> plugins) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.client.event.RecipesUpdatedEvent.class, event -> run(plugins));
        return run(plugins);
    }

    private static StandInJei run(List<IModPlugin> plugins) {
        StandInJei jei = new StandInJei();
        // A throwing plugin stops the whole run and leaves running unchanged, whereas JEI catches
        // and logs each plugin's error and goes on with the rest.
        plugins.forEach(plugin -> plugin.registerItemSubtypes(jei));
        plugins.forEach(plugin -> plugin.registerIngredients(jei));
        plugins.forEach(plugin -> plugin.registerCategories(jei));
        plugins.forEach(plugin -> plugin.registerRecipes(jei));
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(jei));
        running = jei;
        return jei;
    }

    @Override
    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        subtypes.put(item, interpreter);
    }

    @Override
    public <V> void register(IIngredientType<V> type, Collection<V> allIngredients, IIngredientHelper<V> helper, IIngredientRenderer<V> renderer, Codec<V> codec) {
        register(type, allIngredients, helper, renderer);
    }

    @Override
    public <V> void register(IIngredientType<V> type, Collection<V> allIngredients, IIngredientHelper<V> helper, IIngredientRenderer<V> renderer) {
        ingredients.put(type, List.copyOf(allIngredients));
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        // The gui helper ignores the stack and gives an empty drawable, whereas JEI's draws the
        // stack as the category icon.
        return () -> stack -> new mezz.jei.api.gui.drawable.IDrawable() {
        };
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        // A category whose type is already registered replaces the earlier one here, whereas JEI
        // rejects the duplicate with an exception.
        for (IRecipeCategory<?> category : added) categories.put(category.getRecipeType(), category);
    }

    @Override
    public <T> void addRecipes(RecipeType<T> type, List<T> added) {
        recipes.computeIfAbsent(type, key -> new ArrayList<>()).addAll(added);
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public Collection<IIngredientType<?>> getRegisteredIngredientTypes() {
        return ingredients.keySet();
    }
}
