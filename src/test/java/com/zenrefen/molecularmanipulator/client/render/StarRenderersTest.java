/*
 * Checks that a started client has the star mainframe and orrery renderers and their standalone
 * models in place. A block entity of each kind is created at a fixed position, and the render
 * dispatcher is asked which renderer it gives that type. Two further renderers are found by class
 * name among the game's event subscribers. Every standalone model location is then resolved
 * through the model manager, where a location that was never registered comes back as the missing
 * model.
 */
package com.zenrefen.molecularmanipulator.client.render;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.StarSeaCalculationContent;

import host.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;

class StarRenderersTest {
    @Test
    void theClientStartRegistersTheMainframeAndOrreryRenderersWithTheirModels() {
        StandInHost.Game game = TestGame.get();
        BlockPos pos = new BlockPos(2900, 70, -3100);
        BlockEntityRenderDispatcher renderers = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        // The block entity is only created from its type and never placed in a level, so this
        // checks just the dispatcher's lookup by type.
        assertInstanceOf(StarSeaCalculationRenderer.class, renderers.getRenderer(
                StarSeaCalculationContent.BLOCK_ENTITY.get().create(pos, StarSeaCalculationContent.BLOCK.get().defaultBlockState())));
        assertInstanceOf(StarOrreryRenderer.class, renderers.getRenderer(ModContent.STAR_COMPUTATION_ENGINE_CORE_BE.get().create(pos,
                ModContent.STAR_COMPUTATION_ENGINE_CORE.get().defaultBlockState())));
        assertTrue(game.subscribers().containsAll(List.of(StarOrreryNebulaRenderer.class.getName(), DetachedSignalRenderer.class.getName())));

        List<ModelResourceLocation> standalone = new ArrayList<>(List.of(StarSeaCalculationModel.SHELL, StarSeaCalculationModel.GLASS));
        // Each form adds one model per part plus its ring_9 model, so the list ends with 2 + forms
        // × (parts + 1) locations.
        for (String form : StarOrreryRenderer.FORMS) {
            for (String part : StarOrreryRenderer.PARTS) standalone.add(StarOrreryRenderer.model(form, part));
            standalone.add(StarOrreryRenderer.model(form, "ring_9"));
        }
        ModelManager models = Minecraft.getInstance().getModelManager();
        // The location's text is the failure message, so a failure names the model that did not
        // load.
        for (ModelResourceLocation model : standalone) assertNotSame(models.getMissingModel(), models.getModel(model), model.toString());
    }
}
