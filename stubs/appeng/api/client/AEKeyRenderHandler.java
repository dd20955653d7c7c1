// Stand-in for AE2's AEKeyRenderHandler: how one key type draws itself and names itself in screens.
package appeng.api.client;

import java.util.List;

import appeng.api.stacks.AEKey;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public interface AEKeyRenderHandler<T extends AEKey> {
    void drawInGui(Minecraft minecraft, GuiGraphics graphics, int x, int y, T what);

    void drawOnBlockFace(PoseStack poseStack, MultiBufferSource buffers, T what, float scale, int combinedLight, Level level);

    Component getDisplayName(T what);

    default List<Component> getTooltip(T what) {
        return List.of(getDisplayName(what));
    }
}
