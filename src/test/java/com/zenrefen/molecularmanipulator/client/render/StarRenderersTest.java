package com.zenrefen.molecularmanipulator.client.render;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.registry.StarSeaCalculationContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;

class StarRenderersTest {
    @Test
    void theClientStartRegistersTheMainframeAndOrreryRenderersWithTheirModels() {
        TestGame.get();
        BlockPos pos = new BlockPos(2900, 70, -3100);
        assertInstanceOf(StarSeaCalculationRenderer.class, Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(
                StarSeaCalculationContent.BLOCK_ENTITY.get().create(pos, StarSeaCalculationContent.BLOCK.get().defaultBlockState())));
        ModelManager models = Minecraft.getInstance().getModelManager();
        for (ModelResourceLocation model : new ModelResourceLocation[] {StarSeaCalculationModel.SHELL, StarSeaCalculationModel.GLASS}) {
            assertNotSame(models.getMissingModel(), models.getModel(model), model.toString());
        }
    }
}
