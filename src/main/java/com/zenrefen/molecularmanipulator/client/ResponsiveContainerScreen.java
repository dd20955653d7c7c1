/*
 * Shrinks an AE2 machine screen to fit a small window and, on building menus, hosts the wireless
 * selector over it. init computes one scale factor and gives the screen a larger logical size.
 * render applies that scale to the pose, and every mouse handler divides by the same factor, so
 * drawing and hit testing agree. While the selector is open it draws last and takes input first.
 * containerTick keeps its key in step with the menu's wirelessAvailable flag.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.menu.AEBaseMenu;

import com.zenrefen.molecularmanipulator.menu.BuildingMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The base of the OSQ machine screens. When the GUI is smaller than the screen's image and a 4 px
 * margin, the whole screen is drawn scaled down to fit, as the star chart panels are. Widgets,
 * slots and leftPos/topPos live in the screen's logical coordinates; mouse positions are mapped
 * into them before they reach the widgets.
 */
public abstract class ResponsiveContainerScreen<T extends AEBaseMenu> extends AEBaseScreen<T> {
    /** Logical units per GUI pixel are 1 / scale; never above 1, so a screen is never enlarged. */
    private float scale = 1F;
    /** The wireless hub selector, while it is open over a building menu's screen. */
    private SequenceWirelessPanel wirelessPanel;
    private Button wirelessKey;

    protected ResponsiveContainerScreen(T menu, Inventory inventory, Component title, ScreenStyle style) {
        super(menu, inventory, title, style);
    }

    /**
     * Subclasses set imageWidth and imageHeight before calling this. width and height become the
     * logical size of the GUI, from which super.init centres leftPos and topPos. Example: a 240
     * high GUI and a 288 high image give scale 232 / 288 = 0.806 and a logical height of 298.
     */
    @Override
    protected void init() {
        int guiWidth = minecraft.getWindow().getGuiScaledWidth();
        int guiHeight = minecraft.getWindow().getGuiScaledHeight();
        // Allows 4 px of margin on each side. The max with 1 keeps the ratio positive in a tiny
        // window, and the outer min caps scale at 1: a 427 wide GUI and a 200 wide image give 419
        // / 200, which is capped to 1.
        scale = Math.min(1F, Math.min(Math.max(1F, guiWidth - 8F) / imageWidth,
                Math.max(1F, guiHeight - 8F) / imageHeight));
        // Dividing by scale enlarges width and height, so super.init centres the image in the
        // larger logical area that the scaled pose maps back onto the window.
        width = Math.round(guiWidth / scale);
        height = Math.round(guiHeight / scale);
        super.init();
        // A building menu gets the selector's edge key, shown while the machine has a wireless link.
        wirelessKey = null;
        if (menu instanceof BuildingMenu building) {
            wirelessKey = addScreenWidget(SequenceWirelessPanel.sideButton(leftPos, topPos, this::wirelessPanelOpen,
                    this::toggleWirelessPanel));
            wirelessKey.visible = building.wirelessAvailable;
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (wirelessKey == null) return;
        wirelessKey.visible = ((BuildingMenu) menu).wirelessAvailable;
        // Losing the link closes an open selector, which also tells the menu through
        // requestWirelessOpen(false).
        if (!wirelessKey.visible && wirelessPanel != null) closeWirelessPanel();
    }

    private void toggleWirelessPanel() {
        if (wirelessPanel != null) {
            closeWirelessPanel();
            return;
        }
        BuildingMenu building = (BuildingMenu) menu;
        wirelessPanel = new SequenceWirelessPanel(building, font, this::closeWirelessPanel);
        // Tells the menu the selector opened; closeWirelessPanel sends the matching false.
        building.requestWirelessOpen(true);
    }

    private void closeWirelessPanel() {
        wirelessPanel = null;
        ((BuildingMenu) menu).requestWirelessOpen(false);
    }

    /** Centred over the image, and kept inside the screen. */
    private void positionWirelessPanel() {
        // Math.max(0, ...) keeps the clamp range valid when the panel is larger than the logical
        // screen, and the panel is then pinned at 0.
        wirelessPanel.position(Math.clamp(leftPos + (imageWidth - SequenceWirelessPanel.WIDTH) / 2, 0,
                Math.max(0, width - SequenceWirelessPanel.WIDTH)), Math.clamp(topPos + (imageHeight - SequenceWirelessPanel.HEIGHT) / 2,
                0, Math.max(0, height - SequenceWirelessPanel.HEIGHT)));
    }

    protected <W extends AbstractWidget> W addScreenWidget(W widget) {
        return addRenderableWidget(widget);
    }

    /** A GUI mouse x in the screen's logical coordinates. */
    protected double logicalMouseX(double mouseX) {
        return mouseX / scale;
    }

    protected double logicalMouseY(double mouseY) {
        return mouseY / scale;
    }

    /**
     * Whether the wireless hub selector (SequenceWirelessPanel) is open over this screen. Only
     * building menus host it; while it is open it takes every click, scroll and key.
     */
    protected boolean wirelessPanelOpen() {
        return wirelessPanel != null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Everything super.render draws, slots and widgets included, is scaled by the pose, and
        // the mouse is mapped back so hover tests use the same logical space.
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1F);
        super.render(graphics, (int) logicalMouseX(mouseX), (int) logicalMouseY(mouseY), partialTick);
        if (wirelessPanel != null) {
            // Positioned again each frame and before each click, since leftPos and width change
            // when init runs again.
            positionWirelessPanel();
            wirelessPanel.render(graphics, (int) logicalMouseX(mouseX), (int) logicalMouseY(mouseY), partialTick);
        }
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (wirelessPanel != null) {
            positionWirelessPanel();
            return wirelessPanel.mouseClicked(logicalMouseX(mouseX), logicalMouseY(mouseY), button);
        }
        return super.mouseClicked(logicalMouseX(mouseX), logicalMouseY(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release reaches both the panel and the screen, and the screen's result is the one
        // returned.
        if (wirelessPanel != null) wirelessPanel.mouseReleased(logicalMouseX(mouseX), logicalMouseY(mouseY), button);
        return super.mouseReleased(logicalMouseX(mouseX), logicalMouseY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (wirelessPanel != null) {
            // Drag deltas are in GUI pixels too, so they are divided by scale like the positions.
            return wirelessPanel.mouseDragged(logicalMouseX(mouseX), logicalMouseY(mouseY), button, dragX / scale, dragY / scale);
        }
        return super.mouseDragged(logicalMouseX(mouseX), logicalMouseY(mouseY), button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (wirelessPanel != null) return wirelessPanel.mouseScrolled(logicalMouseX(mouseX), logicalMouseY(mouseY), scrollX, scrollY);
        return super.mouseScrolled(logicalMouseX(mouseX), logicalMouseY(mouseY), scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // While the panel is open, keys go only to it and the screen's own key handling doesn't
        // run.
        if (wirelessPanel != null) return wirelessPanel.keyPressed(key, scanCode, modifiers);
        return super.keyPressed(key, scanCode, modifiers);
    }
}
