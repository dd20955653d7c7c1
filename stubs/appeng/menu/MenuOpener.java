// Stand-in for AE2's MenuOpener: opens an AE2 menu on the server for a located host.
package appeng.menu;

import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.locator.MenuHostLocator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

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
        player.containerMenu = menu;
        return true;
    }
}
