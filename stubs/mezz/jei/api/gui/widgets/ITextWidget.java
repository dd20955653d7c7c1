// Stand-in for JEI's ITextWidget: a block of text in a recipe, with its alignment and colour.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.placement.IPlaceable;
import mezz.jei.api.gui.placement.VerticalAlignment;

public interface ITextWidget extends IPlaceable<ITextWidget> {
    ITextWidget setTextAlignment(HorizontalAlignment alignment);

    ITextWidget setTextAlignment(VerticalAlignment alignment);

    ITextWidget setColor(int color);
}
