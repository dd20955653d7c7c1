/*
 * Runs the server side of the wireless hub panel inside a BuildingMenu. It keeps the panel's
 * state: an open flag, the page, the last result key and the next sync tick. The menu's registered
 * client actions call open, page, connect and disconnect. Each of these resets the throttle and
 * calls menu.broadcastChanges, which calls back into broadcast to rebuild the synced
 * SequenceWirelessMenuState. broadcast lists the loaded hubs the player can manage on the host's
 * team, then sorts and pages them. It rebuilds at most once every 20 game ticks unless an action
 * has reset the throttle.
 */
package com.zenrefen.molecularmanipulator.menu;

import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessAccess;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessBinding;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessHost;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessHubs;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessLink;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Reads and changes a host's wireless hub binding only from the server player's active menu. */
final class SequenceWirelessMenu {
    static final String OPEN = "wireless_open";
    static final String PAGE = "wireless_page";
    static final String CONNECT = "wireless_connect";
    static final String DISCONNECT = "wireless_disconnect";

    private final BuildingMenu menu;
    private boolean open;
    private int page;
    /**
     * Game time before which broadcast skips rebuilding. Setting it to 0 forces the next broadcast
     * to rebuild.
     */
    private long nextSync;
    /**
     * Outcome key sent to the client ("denied", "missing", "bound" or "unbound"). It is cleared on
     * open and on page changes.
     */
    private String result = "";

    SequenceWirelessMenu(BuildingMenu menu) {
        this.menu = menu;
    }

    private SequenceWirelessHost host() {
        return SequenceWirelessAccess.host(menu.getBlockEntity());
    }

    /**
     * Requires a server player whose open container is still this menu and which remains valid, so
     * actions arriving for a closed or replaced menu do nothing.
     */
    private boolean valid() {
        return menu.getPlayer() instanceof ServerPlayer player
                && player.containerMenu == menu && menu.isValidMenu() && menu.stillValid(player);
    }

    void open(boolean selected) {
        if (!valid()) {
            return;
        }
        // Opening or closing resets the page, result and throttle. Closing also clears the synced
        // state, while opening leaves the first page to the broadcast below.
        open = selected;
        page = 0;
        result = "";
        nextSync = 0L;
        if (!open) {
            menu.wirelessState = SequenceWirelessMenuState.EMPTY;
        }
        menu.broadcastChanges();
    }

    void page(int requested) {
        if (!valid() || !open) {
            return;
        }
        // Negative pages clamp to 0. Pages past the end are clamped down in broadcast once the hub
        // count is known.
        page = Math.max(0, requested);
        nextSync = 0L;
        result = "";
        menu.broadcastChanges();
    }

    private boolean permitted(SequenceWirelessHost host) {
        return valid() && host != null && SequenceWirelessAccess.canConfigure((ServerPlayer) menu.getPlayer(), host);
    }

    void connect(String id) {
        if (!open) {
            return;
        }
        SequenceWirelessHost host = host();
        if (!permitted(host)) {
            finish("denied");
            return;
        }
        // Searches only the entries currently synced to the client, matching by the hub UUID's
        // string form. An id that is not on the current page gives "missing".
        var entry = menu.wirelessState.entries().stream()
                .filter(candidate -> candidate.binding().hubId().toString().equals(id)).findFirst().orElse(null);
        ServerPlayer player = (ServerPlayer) menu.getPlayer();
        var hub = entry == null ? null : entry.binding().resolve(player.getServer());
        if (hub == null) {
            finish("missing");
            return;
        }
        // Management rights and team are checked again here, since the synced page can be up to 20
        // ticks old.
        if (!hub.canManage(player) || !SequenceWirelessAccess.sameTeam(host, hub)) {
            finish("denied");
            return;
        }
        host.getWirelessLink().bind(hub.binding());
        host.refreshRemoteConnection();
        finish("bound");
    }

    void disconnect() {
        if (!open) {
            return;
        }
        SequenceWirelessHost host = host();
        if (!permitted(host)) {
            finish("denied");
            return;
        }
        host.getWirelessLink().clear();
        host.refreshRemoteConnection();
        finish("unbound");
    }

    private void finish(String message) {
        result = message;
        nextSync = 0L;
        menu.broadcastChanges();
    }

    void broadcast() {
        SequenceWirelessHost host = host();
        menu.wirelessAvailable = host != null;
        if (!open || !(menu.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Example: an action at tick 100 sets nextSync to 0, so this broadcast rebuilds and sets
        // nextSync to 120. Broadcasts at ticks 101 to 119 then return here.
        long now = player.serverLevel().getGameTime();
        if (now < nextSync) {
            return;
        }
        nextSync = now + 20L;
        if (!permitted(host)) {
            // A player without permission gets a fixed empty page with canConfigure false, so no
            // hubs or current binding are shown.
            menu.wirelessState = new SequenceWirelessMenuState(
                    0, 1, false, false, null, MolecularCenterBlockEntity.QuantumLinkState.EMPTY, List.of(), "denied");
            return;
        }
        List<SequenceWirelessHubBlockEntity> hubs = SequenceWirelessHubs.loaded(player.getServer()).stream()
                .filter(hub -> hub.canManage(player) && SequenceWirelessAccess.sameTeam(host, hub))
                .sorted(Comparator.comparing((SequenceWirelessHubBlockEntity hub) -> hub.getName().getString())
                        .thenComparing(hub -> hub.binding().describe()))
                .toList();
        // With PAGE_SIZE 3 and 7 hubs, pages is 3, and zero hubs still gives one page. A requested
        // page 5 clamps to 2, start becomes 6, and the sublist holds only the seventh hub.
        int pages = Math.max(1, Math.ceilDiv(hubs.size(), SequenceWirelessMenuState.PAGE_SIZE));
        page = Math.min(page, pages - 1);
        int start = page * SequenceWirelessMenuState.PAGE_SIZE;
        var entries = hubs.subList(start, Math.min(hubs.size(), start + SequenceWirelessMenuState.PAGE_SIZE))
                .stream().map(SequenceWirelessMenu::entry).toList();
        SequenceWirelessLink link = host.getWirelessLink();
        SequenceWirelessBinding binding = link.binding();
        SequenceWirelessHubBlockEntity current = binding == null ? null : binding.resolve(player.getServer());
        // The bound hub is shown only if the player could also manage it on the host's team.
        // Otherwise current is null while bound still reports the link.
        var visibleCurrent = current != null && current.canManage(player) && SequenceWirelessAccess.sameTeam(host, current)
                ? entry(current) : null;
        menu.wirelessState = new SequenceWirelessMenuState(
                page, pages, true, link.isBound(), visibleCurrent, link.state(), entries, result);
    }

    private static SequenceWirelessMenuState.Entry entry(SequenceWirelessHubBlockEntity hub) {
        return new SequenceWirelessMenuState.Entry(hub.binding(), hub.getName().copy(), hub.isOnline());
    }
}
