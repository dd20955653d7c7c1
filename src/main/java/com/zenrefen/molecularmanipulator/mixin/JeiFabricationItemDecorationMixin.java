/*
 * Suppresses a single item-stack decorator inside JEI's decorating ingredient renderer. Before
 * each decorator render call in renderDecoration, the call is skipped only when two things are
 * true: MatterFabricationJeiCategory.rendersItemDecorations accepts the wrapped renderer, and the
 * decorator is JEI's ItemStackDecorator. All other decorators and renderers draw as usual.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.integration.jei.MatterFabricationJeiCategory;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "mezz.jei.common.ingredients.DecoratingIngredientRenderer", remap = false)
public abstract class JeiFabricationItemDecorationMixin {

    /**
     * The renderer being decorated, which is the value passed to the category check.
     */
    @Shadow @Final private IIngredientRenderer<?> delegate;

    @WrapWithCondition(method = "renderDecoration", at = @At(value = "INVOKE",
            target = "Lmezz/jei/api/ingredients/rendering/IIngredientDecorator;render(Lnet/minecraft/client/gui/GuiGraphics;Ljava/lang/Object;IILmezz/jei/api/ingredients/rendering/IIngredientRenderContext;)V"))
    private boolean molecularmanipulator$needsVanillaItemDecoration(
            @Coerce final Object decorator,
            final GuiGraphics graphics,
            final Object ingredient,
            final int x,
            final int y,
            @Coerce final Object renderContext) {
        // The decorator is matched by exact class name, so any subclass of ItemStackDecorator
        // still renders. Returning false skips only this one render call.
        return !MatterFabricationJeiCategory.rendersItemDecorations(delegate)
                || !decorator.getClass().getName().equals("mezz.jei.library.render.ItemStackDecorator");
    }
}
