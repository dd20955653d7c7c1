/*
 * Client screen for the Singularity hub. It builds an OsqUi layout and lets OsqSingularityPages
 * trim it. It adds one tab per page that survives, and a machine-effect button over the layout's
 * effect control. The open page is a string shared by the tab callbacks, the visibility predicate
 * and drawFG; switching tabs only rewrites it. ui is null until init runs, so both draw methods
 * check it before drawing.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.client.gui.style.ScreenStyle;

import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqSingularityPages;
import com.zenrefen.molecularmanipulator.menu.SingularityMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** The Singularity hub's overview, collection and duplication pages, and its structure's effect level. */
public final class SingularityScreen extends ResponsiveContainerScreen<SingularityMenu> {
    private static final String[] PAGES = { "overview", "collection", "duplication" };
    /** Each collected resource takes an 18 px cell of the list. */
    private static final int CELL = 18;

    private OsqUi ui;
    /** A single-block hub has no overview, so it opens on its collection. */
    private String page;

    public SingularityScreen(SingularityMenu menu, Inventory inventory, Component title, ScreenStyle style) {
        super(menu, inventory, title, style);
        page = menu.isSingleBlock() ? "collection" : "overview";
    }

    @Override
    protected void init() {
        ui = new OsqUi("singularity");
        // Runs before the widgets are placed: a single-block hub loses its overview tab, and the
        // two others share the strip.
        OsqSingularityPages.configure(ui.layout, menu.isSingleBlock());
        // The layout size goes in before super.init so the leftPos and topPos used by the widgets
        // below are computed from it.
        imageWidth = ui.layout.width;
        imageHeight = ui.layout.height;
        super.init();
        for (String id : PAGES) {
            // Skips pages the configured layout dropped, such as the overview of a single-block
            // hub.
            if (ui.layout.find(id) == null) continue;
            addScreenWidget(ui.tab(id, leftPos, topPos, () -> OsqUi.tr("gui.molecularmanipulator.singularity." + id),
                    () -> id.equals(page), () -> page = id));
        }
        OsqLayout.Entry effect = ui.layout.findControl("effect");
        // Entries inside the effect control are passed to ui.hide, and the button added next takes
        // that control, reading the machine's effect override and sending changes through
        // requestMachineEffect.
        ui.hide(e -> ui.layout.owns(effect, e));
        addScreenWidget(new MachineEffectButton(ui, effect, leftPos, topPos,
                () -> menu.getMachine().getMachineEffects().getOverride(), menu::requestMachineEffect));
        // On any other page the list and collection_quantum_status entries are hidden; every other
        // entry shows on all pages.
        ui.visible = e -> "collection".equals(page) || !"list".equals(e.id) && !"collection_quantum_status".equals(e.id);
    }

    @Override
    public void drawBG(GuiGraphics g, int x, int y, int mx, int my, float pt) {
        if (ui != null) ui.background(g, font, x, y);
    }

    @Override
    public void drawFG(GuiGraphics g, int ox, int oy, int mx, int my) {
        if (ui == null) return;
        ui.foreground(g, font);
        if (!"collection".equals(page)) return;
        // The collected resources fill the list's cells row by row, as many as it holds.
        OsqLayout.Entry list = ui.layout.find("list");
        // Six pixels come off each dimension before dividing into cells: a list 168 wide and 78
        // high gives 9 columns and 4 rows, so at most 36 items show and the rest are not drawn.
        int columns = (int) (list.w - 6) / CELL;
        List<ItemStack> resources = menu.getCollectionResources();
        for (int i = 0; i < Math.min(resources.size(), columns * ((int) (list.h - 6) / CELL)); i++) {
            // Index i lands at column i % columns and row i / columns, 4 px inside the list's
            // rounded corner.
            g.renderItem(resources.get(i), Math.round(list.x) + 4 + i % columns * CELL,
                    Math.round(list.y) + 4 + i / columns * CELL);
        }
    }
}
