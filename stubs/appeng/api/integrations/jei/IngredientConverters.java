// Stand-in for AE2's IngredientConverters: the registered JEI ingredient converters, at most one per ingredient type.
package appeng.api.integrations.jei;

import java.util.LinkedHashMap;
import java.util.Map;

import mezz.jei.api.ingredients.IIngredientType;

public final class IngredientConverters {
    private static final Map<IIngredientType<?>, IngredientConverter<?>> CONVERTERS = new LinkedHashMap<>();

    private IngredientConverters() {
    }

    /** False when the ingredient type already has a converter. */
    public static synchronized boolean register(IngredientConverter<?> converter) {
        return CONVERTERS.putIfAbsent(converter.getIngredientType(), converter) == null;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> IngredientConverter<T> getConverter(IIngredientType<T> type) {
        return (IngredientConverter<T>) CONVERTERS.get(type);
    }
}
