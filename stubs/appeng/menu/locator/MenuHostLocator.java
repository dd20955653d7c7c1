// Stand-in for AE2's MenuHostLocator: finds the object a menu was opened for.
package appeng.menu.locator;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface MenuHostLocator {
    @Nullable
    <T> T locate(Player player, Class<T> hostInterface);
}
