// Stand-in for Minecraft's LocalPlayer: the player of this client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public LocalPlayer(ClientLevel level, BlockPos pos, GameProfile profile) {
        super(level, pos, 0F, profile);
    }

    /** The server closes its menu of the same id too, as the close packet makes it do. */
    @Override
    public void closeContainer() {
        if (containerMenu != null && NetworkRegistry.clientPlayer() instanceof Player server && server.containerMenu != null
                && server.containerMenu.containerId == containerMenu.containerId) {
            server.closeContainer();
        }
        super.closeContainer();
    }

    @Override
    public boolean isSpectator() {
        // Always false here; Minecraft's checks the game mode the server lists for this player.
        return false;
    }
}
