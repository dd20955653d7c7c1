// Stand-in for AE2's PlayerSource: an action by a player, optionally through a machine.
package appeng.me.helpers;

import java.util.Objects;
import java.util.Optional;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * An action source with a required player and an optional machine it acted through.
 */
public class PlayerSource implements IActionSource {
    private final Player player;
    @Nullable
    private final IActionHost via;

    public PlayerSource(Player player) {
        this(player, null);
    }

    public PlayerSource(Player player, @Nullable IActionHost via) {
        this.player = Objects.requireNonNull(player);
        this.via = via;
    }

    @Override
    public Optional<Player> player() {
        return Optional.of(player);
    }

    @Override
    public Optional<IActionHost> machine() {
        return Optional.ofNullable(via);
    }
}
