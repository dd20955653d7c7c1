// Stand-in for AE2's BaseActionSource: an action source with neither player nor machine.
package appeng.me.helpers;

import java.util.Optional;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;

import net.minecraft.world.entity.player.Player;

public class BaseActionSource implements IActionSource {
    @Override
    public Optional<Player> player() {
        return Optional.empty();
    }

    @Override
    public Optional<IActionHost> machine() {
        return Optional.empty();
    }
}
