// Stand-in for AE2's MenuOpener: opens an AE2 menu on the server for a located host, and its copy on the connected client.
package appeng.menu;

import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.locator.MenuHostLocator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class MenuOpener {
    private static int nextContainerId;

    private MenuOpener() {
    }

    /** False on the client, or when the locator finds no host. */
    public static boolean open(MenuType<?> type, Player player, MenuHostLocator locator) {
        if (player.level().isClientSide()) return false;
        AEBaseMenu menu = MenuTypeBuilder.open(type, nextContainerId % 100 + 1, player, locator);
        if (menu == null) return false;
        nextContainerId++;
        // The menu is set directly, so an open menu is not closed first, unlike the vanilla
        // openMenu that AE2 calls, which closes it.
        player.containerMenu = menu;
        // The connected client opens its copy with the menu's screen, as the open-menu packet makes it do.
        if (player == NetworkRegistry.clientPlayer() && FMLEnvironment.dist.isClient()) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.joinAs(player);
            MenuScreens.create(type, minecraft, menu.containerId, MenuTypeBuilder.title(type, player, locator));
        }
        return true;
    }
}
