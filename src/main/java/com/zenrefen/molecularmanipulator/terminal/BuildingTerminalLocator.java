/*
 * Describes where a remotely opened machine menu lives: the target position, the block state seen
 * there and the inventory slot of the terminal that opened it. write and read, registered with the
 * appeng MenuLocators, carry those three values to the client in a fixed order. On the server,
 * locate revalidates the terminal binding and returns the live block entity; on the client, it
 * builds a detached block entity from the synced state.
 */
package com.zenrefen.molecularmanipulator.terminal;

import appeng.menu.locator.MenuHostLocator;
import appeng.menu.locator.MenuLocators;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public record BuildingTerminalLocator(
        GlobalPos target,
        BlockState state,
        int terminalSlot) implements MenuHostLocator {
    /**
     * Must run before a locator of this type is sent, since the registry pairs this class with
     * write and read.
     */
    public static void register() {
        MenuLocators.register(BuildingTerminalLocator.class, BuildingTerminalLocator::write,
                BuildingTerminalLocator::read);
    }

    private static void write(BuildingTerminalLocator locator, FriendlyByteBuf buffer) {
        buffer.writeGlobalPos(locator.target());
        // The state travels as its numeric ID and read restores it with Block.stateById, so the
        // field order here must match read.
        buffer.writeVarInt(Block.getId(locator.state()));
        buffer.writeVarInt(locator.terminalSlot());
    }

    private static BuildingTerminalLocator read(FriendlyByteBuf buffer) {
        return new BuildingTerminalLocator(buffer.readGlobalPos(), Block.stateById(buffer.readVarInt()),
                buffer.readVarInt());
    }

    public BuildingTerminal.Binding binding() {
        return new BuildingTerminal.Binding(target, BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * The slot is range-checked before getItem is called, and the terminal must still sit in that
     * same slot; moving it elsewhere makes the locator invalid.
     */
    public boolean isValid(Player player) {
        if (!player.level().dimension().equals(target.dimension()) || terminalSlot < 0
                || terminalSlot >= player.getInventory().getContainerSize()
                || !BuildingTerminal.isBound(player.getInventory().getItem(terminalSlot), binding())
                || !player.level().mayInteract(player, target.pos())) {
            return false;
        }
        return BuildingTerminal.resolve(player.level(), binding()) != null;
    }

    @Nullable
    @Override
    public <T> T locate(Player player, Class<T> hostInterface) {
        if (!player.level().dimension().equals(target.dimension())) return null;
        BlockEntity machine;
        if (!player.level().isClientSide()) {
            if (!isValid(player)) return null;
            machine = BuildingTerminal.resolve(player.level(), binding());
        } else {
            // The client builds a local block entity from the synced state to host the menu.
            if (!(state.getBlock() instanceof EntityBlock block)) return null;
            // The new block entity is not the one in the world: it only reflects the synced block
            // state, and setLevel gives it the player's level.
            machine = block.newBlockEntity(target.pos(), state);
            if (machine == null || BuildingTerminal.menuType(machine) == null) return null;
            machine.setLevel(player.level());
        }
        // Returns null when the machine does not implement the requested host interface.
        return hostInterface.isInstance(machine) ? hostInterface.cast(machine) : null;
    }
}
