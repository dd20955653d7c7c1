// Stand-in for Minecraft's EntityType: an entity factory with its category.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<?> WARDEN = net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE,
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("warden"), new EntityType<>(null, MobCategory.MONSTER));

    private final EntityFactory<T> factory;
    private final MobCategory category;

    public EntityType(EntityFactory<T> factory, MobCategory category) {
        this.factory = factory;
        this.category = category;
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "EntityType{" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "}";
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /**
         * Width, height and the other builder settings below are dropped here, as is the id given
         * to build, while Minecraft stores them on the built type.
         */
        public Builder<T> sized(float width, float height) {
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            return this;
        }

        public Builder<T> noSummon() {
            return this;
        }

        public Builder<T> noSave() {
            return this;
        }

        public Builder<T> fireImmune() {
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category);
        }
    }
}
