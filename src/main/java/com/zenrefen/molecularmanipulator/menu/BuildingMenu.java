/*
 * Serves as a shared base for machine menus that can be opened at the block or remotely through a
 * building terminal, and that carry a wireless hub panel. The client request methods send named
 * actions that the constructor registers on the server. The server then either runs the
 * return-to-terminal step or hands the action to the SequenceWirelessMenu helper. On each server
 * broadcast, the menu records whether it came from a terminal and closes itself once that terminal
 * locator stops validating. Otherwise it lets the wireless helper rebuild the synced panel state
 * before the base class sends changes.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;
import appeng.menu.guisync.GuiSync;
import appeng.menu.locator.MenuHostLocator;
import appeng.menu.locator.MenuLocators;

import com.zenrefen.molecularmanipulator.terminal.BuildingTerminalLocator;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

public abstract class BuildingMenu extends AEBaseMenu {
    private static final String RETURN = "building_terminal_return";

    /**
     * Set only on the server in broadcastChanges. It is true exactly when the menu's locator is a
     * BuildingTerminalLocator.
     */
    @GuiSync(30000)
    public boolean terminalAccess;
    @GuiSync(30001)
    public boolean wirelessAvailable;
    /**
     * The wireless helper replaces this as a whole. It stays EMPTY until the panel is opened and a
     * broadcast builds a page, and it returns to EMPTY when the panel closes.
     */
    @GuiSync(30002)
    public SequenceWirelessMenuState wirelessState = SequenceWirelessMenuState.EMPTY;
    private final SequenceWirelessMenu wireless = new SequenceWirelessMenu(this);

    protected BuildingMenu(MenuType<?> type, int id, Inventory inventory, Object host) {
        super(type, id, inventory, host);
        registerClientAction("wireless_open", Boolean.class, wireless::open);
        registerClientAction("wireless_page", Integer.class, wireless::page);
        registerClientAction("wireless_connect", String.class, wireless::connect);
        registerClientAction("wireless_disconnect", wireless::disconnect);
        // The action is ignored unless it runs on the server and this menu is still the player's
        // open container. The terminal is reopened from the inventory slot stored in the locator,
        // and only while that locator still validates.
        registerClientAction(RETURN, () -> {
            if (!isServerSide() || getPlayer().containerMenu != this) {
                return;
            }
            if (getLocator() instanceof BuildingTerminalLocator locator && locator.isValid(getPlayer())) {
                MenuOpener.open(BuildingTerminalMenu.TYPE, getPlayer(), MenuLocators.forInventorySlot(locator.terminalSlot()));
            }
        });
    }

    public void requestTerminal() {
        if (isClientSide()) {
            sendClientAction(RETURN);
        }
    }

    public void requestWirelessOpen(boolean open) {
        if (isClientSide()) {
            sendClientAction("wireless_open", open);
        }
    }

    public void requestWirelessPage(int page) {
        if (isClientSide()) {
            sendClientAction("wireless_page", page);
        }
    }

    public void requestWirelessConnect(String id) {
        if (isClientSide()) {
            sendClientAction("wireless_connect", id);
        }
    }

    public void requestWirelessDisconnect() {
        if (isClientSide()) {
            sendClientAction("wireless_disconnect");
        }
    }

    /**
     * Keeps the terminal locator when the menu was opened remotely, and otherwise builds a
     * block-entity locator. Menus opened from here therefore reach the machine by the same route.
     */
    protected final MenuHostLocator buildingLocator() {
        return getLocator() instanceof BuildingTerminalLocator ? getLocator() : MenuLocators.forBlockEntity(getBlockEntity());
    }

    @Override
    public boolean stillValid(Player player) {
        if (isServerSide() && getLocator() instanceof BuildingTerminalLocator locator && !locator.isValid(player)) {
            return false;
        }
        return super.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        if (isServerSide()) {
            terminalAccess = getLocator() instanceof BuildingTerminalLocator;
            // The early return skips both the wireless refresh and the base broadcast once the
            // menu has been marked invalid.
            if (getLocator() instanceof BuildingTerminalLocator locator && !locator.isValid(getPlayer())) {
                setValidMenu(false);
                return;
            }
            wireless.broadcast();
        }
        super.broadcastChanges();
    }
}
