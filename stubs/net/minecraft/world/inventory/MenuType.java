// Stand-in for Minecraft's MenuType: a menu factory registered by id.
package net.minecraft.world.inventory;

public class MenuType<T> {
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new);
    public static final MenuType<SmithingMenu> SMITHING = new MenuType<>((id, inventory) -> new SmithingMenu(id, inventory, ContainerLevelAccess.NULL));
    public static final MenuType<StonecutterMenu> STONECUTTER = new MenuType<>((id, inventory) -> new StonecutterMenu(id, inventory, ContainerLevelAccess.NULL));
    private final MenuSupplier<T> constructor;

    /**
     * Minecraft's MenuType also takes a feature flag set, which this constructor lacks.
     */
    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T> {
        T create(int containerId, net.minecraft.world.entity.player.Inventory inventory);
    }
}
