// Stand-in for AE2's AEBaseScreen: the screen of an AE2 menu, made with its ScreenStyle; it draws through drawBG and drawFG.
package appeng.client.gui;

import appeng.client.gui.style.ScreenStyle;
import appeng.menu.AEBaseMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public abstract class AEBaseScreen<T extends AEBaseMenu> extends AbstractContainerScreen<T> {
    /**
     * The style is ignored in this stub; AE2's screen takes its background, size, texts and
     * widgets from it.
     */
    public AEBaseScreen(T menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawBG(graphics, leftPos, topPos, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawFG(graphics, leftPos, topPos, mouseX, mouseY);
    }

    public void drawBG(GuiGraphics graphics, int offsetX, int offsetY, int mouseX, int mouseY, float partialTicks) {
    }

    public void drawFG(GuiGraphics graphics, int offsetX, int offsetY, int mouseX, int mouseY) {
    }
}
