// Stand-in for JEI's IRecipeExtrasBuilder: adds arrows and text to a recipe beside its slots.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.IPlaceable;

import net.minecraft.network.chat.Component;

public interface IRecipeExtrasBuilder {
    IPlaceable<?> addRecipeArrow();

    ITextWidget addText(Component text, int maxWidth, int maxHeight);

    void addWidget(IRecipeWidget widget);

    void addGuiEventListener(mezz.jei.api.gui.inputs.IJeiGuiEventListener listener);
}
