// Stand-in for AE2's IActionSource: the player and/or machine behind a grid operation.
package appeng.api.networking.security;

import java.util.Optional;

import appeng.me.helpers.BaseActionSource;
import appeng.me.helpers.MachineSource;
import appeng.me.helpers.PlayerSource;

import net.minecraft.world.entity.player.Player;

public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    static IActionSource empty() {
        return new BaseActionSource();
    }

    static IActionSource ofPlayer(Player player) {
        return new PlayerSource(player, null);
    }

    static IActionSource ofPlayer(Player player, IActionHost host) {
        return new PlayerSource(player, host);
    }

    static IActionSource ofMachine(IActionHost host) {
        return new MachineSource(host);
    }
}
