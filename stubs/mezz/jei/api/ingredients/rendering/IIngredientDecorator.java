// Stand-in for JEI's IIngredientDecorator: draws over an ingredient once its renderer has drawn it.
package mezz.jei.api.ingredients.rendering;

import net.minecraft.client.gui.GuiGraphics;

public interface IIngredientDecorator<T> {
    void render(GuiGraphics graphics, T ingredient, int x, int y, IIngredientRenderContext context);
}
