// Stand-in for AE2's MenuTypeBuilder: a menu type whose menus are made for a located host, on the server and as the client's copy.
package appeng.menu.implementations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import appeng.menu.AEBaseMenu;
import appeng.menu.locator.MenuHostLocator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public final class MenuTypeBuilder<M extends AEBaseMenu, I> {
    private static final Map<MenuType<?>, MenuTypeBuilder<?, ?>> BUILT = new ConcurrentHashMap<>();
    /**
     * What the open-menu packet carries for each container id the server opened for the connected
     * client: the host and its locator. The stand-in runs client and server in one process, so the
     * client's copy is made for the host the server located.
     */
    private static final Map<Integer, Opened> SENT = new ConcurrentHashMap<>();
    private final MenuFactory<M, I> factory;
    private final Class<I> hostInterface;
    private java.util.function.Function<I, net.minecraft.network.chat.Component> menuTitle = host -> net.minecraft.network.chat.Component.empty();

    private MenuTypeBuilder(MenuFactory<M, I> factory, Class<I> hostInterface) {
        this.factory = factory;
        this.hostInterface = hostInterface;
    }

    public static <M extends AEBaseMenu, I> MenuTypeBuilder<M, I> create(MenuFactory<M, I> factory, Class<I> hostInterface) {
        return new MenuTypeBuilder<>(factory, hostInterface);
    }

    public MenuTypeBuilder<M, I> withMenuTitle(java.util.function.Function<I, net.minecraft.network.chat.Component> menuTitle) {
        this.menuTitle = menuTitle;
        return this;
    }

    public MenuType<M> buildUnregistered(ResourceLocation id) {
        MenuType<M> type = new MenuType<>((containerId, inventory) -> {
            Opened opened = inventory.player.level().isClientSide() ? SENT.remove(containerId) : null;
            if (opened == null) throw new IllegalStateException(id + " menus are opened for a located host");
            M menu = factory.create(containerId, inventory, hostInterface.cast(opened.host()));
            menu.setLocator(opened.locator());
            return menu;
        });
        BUILT.put(type, this);
        return type;
    }

    /** Makes the menu for the host the locator finds for the player; null when it finds none. */
    @Nullable
    public static AEBaseMenu open(MenuType<?> type, int containerId, Player player, MenuHostLocator locator) {
        MenuTypeBuilder<?, ?> builder = BUILT.get(type);
        if (builder == null) throw new IllegalArgumentException("Not an AE2 menu type: " + type);
        return builder.make(containerId, player, locator);
    }

    /** The title of the type's menu for the host the locator finds. */
    @SuppressWarnings("unchecked")
    public static net.minecraft.network.chat.Component title(MenuType<?> type, Player player, MenuHostLocator locator) {
        MenuTypeBuilder<?, Object> builder = (MenuTypeBuilder<?, Object>) BUILT.get(type);
        Object host = locator.locate(player, builder.hostInterface);
        return host == null ? net.minecraft.network.chat.Component.empty() : builder.menuTitle.apply(host);
    }

    @Nullable
    private M make(int containerId, Player player, MenuHostLocator locator) {
        I host = locator.locate(player, hostInterface);
        if (host == null) return null;
        M menu = factory.create(containerId, player.getInventory(), host);
        menu.setLocator(locator);
        if (player == NetworkRegistry.clientPlayer()) SENT.put(containerId, new Opened(host, locator));
        return menu;
    }

    private record Opened(Object host, MenuHostLocator locator) {
    }

    @FunctionalInterface
    public interface MenuFactory<M, I> {
        M create(int containerId, Inventory playerInventory, I host);
    }
}
