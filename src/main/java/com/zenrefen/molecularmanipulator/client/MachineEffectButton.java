/*
 * A skinned GUI button that shows a machine's effect level and cycles its override. A supplier
 * reads the current override value and a consumer sends the requested new value. A press asks for
 * the next level, or with Shift held asks for -1, which the tooltip shows as inherited. Because
 * refresh runs on every render, the label and tooltip follow server or config changes, but the
 * text is rebuilt only when the override or the resolved level actually changes.
 */
package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.blockentity.MachineEffectSettings;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;
import com.zenrefen.molecularmanipulator.config.ModConfig;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class MachineEffectButton extends OsqUi.SkinButton {
   private static final String PREFIX = "gui.molecularmanipulator.effects.";
   private final IntSupplier override;
   private final IntConsumer request;
   /**
    * MIN_VALUE sentinels match no real value, so the first refresh always builds the text.
    */
   private int displayedOverride = Integer.MIN_VALUE;
   private int displayedLevel = Integer.MIN_VALUE;

   MachineEffectButton(OsqUi ui, OsqLayout.Entry box, int left, int top, IntSupplier override, IntConsumer request) {
      // The empty lambda does nothing; pressing is handled by the onPress override below, which
      // does not call super.
      ui.super(box, left, top, null, () -> {
      });
      this.override = override;
      this.request = request;
      this.refresh();
   }

   @Override
   public void onPress() {
      // nextLevel works from the current override and the configured dynamic level; Shift sends -1
      // to drop the override.
      this.request.accept(Screen.hasShiftDown()
         ? -1
         : MachineEffectSettings.nextLevel(this.override.getAsInt(), ModConfig.DYNAMIC_EFFECT_LEVEL.get()));
   }

   public void refresh() {
      int value = this.override.getAsInt();
      // The resolved level also depends on config, so a config change alone triggers a rebuild
      // even if the override is unchanged.
      int resolved = MachineEffectSettings.resolve(value, ModConfig.DYNAMIC_EFFECT_LEVEL.get());
      if (value == this.displayedOverride && resolved == this.displayedLevel) {
         return;
      }
      this.displayedOverride = value;
      this.displayedLevel = resolved;

      MutableComponent level = Component.translatable(PREFIX + "level." + resolved);
      this.setMessage(Component.translatable(PREFIX + "button", level));
      MutableComponent source = Component.translatable(PREFIX + (value == -1 ? "inherited" : "overridden"));
      this.setTooltip(Tooltip.create(source.copy()
         .append("\n")
         .append(Component.translatable(PREFIX + "tooltip"))));
   }

   @Override
   public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // Refreshing every frame picks up new values from the supplier without the screen having to
      // notify the button.
      this.refresh();
      super.renderWidget(graphics, mouseX, mouseY, partialTick);
   }
}
