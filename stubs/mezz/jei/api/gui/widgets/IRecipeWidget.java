// Stand-in for JEI's IRecipeWidget: something a recipe draws itself, at its position in the recipe.
package mezz.jei.api.gui.widgets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;

public interface IRecipeWidget {
    ScreenPosition getPosition();

    /** Drawn with the recipe's origin moved to the position; the mouse is relative to it. */
    void drawWidget(GuiGraphics graphics, double mouseX, double mouseY);
}
