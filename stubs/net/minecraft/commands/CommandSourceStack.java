// Stand-in for Minecraft's CommandSourceStack: who runs a command; its answers go to that entity's messages.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));
    private final Entity entity;

    public CommandSourceStack(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean hasPermission(int level) {
        // Asks the entity, while Minecraft's source compares the permission level it was built
        // with.
        return entity.hasPermissions(level);
    }

    public net.minecraft.server.MinecraftServer getServer() {
        return entity.getServer();
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    /** Tells the source the command's answer; operators are not told of it here. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (entity != null) entity.sendSystemMessage(message.get());
    }
}
