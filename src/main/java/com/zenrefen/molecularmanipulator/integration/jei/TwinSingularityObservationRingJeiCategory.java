/*
 * Shows the twin singularity observation ring's crystal conversion as a JEI category. recipes()
 * passes each input through LabCrystallization to get its output. setRecipe lays out the input,
 * the power interface item as catalyst and the output in one row, with two arrows between them.
 * Tooltips on the slots and on three vertical bands of the recipe area add translated operating
 * instructions, each built by instructions under one observation ring key prefix. Positions are
 * fixed pixels within a 130 by 62 area.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import com.zenrefen.molecularmanipulator.registry.HighEnergyLabContent;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.world.LabCrystallization;

import java.util.List;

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

/** Crystal conversions of the twin singularity observation ring and how to operate it. */
public final class TwinSingularityObservationRingJeiCategory
        implements IRecipeCategory<TwinSingularityObservationRingJeiCategory.Conversion> {
    /**
     * One input stack and the crystal it becomes; the output is computed once when recipes() runs,
     * not on each draw.
     */
    public record Conversion(ItemStack input, ItemStack output) {}

    public static final RecipeType<Conversion> TYPE = new RecipeType<>(
            HighEnergyLabContent.ID, Conversion.class);
    private final IDrawable icon;

    public TwinSingularityObservationRingJeiCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemStack(
                new ItemStack(HighEnergyLabContent.POWER_INTERFACE_ITEM.get()));
    }

    public static List<Conversion> recipes() {
        // The source list holds only the primordial crystal core, so one conversion results; each
        // stack added to it yields another entry.
        return List.of(new ItemStack(ModContent.PRIMORDIAL_CRYSTAL_CORE.get())).stream()
                .map(input -> new Conversion(input, LabCrystallization.resultFor(input)))
                .toList();
    }

    @Override
    public RecipeType<Conversion> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.molecularmanipulator.twin_singularity_observation_ring");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return 130;
    }

    @Override
    public int getHeight() {
        return 62;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Conversion recipe, IFocusGroup focuses) {
        // Slots run left to right at x 6, 56 and 106, all at y 24, and the arrows placed in
        // createRecipeExtras at x 27 and 80 fall in the gaps between them.
        builder.addInputSlot(6, 24)
                .setStandardSlotBackground()
                .addItemStack(recipe.input())
                .addRichTooltipCallback((slot, tooltip) -> tooltip.add(instructions("start")));
        // Unlike input and output, the catalyst slot gets no standard background, and its tooltip
        // combines all three instruction lines.
        builder.addSlot(RecipeIngredientRole.CATALYST, 56, 24)
                .addItemStack(new ItemStack(HighEnergyLabContent.POWER_INTERFACE_ITEM.get()))
                .addRichTooltipCallback((slot, tooltip) -> {
                    tooltip.add(instructions("start"));
                    tooltip.add(instructions("pause"));
                    tooltip.add(instructions("location"));
                });
        builder.addOutputSlot(106, 24)
                .setStandardSlotBackground()
                .addItemStack(recipe.output())
                .addRichTooltipCallback((slot, tooltip) -> tooltip.add(instructions("pause")));
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, Conversion recipe, IFocusGroup focuses) {
        builder.addRecipeArrow().setPosition(27, 23);
        builder.addRecipeArrow().setPosition(80, 23);
        // The condition text box is 82 by 20 at x 24, y 0, so it ends just above the slot row at y
        // 24.
        builder.addText(instructions("condition"), 82, 20)
                .setPosition(24, 0)
                .setTextAlignment(HorizontalAlignment.CENTER)
                .setTextAlignment(VerticalAlignment.CENTER)
                .setColor(0x7E7E7E);
        // The 8 and 16 fill the summary's translation placeholders. The box spans the full 130
        // width from y 44 to 62, matching the bottom band in getTooltip.
        builder.addText(
                        Component.translatable(
                                "jei.molecularmanipulator.observation_ring.summary",
                                8,
                                16),
                        130,
                        18)
                .setPosition(0, 44)
                .setTextAlignment(HorizontalAlignment.CENTER)
                .setTextAlignment(VerticalAlignment.CENTER)
                .setColor(0x7E7E7E);
    }

    @Override
    public void getTooltip(
            ITooltipBuilder tooltip, Conversion recipe, IRecipeSlotsView slots, double mouseX, double mouseY) {
        // The bands follow the text boxes: below y 20 is the condition text, from 44 down is the
        // summary, and the slot row lies between them; for example, mouseY 30 gives the start and
        // pause lines.
        if (mouseY < 20) {
            tooltip.add(instructions("location"));
            tooltip.add(instructions("pause"));
        } else if (mouseY >= 44) {
            // The pairs 8 and 160 here and 16 and 2560 below fill the placeholders of the batch
            // and power lines.
            tooltip.add(Component.translatable(
                    "jei.molecularmanipulator.observation_ring.batch",
                    8,
                    160));
            tooltip.add(Component.translatable(
                    "jei.molecularmanipulator.observation_ring.power",
                    16,
                    2560));
        } else {
            tooltip.add(instructions("start"));
            tooltip.add(instructions("pause"));
        }
    }

    /**
     * Prefixes the key, so instructions("start") yields
     * jei.molecularmanipulator.observation_ring.start; each key used needs a language entry or the
     * raw key is shown.
     */
    private static Component instructions(String key) {
        return Component.translatable("jei.molecularmanipulator.observation_ring." + key);
    }
}
