/*
 * Swaps how flawed star-marrow parent rock looks in the world while the lantern state is active.
 * After baking, each block-state model of the flawed rock is wrapped in a delegating model that
 * holds the flawless rock's model for the same variant. Every query the wrapper overrides is
 * routed to one of the two models by a static flag that LanternClient sets. The flag is read on
 * every call, so already-built chunk meshes keep the old look until they are rebuilt;
 * LanternClient triggers that rebuild when the state changes.
 */
package com.zenrefen.molecularmanipulator.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class LanternParentRockModels {
   private static final ResourceLocation FLAWED = ResourceLocation.fromNamespaceAndPath("molecularmanipulator", "flawed_star_marrow_parent_rock");
   private static final ResourceLocation FLAWLESS = ResourceLocation.fromNamespaceAndPath("molecularmanipulator", "flawless_star_marrow_parent_rock");
   /**
    * Volatile because the flag is written from client event handlers but may be read by whatever
    * thread builds chunk meshes.
    */
   private static volatile boolean active;

   private LanternParentRockModels() {
   }

   public static void setActive(boolean active) {
      LanternParentRockModels.active = active;
   }

   @SubscribeEvent
   public static void modifyBakingResult(ModelEvent.ModifyBakingResult event) {
      Map<ModelResourceLocation, BakedModel> models = event.getModels();
      models.replaceAll((location, model) -> {
         // Item and standalone variants are left alone, so only placed blocks switch; the
         // instanceof check prevents wrapping a model twice.
         if (!location.id().equals(FLAWED) || location.variant().equals("inventory") || location.variant().equals("standalone") || model instanceof ParentRockModel) {
            return model;
         }
         // Pairs by the same variant string, so each block state of the flawed rock maps to the
         // matching flawless state; if there is no match, the original model is kept.
         BakedModel flawless = models.get(new ModelResourceLocation(FLAWLESS, location.variant()));
         return flawless == null ? model : new ParentRockModel(model, flawless);
      });
   }

   private static final class ParentRockModel extends BakedModelWrapper<BakedModel> {
      /**
       * The flawless model shown while the flag is set; the flawed one is the wrapped
       * originalModel.
       */
      private final BakedModel flawless;

      private ParentRockModel(BakedModel flawed, BakedModel flawless) {
         super(flawed);
         this.flawless = flawless;
      }

      /**
       * Chosen again on each call, so a single mesh build could mix the two models if the flag
       * flips during it.
       */
      private BakedModel selected() {
         return active ? this.flawless : this.originalModel;
      }

      /**
       * This and each override below forwards the query unchanged to the selected model, so quads,
       * render types, lighting and particles all come from the same choice.
       */
      @Override
      public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
         return this.selected().getQuads(state, side, random);
      }

      @Override
      public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data, @Nullable RenderType renderType) {
         return this.selected().getQuads(state, side, random, data, renderType);
      }

      @Override
      public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
         return this.selected().getModelData(level, pos, state, data);
      }

      @Override
      public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
         return this.selected().getRenderTypes(state, random, data);
      }

      @Override
      public boolean useAmbientOcclusion() {
         return this.selected().useAmbientOcclusion();
      }

      @Override
      public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType renderType) {
         return this.selected().useAmbientOcclusion(state, data, renderType);
      }

      @Override
      public TextureAtlasSprite getParticleIcon() {
         return this.selected().getParticleIcon();
      }

      @Override
      public TextureAtlasSprite getParticleIcon(ModelData data) {
         return this.selected().getParticleIcon(data);
      }

      @Override
      public boolean isGui3d() {
         return this.selected().isGui3d();
      }

      @Override
      public boolean usesBlockLight() {
         return this.selected().usesBlockLight();
      }

      @Override
      public boolean isCustomRenderer() {
         return this.selected().isCustomRenderer();
      }
   }
}
