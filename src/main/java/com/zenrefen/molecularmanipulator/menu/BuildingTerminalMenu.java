/*
 * Backs the handheld terminal item's menu, which lists the machine bindings stored on the item
 * stack and lets the client open or remove one by its list index. The server rebuilds the synced
 * Directory from the stack on construction and on every broadcast, giving each entry a Status
 * checked against the player's current level. The open and remove actions look up the displayed
 * entry at the given index and act only if the stack still holds that binding. Opening rechecks
 * the status and then switches to the machine's own menu through a BuildingTerminalLocator, which
 * carries the target and the item's inventory slot.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;
import appeng.menu.guisync.GuiSync;
import appeng.menu.guisync.PacketWritable;
import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.SingularityBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.item.BuildingTerminalItem;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminal;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminalLocator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BuildingTerminalMenu extends AEBaseMenu {
    public static final MenuType<BuildingTerminalMenu> TYPE = MenuTypeBuilder
            .create(BuildingTerminalMenu::new, BuildingTerminalItem.Host.class)
            .withMenuTitle(host -> Component.translatable("gui.molecularmanipulator.building_terminal.title"))
            .buildUnregistered(MolecularManipulator.id("building_access_terminal"));

    private static final String OPEN = "building_terminal_open";
    private static final String REMOVE = "building_terminal_remove";

    /**
     * status() returns the first check that fails, in this order: dimension, chunk loading,
     * resolved block entity, interaction permission, then formation for the core.
     */
    public enum Status {
        READY,
        UNLOADED,
        WRONG_DIMENSION,
        MISSING,
        DENIED,
        INCOMPLETE
    }

    public record Entry(GlobalPos target, ResourceLocation block, Status status) {}

    /**
     * Written as a count followed by the position, block id and status of each entry. The reader
     * uses the same order.
     */
    public record Directory(List<Entry> entries) implements PacketWritable {
        public static final Directory EMPTY = new Directory(List.of());

        /**
         * Copies the list into an unmodifiable one, so a Directory cannot change after
         * construction and the EMPTY instance can be shared.
         */
        public Directory {
            entries = List.copyOf(entries);
        }

        public Directory(RegistryFriendlyByteBuf buffer) {
            this(readEntries(buffer));
        }

        private static List<Entry> readEntries(RegistryFriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            // A negative count, or one above 64, read from the packet throws before any list is
            // allocated.
            if (count < 0 || count > 64) {
                throw new IllegalArgumentException("Invalid terminal directory size");
            }
            var entries = new ArrayList<Entry>(count);
            for (int i = 0; i < count; i++) {
                entries.add(new Entry(buffer.readGlobalPos(), buffer.readResourceLocation(), buffer.readEnum(Status.class)));
            }
            return entries;
        }

        public void writeToPacket(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(entries.size());
            for (var entry : entries) {
                buffer.writeGlobalPos(entry.target());
                buffer.writeResourceLocation(entry.block());
                buffer.writeEnum(entry.status());
            }
        }
    }

    @GuiSync(0)
    public Directory directory = Directory.EMPTY;
    private final BuildingTerminalItem.Host host;

    private BuildingTerminalMenu(int id, Inventory inventory, BuildingTerminalItem.Host host) {
        super(TYPE, id, inventory, host);
        this.host = host;
        registerClientAction(OPEN, Integer.class, this::open);
        registerClientAction(REMOVE, Integer.class, this::remove);
        if (isServerSide()) {
            refreshDirectory();
        }
    }

    public void requestOpen(int index) {
        if (isClientSide()) {
            sendClientAction(OPEN, index);
        }
    }

    public void requestRemove(int index) {
        if (isClientSide()) {
            sendClientAction(REMOVE, index);
        }
    }

    /**
     * Returns null on the client, when the item host is no longer valid, when another menu is
     * open, or when the index falls outside the synced directory; for example, with three entries,
     * index 3 gives null. The displayed entry is also checked against the stack, so a binding
     * removed since the last sync is refused.
     */
    private BuildingTerminal.Binding currentBinding(Integer index) {
        if (!isServerSide() || !host.isValid() || getPlayer().containerMenu != this
                || index == null || index < 0 || index >= directory.entries().size()) {
            return null;
        }
        Entry displayed = directory.entries().get(index);
        var binding = new BuildingTerminal.Binding(displayed.target(), displayed.block());
        return BuildingTerminal.isBound(host.getItemStack(), binding) ? binding : null;
    }

    private Status status(BuildingTerminal.Binding binding) {
        Player player = getPlayer();
        Level level = player.level();
        // A binding in another dimension from the player returns WRONG_DIMENSION before any chunk
        // or block lookup.
        if (!level.dimension().equals(binding.target().dimension())) {
            return Status.WRONG_DIMENSION;
        }
        // Checking the chunk first means resolve is reached only for a loaded position.
        if (!level.hasChunkAt(binding.target().pos())) {
            return Status.UNLOADED;
        }
        BlockEntity machine = BuildingTerminal.resolve(level, binding);
        if (machine == null) {
            return Status.MISSING;
        }
        if (!level.mayInteract(player, machine.getBlockPos())) {
            return Status.DENIED;
        }
        if (machine instanceof StarComputationEngineCoreBlockEntity core && !core.isFormed()) {
            return Status.INCOMPLETE;
        }
        return Status.READY;
    }

    private void open(Integer index) {
        var binding = currentBinding(index);
        if (binding == null || !(getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // When the target is not ready, the player gets an action-bar message. The directory is
        // then rebuilt and sent so the list shows the new status.
        if (status(binding) != Status.READY) {
            player.displayClientMessage(Component.translatable("message.molecularmanipulator.building_terminal.unavailable"), true);
            refreshDirectory();
            broadcastChanges();
            return;
        }
        // Resolved again because status() does not return the block entity. If the item is no
        // longer in a player inventory slot, the slot is null and the method stops here, since the
        // locator needs that slot for the way back.
        var machine = BuildingTerminal.resolve(player.level(), binding);
        if (machine == null || host.getPlayerInventorySlot() == null) {
            return;
        }
        // Before the menu opens, a core is bound to this player, and an idle singularity holding a
        // portable records the player for recovery.
        if (machine instanceof StarComputationEngineCoreBlockEntity core) {
            core.bindOwner(player);
        }
        if (machine instanceof SingularityBlockEntity singularity
                && singularity.operation() == SingularityBlockEntity.Operation.IDLE
                && singularity.motion().hasPortable()) {
            singularity.setRecoveryOwner(player);
        }
        MenuOpener.open(BuildingTerminal.menuType(machine), player,
                new BuildingTerminalLocator(binding.target(), machine.getBlockState(), host.getPlayerInventorySlot()));
    }

    private void remove(Integer index) {
        var binding = currentBinding(index);
        if (binding == null) {
            return;
        }
        // Copies the stack's bindings into a mutable list, removes the first equal binding and
        // writes the list back. The player's inventory is marked changed, and the broadcast
        // rebuilds the directory without the entry.
        var bindings = new ArrayList<>(BuildingTerminal.bindings(host.getItemStack()));
        bindings.remove(binding);
        BuildingTerminal.saveBindings(host.getItemStack(), bindings);
        getPlayer().getInventory().setChanged();
        broadcastChanges();
    }

    private void refreshDirectory() {
        directory = new Directory(BuildingTerminal.bindings(host.getItemStack()).stream()
                .map(binding -> new Entry(binding.target(), binding.block(), status(binding)))
                .toList());
    }

    @Override
    public void broadcastChanges() {
        // Rebuilt on every broadcast so statuses follow dimension, chunk and block changes while
        // the menu is open. Once the host is invalid, the last directory is kept.
        if (isServerSide() && host.isValid()) {
            refreshDirectory();
        }
        super.broadcastChanges();
    }
}
