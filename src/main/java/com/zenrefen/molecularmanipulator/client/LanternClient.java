/*
 * Client side of the lantern feature: reads three key bindings, drives a hold-to-close-eyes
 * gesture and draws black eyelids over the screen. Each client tick, the tick handler sends place
 * and fire clicks to the server as action packets. It also runs the close key as a small state
 * machine: pressing sends CLOSE, and releasing sends OPEN if the key was held long enough,
 * otherwise CANCEL. The server answers through receive, which sets the simulation's active flag
 * and the parent-rock model switch and clears the wait. The eye value moves toward its target
 * every tick, and the render handler interpolates it to size the lids.
 */
package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.network.LanternPayloads;
import com.zenrefen.molecularmanipulator.world.LanternSimulation;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class LanternClient {
   private static final String CATEGORY = "key.categories.molecularmanipulator.lantern";
   public static final KeyMapping CLOSE = key("close_eyes", GLFW.GLFW_KEY_G);
   public static final KeyMapping PLACE = key("place_lantern", GLFW.GLFW_KEY_V);
   public static final KeyMapping FIRE = key("lantern_fire", GLFW.GLFW_KEY_B);
   /**
    * The tick handler compares these by reference with the current player and level, so a
    * reconnect or dimension change wipes all gesture state.
    */
   private static Player trackedPlayer;
   private static Level trackedLevel;
   /**
    * Counts ticks the close key stayed down since CLOSE was sent; the pressing tick counts as one.
    */
   private static int heldTicks;
   private static boolean closing;
   /**
    * Set after OPEN is sent and cleared only by receive, so no new CLOSE can start until the
    * server answers.
    */
   private static boolean awaitingState;
   private static float previousEye;
   /**
    * Lid closure from 0 (open) to 1 (shut); previousEye keeps last tick's value for interpolation.
    */
   private static float eye;

   private LanternClient() {
   }

   private static KeyMapping key(String name, int code) {
      return new KeyMapping("key.molecularmanipulator." + name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, code, CATEGORY);
   }

   public static void receive(LanternPayloads.State state) {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.player == null) {
         return;
      }
      trackedPlayer = minecraft.player;
      trackedLevel = minecraft.level;
      // Compared before the flag is overwritten, so changed reflects the old and new server
      // states.
      boolean changed = LanternSimulation.isActive(minecraft.player) != state.active();
      LanternSimulation.setClientActive(minecraft.player, state.active());
      LanternParentRockModels.setActive(state.active());
      awaitingState = false;
      if (changed && minecraft.level != null) {
         // Rebuilds every chunk mesh so parent-rock blocks are re-meshed with the newly selected
         // model; skipped when nothing changed because it is costly.
         minecraft.levelRenderer.allChanged();
      }
   }

   private static void send(int action) {
      PacketDistributor.sendToServer(new LanternPayloads.Action(action));
   }

   @SubscribeEvent
   public static void tick(ClientTickEvent.Post event) {
      Minecraft minecraft = Minecraft.getInstance();
      if (trackedPlayer != minecraft.player || trackedLevel != minecraft.level) {
         clear();
         trackedPlayer = minecraft.player;
         trackedLevel = minecraft.level;
      }
      // Saved before eye moves so the render handler can blend between the two ticks.
      previousEye = eye;

      if (minecraft.player != null && minecraft.level != null) {
         boolean playing = minecraft.screen == null && !minecraft.isPaused();
         // Clicks made while a screen is open or the game is paused are discarded
         while (PLACE.consumeClick()) {
            if (playing) {
               send(LanternPayloads.PLACE);
            }
         }
         while (FIRE.consumeClick()) {
            if (playing) {
               send(LanternPayloads.FIRE);
            }
         }

         // The gesture is only allowed in play, while alive, not already active, and while
         // heldHand returns a hand.
         boolean possible = playing
            && minecraft.player.isAlive()
            && !LanternSimulation.isActive(minecraft.player)
            && LanternSimulation.heldHand(minecraft.player, true) != null;
         boolean down = possible && CLOSE.isDown();
         if (down && !closing && !awaitingState) {
            closing = true;
            heldTicks = 0;
            send(LanternPayloads.CLOSE);
         }
         if (closing && down) {
            heldTicks++;
         }
         if (closing && !down) {
            closing = false;
            // possible is checked again, so a release forced by opening a screen or pausing
            // cancels. Example: pressed on tick 1, released on tick 4 gives heldTicks 3, and OPEN
            // is sent only if CLOSE_TICKS is at most 3.
            if (possible && heldTicks >= LanternSimulation.CLOSE_TICKS) {
               awaitingState = true;
               send(LanternPayloads.OPEN);
            } else {
               send(LanternPayloads.CANCEL);
            }
            heldTicks = 0;
         }
         float target = closing || awaitingState ? 1.0F : 0.0F;
         // Moves at most 0.16 per tick, so going from 0 to fully shut takes 7 ticks (six steps
         // reach 0.96, the seventh reaches 1).
         eye += Math.clamp(target - eye, -0.16F, 0.16F);
         return;
      }
   }

   @SubscribeEvent
   public static void renderEyes(RenderGuiEvent.Post event) {
      float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
      float visible = previousEye + (eye - previousEye) * partialTick;
      if (visible <= 0.001F) {
         return;
      }

      GuiGraphics graphics = event.getGuiGraphics();
      int width = graphics.guiWidth();
      int height = graphics.guiHeight();
      // Each lid covers half the screen times visible, so at 1 the two lids meet; ceil gives any
      // visible value above the cutoff at least one pixel.
      int lid = (int)Math.ceil(height * 0.5F * visible);
      graphics.fill(0, 0, width, lid, 0xFF020504);
      graphics.fill(0, height - lid, width, height, 0xFF020504);
      // A 10-pixel fade softens the lid edges until the eyes are nearly shut.
      if (visible < 0.99F) {
         graphics.fillGradient(0, lid, width, lid + 10, 0xE0020504, 0x00020504);
         graphics.fillGradient(0, height - lid - 10, width, height - lid, 0x00020504, 0xE0020504);
      }
   }

   @SubscribeEvent
   public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
      clear();
   }

   private static void clear() {
      if (trackedPlayer != null) {
         // Clears the flag on the old player before the reference is dropped, so it is not left
         // marked active.
         LanternSimulation.setClientActive(trackedPlayer, false);
      }
      LanternParentRockModels.setActive(false);
      trackedPlayer = null;
      trackedLevel = null;
      heldTicks = 0;
      awaitingState = false;
      closing = false;
      eye = 0.0F;
      previousEye = 0.0F;
   }

   /**
    * RegisterKeyMappingsEvent is posted on the mod bus, so this nested class subscribes there,
    * apart from the outer class's game-bus handlers.
    */
   @EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
   public static final class Registration {
      private Registration() {
      }

      @SubscribeEvent
      public static void keys(RegisterKeyMappingsEvent event) {
         event.register(LanternClient.CLOSE);
         event.register(LanternClient.PLACE);
         event.register(LanternClient.FIRE);
      }
   }
}
