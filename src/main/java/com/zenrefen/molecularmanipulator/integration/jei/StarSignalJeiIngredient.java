/*
 * Registers the star signal key with JEI as its own ingredient type, using one object as both
 * helper and renderer. JEI receives a list holding only the single instance together with the
 * key's codec. The unique id and resource location both come from the key's id, the name and
 * tooltip come from its display name, and drawing is left to AE2 key rendering.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import appeng.api.client.AEKeyRendering;

import com.zenrefen.molecularmanipulator.ae2.StarSignalKey;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.registration.IModIngredientRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/** JEI ingredient adapter for the singleton Star Signal. */
final class StarSignalJeiIngredient
        implements IIngredientHelper<StarSignalKey>, IIngredientRenderer<StarSignalKey> {
    /**
     * The type is a lambda returning the key class; getIngredientType returns this same object so
     * JEI can match the helper to the registered type.
     */
    static final IIngredientType<StarSignalKey> TYPE = () -> StarSignalKey.class;

    static void register(IModIngredientRegistration registration) {
        StarSignalJeiIngredient ingredient = new StarSignalJeiIngredient();
        registration.register(TYPE, List.of(StarSignalKey.INSTANCE), ingredient, ingredient, StarSignalKey.CODEC);
    }

    @Override
    public IIngredientType<StarSignalKey> getIngredientType() {
        return TYPE;
    }

    @Override
    public String getDisplayName(StarSignalKey ingredient) {
        return ingredient.getDisplayName().getString();
    }

    @Override
    public String getUniqueId(StarSignalKey ingredient, UidContext context) {
        return ingredient.getId().toString();
    }

    @Override
    public ResourceLocation getResourceLocation(StarSignalKey ingredient) {
        return ingredient.getId();
    }

    @Override
    public StarSignalKey copyIngredient(StarSignalKey ingredient) {
        // Returns the same object instead of a copy, since the registered list holds only the one
        // instance.
        return ingredient;
    }

    @Override
    public String getErrorInfo(@Nullable StarSignalKey ingredient) {
        // String.valueOf gives the text null for a null ingredient instead of throwing.
        return String.valueOf(ingredient);
    }

    @Override
    public void render(GuiGraphics graphics, StarSignalKey ingredient) {
        // Draws at 0,0 because JEI translates the pose to the slot position before calling render.
        AEKeyRendering.drawInGui(Minecraft.getInstance(), graphics, 0, 0, ingredient);
    }

    @Override
    public List<Component> getTooltip(StarSignalKey ingredient, TooltipFlag tooltipFlag) {
        return List.of(ingredient.getDisplayName());
    }
}
