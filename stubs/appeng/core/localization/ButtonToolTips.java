// Stand-in for AE2's ButtonToolTips: the translated tooltip texts the mod names.
package appeng.core.localization;

import net.minecraft.network.chat.Component;

public enum ButtonToolTips {
    SideFront, SideBack, SideTop, SideBottom, SideLeft, SideRight;

    public Component text() {
        return Component.translatable("gui.tooltips.ae2." + name());
    }
}
