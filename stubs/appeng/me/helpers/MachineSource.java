// Stand-in for AE2's MachineSource: an action by a machine.
package appeng.me.helpers;

import java.util.Objects;
import java.util.Optional;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;

import net.minecraft.world.entity.player.Player;

/**
 * An action source with a required machine and no player.
 */
public class MachineSource implements IActionSource {
    private final IActionHost via;

    public MachineSource(IActionHost via) {
        this.via = Objects.requireNonNull(via);
    }

    @Override
    public Optional<Player> player() {
        return Optional.empty();
    }

    @Override
    public Optional<IActionHost> machine() {
        return Optional.of(via);
    }
}
