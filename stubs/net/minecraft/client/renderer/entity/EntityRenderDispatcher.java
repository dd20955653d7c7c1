// Stand-in for Minecraft's EntityRenderDispatcher: finds the renderer of an entity's type among those registered, and measures from the camera, which the stand-in never moves or turns.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Camera camera = new Camera();
    private final Quaternionf cameraOrientation = new Quaternionf();

    public <E extends Entity> void register(EntityType<? extends E> type, EntityRenderer<E> renderer) {
        renderers.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E> getRenderer(E entity) {
        return (EntityRenderer<? super E>) renderers.get(entity.getType());
    }

    public double distanceToSqr(Entity entity) {
        return entity.distanceToSqr(camera.getPosition());
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
