/*
 * Lets JEI handle AE2 GenericStack values as their own ingredient type, with one enum constant
 * serving as helper, renderer and converter. register adds the type with an empty initial
 * ingredient list. Names, ids and resource locations come from the stack's AEKey, while copies and
 * stack conversions hand back the same instance. Rendering and tooltips defer to
 * MatterFabricationJeiIngredients, with a fallback that draws a clipped name and the amount.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import appeng.api.integrations.jei.IngredientConverter;
import appeng.api.stacks.GenericStack;

import com.zenrefen.molecularmanipulator.client.AEStackIcon;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.registration.IModIngredientRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

enum AeStackJeiIngredient
        implements IIngredientHelper<GenericStack>,
        IIngredientRenderer<GenericStack>,
        IngredientConverter<GenericStack> {
    INSTANCE;

    /**
     * The type is identified only by the GenericStack class.
     */
    static final IIngredientType<GenericStack> TYPE = () -> GenericStack.class;

    static void register(IModIngredientRegistration registry) {
        registry.register(TYPE, List.of(), INSTANCE, INSTANCE);
    }

    @Override
    public IIngredientType<GenericStack> getIngredientType() {
        return TYPE;
    }

    @Override
    public String getDisplayName(GenericStack ingredient) {
        return ingredient.what().getDisplayName().getString();
    }

    @Override
    public String getUniqueId(GenericStack ingredient, UidContext context) {
        // The id is the key's generic NBT serialized with the client level's registries, so it
        // needs a loaded client level; the amount is not included, so stacks of one key with
        // different amounts share an id.
        return ingredient.what().toTagGeneric(Minecraft.getInstance().level.registryAccess()).toString();
    }

    @Override
    public ResourceLocation getResourceLocation(GenericStack ingredient) {
        return ingredient.what().getId();
    }

    @Override
    public GenericStack copyIngredient(GenericStack ingredient) {
        // Returns the argument itself, so callers receive the same instance rather than a copy.
        return ingredient;
    }

    @Override
    public String getErrorInfo(GenericStack ingredient) {
        // Same serialization as getUniqueId, with a literal fallback for a null ingredient.
        return ingredient == null ? "null" : ingredient.what().toTagGeneric(Minecraft.getInstance().level.registryAccess()).toString();
    }

    @Override
    public GenericStack getIngredientFromStack(GenericStack ingredient) {
        return ingredient;
    }

    @Override
    public GenericStack getStackFromIngredient(GenericStack ingredient) {
        return ingredient;
    }

    @Override
    public void render(GuiGraphics graphics, GenericStack ingredient) {
        if (MatterFabricationJeiIngredients.hasKeyRenderer(ingredient)) {
            AEStackIcon.draw(graphics, ingredient, 0, 0);
        } else {
            // No key renderer: draw the name, clipped to the slot width, plus the amount
            Font font = Minecraft.getInstance().font;
            // The name is cut to the first 16 pixels of width so it fits the slot before the
            // amount is drawn over it.
            graphics.drawString(font, font.plainSubstrByWidth(getDisplayName(ingredient), 16), 0, 0, -13619388, true);
            AEStackIcon.drawAmount(graphics, ingredient.amount(), 0, 0);
        }
    }

    @Override
    public List<Component> getTooltip(GenericStack ingredient, TooltipFlag flags) {
        return MatterFabricationJeiIngredients.tooltip(ingredient);
    }
}
