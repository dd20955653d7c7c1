/*
 * Client container screen for the star computation engine, with three pages (overview, upgrade and
 * recipes) switched by tabs, each switch calling rebuildWidgets so init rebuilds the layout and
 * every widget. Server actions go through request, which records the menu's current result version
 * and blocks further requests until containerTick sees that version change or five seconds pass.
 * updateControls recomputes button visibility, enablement and tooltips every tick and after each
 * local selection change, from the synced menu fields. drawBG draws the overview's orrery rings,
 * level bar and benefit icons, drawFG draws each page's text, and render adds the hover tooltips.
 * The upgrade page reads its rules from the UpgradeUiState record and lists requirements in the
 * scrollable UpgradeRequirements widget, which is backed by RequirementViewport.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.GenericStack;
import appeng.client.gui.style.ScreenStyle;

import com.zenrefen.molecularmanipulator.client.gui.theme.OsqFonts;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;
import com.zenrefen.molecularmanipulator.menu.StarComputationEngineMenu;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationBenefits;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationRecipeCatalog;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationUpgradeCatalog;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchMenuNodes;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class StarComputationEngineScreen
        extends ResponsiveContainerScreen<StarComputationEngineMenu> {
    /**
     * Translation key prefix used by tr; up adds "upgrade." on top of it, so up("tab") resolves to
     * PREFIX + "upgrade.tab".
     */
    private static final String PREFIX = "gui.molecularmanipulator.star_computation.";
    /**
     * Locale.ROOT keeps grouping and digit characters independent of the player's locale;
     * formatting a double with this instance rounds it to an integer.
     */
    private static final NumberFormat INTEGER = NumberFormat.getIntegerInstance(Locale.ROOT);
    /**
     * Left edge of the right-hand panel; text columns on every page reuse it as their x, not only
     * the recipe row.
     */
    private static final int RECIPE_X = 213;
    private static final int RECIPE_Y = 170;
    /**
     * Horizontal pitch of the recipe icons: icon i sits at RECIPE_X + i * 21, so the eighth and
     * last drawn icon (i = 7) starts at x 360.
     */
    private static final int RECIPE_STEP = 21;
    private static final int RECIPE_COLUMNS = 8;
    /**
     * Total slot count over all orrery rings, the denominator of the anchor progress bar on the
     * recipes page.
     */
    private static final int MAX_ANCHORS = IntStream.range(0, StarOrreryLayout.RINGS)
            .map(StarOrreryLayout::slotCount).sum();
    /**
     * Pixels removed from the window height on the recipes page; configureRecipePage shifts the
     * affected layout entries up by the same amount, and drawFG moves the network and balance
     * lines with it.
     */
    private static final int RECIPE_COMPACT = 27;
    /**
     * Number of node buttons in the research list; the list scrolls by moving researchScroll over
     * menu.nodes().
     */
    private static final int RESEARCH_ROWS = 5;
    /**
     * Benefit rows start at y 135 and repeat every 25 px, so row 2 is at 185; the icon squares and
     * benefitRow text share these values to stay aligned.
     */
    private static final int BENEFIT_TOP = 135;
    private static final int BENEFIT_PITCH = 25;
    /**
     * The lowest ring line in drawRingList sits 48 px below this value, and each higher ring moves
     * 12 px up.
     */
    private static final int RING_CENTER_Y = 127;
    /**
     * Font used to measure widths in ellipsize and to wrap requirement rows, so measured text
     * matches the text that is drawn.
     */
    private static final ResourceLocation CONTENTS_FONT = Style.DEFAULT_FONT;
    private OsqUi ui;
    /**
     * With both page flags false the overview shows; setPage and setUpgradePage never leave both
     * true.
     */
    private boolean recipesPage;
    private boolean upgradePage;
    /**
     * Cached list index of the selected node; selected() recomputes it from selectedResearchId
     * whenever the menu's node list changes order or length.
     */
    private int selectedNode;
    private ResourceLocation selectedResearchId;
    /**
     * Index of the node shown in the first research row; updateControls and scrollResearchTo keep
     * it in [0, max(0, nodes - 5)].
     */
    private int researchScroll;
    private ResearchScrollbar researchScrollbar;
    /**
     * Zero means no level chosen yet; setUpgradePage then picks a default before the page is first
     * built.
     */
    private int selectedUpgradeLevel;
    /**
     * Requirement list scroll offset kept on the screen, because UpgradeRequirements is recreated
     * by every rebuildWidgets and reads it back in its constructor.
     */
    private double upgradeScroll;
    private Button overclock;
    private Button unlock;
    private Button refresh;
    private Button prerequisites;
    private Button reclaim;
    private Button guide;
    private Button startUpgrade;
    private Button pauseUpgrade;
    private UpgradeRequirements upgradeRequirements;
    private final List<Button> nodeButtons = new ArrayList<>();
    private final List<Button> levelButtons = new ArrayList<>();
    /**
     * -1 means no request is outstanding; otherwise it holds menu.resultVersion as it was when the
     * request was sent.
     */
    private int pendingVersion = -1;
    private int seenVersion;
    /**
     * Millisecond timestamp of the outstanding request, used by containerTick's five-second
     * timeout.
     */
    private long pendingSince;
    /**
     * Until this millisecond time the last action result replaces the network line and calibration
     * status.
     */
    private long resultUntil;

    public StarComputationEngineScreen(StarComputationEngineMenu menu, Inventory playerInventory,
            Component title, ScreenStyle style) {
        super(menu, playerInventory, title, style);
        // Seeded from the menu so a result that already existed when the screen opened is not
        // shown as fresh feedback in the first tick.
        seenVersion = menu.resultVersion;
    }

    @Override
    protected void init() {
        // A new OsqUi is built on every init, and configureRecipePage edits entries of its layout
        // in place right after, before any size is read from it.
        ui = new OsqUi("star_computation_engine");
        ui.visible = this::pageVisible;
        // Layout entries of kind "ctl" and "edge" are left out of the drawn layout; the screen's
        // own widgets take their boxes from control entries through findControl.
        ui.hide(entry -> "ctl".equals(entry.kind) || "edge".equals(entry.kind));
        configureRecipePage();
        // The image size is set before super.init so leftPos and topPos, which every widget below
        // is placed from, match the page's height; the recipes page is 27 px shorter.
        imageWidth = ui.layout.width;
        imageHeight = ui.layout.height - (recipesPage ? RECIPE_COMPACT : 0);
        super.init();
        ui.inventory(menu);
        // init runs again on each rebuildWidgets, so the lists are emptied before initControls
        // refills them; otherwise old buttons would stay in them and the row index math in
        // keyPressed and updateControls would address stale widgets.
        nodeButtons.clear();
        levelButtons.clear();
        // Each tab gets its label supplier, a predicate telling whether it is the current page,
        // and the action that switches pages.
        addScreenWidget(ui.tab("overview", leftPos, topPos, () -> tr("overview"),
                () -> !recipesPage && !upgradePage, () -> setPage(false)));
        addScreenWidget(ui.tab("upgrade", leftPos, topPos, () -> up("tab"),
                () -> upgradePage, this::setUpgradePage));
        addScreenWidget(ui.tab("recipes", leftPos, topPos, () -> tr("recipes"),
                () -> recipesPage, () -> setPage(true)));

        initControls();
        // Sets visibility and enablement immediately so the first frame does not show controls of
        // the wrong page.
        updateControls();
    }

    /**
     * Creates the page buttons, level buttons, node rows, scrollbar and progress bars; each
     * EngineButton takes its box from the layout control of the same id, and every server action
     * is wrapped in request.
     */
    private void initControls() {
        overclock = addScreenWidget(new EngineButton("overclock", this::overclockLabel,
                () -> request(menu::requestToggleOverclock)));
        overclock.setTooltip(Tooltip.create(tr("overclock_help")));

        unlock = addScreenWidget(new EngineButton("unlock", this::unlockLabel,
                () -> request(() -> menu.requestUnlock(selected().id()))));

        refresh = addScreenWidget(new EngineButton("refresh", () -> tr("refresh"),
                () -> request(menu::requestRefresh)));

        reclaim = addScreenWidget(new EngineButton("reclaim", this::reclaimLabel,
                () -> request(menu::requestReclaim)));
        reclaim.setTooltip(Tooltip.create(tr("reclaim_help")));

        // Only changes the local selection, so it does not go through request and stays usable
        // while a request is pending.
        prerequisites = addScreenWidget(new EngineButton("prerequisites",
                () -> tr("view_prerequisites"), this::selectPrerequisite));
        guide = addScreenWidget(new EngineButton("guide", () -> tr("guide"),
                () -> OsqGuide.open("star_computation_engine")));
        startUpgrade = addScreenWidget(new EngineButton("upgrade_start", this::startUpgradeLabel, () -> {
            // Checked again at click time because the button's active flag is only refreshed by
            // updateControls, and the state it depends on can change in between.
            if (upgradeState().canStart()) {
                request(() -> menu.requestStartUpgrade(selectedUpgradeLevel));
            }
        }));
        pauseUpgrade = addScreenWidget(new EngineButton("upgrade_pause", this::pauseUpgradeLabel, () -> {
            if (upgradeState().canPause()) {
                request(menu::requestPauseUpgrade);
            }
        }));
        upgradeRequirements = addScreenWidget(new UpgradeRequirements(
                ui.layout.findControl("up_requirements")));
        // One button per upgrade level from 1 to LEVEL_COUNT; target copies the loop value because
        // the lambdas capture it.
        for (int level = 1; level <= StarComputationUpgradeCatalog.LEVEL_COUNT; level++) {
            int target = level;
            Button button = ui.button("up_level." + level, leftPos, topPos,
                    () -> Component.literal("L" + target), () -> selectUpgradeLevel(target));
            ui.state(button, () -> selectedUpgradeLevel == target ? "active" : "normal");
            levelButtons.add(addScreenWidget(button));
        }

        // Five fixed rows whose contents follow researchScroll: row r shows node researchScroll +
        // r, and rows past the end of the list get an empty label.
        for (int row = 0; row < RESEARCH_ROWS; row++) {
            int slot = row;
            Button button = ui.button("node." + row, leftPos, topPos, () -> {
                return researchScroll + slot < menu.nodes().size()
                        ? nodeName(menu.node(researchScroll + slot)) : Component.empty();
            }, () -> selectNode(researchScroll + slot));
            // The row showing the selected node gets the "active" state; it is evaluated each time
            // the state is drawn, so it follows scrolling.
            ui.state(button, () -> selected().index() == researchScroll + slot ? "active" : "normal");
            nodeButtons.add(addScreenWidget(button));
        }
        // Created after the node buttons, since the scrollbar's constructor takes its position and
        // height from the first and last row buttons.
        researchScrollbar = addScreenWidget(new ResearchScrollbar());
        // Entropy progress toward the selected node's threshold, with the denominator held at 1 or
        // more; for example 500 entropy against a 2000 threshold gives 0.25.
        ui.progress(24, 211, () -> (double) menu.effectiveEntropy
                / Math.max(1L, menu.nodeThreshold(selected())));
        ui.progress(22, 232, () -> (double) menu.anchorCount / MAX_ANCHORS);
    }

    /**
     * On the recipes page, shrinks the "window" and "armillary" surfaces by RECIPE_COMPACT and
     * moves the inventory, network label, unlock, prerequisites and guide entries up by the same
     * amount, matching the shorter imageHeight set in init.
     */
    private void configureRecipePage() {
        if (!recipesPage) {
            return;
        }
        for (String id : List.of("window", "armillary")) {
            OsqLayout.Entry surface = ui.layout.find(id);
            surface.h -= RECIPE_COMPACT;
        }
        for (OsqLayout.Entry entry : ui.layout.draw) {
            if (entry.id != null && List.of("inv", "net", "unlock",
                    "prerequisites", "guide").contains(entry.id)) {
                entry.y -= RECIPE_COMPACT;
            }
        }
    }

    /**
     * Entries without an id are always drawn; ids starting with "ov_", "rc_" and "up_" belong to
     * the overview, recipes and upgrade pages; "net" is hidden only on the upgrade page and any
     * other id shows on every page.
     */
    private boolean pageVisible(OsqLayout.Entry entry) {
        if (entry.id == null) {
            return true;
        }
        if (entry.id.startsWith("ov_")) {
            return !recipesPage && !upgradePage;
        }
        if (entry.id.startsWith("rc_")) {
            return recipesPage;
        }
        if (entry.id.startsWith("up_")) {
            return upgradePage;
        }
        return !entry.id.equals("net") || !upgradePage;
    }

    private void setPage(boolean recipes) {
        // Does nothing when the requested page is already open; otherwise leaving the upgrade page
        // or changing recipesPage rebuilds everything, because init reads recipesPage for the
        // compaction and the window height.
        if (recipesPage == recipes && !upgradePage) {
            return;
        }
        recipesPage = recipes;
        upgradePage = false;
        rebuildWidgets();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (wirelessPanelOpen()) {
            return super.mouseScrolled(x, y, horizontal, vertical);
        }
        if (recipesPage && researchScrollbar != null && researchScrollbar.visible && vertical != 0.0) {
            double mx = logicalMouseX(x), my = logicalMouseY(y);
            // getFirst is the Java 21 List accessor; the node buttons always exist here because
            // initControls has run whenever the scrollbar is non-null.
            Button first = nodeButtons.getFirst();
            if (mx >= first.getX() && mx < researchScrollbar.getRight()
                    && my >= first.getY() && my < researchScrollbar.getBottom()) {
                scrollResearchTo(researchScroll + (vertical > 0.0 ? -1 : 1));
                return true;
            }
        }
        if (upgradePage && upgradeRequirements != null && upgradeRequirements.mouseScrolled(
                logicalMouseX(x), logicalMouseY(y), horizontal, vertical)) {
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        if (wirelessPanelOpen()) {
            return super.mouseDragged(x, y, button, dragX, dragY);
        }
        if (recipesPage && researchScrollbar != null && button == 0 && isDragging()
                && researchScrollbar.draggingScrollbar) {
            return researchScrollbar.mouseDragged(logicalMouseX(x), logicalMouseY(y), button,
                    logicalMouseX(x) - logicalMouseX(x - dragX),
                    logicalMouseY(y) - logicalMouseY(y - dragY));
        }
        if (upgradePage && upgradeRequirements != null && button == 0 && isDragging()
                && getFocused() == upgradeRequirements) {
            return upgradeRequirements.mouseDragged(logicalMouseX(x), logicalMouseY(y), button,
                    logicalMouseX(x) - logicalMouseX(x - dragX),
                    logicalMouseY(y) - logicalMouseY(y - dragY));
        }
        return super.mouseDragged(x, y, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // A release ends either scrollbar drag even when the pointer has left the widget, and
        // clears the screen's dragging flag so later drags are not sent to it.
        if (researchScrollbar != null && button == 0 && researchScrollbar.draggingScrollbar) {
            setDragging(false);
            return researchScrollbar.mouseReleased(logicalMouseX(x), logicalMouseY(y), button);
        }
        if (upgradeRequirements != null && button == 0 && upgradeRequirements.draggingScrollbar) {
            setDragging(false);
            return upgradeRequirements.mouseReleased(logicalMouseX(x), logicalMouseY(y), button);
        }
        return super.mouseReleased(x, y, button);
    }

    /**
     * Switching to the upgrade page chooses a default level only once: a running server task at
     * level 4 or above, otherwise the next ring while fewer than three are lit, otherwise the
     * level after the certified one. For example, with no task and one lit ring the default is 2;
     * with three lit rings and certified level 5 it is 6.
     */
    private void setUpgradePage() {
        if (upgradePage) {
            return;
        }
        recipesPage = false;
        upgradePage = true;
        if (selectedUpgradeLevel == 0) {
            selectedUpgradeLevel = menu.upgradeTarget >= 4 ? menu.upgradeTarget
                    : litRings() < 3 ? litRings() + 1
                    : Math.min(StarComputationUpgradeCatalog.LEVEL_COUNT, menu.certifiedLevel + 1);
        }
        rebuildWidgets();
    }

    private void selectUpgradeLevel(int level) {
        if (selectedUpgradeLevel == level) {
            return;
        }
        // The level is clamped to the catalog range, and the requirement list returns to the top
        // because its rows change with the level.
        selectedUpgradeLevel = Math.clamp(level, 1, StarComputationUpgradeCatalog.LEVEL_COUNT);
        upgradeScroll = 0.0;
        if (upgradeRequirements != null) {
            upgradeRequirements.viewport.scroll = 0.0;
        }
        updateControls();
    }

    /**
     * Out-of-range indices are ignored. Otherwise the list scrolls just enough to show the node:
     * with researchScroll 0, selecting index 7 sets it to 7 - 5 + 1 = 3, so rows 3 to 7 are shown.
     */
    private void selectNode(int index) {
        if (index < 0 || index >= menu.nodes().size()) {
            return;
        }
        selectedNode = index;
        selectedResearchId = menu.node(index).id();
        if (index < researchScroll) {
            researchScroll = index;
        }
        if (index >= researchScroll + RESEARCH_ROWS) {
            researchScroll = index - RESEARCH_ROWS + 1;
        }
        updateControls();
    }

    /**
     * Resolves the selection through its id first, so it follows its node when the synced list is
     * reordered; if the id is gone it falls back to index 0. The result is clamped, and its id is
     * stored again so a fallback becomes the new selection.
     */
    private StarResearchMenuNodes.Node selected() {
        if (selectedResearchId != null) {
            int current = menu.indexOf(selectedResearchId);
            selectedNode = current < 0 ? 0 : current;
        }
        selectedNode = Math.clamp(selectedNode, 0, menu.nodes().size() - 1);
        StarResearchMenuNodes.Node node = menu.node(selectedNode);
        selectedResearchId = node.id();
        return node;
    }

    /**
     * Clamps to the last offset that still fills all five rows; with 12 nodes the largest offset
     * is 7, and with five or fewer it is 0.
     */
    private void scrollResearchTo(int offset) {
        researchScroll = Math.clamp(offset, 0, Math.max(0, menu.nodes().size() - RESEARCH_ROWS));
        updateControls();
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (wirelessPanelOpen()) {
            return super.keyPressed(key, scancode, modifiers);
        }
        if (recipesPage && (getFocused() == researchScrollbar || nodeButtons.contains(getFocused()))) {
            int index = selected().index();
            switch (key) {
                case GLFW.GLFW_KEY_UP -> index--;
                case GLFW.GLFW_KEY_DOWN -> index++;
                case GLFW.GLFW_KEY_PAGE_UP -> index -= RESEARCH_ROWS;
                case GLFW.GLFW_KEY_PAGE_DOWN -> index += RESEARCH_ROWS;
                case GLFW.GLFW_KEY_HOME -> index = 0;
                case GLFW.GLFW_KEY_END -> index = menu.nodes().size() - 1;
                default -> { return super.keyPressed(key, scancode, modifiers); }
            }
            selectNode(Math.clamp(index, 0, menu.nodes().size() - 1));
            setFocused(nodeButtons.get(selectedNode - researchScroll));
            return true;
        }
        return super.keyPressed(key, scancode, modifiers);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(PREFIX + key, args);
    }

    private static Component up(String key, Object... args) {
        return tr("upgrade." + key, args);
    }

    private static Component nodeName(StarResearchMenuNodes.Node node) {
        return researchTitle(node.id(), node.title(), false);
    }

    private static Component nodeLabel(StarResearchMenuNodes.Node node) {
        return researchTitle(node.id(), node.title(), true);
    }

    /**
     * The short "node_short" key is used only in compact mode, and only when the title is this
     * mod's default key for the node's own path; any other title is translated as it is.
     */
    private static Component researchTitle(ResourceLocation id, String title, boolean compact) {
        return compact
                && id.getNamespace().equals("molecularmanipulator")
                && title.equals("gui.molecularmanipulator.star_computation.node." + id.getPath())
                ? tr("node_short." + id.getPath())
                : Component.translatable(title);
    }

    private static String number(long value) {
        return INTEGER.format(value);
    }

    /**
     * Colour tier from the benefit level: 3 or below is bronze, 4 to 6 violet, 7 and above gold.
     */
    private String tier() {
        return new String[] { "bronze", "violet", "gold" }[menu.benefitLevel <= 3 ? 0
                : menu.benefitLevel <= 6 ? 1 : 2];
    }

    /**
     * Lookup order: on the upgrade page, "accent" first tries the tiered upgrade accent; then the
     * tiered name; then the plain name. "ring_full" and "ring_locked" fall back to the accent and
     * hair colours, and any other missing name throws.
     */
    private int color(String name) {
        OsqLayout.Entry entry = upgradePage && name.equals("accent")
                ? ui.layout.find("color.upgrade_accent." + tier()) : null;
        if (entry == null) {
            entry = ui.layout.find("color." + name + "." + tier());
        }
        if (entry == null) {
            entry = ui.layout.find("color." + name);
        }
        if (entry != null) {
            return OsqLayout.argb(entry.color);
        }
        return switch (name) {
            case "ring_full" -> color("accent");
            case "ring_locked" -> color("hair");
            default -> throw new IllegalArgumentException("Missing OSQ colour color." + name);
        };
    }

    /**
     * In star orrery mode the synced lit-ring count is used, otherwise the benefit level; either
     * is clamped to 0..RINGS.
     */
    private int litRings() {
        return Math.clamp(menu.starOrrery ? menu.litRings : menu.benefitLevel, 0, StarOrreryLayout.RINGS);
    }

    /**
     * Maps entropy gained within the current level onto the current ring's slots. For example,
     * thresholds 1000 and 3000, entropy 2000 and 12 slots give done 1000 and 1000 * 12 / 2000 = 6
     * filled slots. Returns 0 in star orrery mode or when every ring is lit.
     */
    private int currentRingFill() {
        int level = litRings();
        if (menu.starOrrery || level >= StarOrreryLayout.RINGS) {
            return 0;
        }
        long from = menu.levelThreshold(level);
        long to = menu.levelThreshold(level + 1);
        long done = Math.clamp(menu.effectiveEntropy - from, 0L, to - from);
        return (int) (done * StarOrreryLayout.slotCount(level) / Math.max(1L, to - from));
    }

    private boolean waiting() {
        return pendingVersion >= 0;
    }

    /**
     * Only one request is in flight at a time; the recorded version is compared in containerTick
     * to detect the server's answer, and updateControls runs at once so buttons show the waiting
     * state.
     */
    private void request(Runnable action) {
        if (waiting()) { return; }
        pendingVersion = menu.resultVersion;
        pendingSince = Util.getMillis();
        action.run();
        updateControls();
    }

    private void updateControls() {
        // The widgets are null until initControls has run, and the method is also reached from
        // containerTick.
        if (overclock == null) { return; }
        // Normalises the selection before any control reads it.
        selected();
        researchScroll = Math.clamp(researchScroll, 0,
                Math.max(0, menu.nodes().size() - RESEARCH_ROWS));
        boolean overviewPage = !recipesPage && !upgradePage;
        overclock.visible = overviewPage;
        overclock.active = !waiting() && menu.canToggleOverclock();
        refresh.visible = overviewPage;
        refresh.active = !waiting() && menu.canConfigure;
        reclaim.visible = overviewPage;
        reclaim.active = !waiting() && menu.canConfigure;
        unlock.visible = recipesPage;
        unlock.active = !waiting() && menu.canUnlock(selected());
        prerequisites.visible = recipesPage;
        // Enabled when at least one prerequisite is present in the menu's node list, which is the
        // set selectPrerequisite can jump to.
        prerequisites.active = selected().prerequisites().stream()
                .anyMatch(parent -> menu.indexOf(parent.id()) >= 0);
        prerequisites.setTooltip(Tooltip.create(nodeTooltip(selected())));
        guide.visible = !upgradePage;
        UpgradeUiState state = upgradeState();
        // Start is hidden for automatic levels and already certified levels; pause shows whenever
        // the server has a task at level 4 or above, whatever level is selected.
        startUpgrade.visible = upgradePage && !state.automatic() && !state.certified();
        startUpgrade.active = state.canStart();
        startUpgrade.setTooltip(Tooltip.create(upgradeActionTooltip()));
        pauseUpgrade.visible = upgradePage && state.serverTarget() >= 4;
        pauseUpgrade.active = state.canPause();
        pauseUpgrade.setTooltip(Tooltip.create(up("pause_help", state.serverTarget())));
        upgradeRequirements.visible = upgradePage;
        if (upgradePage) {
            upgradeRequirements.syncRows();
        }
        // Level button i is level i + 1; its tooltip shows the threshold and levelState, followed
        // by the preview hint.
        for (int i = 0; i < levelButtons.size(); i++) {
            int level = i + 1;
            Button button = levelButtons.get(i);
            button.visible = upgradePage;
            button.setTooltip(Tooltip.create(up("level_tooltip", level,
                    number(menu.levelThreshold(level)), levelState(level))
                    .copy().append("\n").append(up("preview_help"))));
        }
        // Row visibility follows the scrolled index, so rows past the end of the list are hidden
        // and inactive.
        for (int row = 0; row < nodeButtons.size(); row++) {
            int index = researchScroll + row;
            Button button = nodeButtons.get(row);
            button.visible = recipesPage && index < menu.nodes().size();
            button.active = button.visible;
            if (button.visible) {
                button.setTooltip(Tooltip.create(nodeTooltip(menu.node(index))));
            }
        }
        // The scrollbar only appears when there are more nodes than rows.
        researchScrollbar.visible = recipesPage && menu.nodes().size() > RESEARCH_ROWS;
    }

    @Override
    public void containerTick() {
        // A changed result version means the server answered: the pending request is cleared and
        // its result is shown for six seconds. A request with no answer after five seconds is
        // dropped so the buttons work again.
        super.containerTick();
        if (seenVersion != menu.resultVersion) {
            seenVersion = menu.resultVersion;
            pendingVersion = -1;
            resultUntil = Util.getMillis() + 6000L;
        }
        if (waiting() && Util.getMillis() - pendingSince > 5000L) {
            pendingVersion = -1;
        }
        updateControls();
    }

    /**
     * Jumps to the first listed prerequisite that is present and still locked; if all present ones
     * are unlocked it selects the first present one. Prerequisites missing from the menu are
     * skipped.
     */
    private void selectPrerequisite() {
        int first = -1;
        for (StarResearchMenuNodes.Prerequisite parent : selected().prerequisites()) {
            int index = menu.indexOf(parent.id());
            if (index < 0) { continue; }
            if (first < 0) { first = index; }
            if (!parent.unlocked()) {
                selectNode(index);
                return;
            }
        }
        if (first >= 0) { selectNode(first); }
    }

    private Component overclockLabel() {
        if (waiting()) { return tr("waiting"); }
        return tr(menu.overclocked ? "overclock_on" : "overclock_off");
    }

    private Component reclaimLabel() {
        if (waiting()) { return tr("waiting"); }
        return tr(menu.reclaimArmed ? "reclaim_confirm" : "reclaim");
    }

    /**
     * A specific unlock status from the menu replaces the price label; "ALREADY_UNLOCKED" gets its
     * own permanent-unlock key, any other status uses its lower-cased result key.
     */
    private Component unlockLabel() {
        if (waiting()) { return tr("waiting"); }
        StarResearchMenuNodes.Node node = selected();
        StarComputationEngineMenu.ActionResult status = menu.unlockStatus(node);
        if (status == StarComputationEngineMenu.ActionResult.ALREADY_UNLOCKED) {
            return tr("unlocked_permanent");
        }
        if (status != StarComputationEngineMenu.ActionResult.NONE) {
            return tr("result." + status.name().toLowerCase(Locale.ROOT));
        }
        return tr("pay_unlock", number(node.informationCost()));
    }

    private Component nodeState(StarResearchMenuNodes.Node node) {
        return tr(node.unlocked() ? "unlocked"
                : menu.canUnlock(node) ? "available" : "locked");
    }

    @Override
    public void drawBG(GuiGraphics g, int x, int y, int mouseX, int mouseY, float partial) {
        if (ui == null) { return; }
        ui.background(g, font, x, y);
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        if (!recipesPage && !upgradePage) {
            g.drawManaged(() -> {
                drawRings(g);
                drawLevel(g);
                drawBenefitIcons(g);
            });
        }
        g.pose().popPose();
    }

    private static void fill(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + h, color);
    }

    @Override
    public void drawFG(GuiGraphics g, int offsetX, int offsetY, int mouseX, int mouseY) {
        if (ui == null) { return; }
        ui.foreground(g, font);
        text(g, Component.translatable("block.molecularmanipulator.star_computation_engine_core"),
                12, 23, 202, 13, "ink", "left");
        if (upgradePage) {
            drawUpgrade(g);
            return;
        }
        if (recipesPage) { drawRecipes(g); } else { drawOverview(g); }
        boolean feedback = waiting() || (Util.getMillis() < resultUntil
                && menu.actionResult != StarComputationEngineMenu.ActionResult.NONE);
        int networkOffset = recipesPage ? RECIPE_COMPACT : 0;
        if (!feedback) {
            centeredText(g, tr(menu.networkOnline ? "network_online" : "network_offline"),
                    RECIPE_X, 258 - networkOffset, 82, 7.5F,
                    menu.networkOnline ? "ink2" : "muted", "left");
            if (!recipesPage) {
                centeredText(g, tr("consumption", number(menu.infoConsumption)),
                        299, 258, 84, 7.5F, "muted", "right");
            }
        }
        centeredText(g, tr("balance", number(menu.infoBalance)), RECIPE_X,
                271 - networkOffset, 170, 7.5F, "ink2", "left");
        if (waiting()) {
            centeredText(g, tr("waiting"), RECIPE_X, 258 - networkOffset, 170, 7.5F, "muted", "left");
        } else if (feedback) {
            Component result = actionFeedback();
            // The result is prefixed with its node's label only when the reported node index lies
            // inside the current list.
            if (menu.resultNode >= 0 && menu.resultNode < menu.nodes().size()) {
                result = tr("node_result", nodeLabel(menu.node(menu.resultNode)), result);
            }
            // These results count as successes and are tinted "accent"; every other result is
            // tinted "warning".
            boolean success = switch (menu.actionResult) {
                case UNLOCKED, ALREADY_UNLOCKED, OVERCLOCK_ENABLED, OVERCLOCK_DISABLED,
                        STRUCTURE_REFRESHED -> true;
                default -> false;
            };
            centeredText(g, result, RECIPE_X, 258 - networkOffset, 170, 7.5F,
                    success ? "accent" : "warning", "left");
        }
    }

    private StarComputationUpgradeCatalog upgradeCatalog() {
        return menu.upgrades;
    }

    private StarComputationUpgradeCatalog.Entry selectedUpgrade() {
        return upgradeCatalog().entry(Math.clamp(selectedUpgradeLevel, 1, StarComputationUpgradeCatalog.LEVEL_COUNT));
    }

    /**
     * Packs the menu fields and the selected catalog entry into one snapshot; "online" is also
     * true when the entry needs no energy, since the network only matters for paid levels.
     */
    private UpgradeUiState upgradeState() {
        StarComputationUpgradeCatalog.Entry entry = selectedUpgrade();
        return new UpgradeUiState(entry.level(), menu.certifiedLevel, menu.upgradeTarget,
                menu.upgradeRunning, menu.formed, menu.networkOnline || entry.energy() == 0,
                litRings(),
                menu.canConfigure, waiting(), entry.configured(), entry.conditionsMet(),
                menu.upgradeStatus, entry.autoBuild());
    }

    /**
     * Upgrade rules as pure functions of a snapshot: levels 1 to 3 are tracked by lit rings,
     * levels 4 and above by the server's certified level. The shorter constructor sets autoBuild
     * to false.
     */
    record UpgradeUiState(int selectedLevel, int certifiedLevel, int serverTarget, boolean running,
            boolean formed, boolean online, int rings, boolean permitted, boolean waiting,
            boolean configured, boolean conditionsMet, String status, boolean autoBuild) {
        UpgradeUiState(int selectedLevel, int certifiedLevel, int serverTarget, boolean running,
                boolean formed, boolean online, int rings, boolean permitted, boolean waiting,
                boolean configured, boolean conditionsMet, String status) {
            this(selectedLevel, certifiedLevel, serverTarget, running, formed, online, rings,
                    permitted, waiting, configured, conditionsMet, status, false);
        }

        /**
         * Levels 1 to 3 without auto-build cannot be started and follow the rings.
         */
        boolean automatic() { return selectedLevel <= 3 && !autoBuild; }

        boolean certified() {
            return selectedLevel <= 3 ? autoBuild && rings >= selectedLevel
                    : selectedLevel <= certifiedLevel;
        }

        /**
         * A level more than one step past the current progress is only a preview; with certified
         * level 4, level 6 is a preview and level 5 is next.
         */
        boolean preview() {
            return selectedLevel <= 3 ? autoBuild && selectedLevel > rings + 1
                    : selectedLevel > certifiedLevel + 1;
        }

        boolean restoring() {
            return "restoring".equals(status) || "migration".equals(status);
        }

        /**
         * Start needs the level to be exactly next, no other server task, no running or restoring
         * upgrade, permission, no pending request, a formed and online structure, enough rings
         * unless auto-building, a configured entry and met conditions. Example: certified 4,
         * selected 5, target 0, all flags true gives true.
         */
        boolean canStart() {
            boolean next = selectedLevel <= 3
                    ? autoBuild && rings >= selectedLevel - 1 && rings < selectedLevel
                    : selectedLevel == certifiedLevel + 1;
            return !automatic() && !certified() && !preview() && next
                    && (serverTarget == 0 || serverTarget == selectedLevel)
                    && !running && !restoring() && permitted && !waiting && formed && online
                    && (autoBuild || rings >= selectedLevel) && configured && conditionsMet;
        }

        /**
         * Pause only applies to a running server task at a level from 4 to LEVEL_COUNT.
         */
        boolean canPause() {
            return permitted && !waiting && running
                    && serverTarget >= 4 && serverTarget <= StarComputationUpgradeCatalog.LEVEL_COUNT;
        }
    }

    /**
     * Short status for a level button, using the same ring and certification split as
     * UpgradeUiState; for levels 4 and above, a level equal to the server task reads as "task".
     */
    private Component levelState(int level) {
        if (level <= 3) {
            if (!upgradeCatalog().entry(level).autoBuild()) { return up("automatic_short"); }
            if (litRings() >= level) { return up("certified_short"); }
            return up(level == litRings() + 1 ? "next_short" : "preview_short");
        }
        if (level <= menu.certifiedLevel) { return up("certified_short"); }
        if (level == menu.upgradeTarget) { return up("task_short"); }
        return up(level == menu.certifiedLevel + 1 ? "next_short" : "preview_short");
    }

    /**
     * Keeps only statuses that have translation keys; anything else, including null
     * (String.valueOf gives "null"), becomes "idle".
     */
    private static String knownUpgradeStatus(String status) {
        return switch (String.valueOf(status)) {
            case "idle", "running", "paused", "structure", "offline", "conditions",
                    "rule_missing", "energy", "restoring", "complete", "migration",
                    "anchor_materials", "anchor_space", "anchor_chunks",
                    "anchor_permission", "anchor_failed" -> status;
            default -> "idle";
        };
    }

    /**
     * Picks the status in priority order: restoring, automatic, certified (repair when the
     * structure no longer has the rings), preview, another task, running, then the first blocking
     * reason. An auto-build level whose unmet condition is an anchor status shows that status.
     */
    private Component selectedUpgradeStatus() {
        UpgradeUiState state = upgradeState();
        if (state.restoring()) {
            return up("status." + knownUpgradeStatus(state.status()));
        }
        if (state.automatic()) { return up("status.automatic"); }
        if (state.certified()) {
            return up(menu.formed && litRings() >= state.selectedLevel()
                    ? "status.certified" : "status.repair");
        }
        if (state.preview()) {
            return up("status.preview", state.selectedLevel() <= 3
                    ? Math.min(3, litRings() + 1)
                    : Math.min(StarComputationUpgradeCatalog.LEVEL_COUNT, menu.certifiedLevel + 1));
        }
        if (state.serverTarget() != 0 && state.serverTarget() != state.selectedLevel()) {
            return up("status.another_task", state.serverTarget());
        }
        if (state.running()) { return up("status." + knownUpgradeStatus(state.status())); }
        if (!state.permitted()) { return up("status.permission"); }
        if (!state.configured()) { return up("status.rule_missing"); }
        if (!state.formed() || (!state.autoBuild() && state.rings() < state.selectedLevel())) {
            return up("status.structure");
        }
        if (!state.online()) { return up("status.offline"); }
        if (!state.conditionsMet()) {
            if (state.autoBuild()
                    && knownUpgradeStatus(state.status()).startsWith("anchor_")) {
                return up("status." + knownUpgradeStatus(state.status()));
            }
            return up("status.conditions");
        }
        return up(state.serverTarget() == state.selectedLevel() ? "status.paused" : "status.idle");
    }

    /**
     * Auto-build levels needing no energy read "build" for levels 1 to 3 and "upgrade" above; a
     * level that is the server's paused task reads "resume".
     */
    private Component startUpgradeLabel() {
        if (waiting()) { return tr("waiting"); }
        UpgradeUiState state = upgradeState();
        if (state.preview()) { return up("preview_button", state.selectedLevel()); }
        if (state.running() && state.serverTarget() == state.selectedLevel()) {
            return up("running_button", state.selectedLevel());
        }
        if (state.autoBuild() && selectedUpgrade().energy() == 0) {
            return up(state.selectedLevel() <= 3 ? "build" : "upgrade", state.selectedLevel());
        }
        return up(state.serverTarget() == state.selectedLevel() ? "resume" : "start",
                state.selectedLevel());
    }

    private Component pauseUpgradeLabel() {
        return waiting() ? tr("waiting") : up("pause", menu.upgradeTarget);
    }

    private Component upgradeActionTooltip() {
        StarComputationUpgradeCatalog.Entry entry = selectedUpgrade();
        MutableComponent tooltip = selectedUpgradeStatus().copy();
        if (entry.autoBuild()) {
            tooltip.append("\n").append(up("auto_build_help"));
        }
        if (entry.energy() > 0) {
            tooltip.append("\n").append(up("cost_help",
                    energy(entry.energy()), energy(entry.aePerTick()))).append("\n")
                    .append(up("action_help"));
        } else {
            tooltip.append("\n").append(up("no_energy"));
        }
        return tooltip;
    }

    /**
     * Results whose enum name starts with "UPGRADE_" show the current upgrade status instead of a
     * result key.
     */
    private Component actionFeedback() {
        return menu.actionResult.name().startsWith("UPGRADE_")
                ? up("status." + knownUpgradeStatus(menu.upgradeStatus))
                : tr("result." + menu.actionResult.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Non-finite values print "0"; whole values use grouped integers, for example 1234567.0 gives
     * "1,234,567"; fractions print in full without an exponent, so 2.50 gives "2.5".
     */
    private static String energy(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        return value == Math.floor(value) ? INTEGER.format(value)
                : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Values of 1e12 or more and non-zero values below 0.001 use three significant digits, for
     * example 1.5e12 gives "1.50e+12"; zero and everything else uses energy.
     */
    private static String shortEnergy(double value) {
        double magnitude = Math.abs(value);
        return magnitude >= 1e12 || magnitude > 0 && magnitude < 1e-3
                ? String.format(Locale.ROOT, "%.3g", value) : energy(value);
    }

    /**
     * Draws the route, the benefit comparison and the target panel for the selected level; the
     * route bar has one 14 px segment per level, 19 px apart, lit by rings for levels 1 to 3 and
     * by certification above.
     */
    private void drawUpgrade(GuiGraphics g) {
        int level = selectedUpgrade().level();
        label(g, up("route"), 17, 45, 104, "ink");
        small(g, Component.literal("L" + menu.benefitLevel + " → L" + level),
                123, 45, 66, "accent", "right");
        for (int i = 1; i <= StarComputationUpgradeCatalog.LEVEL_COUNT; i++) {
            boolean achieved = i <= 3 ? litRings() >= i : menu.certifiedLevel >= i;
            fill(g, 19 + (i - 1) * 19, 82, 14, 2, color(achieved ? "accent" : "hair"));
        }
        centeredText(g, up("route_help"), 17, 94, 172, 7.5F, "ink2", "left");
        centeredText(g, up("levels", menu.benefitLevel, menu.certifiedLevel), 17, 106, 172,
                7.5F, "ink2", "left");

        fill(g, 17, 115, 172, 1, color("hair"));
        centeredText(g, up("benefits"), 17, 126, 102, 7.5F, "ink", "left");
        centeredText(g, Component.literal("L" + menu.benefitLevel + " → L" + level),
                122, 126, 67, 7.5F, "accent", "right");
        // The current level is clamped to 0..9 before building benefits, while the target uses the
        // selected catalog level directly.
        StarComputationBenefits current = new StarComputationBenefits(
                Math.clamp(menu.benefitLevel, 0, 9), false);
        StarComputationBenefits target = new StarComputationBenefits(level, false);
        for (int row = 0; row < 4; row++) {
            int center = 140 + row * 23;
            centeredText(g, tr(BENEFIT_KEYS[row]), 17, center, 172, 7.5F, "ink2", "left");
            centeredText(g, benefitValue(current, row), 17, center + 10, 73, 7.5F,
                    "ink2", "left");
            centeredText(g, Component.literal("→"), 91, center + 10, 12, 7.5F, "muted", "center");
            centeredText(g, benefitValue(target, row), 105, center + 10, 84, 7.5F,
                    "accent", "right");
        }
        centeredText(g, up("benefits_note"), 17, 234, 172, 7.5F, "ink2", "left");

        centeredText(g, up("target_power"), RECIPE_X, 45, 133, 7.5F, "ink2", "left");
        centeredText(g, Component.literal(number(menu.levelThreshold(level))),
                RECIPE_X, 65, 130, 17, "ink", "left");
        fill(g, 352, 51, 31, 25, color("accent_fill"));
        centeredText(g, Component.literal("L" + level), 353, 63, 30, 13, "inverse", "center");
        centeredText(g, levelState(level), RECIPE_X, 83, 170, 7.5F, "accent", "left");
        centeredText(g, up(upgradeState().certified() ? "requirements_reference" : "requirements"),
                RECIPE_X, 108, 103, 7.5F, "ink", "left");
        centeredText(g, upgradeRequirements.rangeLabel(), 316, 108, 67, 7.5F,
                "ink2", "right");
        centeredText(g, up("hover_help"), RECIPE_X, 233, 170, 6.5F, "ink2", "left");

        drawCalibration(g);
    }

    private static final String[] BENEFIT_KEYS = {"assembler_parallel", "cpu_parallel",
            "cpu_storage", "fabrication_speed"};

    /**
     * Row 0 is assembler parallelism, 1 CPU parallelism (shown as batch dispatch from level 7), 2
     * storage, 3 speed multiplier; the order matches BENEFIT_KEYS.
     */
    private static Component benefitValue(StarComputationBenefits benefit, int row) {
        return switch (row) {
            case 0 -> amount(benefit.assemblerParallel());
            case 1 -> benefit.level() >= 7 ? tr("batch_dispatch")
                    : amount(benefit.cpuParallel());
            case 2 -> storage(benefit.storageBytes());
            case 3 -> Component.literal("×" + benefit.speedMultiplier());
            default -> throw new IllegalArgumentException("Invalid benefit row " + row);
        };
    }

    /**
     * A running server task at level 4 or above takes over the calibration panel, whatever level
     * is selected.
     */
    private int calibrationLevel() {
        return menu.upgradeTarget >= 4 ? menu.upgradeTarget : selectedUpgrade().level();
    }

    private void drawCalibration(GuiGraphics g) {
        int task = calibrationLevel();
        StarComputationUpgradeCatalog.Entry entry = upgradeCatalog().entry(task);
        boolean activeTask = menu.upgradeTarget == task;
        // Automatic, building and certified pick the panel title; certified is never true for the
        // level the server is currently working on.
        boolean automatic = !activeTask && task <= 3 && !entry.autoBuild();
        boolean building = entry.autoBuild() && entry.energy() == 0;
        boolean certified = !activeTask && (task <= 3 ? litRings() >= task
                : task <= menu.certifiedLevel);
        double paid = activeTask ? Math.max(0.0, menu.upgradeEnergy) : 0.0;
        centeredText(g, up(certified ? "certified_title"
                : building ? "construction" : automatic ? "automatic_title" : "calibration", task),
                RECIPE_X, 257, 100, 7.5F, "ink", "left");
        if (!building) {
            centeredText(g, up("actual_rate", shortEnergy(activeTask ? menu.upgradeRate : 0.0)),
                    315, 257, 68, 7.5F, "ink2", "right");
        }
        fill(g, RECIPE_X, 267, 170, 3, color("hair"));
        // Certified levels show a full bar; otherwise paid over required energy. For example 250
        // paid of 1000 is 0.25, which fills round(42.5) = 43 of 170 px.
        double progress = certified ? 1.0
                : entry.energy() > 0 ? Math.clamp(paid / entry.energy(), 0.0, 1.0) : 0.0;
        fill(g, RECIPE_X, 267, (int) Math.round(170.0 * progress), 3, color("accent"));
        centeredText(g, certified ? up("no_repayment")
                : entry.energy() == 0 ? up("no_energy")
                : up("energy_progress", shortEnergy(paid),
                        shortEnergy(entry.energy())),
                RECIPE_X, 280, 170, 7.5F, "ink2", "left");
        boolean feedback = Util.getMillis() < resultUntil
                && menu.actionResult != StarComputationEngineMenu.ActionResult.NONE;
        // The active task shows the server's raw status; otherwise the derived status shows, and
        // waiting or fresh feedback replaces either.
        Component status = activeTask
                ? up("status." + knownUpgradeStatus(menu.upgradeStatus))
                : selectedUpgradeStatus();
        if (waiting()) {
            status = tr("waiting");
        } else if (feedback) {
            status = actionFeedback();
        }
        centeredText(g, status, RECIPE_X, 296, 170, 7.5F, "ink", "left");
    }

    /**
     * Builds the requirement list: depth-0 rows for the core, physical rings when not
     * auto-building, network when energy is needed, the previous level where it applies, then the
     * catalog's own rows for the level.
     */
    private List<StarComputationUpgradeCatalog.Row> upgradeRows() {
        int level = selectedUpgrade().level();
        ArrayList<StarComputationUpgradeCatalog.Row> rows = new ArrayList<>();
        rows.add(new StarComputationUpgradeCatalog.Row(0, menu.formed, up("row.core"),
                List.of(up("core", tr(menu.formed ? "formed" : "incomplete")), up("help.core"))));
        StarComputationUpgradeCatalog.Entry entry = selectedUpgrade();
        if (!entry.autoBuild()) {
            rows.add(new StarComputationUpgradeCatalog.Row(0, litRings() >= level,
                    up("row.physical", level), List.of(up("physical", litRings(), level),
                    up("help.physical"))));
        }
        if (entry.energy() > 0) {
            rows.add(new StarComputationUpgradeCatalog.Row(0, menu.networkOnline, up("row.network"),
                    List.of(up("network", tr(menu.networkOnline ? "network_online" : "network_offline")),
                            up("help.network"))));
        }
        if (level > 1 && level <= 3 && entry.autoBuild() && litRings() < level) {
            rows.add(new StarComputationUpgradeCatalog.Row(0, litRings() >= level - 1,
                    up("row.previous", level - 1), List.of(up("help.previous"))));
        }
        if (level >= 4) {
            if (level <= menu.certifiedLevel) {
                rows.add(new StarComputationUpgradeCatalog.Row(0, true,
                        up("row.certification_kept"), List.of(up("certification_kept"))));
            } else {
                rows.add(new StarComputationUpgradeCatalog.Row(0, menu.certifiedLevel >= level - 1,
                        up("row.previous", level - 1), List.of(up("previous",
                        menu.certifiedLevel, level - 1), up("help.previous"))));
            }
        }
        rows.addAll(selectedUpgrade().rows());
        return rows;
    }

    /**
     * Takes window-relative coordinates. The requirements widget is tested first with screen
     * coordinates, then fixed regions: benefit rows are 23 px tall from y 133, capped at row 3, so
     * y 180 gives (180 - 133) / 23 = 2, the storage row.
     */
    private List<Component> upgradeTooltip(double x, double y) {
        if (upgradeRequirements.isMouseOver(leftPos + x, topPos + y)) {
            return upgradeRequirements.tooltipAt(leftPos + x, topPos + y);
        }
        if (x >= 17 && x < 190 && y >= 133 && y < 228) {
            int row = Math.min(3, (int) ((y - 133) / 23.0));
            StarComputationBenefits current = new StarComputationBenefits(
                    Math.clamp(menu.benefitLevel, 0, 9), false);
            StarComputationBenefits target = new StarComputationBenefits(
                    selectedUpgrade().level(), false);
            return List.of(tr(BENEFIT_KEYS[row]), up("benefit_compare",
                    menu.benefitLevel, benefitValue(current, row), target.level(),
                    benefitValue(target, row)), up("benefits_help"));
        }
        if (x >= 17 && x < 190 && y >= 86 && y < 116) {
            return List.of(up("route_help_full"), up("levels_full",
                    menu.benefitLevel, menu.certifiedLevel, litRings()));
        }
        if (x >= 17 && x < 190 && y >= 228 && y < 242) {
            return List.of(up("benefits_help"));
        }
        if (x >= 204 && x < 392 && y >= 32 && y < 94) {
            return List.of(up("target_help", selectedUpgrade().level(),
                    number(menu.levelThreshold(selectedUpgrade().level()))),
                    up("levels_full", menu.benefitLevel,
                            menu.certifiedLevel, litRings()));
        }
        if (x >= 204 && x < 392 && y >= 246 && y < 306) {
            int task = calibrationLevel();
            StarComputationUpgradeCatalog.Entry entry = upgradeCatalog().entry(task);
            if (entry.autoBuild() && entry.energy() == 0) {
                return List.of(up("construction", task), up("no_energy"),
                        up("auto_build_help"), selectedUpgradeStatus());
            }
            // The energy values come from the menu only when the server task is this level;
            // otherwise paid and rate show zero.
            return List.of(up("calibration", task), up("energy_progress",
                    energy(menu.upgradeTarget == task ? menu.upgradeEnergy : 0.0),
                    energy(entry.energy())), up("rate_help",
                    energy(menu.upgradeTarget == task ? menu.upgradeRate : 0.0),
                    energy(entry.aePerTick())), menu.upgradeTarget >= 4
                    ? up("status." + knownUpgradeStatus(menu.upgradeStatus))
                    : selectedUpgradeStatus(), up("retained_help"));
        }
        return List.of();
    }

    /**
     * Left column shows orrery rings and anchor counts, right column shows entropy, level progress
     * and the current benefits with their base values for comparison.
     */
    private void drawOverview(GuiGraphics g) {
        label(g, tr("star_orrery"), 17, 45, 110, "ink2");
        if (menu.formed) {
            small(g, tr("tier." + tier()), 119, 45, 75, "accent", "right");
        } else {
            small(g, tr("incomplete"), 17, 68, 172, "warning");
        }
        small(g, tr("star_orrery_hint", litRings(), number(menu.anchorCount)),
                17, 56, 172, "muted");
        drawRingList(g);
        centeredText(g, tr("effective_anchors"), 22, 200, 65, 7.5F, "stat_muted", "left");
        centeredText(g, Component.literal(number(menu.anchorCount)), 22, 218, 53,
                26, "inverse", "left");
        centeredText(g, tr("blocks"), 77, 218, 12, 7.5F, "stat_muted", "left");
        int[] anchors = { menu.anchorsReference, menu.anchorsQuantum, menu.anchorsTerminal };
        String[] tiers = { "reference", "quantum", "terminal" };
        for (int t = 0; t < tiers.length; t++) {
            centeredText(g, tr("anchor_" + tiers[t]), 96, 208 + t * 12, 70, 7.5F, "ink2", "left");
            centeredText(g, Component.literal(number(anchors[t])), 140, 208 + t * 12, 51, 9,
                    "accent", "right");
        }

        StarComputationBenefits benefit = menu.benefits();
        label(g, tr("effective_entropy"), RECIPE_X, 46, 110, "feature_muted");
        text(g, Component.literal(number(menu.effectiveEntropy)), 212, 71, 129, 26,
                "feature_ink", "left");
        text(g, Component.literal("L" + benefit.level()), 353, 62, 30, 16,
                "inverse", "center");
        small(g, tr(benefit.level() == 9 ? "maximum_level" : "current_level", benefit.level()),
                RECIPE_X, 83, 167, "feature_muted");
        // The next level is capped at 9, and at 9 the label reads as maximum.
        int next = Math.min(9, benefit.level() + 1);
        small(g, tr(benefit.level() == 9 ? "maximum_level" : "next_level", next),
                RECIPE_X, 103, 73, "feature_muted");
        small(g, Component.literal(number(menu.effectiveEntropy) + " / "
                + number(menu.levelThreshold(next))), 286, 103, 97, "feature_ink", "right");

        label(g, tr("network_benefits"), RECIPE_X, 132, 106, "ink");
        small(g, tr(benefit.infinite() ? "infinite_overclock"
                : benefit.overclocked() ? "overclock_double" : "base_benefits"),
                318, 132, 65, "accent", "right");
        // Benefits at the same level without overclock, used as the base values in the detail
        // lines.
        StarComputationBenefits base = new StarComputationBenefits(benefit.level(), false);
        benefitRow(g, 0, "assembler_parallel", amount(benefit.assemblerParallel()),
                tr("assembler_detail", tr(benefit.level() >= 7
                        ? "virtual_parallel" : "physical_parallel"),
                        OsqUi.compact(base.assemblerParallel())));
        benefitRow(g, 1, "cpu_parallel", benefitValue(benefit, 1), benefit.level() >= 7
                ? tr("capacity_detail") : tr("cpu_detail", OsqUi.compact(base.cpuParallel())));
        benefitRow(g, 2, "cpu_storage", storage(benefit.storageBytes()),
                tr("storage_detail", storage(base.storageBytes())));
        benefitRow(g, 3, "fabrication_speed", benefit.infinite() ? tr("one_tick")
                : Component.literal("×" + benefit.speedMultiplier()),
                tr("duration_detail", processingTime(benefit)));
        centeredText(g, tr("research_parallel_only"), 232, 236.5F, 151, 7.5F,
                "muted", "left");
    }

    private void drawRingList(GuiGraphics g) {
        int lit = litRings();
        for (int ring = 0; ring < StarOrreryLayout.RINGS; ring++) {
            // Ring 0 is the lowest line and each further ring sits 12 px higher; only rings below
            // the lit count show full, and the current one shows its fill, except in star orrery
            // mode.
            int center = RING_CENTER_Y + (4 - ring) * 12;
            int slots = StarOrreryLayout.slotCount(ring);
            boolean full = ring < lit;
            boolean current = !menu.starOrrery && ring == lit;
            centeredText(g, tr("ring", ring + 1), 126, center, 30, 7.5F,
                    full || current ? "ink2" : "muted", "left");
            centeredText(g, full ? Component.literal(slots + "/" + slots)
                    : current ? Component.literal(currentRingFill() + "/" + slots)
                    : tr("ring_locked"),
                    150, center, 41, 7.5F, full ? "ink" : current ? "accent" : "muted",
                    "right");
        }
    }

    private void benefitRow(GuiGraphics g, int row, String title, Component value,
            Component detail) {
        // Centre y of a benefit row's title line; row 2 gives 135 + 50 + 6.5 = 191.5, and its
        // detail line sits 10 px lower.
        float center = BENEFIT_TOP + row * BENEFIT_PITCH + 6.5F;
        centeredText(g, tr(title), 232, center, 84, 7.5F, "ink2", "left");
        centeredText(g, value, 313, center, 70, 9, "accent", "right");
        centeredText(g, detail, 232, center + 10, 151, 7.5F, "muted", "left");
    }

    private static Component amount(long value) {
        // Long.MAX_VALUE is the marker for an unlimited amount.
        return value == Long.MAX_VALUE ? tr("infinite") : Component.literal(number(value));
    }

    /**
     * Divides by 1024 until below 1024 or at TiB; 1,048,576 bytes gives "1 MiB" and 1,572,864
     * bytes gives "1.50 MiB", because decimal prints fractions with two places.
     */
    private static Component storage(long bytes) {
        if (bytes == Long.MAX_VALUE) { return tr("infinite"); }
        String[] units = { "B", "KiB", "MiB", "GiB", "TiB" };
        double value = bytes;
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        return Component.literal(String.format(Locale.ROOT, "%s %s", decimal(value), units[unit]));
    }

    private static String decimal(double value) {
        return value == Math.floor(value) ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.2f", value);
    }

    private static Component processingTime(StarComputationBenefits benefit) {
        // Converts ticks to seconds at 20 ticks per second; 100 ticks gives "5 s", 30 gives "1.50
        // s", and exactly one tick has its own label.
        int ticks = benefit.processingTicks(400);
        return ticks == 1 ? tr("one_tick") : Component.literal(decimal(ticks / 20.0) + " s");
    }

    private void drawLevel(GuiGraphics g) {
        fill(g, 352, 43, 31, 25, color("accent_fill"));
        int level = menu.benefitLevel;
        // Nine segments, 19 px apart, lit up to the current benefit level.
        for (int i = 0; i < 9; i++) {
            fill(g, 213 + i * 19, 88, 17, 3, color(i < level ? "level" : "feature_track"));
        }
        fill(g, 213, 107, 170, 2, color("feature_track"));
        int next = Math.min(9, level + 1);
        // Progress runs from zero entropy to the next threshold, not from the current one, and is
        // full at level 9.
        double progress = level == 9 ? 1.0
                : Math.clamp((double) menu.effectiveEntropy
                / Math.max(1, menu.levelThreshold(next)), 0.0, 1.0);
        fill(g, 213, 107, (int) Math.round(170.0 * progress), 2, color("level"));
    }

    private void drawRecipes(GuiGraphics g) {
        label(g, tr("recipes"), 17, 45, 90, "ink");
        small(g, tr("permanent_unlock"), 137, 45, 52, "muted", "right");

        centeredText(g, tr("effective_entropy"), 24, 182, 156, 7.5F, "stat_muted", "left");
        centeredText(g, Component.literal(number(menu.effectiveEntropy)), 24, 198.5F, 80, 17,
                "inverse", "left");
        centeredText(g, tr("unlock_count", menu.nodes().stream()
                .filter(StarResearchMenuNodes.Node::unlocked).count(), menu.nodes().size()),
                110, 198.5F, 70, 7.5F, "stat_muted", "right");

        StarResearchMenuNodes.Node node = selected();
        text(g, nodeName(node), RECIPE_X, 48, 119, 9, "ink", "left");
        small(g, nodeState(node), 333, 46, 50, node.unlocked() || menu.canUnlock(node) ? "accent" : "muted", "right");
        small(g, tr("unlock_hint"), RECIPE_X, 60, 170, "muted");
        fill(g, RECIPE_X, 66, 170, 1, color("hair"));

        small(g, tr("entropy_threshold"), RECIPE_X, 79, 71, "ink2");
        // Tinted "warning" when the benefit level is below the node's required level.
        small(g, Component.literal(number(menu.effectiveEntropy) + " / "
                + number(menu.nodeThreshold(node)) + " · L" + node.requiredLevel()), 280, 79, 103,
                menu.benefitLevel >= node.requiredLevel() ? "accent" : "warning", "right");
        small(g, tr("prerequisites"), RECIPE_X, 94, 59, "ink2");
        small(g, prerequisiteNames(node), 268, 94, 115,
                node.prerequisitesMet() ? "accent" : "warning", "right");
        small(g, tr("information_cost"), RECIPE_X, 109, 73, "ink2");
        small(g, Component.literal(number(node.informationCost()) + " bit"), 286, 109, 97,
                menu.infoBalance >= node.informationCost() ? "accent" : "warning", "right");
        small(g, tr("entropy_not_spent"), RECIPE_X, 133, 170, "muted");

        label(g, tr("unlock_contents"), RECIPE_X, 163, 140, "ink");
        List<StarComputationRecipeCatalog.Entry> recipes = menu.catalog.recipes(node.index());
        small(g, Component.literal("×" + recipes.size()), 357, 163, 26,
                "muted", "right");
        // All recipe titles go into one " · " separated summary that is shortened to 170 px, while
        // only the first RECIPE_COLUMNS recipes get an icon square.
        MutableComponent summary = Component.empty();
        for (int i = 0; i < recipes.size(); i++) {
            StarComputationRecipeCatalog.Entry recipe = recipes.get(i);
            if (i > 0) { summary.append(" · "); }
            summary.append(recipeTitle(recipe));
            if (i < RECIPE_COLUMNS) {
                int x = RECIPE_X + i * RECIPE_STEP;
                fill(g, x - 1, RECIPE_Y - 1, 18, 18, color("soft"));
                // A recipe with no outputs shows a "?" instead of an item icon.
                if (!recipe.outputs().isEmpty()) {
                    AEKeyRendering.drawInGui(minecraft, g, x, RECIPE_Y,
                            recipe.outputs().getFirst().what());
                } else {
                    small(g, Component.literal("?"), x, 181, 16, "muted", "center");
                }
            }
        }
        small(g, recipes.isEmpty() ? catalogPlaceholder(node)
                : ellipsize(summary, 170), RECIPE_X, 196, 170, "ink");
        small(g, tr("overclock_no_gate"), RECIPE_X, 207, 170, "muted");
    }

    private Component catalogPlaceholder(StarResearchMenuNodes.Node node) {
        // An empty recipe list reads as "empty" when the catalog already covers this node index,
        // and as "waiting" when it does not.
        return tr(node.index() < menu.catalog.nodes().size()
                ? "catalog_empty" : "catalog_waiting");
    }

    private Component prerequisiteNames(StarResearchMenuNodes.Node node) {
        MutableComponent names = Component.empty();
        for (StarResearchMenuNodes.Prerequisite parent : node.prerequisites()) {
            // Separators are added only after some text, so the first name has none.
            if (!names.getString().isEmpty()) { names.append(" · "); }
            names.append(researchTitle(parent.id(), parent.title(), true));
        }
        return node.prerequisites().isEmpty() ? tr("no_prerequisites")
                : tr(node.prerequisitesMet() ? "prerequisites_done"
                : "prerequisites_needed", names);
    }

    /**
     * Prerequisites missing from the menu's list get an extra line with the unlock command for
     * their id.
     */
    private List<Component> researchTooltip(StarResearchMenuNodes.Node node) {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(nodeName(node));
        lines.add(tr("node_tooltip", nodeName(node), number(menu.nodeThreshold(node)),
                number(node.informationCost())));
        lines.add(Component.literal("L" + menu.benefitLevel + " / L"
                + node.requiredLevel()));
        if (!node.valid()) {
            lines.add(tr("result.invalid_node").copy().append(": " + node.error()));
        }
        if (node.prerequisites().isEmpty()) {
            lines.add(tr("no_prerequisites"));
        }
        for (StarResearchMenuNodes.Prerequisite parent : node.prerequisites()) {
            MutableComponent title = researchTitle(parent.id(), parent.title(), false)
                    .copy().append(" [" + parent.id() + "]");
            lines.add(tr(parent.unlocked() ? "prerequisites_done" : "prerequisites_needed", title));
            if (menu.indexOf(parent.id()) < 0) {
                lines.add(Component.literal("/starresearch unlock " + parent.id()));
            }
        }
        return lines;
    }

    /**
     * Joins the state line and the research lines into one component with newlines, as used by
     * button tooltips.
     */
    private Component nodeTooltip(StarResearchMenuNodes.Node node) {
        MutableComponent tooltip = nodeState(node).copy();
        for (Component line : researchTooltip(node)) {
            tooltip.append("\n").append(line);
        }
        return tooltip;
    }

    private static Component recipeTitle(StarComputationRecipeCatalog.Entry recipe) {
        return !recipe.present() ? tr("recipe_missing")
                : recipe.outputs().isEmpty() ? tr("recipe_no_outputs")
                : recipe.outputs().getFirst().what().getDisplayName();
    }

    private static Component outputName(GenericStack output) {
        return output.what().getDisplayName().copy()
                .append(" ×" + number(output.amount())
                        + (output.what() instanceof AEFluidKey ? " mB" : ""));
    }

    private List<Component> recipeTooltip(StarComputationRecipeCatalog.Entry recipe) {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(recipeTitle(recipe));
        lines.add(Component.literal(recipe.id().toString()));
        lines.add(nodeState(selected()));
        if (recipe.outputs().isEmpty()) {
            lines.add(tr(recipe.present() ? "recipe_no_outputs" : "recipe_missing"));
        } else {
            lines.add(Component.translatable("gui.molecularmanipulator.research.recipe_outputs"));
            for (GenericStack output : recipe.outputs()) {
                lines.add(outputName(output));
            }
        }
        lines.add(tr("recipes_permanent"));
        return lines;
    }

    private List<Component> contentsTooltip() {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(nodeName(selected()));
        lines.add(tr("unlock_contents"));
        List<StarComputationRecipeCatalog.Entry> recipes = menu.catalog.recipes(selected().index());
        if (recipes.isEmpty()) { lines.add(catalogPlaceholder(selected())); }
        for (StarComputationRecipeCatalog.Entry recipe : recipes) {
            if (recipe.outputs().isEmpty()) {
                lines.add(Component.literal(recipe.id() + " · ").append(recipeTitle(recipe)));
            } else {
                for (GenericStack output : recipe.outputs()) {
                    lines.add(outputName(output));
                }
            }
        }
        lines.add(tr("recipes_permanent"));
        return lines;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render so they appear above the widgets; nothing is added
        // while the wireless panel is open.
        super.render(g, mouseX, mouseY, partialTick);
        if (wirelessPanelOpen() || ui == null) {
            return;
        }
        double x = logicalMouseX(mouseX) - leftPos;
        double y = logicalMouseY(mouseY) - topPos;
        if (upgradePage) {
            List<Component> tooltip = upgradeTooltip(x, y);
            if (!tooltip.isEmpty()) {
                // Lines are wrapped to the screen width minus 24, held between 40 and 320; a 200
                // px wide screen wraps at 176.
                List<FormattedCharSequence> wrapped = tooltip.stream()
                        .flatMap(line -> font.split(line,
                                Math.max(40, Math.min(320, width - 24))).stream())
                        .toList();
                g.renderTooltip(font, wrapped, mouseX, mouseY);
            }
            return;
        }
        if (!recipesPage) { return; }
        // Hovering the threshold, prerequisite and cost block shows the full research tooltip for
        // the selected node.
        if (x >= RECIPE_X - 1 && x < 384 && y >= 68 && y < 118) {
            List<FormattedCharSequence> wrapped = researchTooltip(selected()).stream()
                    .flatMap(line -> font.split(line,
                            Math.max(40, Math.min(320, width - 24))).stream()).toList();
            g.renderTooltip(font, wrapped, mouseX, mouseY);
            return;
        }
        // Outside the band around the recipe icons nothing more is shown.
        if (x < RECIPE_X - 1 || x >= 384 || y < RECIPE_Y - 16 || y >= RECIPE_Y + 30) {
            return;
        }
        List<StarComputationRecipeCatalog.Entry> recipes = menu.catalog.recipes(selected().index());
        // Column from the icon pitch; only the 18 px square itself counts as an icon. For example
        // x 236 gives (236 - 212) / 21 = 1, and 236 < 212 + 21 + 18 = 251, so recipe 1's tooltip
        // shows; a gap or an empty column shows the contents tooltip.
        int column = (int) ((x - (RECIPE_X - 1)) / RECIPE_STEP);
        boolean icon = y >= RECIPE_Y - 1 && y < RECIPE_Y + 17
                && column < Math.min(RECIPE_COLUMNS, recipes.size())
                && x < RECIPE_X - 1 + column * RECIPE_STEP + 18;
        g.renderComponentTooltip(font, icon ? recipeTooltip(recipes.get(column))
                : contentsTooltip(), mouseX, mouseY);
    }

    /**
     * Returns the value unchanged when it fits; otherwise binary searches the number of code
     * points whose prefix plus "…" fits, rounding the middle up so low always advances. If not
     * even one character fits, only "…" remains.
     */
    private Component ellipsize(Component value, float width) {
        String text = value.getString();
        if (OsqFonts.widthF(font, text, CONTENTS_FONT) <= width) {
            return value;
        }
        int low = 0;
        int high = text.codePointCount(0, text.length());
        while (low < high) {
            int middle = (low + high + 1) / 2;
            String candidate = text.substring(0, text.offsetByCodePoints(0, middle)) + "…";
            if (OsqFonts.widthF(font, candidate, CONTENTS_FONT) <= width) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return Component.literal(text.substring(0, text.offsetByCodePoints(0, low)) + "…");
    }

    /**
     * Nine-by-nine pixel grids for the four benefit rows, in BENEFIT_KEYS order; '.' leaves a
     * pixel empty, '#' uses the main colour and any other character the detail colour.
     */
    private static final String[][] BENEFIT_ICONS = {
            {
                    ".#######.",
                    ".#+#+#+#.",
                    ".#.#.#.#.",
                    ".#+#+#+#.",
                    ".#######.",
                    "..#.#.#..",
                    "..#.#.#..",
                    "#########",
                    ".........",
            },
            {
                    "..#.#.#..",
                    ".#######.",
                    "##.....##",
                    ".#+++++#.",
                    "##.....##",
                    ".#+++++#.",
                    "##.....##",
                    ".#######.",
                    "..#.#.#..",
            },
            {
                    ".........",
                    "#########",
                    "#+.+....#",
                    "#########",
                    "#+.+....#",
                    "#########",
                    "#+.+....#",
                    "#########",
                    ".#.....#.",
            },
            {
                    ".........",
                    "+...#....",
                    "++..##...",
                    "+++.###..",
                    "++++####.",
                    "+++.###..",
                    "++..##...",
                    "+...#....",
                    ".........",
            },
    };

    private void drawBenefitIcons(GuiGraphics g) {
        int main = color("accent");
        int detail = color("holo_line");
        int backing = color("soft");
        for (int row = 0; row < BENEFIT_ICONS.length; row++) {
            int y = BENEFIT_TOP + row * BENEFIT_PITCH;
            fill(g, RECIPE_X, y, 13, 13, backing);
            String[] icon = BENEFIT_ICONS[row];
            // Bounding box of the non-empty pixels, starting inverted so the first pixel found
            // sets it.
            int left = 9;
            int top = 9;
            int right = 0;
            int bottom = 0;
            for (int iy = 0; iy < icon.length; iy++) {
                for (int ix = 0; ix < icon[iy].length(); ix++) {
                    if (icon[iy].charAt(ix) != '.') {
                        left = Math.min(left, ix);
                        top = Math.min(top, iy);
                        right = Math.max(right, ix + 1);
                        bottom = Math.max(bottom, iy + 1);
                    }
                }
            }
            g.pose().pushPose();
            // Centres the bounding box in the 13 px backing square; a box spanning 0 to 9 has
            // centre 4.5, so the grid is shifted by 2 px.
            g.pose().translate(RECIPE_X + 6.5F - (left + right) / 2.0F,
                    y + 6.5F - (top + bottom) / 2.0F, 0);
            for (int dy = 0; dy < icon.length; dy++) {
                for (int dx = 0; dx < icon[dy].length(); dx++) {
                    char c = icon[dy].charAt(dx);
                    if (c != '.') {
                        fill(g, dx, dy, 1, 1, c == '#' ? main : detail);
                    }
                }
            }
            g.pose().popPose();
        }
    }

    private void drawRings(GuiGraphics g) {
        int lit = litRings();
        int filled = currentRingFill();
        int completedColor = color("ring_full");
        int trackColor = color("hair");
        int progressColor = color("accent");
        int lockedColor = color("ring_locked");
        for (int ring = 0; ring < StarOrreryLayout.RINGS; ring++) {
            int radius = 10 + ring * 5, slots = StarOrreryLayout.slotCount(ring);
            // One dot per pixel of circumference, so lit and current rings read as solid circles;
            // radius 10 gives 62 dots.
            int steps = (int) (Math.PI * 2 * radius);
            if (ring < lit) {
                for (int step = 0; step < steps; step++) {
                    ringDot(g, step, steps, radius, completedColor);
                }
            } else if (ring == lit) {
                for (int step = 0; step < steps; step++) {
                    ringDot(g, step, steps, radius, trackColor);
                }
                // Progress dots use the ring's slot count rather than the step count, so each
                // filled slot lands at its slot angle.
                for (int slot = 0; slot < filled; slot++) {
                    ringDot(g, slot, slots, radius, progressColor);
                }
            } else {
                // Locked rings show every other slot only, which makes them dotted.
                for (int slot = 0; slot < slots; slot += 2) {
                    ringDot(g, slot, slots, radius, lockedColor);
                }
            }
        }
        fill(g, 66, 126, 3, 3, color("accent_fill"));
    }

    private static void ringDot(GuiGraphics g, int index, int count, int radius, int tint) {
        // Angle 0 starts at the top (-π/2), and with y growing downward the dots run clockwise
        // around the centre (67, 127).
        double angle = -Math.PI / 2 + Math.PI * 2 * index / count;
        fill(g, 67 + (int) Math.round(radius * Math.cos(angle)),
                127 + (int) Math.round(radius * Math.sin(angle)), 1, 1, tint);
    }

    private void label(GuiGraphics g, Component value, float x, float baseline, float width,
            String tint) {
        text(g, value, x, baseline, width, 7.5F, tint, "left");
    }

    private void small(GuiGraphics g, Component value, float x, float baseline, float width,
            String tint) {
        small(g, value, x, baseline, width, tint, "left");
    }

    private void small(GuiGraphics g, Component value, float x, float baseline, float width,
            String tint, String align) {
        text(g, value, x, baseline, width, 7.5F, tint, align);
    }

    /**
     * Positions by baseline; centeredText below is the same but positions by centre y. The colour
     * is passed as an "#AARRGGBB" hex string built from the resolved palette colour.
     */
    private void text(GuiGraphics g, Component value, float x, float baseline, float width,
            float size, String tint, String align) {
        OsqLayout.Entry entry = new OsqLayout.Entry();
        entry.x = x;
        entry.baseline = baseline;
        entry.w = width;
        entry.size = size;
        entry.fontId = "minecraft:default";
        entry.color = String.format(Locale.ROOT, "#%08X", color(tint));
        entry.alignment = align;
        ui.layout.renderSingleLine(g, font, entry, value, 0, 0);
    }

    private void centeredText(GuiGraphics g, Component value, float x, float centerY,
            float width, float size, String tint, String align) {
        OsqLayout.Entry entry = new OsqLayout.Entry();
        entry.x = x;
        entry.centerY = centerY;
        entry.w = width;
        entry.size = size;
        entry.fontId = "minecraft:default";
        entry.color = String.format(Locale.ROOT, "#%08X", color(tint));
        entry.alignment = align;
        ui.layout.renderSingleLine(g, font, entry, value, 0, 0);
    }

    /**
     * A requirement row after wrapping, with its indent and its top and height in content pixels.
     */
    record WrappedUpgradeRow(StarComputationUpgradeCatalog.Row row, List<String> lines,
            int indent, int top, int height) {}

    /**
     * Stacks wrapped rows one after another and tracks the scroll offset; rows are in order of
     * top, which rowAt depends on.
     */
    static final class RequirementViewport {
        static final int LINE_HEIGHT = 10;
        List<WrappedUpgradeRow> rows = List.of();
        int contentHeight;
        double scroll;

        void rebuild(List<StarComputationUpgradeCatalog.Row> source, int width,
                BiFunction<Component, Integer, List<String>> wrap) {
            ArrayList<WrappedUpgradeRow> result = new ArrayList<>(source.size());
            int top = 0;
            for (StarComputationUpgradeCatalog.Row row : source) {
                // Depth is capped at 6, giving at most 24 px of indent, and the wrap width drops
                // by 22 px plus the indent, never below 1.
                int indent = Math.min(row.depth(), 6) * 4;
                List<String> lines = List.copyOf(wrap.apply(row.text(), Math.max(1, width - 22 - indent)));
                // A row whose text wraps to nothing keeps one empty line so it still has height
                // and a marker.
                if (lines.isEmpty()) {
                    lines = List.of("");
                }
                // Each row is 10 px per line plus 6, so a two-line row is 26 px tall.
                int height = LINE_HEIGHT * lines.size() + 6;
                result.add(new WrappedUpgradeRow(row, lines, indent, top, height));
                top += height;
            }
            rows = List.copyOf(result);
            contentHeight = top;
        }

        int maxScroll(int viewportHeight) {
            return Math.max(0, contentHeight - viewportHeight);
        }

        void scrollTo(double value, int viewportHeight) {
            // A non-finite value such as NaN resets the scroll to 0; the result stays in [0,
            // maxScroll].
            scroll = Math.clamp(Double.isFinite(value) ? value : 0.0, 0.0, maxScroll(viewportHeight));
        }

        /**
         * Binary search over the sorted rows; returns -1 outside the content or if no row contains
         * the point.
         */
        int rowAt(double contentY) {
            if (contentY < 0 || contentY >= contentHeight) {
                return -1;
            }
            int low = 0;
            int high = rows.size() - 1;
            while (low <= high) {
                int middle = low + high >>> 1;
                WrappedUpgradeRow row = rows.get(middle);
                if (contentY < row.top()) {
                    high = middle - 1;
                } else if (contentY >= row.top() + row.height()) {
                    low = middle + 1;
                } else {
                    return middle;
                }
            }
            return -1;
        }
    }

    /**
     * Scrollable, clipped list of the upgrade requirements with a draggable scrollbar on the right
     * edge; positioned in screen coordinates.
     */
    private final class UpgradeRequirements extends AbstractWidget {
        private static final int MARKER = 6;
        private static final int TEXT_LEFT = 12;
        private static final int SCROLLBAR = 9;

        private final RequirementViewport viewport = new RequirementViewport();
        private List<StarComputationUpgradeCatalog.Row> seenRows = List.of();
        /**
         * Long.MIN_VALUE forces the first syncRows to rebuild.
         */
        private long metrics = Long.MIN_VALUE;
        private boolean draggingScrollbar;
        private double grabOffset;

        UpgradeRequirements(OsqLayout.Entry box) {
            super(leftPos + Math.round(box.x), topPos + Math.round(box.y),
                    Math.round(box.w), Math.round(box.h), up("requirements"));
            viewport.scroll = upgradeScroll;
        }

        /**
         * Rewraps only when the rows changed or the font metrics generation moved, then clamps the
         * old scroll to the new content height.
         */
        void syncRows() {
            List<StarComputationUpgradeCatalog.Row> rows = upgradeRows();
            long generation = OsqFonts.metricsGeneration(font);
            if (!rows.equals(seenRows) || metrics != generation) {
                seenRows = List.copyOf(rows);
                metrics = generation;
                viewport.rebuild(rows, getWidth(), (text, width) -> OsqFonts.wrap(font,
                        text.getString(), CONTENTS_FONT, 7.5F, width));
                scrollTo(viewport.scroll);
            }
        }

        /**
         * First and last visible rows, 1-based; a missing row is shown as 0.
         */
        Component rangeLabel() {
            int first = viewport.rowAt(viewport.scroll);
            int last = viewport.rowAt(Math.min(viewport.contentHeight - 1,
                    viewport.scroll + getHeight() - 1.0));
            return up("row_range", Math.max(0, first + 1), Math.max(0, last + 1),
                    viewport.rows.size());
        }

        private void scrollTo(double value) {
            viewport.scrollTo(value, getHeight());
            upgradeScroll = viewport.scroll;
        }

        /**
         * The thumb is the viewport's share of the track, at least 14 px and at most the full
         * height; a 120 px viewport over 300 px of content gives 14400 / 300 = 48.
         */
        private int thumbHeight() {
            return Math.min(getHeight(), Math.max(14,
                    getHeight() * getHeight() / Math.max(getHeight(), viewport.contentHeight)));
        }

        private int thumbY() {
            return viewport.maxScroll(getHeight()) == 0 ? 0
                    : (int) Math.round((getHeight() - thumbHeight())
                    * viewport.scroll / viewport.maxScroll(getHeight()));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            syncRows();
            g.pose().pushPose();
            g.pose().translate(getX(), getY(), 0);
            // The scissor box is computed through the current pose so it is in screen space;
            // flushing before enabling and before disabling keeps batched draws on the right side
            // of the clip.
            Matrix4f matrix = g.pose().last().pose();
            Vector3f from = matrix.transformPosition(new Vector3f(0, 0, 0));
            Vector3f to = matrix.transformPosition(new Vector3f(getWidth(), getHeight(), 0));
            g.flush();
            g.enableScissor((int) Math.floor(from.x), (int) Math.floor(from.y),
                    (int) Math.ceil(to.x), (int) Math.ceil(to.y));
            // Hover is ignored over the scrollbar column.
            int hovered = isMouseOver(mouseX, mouseY) && mouseX < getX() + getWidth() - SCROLLBAR
                    ? viewport.rowAt(mouseY - getY() + viewport.scroll) : -1;
            for (int index = 0; index < viewport.rows.size(); index++) {
                WrappedUpgradeRow row = viewport.rows.get(index);
                float top = row.top() - (float) viewport.scroll;
                // Rows entirely above the viewport are skipped and the loop stops at the first row
                // below it, which relies on rows being sorted by top.
                if (top + row.height() <= 0) {
                    continue;
                }
                if (top >= getHeight()) {
                    break;
                }
                if (index == hovered) {
                    fill(g, 0, (int) top, getWidth() - SCROLLBAR, row.height(), color("soft"));
                }
                int markerX = row.indent() + 1;
                int markerY = Math.round(top + 4);
                // Nested rows get a vertical guide line and a short tick linking it to their
                // marker.
                if (row.row().depth() > 0) {
                    fill(g, markerX - 2, Math.round(top), 1, row.height(), color("hair"));
                    fill(g, markerX - 2, markerY + 3, 3, 1, color("hair"));
                }
                int ink = color(row.row().met() ? "accent" : "ink2");
                g.renderOutline(markerX, markerY, MARKER, MARKER, ink);
                if (row.row().met()) {
                    // Check mark inside the marker box.
                    fill(g, markerX + 1, markerY + 3, 2, 1, ink);
                    fill(g, markerX + 2, markerY + 4, 1, 1, ink);
                    fill(g, markerX + 3, markerY + 2, 1, 2, ink);
                    fill(g, markerX + 4, markerY + 1, 1, 2, ink);
                } else {
                    // Unmet rows show a short dash inside the marker box.
                    fill(g, markerX + 2, markerY + 3, MARKER - 4, 1, ink);
                }
                for (int line = 0; line < row.lines().size(); line++) {
                    centeredText(g, Component.literal(row.lines().get(line)),
                            TEXT_LEFT + row.indent(),
                            top + 7 + line * RequirementViewport.LINE_HEIGHT,
                            getWidth() - TEXT_LEFT - 10 - row.indent(), 7.5F, "ink", "left");
                }
            }
            if (viewport.maxScroll(getHeight()) > 0) {
                fill(g, getWidth() - 4, 0, 3, getHeight(), color("hair"));
                fill(g, getWidth() - 4, thumbY(), 3, thumbHeight(), color("accent"));
            }
            if (isFocused() && minecraft.getLastInputType().isKeyboard()) {
                g.renderOutline(0, 0, getWidth(), getHeight(), color("accent"));
            }
            g.flush();
            g.disableScissor();
            g.pose().popPose();
        }

        List<Component> tooltipAt(double mouseX, double mouseY) {
            // The scrollbar column shows scroll help instead of a row tooltip.
            if (mouseX >= getX() + getWidth() - SCROLLBAR) {
                return List.of(up("scroll_help"));
            }
            int index = viewport.rowAt(mouseY - getY() + viewport.scroll);
            if (index < 0) { return List.of(); }
            StarComputationUpgradeCatalog.Row row = viewport.rows.get(index).row();
            return requirementTooltip(row);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontal,
                double vertical) {
            if (visible && isMouseOver(mouseX, mouseY) && vertical != 0) {
                // Each notch moves 24 content pixels; a positive value scrolls toward the top.
                scrollTo(viewport.scroll - vertical * 24.0);
                return true;
            }
            return false;
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // A click starts a drag only in the scrollbar column and only when there is something
            // to scroll. Grabbing the thumb keeps the grab point under the pointer; clicking the
            // track centres the thumb on the pointer.
            draggingScrollbar = viewport.maxScroll(getHeight()) > 0
                    && mouseX >= getX() + getWidth() - SCROLLBAR;
            if (draggingScrollbar) {
                double local = mouseY - getY();
                grabOffset = local >= thumbY() && local < thumbY() + thumbHeight()
                        ? local - thumbY() : thumbHeight() / 2.0;
                scrollFromMouse(mouseY);
            }
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
            if (draggingScrollbar) {
                scrollFromMouse(mouseY);
            }
        }

        private void scrollFromMouse(double mouseY) {
            // Maps thumb position to scroll: the free track length (height minus thumb, at least
            // 1) covers the whole maxScroll range.
            scrollTo((mouseY - getY() - grabOffset) * viewport.maxScroll(getHeight())
                    / Math.max(1, getHeight() - thumbHeight()));
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            draggingScrollbar = false;
        }

        @Override
        public boolean keyPressed(int key, int scancode, int modifiers) {
            if (!visible || !isFocused()) {
                return false;
            }
            switch (key) {
                // Arrows move one line; page keys move one viewport minus one line so a line of
                // context stays visible.
                case GLFW.GLFW_KEY_DOWN -> scrollTo(viewport.scroll + RequirementViewport.LINE_HEIGHT);
                case GLFW.GLFW_KEY_UP -> scrollTo(viewport.scroll - RequirementViewport.LINE_HEIGHT);
                case GLFW.GLFW_KEY_PAGE_UP -> scrollTo(viewport.scroll - getHeight() + RequirementViewport.LINE_HEIGHT);
                case GLFW.GLFW_KEY_PAGE_DOWN -> scrollTo(viewport.scroll + getHeight() - RequirementViewport.LINE_HEIGHT);
                case GLFW.GLFW_KEY_HOME -> scrollTo(0);
                case GLFW.GLFW_KEY_END -> scrollTo(viewport.maxScroll(getHeight()));
                default -> { return false; }
            }
            return true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
            int index = viewport.rowAt(viewport.scroll);
            if (index >= 0) {
                for (Component line : requirementTooltip(viewport.rows.get(index).row())) {
                    output.add(NarratedElementType.TITLE, line);
                }
            }
            output.add(NarratedElementType.USAGE, up("scroll_help"));
        }
    }

    /**
     * Lines are the row text, its met or incomplete status and the row's own details, returned as
     * an unmodifiable copy.
     */
    static List<Component> requirementTooltip(StarComputationUpgradeCatalog.Row row) {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(row.text());
        lines.add(up(row.met() ? "met" : "incomplete"));
        lines.addAll(row.details());
        return List.copyOf(lines);
    }

    /**
     * Five-pixel scrollbar to the right of the node rows; it scrolls by whole rows through
     * scrollResearchTo.
     */
    private final class ResearchScrollbar extends AbstractWidget {
        private boolean draggingScrollbar;
        private double grabOffset;

        ResearchScrollbar() {
            super(nodeButtons.getFirst().getRight() + 1,
                    nodeButtons.getFirst().getY(), 5,
                    nodeButtons.getLast().getBottom() - nodeButtons.getFirst().getY(),
                    tr("recipes"));
            setTooltip(Tooltip.create(tr("research_scroll_help")));
        }

        private int maximum() {
            return Math.max(0, menu.nodes().size() - RESEARCH_ROWS);
        }

        /**
         * Thumb height is the visible share of the list, at least 12 px; a 100 px track with 20
         * nodes gives 100 * 5 / 20 = 25.
         */
        private int thumbHeight() {
            return Math.max(12, getHeight() * RESEARCH_ROWS / menu.nodes().size());
        }

        private int thumbY() {
            // Integer thumb position proportional to researchScroll over the largest offset.
            return maximum() == 0 ? 0
                    : (getHeight() - thumbHeight()) * researchScroll / maximum();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            fill(g, getX() + 1, getY(), 3, getHeight(), color("hair"));
            fill(g, getX() + 1, getY() + thumbY(), 3, thumbHeight(), color("accent"));
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            draggingScrollbar = true;
            double local = mouseY - getY();
            grabOffset = local >= thumbY() && local < thumbY() + thumbHeight()
                    ? local - thumbY() : thumbHeight() / 2.0;
            scrollFromMouse(mouseY);
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
            if (draggingScrollbar) {
                scrollFromMouse(mouseY);
            }
        }

        private void scrollFromMouse(double mouseY) {
            // The thumb position is mapped to an offset and rounded to the nearest row before
            // clamping.
            scrollResearchTo((int) Math.round((mouseY - getY() - grabOffset)
                    * maximum() / Math.max(1, getHeight() - thumbHeight())));
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            draggingScrollbar = false;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates the 1-based range of visible nodes, for example "6 to 10 of 12".
            output.add(NarratedElementType.TITLE, tr("research_range",
                    researchScroll + 1, Math.min(menu.nodes().size(),
                            researchScroll + RESEARCH_ROWS), menu.nodes().size()));
            output.add(NarratedElementType.USAGE, tr("research_scroll_help"));
        }
    }

    /**
     * Button drawn with the layout's sprites and palette, whose label is re-read from its supplier
     * every frame so it follows menu state.
     */
    private final class EngineButton extends Button {
        private final String id;
        private final Supplier<Component> label;
        private final OsqLayout.Entry background = new OsqLayout.Entry();

        EngineButton(String id, Supplier<Component> label, Runnable action) {
            this(id, ui.layout.findControl(id), label, action);
        }

        private EngineButton(String id, OsqLayout.Entry box, Supplier<Component> label,
                Runnable action) {
            super(leftPos + Math.round(box.x), topPos + Math.round(box.y),
                    Math.round(box.w), Math.round(box.h), label.get(), button -> action.run(),
                    DEFAULT_NARRATION);
            this.id = id;
            this.label = label;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            String status = status();
            background.sprite = ui.sprite("button_" + status);
            background.x = getX();
            background.y = getY();
            background.w = getWidth();
            background.h = getHeight();
            OsqLayout.drawSprite(g, background, 0, 0);
            renderContents(g, status);
        }

        private String status() {
            // An active reclaim button always uses the danger or confirm sprite, whether hovered
            // or not.
            if (!active) { return "disabled"; }
            if (id.equals("reclaim")) {
                return menu.reclaimArmed ? "confirm" : "danger";
            }
            return isHoveredOrFocused() ? "hover" : "normal";
        }

        private void renderContents(GuiGraphics g, String status) {
            setMessage(label.get());
            g.pose().pushPose();
            g.pose().translate(getX(), getY(), 0);
            OsqLayout.Entry entry = new OsqLayout.Entry();
            entry.x = 4;
            // The overclock label is limited to its text width, at most the width minus 41, and
            // centred together with the 25 px toggle after it. With width 120 and 60 px of text, x
            // is (120 - 60 - 25) / 2 = 17.5 and the toggle starts at round(85.5) = 86.
            entry.w = getWidth() - (id.equals("overclock") ? 34 : 8);
            entry.centerY = OsqUi.controlCenter("button", status, getHeight(), false);
            entry.size = 7.5F;
            entry.fontId = "minecraft:default";
            if (id.equals("overclock")) {
                entry.w = Math.min(getWidth() - 41, OsqFonts.widthF(font,
                        getMessage().getString(), OsqFonts.id(entry.fontId)));
                entry.x = (getWidth() - entry.w - 25) / 2F;
            }
            entry.alignment = "center";
            entry.color = String.format(Locale.ROOT, "#%08X",
                    ui.palette.controlText("button", status, active));
            ui.layout.renderSingleLine(g, font, entry, getMessage(), 0, 0);
            if (id.equals("overclock")) {
                int toggleY = Math.round(entry.centerY - 4.5F);
                int toggleX = Math.round(entry.x + entry.w + 8);
                // A 17 by 9 px track with a 6 px knob at the right end when overclocked and at the
                // left end otherwise.
                fill(g, toggleX, toggleY, 17, 9,
                        color(menu.overclocked ? "level" : "hair"));
                fill(g, toggleX + (menu.overclocked ? 11 : 2), toggleY + 1, 6, 7, color("card"));
            }
            g.pose().popPose();
        }
    }
}
