// Stand-in for JEI's DecoratingIngredientRenderer: draws an ingredient with its renderer, then each decorator over it.
package mezz.jei.common.ingredients;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.rendering.IIngredientDecorator;
import mezz.jei.api.ingredients.rendering.IIngredientRenderContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

public class DecoratingIngredientRenderer<T> implements IIngredientRenderer<T> {
    private final IIngredientRenderer<T> delegate;
    private final List<IIngredientDecorator<T>> decorators;

    public DecoratingIngredientRenderer(IIngredientRenderer<T> delegate, List<IIngredientDecorator<T>> decorators) {
        this.delegate = delegate;
        this.decorators = List.copyOf(decorators);
    }

    @Override
    public void render(GuiGraphics graphics, T ingredient) {
        delegate.render(graphics, ingredient);
        renderDecoration(graphics, ingredient, 0, 0, new IIngredientRenderContext() {
        });
    }

    private void renderDecoration(GuiGraphics graphics, T ingredient, int x, int y, IIngredientRenderContext context) {
        for (IIngredientDecorator<T> decorator : decorators) decorator.render(graphics, ingredient, x, y, context);
    }

    @Override
    public List<Component> getTooltip(T ingredient, TooltipFlag tooltipFlag) {
        return delegate.getTooltip(ingredient, tooltipFlag);
    }
}
