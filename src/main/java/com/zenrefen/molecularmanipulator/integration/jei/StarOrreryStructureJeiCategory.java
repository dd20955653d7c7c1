/*
 * Defines the JEI category for star orrery structure entries. A shared layout helper places the
 * material input slots and the package output and supplies the size, so the slots and the drawn
 * area agree. An interactive preview of the entry's building type is added as an extra, and draw
 * adds the package label. The icon is the star computation engine core item, built once in the
 * constructor.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Shows a star orrery structure package with its materials and an interactive structure preview. */
public final class StarOrreryStructureJeiCategory implements IRecipeCategory<StarOrreryStructureJeiRecipe> {
    /**
     * Recipe type id under the mod namespace; registering and looking up star orrery entries must
     * use this same object so JEI routes them to this category.
     */
    public static final RecipeType<StarOrreryStructureJeiRecipe> TYPE = new RecipeType<>(
            MolecularManipulator.id("star_orrery_structure"), StarOrreryStructureJeiRecipe.class);
    private final IDrawable icon;

    public StarOrreryStructureJeiCategory(IGuiHelper guiHelper) {
        icon = guiHelper.createDrawableItemStack(new ItemStack(ModContent.STAR_COMPUTATION_ENGINE_CORE_ITEM.get()));
    }

    @Override public RecipeType<StarOrreryStructureJeiRecipe> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return Component.translatable("gui.molecularmanipulator.star_orrery.jei_structure_title"); }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return StructureJeiLayout.WIDTH; }
    /**
     * The height is computed by the layout helper rather than fixed, so it follows whatever
     * preview height that helper uses.
     */
    @Override public int getHeight() { return StructureJeiLayout.height(); }
    @Override public boolean needsRecipeBorder() { return false; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, StarOrreryStructureJeiRecipe recipe, IFocusGroup focuses) {
        StructureJeiLayout.setRecipe(builder, recipe.materials(), recipe.output());
    }

    @Override
    public void createRecipeExtras(
            IRecipeExtrasBuilder builder, StarOrreryStructureJeiRecipe recipe, IFocusGroup focuses) {
        // A new widget is made for each displayed recipe, so each shown entry keeps its own
        // preview state.
        var preview = new StarOrreryStructurePreviewWidget(recipe.type());
        builder.addWidget(preview);
        // The same widget is added a second time as an event listener so it also receives mouse
        // input, not just drawing calls.
        builder.addGuiEventListener(preview);
    }

    @Override
    public void draw(StarOrreryStructureJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics,
            double mouseX, double mouseY) {
        // Only the material label is drawn here; the slots themselves were placed in setRecipe.
        StructureJeiLayout.drawMaterials(
                graphics, Component.translatable("gui.molecularmanipulator.jei_structure_package"));
    }
}
