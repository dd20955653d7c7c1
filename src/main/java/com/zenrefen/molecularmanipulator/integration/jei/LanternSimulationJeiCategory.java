/*
 * Shows JEI a single fixed recipe page for lantern simulation: a flawed star marrow parent rock
 * goes in, the simulation lantern sits in the middle as a catalyst, and a flawless rock comes out.
 * recipe() builds that one display recipe. setRecipe places the three slots with their own
 * tooltips. createRecipeExtras adds two arrows, a condition caption above and a summary line
 * below. The activation keybind is inserted with Component.keybind, so the text shows whatever key
 * the player has bound. Every instruction text shares the
 * "jei.molecularmanipulator.lantern_simulation." key prefix through instructions().
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.placement.VerticalAlignment;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class LanternSimulationJeiCategory implements IRecipeCategory<LanternSimulationJeiCategory.Acquisition> {
    public record Acquisition(ItemStack input, ItemStack output) {}
    /**
     * The recipe type id registers this category with JEI. Recipes must be registered under this
     * same TYPE to appear here.
     */
    public static final RecipeType<Acquisition> TYPE =
        new RecipeType<>(MolecularManipulator.id("lantern_simulation"), Acquisition.class);

    private final IDrawable icon;

    public LanternSimulationJeiCategory(IGuiHelper helper) {
        // Built once in the constructor from the lit lantern stack, so every call to getIcon
        // returns the same drawable.
        icon = helper.createDrawableItemStack(SimulationLanternContent.stack(true));
    }

    /**
     * Creates fresh stacks on each call, so callers never share stack instances.
     */
    public static Acquisition recipe() {
        return new Acquisition(new ItemStack(ModContent.FLAWED_STAR_MARROW_PARENT_ROCK_ITEM.get()),
            new ItemStack(ModContent.FLAWLESS_STAR_MARROW_PARENT_ROCK_ITEM.get()));
    }

    @Override
    public RecipeType<Acquisition> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.molecularmanipulator.lantern_simulation");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        // Seven 18-pixel slot widths plus 4 pixels of margin, 130 in all. The summary text below
        // uses that same 130 width.
        return 18 * 7 + 4;
    }

    @Override
    public int getHeight() {
        // Three slot heights plus 8 pixels, 62 in all. Slots sit at y 24 and the summary row
        // starts at y 44.
        return 18 * 3 + 8;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Acquisition recipe, IFocusGroup focuses) {
        // Input at x 6, catalyst at x 56 and output at x 106, all on the same row at y 24. The
        // arrows in createRecipeExtras are placed in the gaps between these slots.
        builder.addInputSlot(6, 24).setStandardSlotBackground()
            .addItemStack(recipe.input())
            .addRichTooltipCallback((slotView, tooltip) -> tooltip.add(instructions("limits")));
        // The catalyst role shows the lantern as something required but not consumed. Its tooltip
        // adds the activation key hint and the cost note.
        builder.addSlot(RecipeIngredientRole.CATALYST, 56, 24)
            .addItemStack(SimulationLanternContent.stack(true))
            .addRichTooltipCallback((slotView, tooltip) -> {
                tooltip.add(Component.translatable("jei.molecularmanipulator.lantern_simulation.activate",
                    Component.keybind("key.molecularmanipulator.close_eyes")));
                tooltip.add(instructions("cost"));
            });
        builder.addOutputSlot(106, 24).setStandardSlotBackground()
            .addItemStack(recipe.output())
            .addRichTooltipCallback((slotView, tooltip) -> tooltip.add(instructions("collect")));
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, Acquisition recipe, IFocusGroup focuses) {
        // The arrows sit at x 27 (36 - 9) and x 80 (90 - 10), between the input and the catalyst
        // and between the catalyst and the output.
        builder.addRecipeArrow().setPosition(18 * 2 - 9, 23);
        builder.addRecipeArrow().setPosition(18 * 5 - 10, 23);
        // The condition caption is 82 by 20 (90 - 8 wide), placed at (24, 0) above the slot row
        // and centred both ways.
        builder.addText(instructions("condition"), 18 * 5 - 8, 20)
            .setPosition(24, 0).setTextAlignment(HorizontalAlignment.CENTER)
            .setTextAlignment(VerticalAlignment.CENTER).setColor(0x7E7E7E);
        // The summary spans the full 130-pixel width from y 44 to y 62 along the bottom edge.
        builder.addText(Component.translatable("jei.molecularmanipulator.lantern_simulation.summary",
                Component.keybind("key.molecularmanipulator.close_eyes")), 130, 18)
            .setPosition(0, 44).setTextAlignment(HorizontalAlignment.CENTER)
            .setTextAlignment(VerticalAlignment.CENTER).setColor(0x7E7E7E);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, Acquisition recipe, IRecipeSlotsView slots,
                           double mouseX, double mouseY) {
        tooltip.add(Component.translatable("jei.molecularmanipulator.lantern_simulation.activate",
            Component.keybind("key.molecularmanipulator.close_eyes")));
        // The y 44 threshold matches the top of the summary row. Hovering there shows the cost
        // text, and anything above shows the limits text.
        tooltip.add(instructions(mouseY >= 44.0 ? "cost" : "limits"));
    }

    private static Component instructions(String key) {
        return Component.translatable("jei.molecularmanipulator.lantern_simulation." + key);
    }
}
