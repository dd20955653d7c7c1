// Stand-in for NeoForge's EntityRenderersEvent: renderer events on the mod bus; RegisterRenderers makes each renderer from its provider and hands it to the dispatcher of its kind.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final BlockEntityRenderDispatcher blockEntities;
        private final EntityRenderDispatcher entities;

        public RegisterRenderers(BlockEntityRenderDispatcher blockEntities, EntityRenderDispatcher entities) {
            this.blockEntities = blockEntities;
            this.entities = entities;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            // Builds the renderer at once; NeoForge only records the provider, and the game
            // creates renderers later, on resource reload, with a full context.
            entities.register(type, provider.create(new EntityRendererProvider.Context(entities)));
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            blockEntities.register(type, provider.create(new BlockEntityRendererProvider.Context()));
        }
    }
}
