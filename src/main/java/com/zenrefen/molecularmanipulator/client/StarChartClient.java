/*
 * Drives the client side of a building-package preview and deployment. Server packets, wired up
 * during client setup, open a chart panel and deliver paged preview placements, deployment
 * results, cancellations, transfer status and archive details. Each request carries a UUID, and
 * replies with any other id are dropped. The static fields hold the state shared between the
 * packet handlers and the panels. Each client tick turns a complete page set into geometry and a
 * ghost-block cache, and world rendering draws that cache plus an outline box. A calibrator panel
 * is kept per level so the player can reopen it with the same placement.
 */
package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class StarChartClient {
    /**
     * Prefix for every translation key built by text(); for example text("deploy") looks up this
     * prefix followed by "deploy".
     */
    private static final String KEY = "star_chart.molecularmanipulator.";
    /**
     * Placements gathered across all pages of the current preview. It is emptied when page 0
     * arrives, on a new survey, and on any clear.
     */
    private static final List<BuildingPayloads.Placement> PROJECTION = new ArrayList<>();
    /**
     * Id of the current preview, which deploy actions also reuse. Preview and deployment replies
     * with a different id are ignored, and a new survey replaces it so late pages from an older
     * preview no longer match.
     */
    private static UUID request;
    /**
     * Pages received against the total the server announced; canDeploy needs both to be equal and
     * expected to be above zero.
     */
    private static int received;
    private static int expected;
    private static int conflicts;
    /**
     * Server error text for the current preview; an empty string means there is no error.
     */
    private static String error = "";
    private static Component siteSummary = Component.empty();
    private static Component siteDetail = Component.empty();
    /**
     * Geometry rebuilt from PROJECTION on the tick after the last page arrives, feeding both the
     * cache and the outline bounds.
     */
    private static final StarChartProjection GEOMETRY = new StarChartProjection();
    private static final SectionedGhostPreviewRenderer CACHE = new SectionedGhostPreviewRenderer(100);
    /**
     * Level and panel of the retained calibrator chart. Only a calibrator ChartScreen sets them,
     * and tick wipes all state once the client level differs.
     */
    private static ClientLevel surveyLevel;
    private static ChartScreen surveyScreen;
    /**
     * Set when the final page lands; the next tick consumes it, so geometry is rebuilt once per
     * completed preview rather than once per page.
     */
    private static boolean geometryDirty;
    /**
     * True after the server accepts a deployment. While set, tick prunes blocks that have appeared
     * in the world and the outline box is hidden.
     */
    private static boolean deploying;
    /**
     * True from sending a deploy action until its reply arrives. It blocks further deploys and
     * keeps status polling running.
     */
    private static boolean awaitingDeployment;

    private StarChartClient() {
    }

    private static Component text(String key, Object... values) {
        return Component.translatable(KEY + key, values);
    }

    /**
     * Page 0 resets the collected list, and each page appends its placements. Scalar fields are
     * overwritten, so the latest page's values stand. With totalPages 3, geometry is marked dirty
     * only after the third page, when received is 3.
     */
    public static void receive(BuildingPayloads.Preview page) {
        if (!page.request().equals(request)) return;
        if (page.page() == 0) {
            PROJECTION.clear();
            received = 0;
        }
        PROJECTION.addAll(page.placements());
        received++;
        expected = page.totalPages();
        conflicts = page.conflicts();
        error = page.error();
        siteSummary = page.summary();
        siteDetail = page.detail();
        geometryDirty = received == expected;
    }

    /**
     * An accepted result marks the retained panel as DEPLOYING, which makes transferActive true. A
     * rejected one reopens the retained panel so the player can adjust it.
     */
    private static void deployed(BuildingPayloads.Deployment result) {
        if (!result.request().equals(request)) return;
        awaitingDeployment = false;
        deploying = result.accepted();
        if (surveyScreen == null) return;
        if (deploying) surveyScreen.transferState = "DEPLOYING";
        else Minecraft.getInstance().setScreen(surveyScreen);
    }

    private static void cancelled(BuildingPayloads.DeploymentCancelled result) {
        // Acts only when the cancellation names this survey's dimension and a controller position
        // that is one of the projected placements.
        if (surveyLevel == null || !surveyLevel.dimension().location().equals(result.dimension())
                || PROJECTION.stream().noneMatch(entry -> entry.position().equals(result.controller()))) return;
        clearProjection();
        deploying = false;
        if (surveyScreen != null) surveyScreen.transferState = "ROLLING_BACK";
    }

    /**
     * Returns the retained panel only for the level it was made in, so a panel from another level
     * is never reopened.
     */
    static ChartScreen retainedPanel(ClientLevel level) { return surveyLevel == level ? surveyScreen : null; }

    /**
     * Reusing the retained panel keeps the placement the player set up. It is reused only in the
     * level it was made for, and only for a calibrator request.
     */
    private static void open(BuildingPayloads.Open candidate) {
        Minecraft mc = Minecraft.getInstance();
        ChartScreen retained = retainedPanel(mc.level);
        // A seal request always gets a fresh screen, whose constructor also wipes the shared
        // state.
        mc.setScreen(retained != null && !candidate.seal() ? retained : new ChartScreen(candidate));
    }

    private static void transferStatus(BuildingPayloads.TransferStatus status) {
        // ChartScreen.receive checks the request id itself, so stale statuses stop there.
        if (surveyScreen != null) surveyScreen.receive(status);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Clearing on a level change comes first, so the rest of this tick never works against an
        // old level.
        if (surveyLevel != null && surveyLevel != mc.level) clear();
        if (mc.level == null || surveyLevel != mc.level) return;
        if (surveyScreen != null) surveyScreen.pollTransfer();
        if (geometryDirty) {
            GEOMETRY.replace(PROJECTION);
            CACHE.update(GEOMETRY.blocks());
            geometryDirty = false;
        }
        if (deploying && GEOMETRY.advance((pos, state) ->
                mc.level.hasChunkAt(pos) && mc.level.getBlockState(pos).is(state.getBlock()))) {
            CACHE.update(GEOMETRY.blocks());
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Render events fire at several stages each frame, so this filter keeps the preview to a
        // single draw per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        AABB bounds = GEOMETRY.bounds();
        // distanceToSqr gives a squared distance, so the limit is 256 squared (65536), meaning 256
        // blocks from the camera to the box.
        if (mc.level != surveyLevel || bounds == null || CACHE.isEmpty()
                || bounds.distanceToSqr(event.getCamera().getPosition()) > 256.0 * 256.0) return;
        CACHE.render(event);
        // The outline is drawn only before deployment and only when the box is in the view
        // frustum.
        if (!deploying && event.getFrustum().isVisible(bounds)) {
            PoseStack poses = event.getPoseStack();
            Vec3 camera = event.getCamera().getPosition();
            poses.pushPose();
            // Shifting by the negative camera position lets renderLineBox take world coordinates
            // directly.
            poses.translate(-camera.x, -camera.y, -camera.z);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            LevelRenderer.renderLineBox(poses, buffers.getBuffer(RenderType.lines()), bounds,
                    0.95F, 0.82F, 0.5F, 0.9F);
            // Ending the line batch here submits the box now, within the pushed pose.
            buffers.endBatch(RenderType.lines());
            poses.popPose();
        }
    }

    static void onResourceReload() {
        // Closing the cache first and then rebuilding from current geometry re-creates preview
        // data after a resource reload.
        CACHE.close();
        CACHE.update(GEOMETRY.blocks());
    }

    /**
     * Drops only the preview geometry. The request id, panel, counters and error are kept.
     */
    private static void clearProjection() {
        PROJECTION.clear();
        GEOMETRY.clear();
        CACHE.close();
        geometryDirty = false;
    }

    /**
     * Full reset of all shared state, including the retained panel and its level.
     */
    private static void clear() {
        clearProjection();
        siteSummary = siteDetail = Component.empty();
        request = null;
        surveyLevel = null;
        surveyScreen = null;
        conflicts = expected = received = 0;
        error = "";
        awaitingDeployment = deploying = geometryDirty = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Registered on the mod bus because client setup is a mod lifecycle event.
     */
    @EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // enqueueWork runs handler registration on the main thread. Details replies go only to
            // a DetailsScreen that is currently open and are otherwise dropped.
            event.enqueueWork(() -> BuildingPayloads.handlers(StarChartClient::open, StarChartClient::receive,
                    details -> {
                        Screen current = Minecraft.getInstance().screen;
                        if (current instanceof DetailsScreen screen) screen.receive(details);
                    }, StarChartClient::deployed, StarChartClient::cancelled,
                    StarChartClient::transferStatus));
        }
    }

    /**
     * Base for panels drawn from a named OsqLayout. The panel is scaled down to fit and either
     * docked near the bottom-right corner or centred. Mouse input is mapped into layout
     * coordinates before any widget sees it.
     */
    abstract static class PanelScreen extends Screen {
        private final String layoutName;
        private final boolean docked;
        OsqUi ui;

        PanelScreen(Component title, String layoutName, boolean docked) {
            super(title);
            this.layoutName = layoutName;
            this.docked = docked;
        }

        @Override
        protected void init() {
            // The ui is rebuilt on every init, including resizes, so widgets and bindings are
            // always recreated together.
            ui = new OsqUi(layoutName);
        }

        final Button button(String id, Supplier<Component> label, Runnable action) {
            return addRenderableWidget(ui.button(id, 0, 0, label, action));
        }

        final void bind(String id, Supplier<Component> value) {
            OsqLayout.Entry entry = ui.layout.find(id);
            ui.at(entry.x, entry.baseline, value);
        }

        final int color(String name) { return OsqLayout.argb(ui.layout.find("color." + name).color); }

        /**
         * Never above 1, so panels shrink but never grow, keeping a 4-pixel margin on each side.
         * Example: screen width 300 and layout width 400 give (300 - 8) / 400 = 0.73.
         */
        final float panelScale() {
            return Math.min(1.0F, Math.min(Math.max(1.0F, width - 8.0F) / ui.layout.width,
                    Math.max(1.0F, height - 8.0F) / ui.layout.height));
        }

        final float panelX() {
            float spare = width - ui.layout.width * panelScale();
            // Example at scale 1 with width 500 and layout width 400: spare is 100, so a docked
            // panel starts at 94 and a centred one at 50. Docked panels never start below 4.
            return docked ? Math.max(4.0F, spare - 6.0F) : spare / 2.0F;
        }

        final float panelY() {
            float spare = height - ui.layout.height * panelScale();
            return docked ? Math.max(4.0F, spare - 6.0F) : spare / 2.0F;
        }

        /**
         * Inverse of the translate-then-scale applied in render, so widgets hit-test in layout
         * units.
         */
        final double logicalX(double x) { return (x - panelX()) / panelScale(); }

        final double logicalY(double y) { return (y - panelY()) / panelScale(); }

        @Override
        public final void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
            // The mouse is converted before the pose changes, and super.render gets these layout
            // coordinates so widget hover matches the scaled drawing.
            int x = (int) Math.floor(logicalX(mouseX));
            int y = (int) Math.floor(logicalY(mouseY));
            g.pose().pushPose();
            try {
                g.pose().translate(panelX(), panelY(), 0.0F);
                g.pose().scale(panelScale(), panelScale(), 1.0F);
                ui.background(g, font, 0, 0);
                drawItems(g);
                // Flushing here submits the background and item icons before the foreground layer
                // is drawn over them.
                g.flush();
                ui.foreground(g, font);
                drawContents(g, x, y);
                super.render(g, x, y, partial);
            } finally {
                // Popping in finally keeps the pose stack balanced even if a draw call throws.
                g.pose().popPose();
            }
        }

        void drawItems(GuiGraphics g) {}

        void drawContents(GuiGraphics g, int mouseX, int mouseY) {}

        final void tooltip(Component value) {
            // Wrap width is the screen width minus 16, held between 80 and 300. A width of 200
            // wraps at 184.
            setTooltipForNextRenderPass(font.split(value, Math.min(300, Math.max(80, width - 16))),
                    DefaultTooltipPositioner.INSTANCE, true);
        }

        @Override
        public void setTooltipForNextRenderPass(List<FormattedCharSequence> tooltip,
                ClientTooltipPositioner positioner, boolean override) {
            // Any caller-supplied positioner is replaced with the default one.
            super.setTooltipForNextRenderPass(tooltip, DefaultTooltipPositioner.INSTANCE, override);
        }

        @Override
        public void mouseMoved(double x, double y) {
            // Only children are notified, each with layout coordinates; the screen itself is not
            // called.
            for (GuiEventListener child : children()) child.mouseMoved(logicalX(x), logicalY(y));
        }

        @Override
        public boolean mouseClicked(double x, double y, int button) {
            return super.mouseClicked(logicalX(x), logicalY(y), button);
        }

        @Override
        public boolean mouseReleased(double x, double y, int button) {
            return super.mouseReleased(logicalX(x), logicalY(y), button);
        }

        @Override
        public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
            // Drag deltas are divided by the scale as well, so a drag covers the same logical
            // distance the cursor moved.
            return super.mouseDragged(logicalX(x), logicalY(y), button,
                    dx / panelScale(), dy / panelScale());
        }

        @Override
        public boolean mouseScrolled(double x, double y, double dx, double dy) {
            return super.mouseScrolled(logicalX(x), logicalY(y), dx, dy);
        }

        /**
         * Left empty so nothing is drawn behind the panel and the world stays visible.
         */
        @Override
        public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}

        @Override
        public boolean isPauseScreen() { return false; }
    }

    /**
     * Chart panel with two modes. Seal mode shows a target block and sends one seal action.
     * Calibrator mode lets the player choose a package, position and facing, previews it, deploys
     * it, and tracks or interrupts the server transfer.
     */
    public static final class ChartScreen extends PanelScreen {
        private final BuildingPayloads.Open open; private BlockPos base; private Direction facing;
        /**
         * slots holds inventory indices of package stacks, and selected is an index into slots,
         * not an inventory index.
         */
        private final List<Integer> slots = new ArrayList<>(); private final List<Button> placementButtons = new ArrayList<>();
        private int selected; private Button deploy; private Button details; private Button nextPackage;
        /**
         * transferRequest is the id of the outstanding transfer query and is null once answered.
         * transferId is the server's operation id, and transferState is its last reported state.
         */
        private Button interrupt; private UUID transferRequest, transferId; private String transferState = "";
        private boolean awaitingInterruption; private int statusTicks;

        ChartScreen(BuildingPayloads.Open open) {
            super(text("title"), open.seal() ? "star_chart_seal" : "star_chart_calibrator", true);
            // clear() runs before the new panel registers itself, so a previous panel's preview
            // and retained state never carry over.
            clear(); this.open = open;
            if (!open.seal()) { surveyScreen = this; surveyLevel = Minecraft.getInstance().level; }
            // Facing starts opposite to where the player looks.
            base = open.base(); facing = Minecraft.getInstance().player.getDirection().getOpposite();
        }

        @Override
        protected void init() {
            super.init();
            // init reruns on resize, so the old button references are dropped before they are
            // recreated.
            placementButtons.clear();
            syncSlots();
            if (open.seal()) {
                bind("target.name", () -> minecraft.level.getBlockState(open.target()).getBlock().getName());
                bind("target.position", () -> text("position", open.target().getX(), open.target().getY(),
                        open.target().getZ()));
                Button seal = button("seal", () -> text("seal"), () -> {
                    // A seal uses a fresh random id rather than the survey request, because no
                    // preview reply is expected for it.
                    PacketDistributor.sendToServer(new BuildingPayloads.Action(UUID.randomUUID(), BuildingPayloads.SEAL, 0, base,
                            facing, open.target()));
                    onClose();
                });
                ui.state(seal, () -> "danger");
            } else {
                nextPackage = button("next_package", () -> text("next_package"), () -> {
                    // Cycles through packages with wrap-around. The old transfer tracking is
                    // reset, then status and a new preview are requested.
                    if (!slots.isEmpty()) selected = (selected + 1) % slots.size();
                    transferId = null; transferState = ""; queryTransfer(false); survey(); refresh();
                });
                placementButtons.add(button("rotate", () -> text("rotate"),
                        () -> { facing = facing.getClockWise(); survey(); refresh(); }));
                for (int axis = 0; axis < 3; axis++) {
                    int a = axis; String name = "xyz".substring(axis, axis + 1);
                    bind("axis." + name, () -> Component.literal(name.toUpperCase(Locale.ROOT) + "  "
                            + (a == 0 ? base.getX() : a == 1 ? base.getY() : base.getZ())));
                    for (int sign : new int[] {-1, 1}) {
                        Button move = button(name + (sign < 0 ? ".minus" : ".plus"),
                                () -> Component.literal(sign < 0 ? "\u2212" : "+"), () -> {
                                    // Shift moves 8 blocks per click instead of 1.
                                    int step = (hasShiftDown() ? 8 : 1) * sign;
                                    // Only the component for axis a changes; for a = 1 and step -8
                                    // the base moves down 8 blocks.
                                    base = base.offset(a == 0 ? step : 0, a == 1 ? step : 0, a == 2 ? step : 0);
                                    survey(); refresh();
                                });
                        move.setTooltip(Tooltip.create(Component.literal(name.toUpperCase(
                                Locale.ROOT) + (sign < 0 ? " \u2212\n" : " +\n"))
                                .append(text("shift_step"))));
                        placementButtons.add(move);
                    }
                }
                details = button("details", () -> text("details"), () -> {
                    // The details screen gets the inventory slot, not the list index.
                    if (!slots.isEmpty()) minecraft.setScreen(new DetailsScreen(this, slots.get(selected)));
                });
                deploy = button("deploy", () -> text("deploy"), () -> {
                    if (!canDeploy()) return;
                    // Sending the survey request id lets deployed() match the reply to this
                    // preview.
                    PacketDistributor.sendToServer(new BuildingPayloads.Action(request, BuildingPayloads.DEPLOY, slots.get(selected),
                            base, facing, open.target()));
                    transferId = null; transferState = ""; awaitingDeployment = true; minecraft.setScreen(null);
                });
                ui.state(deploy, () -> "confirm");
                interrupt = button("interrupt", () -> text("interrupt_recover"), () -> {
                    if (!canInterrupt()) return;
                    // Pending interruption blocks polling and the controls until the server
                    // answers this query.
                    awaitingInterruption = true; queryTransfer(true); refresh();
                });
                interrupt.setTooltip(Tooltip.create(text("interrupt_help")));
                ui.state(interrupt, () -> "danger");
                bind("package.name", () -> slots.isEmpty() ? text("no_package") : packageStack().getHoverName());
                bind("package.count", () -> Component.literal(slots.isEmpty() ? "0 / 0"
                        : selected + 1 + " / " + slots.size()));
                bind("facing", () -> text("facing", text("direction_" + facing.getName())));
                bind("status", this::status);
                // Error or conflicts show the error colour. A clean but not yet deployable preview
                // shows warning, and a deployable one shows accent.
                ui.color(KEY + "surveying", () -> color(error.isEmpty() && conflicts <= 0
                        ? canDeploy() ? "accent" : "warning" : "error"));
                ui.sprite(18.0F, 255.0F, () -> ui.sprite("dot_" + (error.isEmpty() && conflicts <= 0
                        ? canDeploy() ? "ok" : "warn" : "err")));
                // Fraction of preview pages received, for example 2 of 4 gives 0.5. It is 0 while
                // nothing is expected, which avoids dividing by zero.
                ui.progress(18.0F, 282.0F, () -> expected == 0 ? 0 : (double) received / expected);
                // A new preview is skipped while a transfer or deploy is pending or the package
                // carries a reservation. Reopening the panel then keeps its state.
                if (!transferActive() && !awaitingDeployment
                        && BuildingPackage.reservation(packageStack()) == null) survey();
                queryTransfer(false);
                refresh();
            }
            Button cancel = button("cancel", () -> text("cancel"), () -> { clear(); minecraft.setScreen(null); });
            cancel.setTooltip(Tooltip.create(text("cancel_help")));
        }

        private ItemStack packageStack() { return slots.isEmpty() ? ItemStack.EMPTY : minecraft.player.getInventory().getItem(slots.get(selected)); }

        /**
         * Deploy is allowed only with a package, every page in, no conflicts, no error and nothing
         * in flight.
         */
        private boolean canDeploy() {
            return !slots.isEmpty() && !awaitingDeployment && !transferActive()
                    && expected > 0 && received == expected && conflicts == 0 && error.isEmpty();
        }

        private boolean transferActive() {
            return "DEPLOYING".equals(transferState) || "BLOCKED".equals(transferState)
                    || "PAUSED".equals(transferState) || "ROLLING_BACK".equals(transferState);
        }

        /**
         * Needs a known operation in an active state other than rolling back, and no interruption
         * already pending.
         */
        private boolean canInterrupt() {
            return transferId != null && transferActive() && !"ROLLING_BACK".equals(transferState)
                    && !awaitingInterruption;
        }

        private void syncSlots() {
            // Math.min keeps selected inside the old list before its inventory slot is remembered.
            int previous = slots.isEmpty() ? -1 : slots.get(Math.min(selected, slots.size() - 1));
            slots.clear(); Inventory inventory = minecraft.player.getInventory();
            for (int i = 0; i < inventory.items.size(); i++)
                if (BuildingPackage.type(inventory.getItem(i)) != null) slots.add(i);
            // Keeps the same inventory slot selected when it still holds a package. Otherwise
            // indexOf gives -1 and selection falls back to 0. Example: slots [3, 7] with 7
            // selected, then new slots [3, 9] selects 3.
            selected = Math.max(0, slots.indexOf(previous));
            // On the first sync there is no previous slot, so the first reserved package is
            // preferred.
            if (previous < 0) for (int i = 0; i < slots.size(); i++)
                if (BuildingPackage.reservation(inventory.getItem(slots.get(i))) != null) { selected = i; break; }
        }

        private void queryTransfer(boolean interrupt) {
            // A new id supersedes any earlier query, and resetting the tick counter restarts the
            // poll interval.
            transferRequest = UUID.randomUUID(); statusTicks = 0;
            PacketDistributor.sendToServer(new BuildingPayloads.TransferControl(transferRequest, transferId,
                    slots.isEmpty() ? -1 : slots.get(selected), open.target(), interrupt));
        }

        private void pollTransfer() {
            // Seal panels never poll. Otherwise a query goes out every 20 ticks while a transfer
            // or deploy is pending, but only after the previous query has been answered.
            if (!open.seal() && (transferActive() || awaitingDeployment)
                    && transferRequest == null && !awaitingInterruption && ++statusTicks >= 20) {
                queryTransfer(false);
            }
        }

        private void receive(BuildingPayloads.TransferStatus status) {
            if (!status.request().equals(transferRequest)) return;
            // wasActive is read before the state is overwritten, so the end of a transfer can be
            // detected.
            transferRequest = null; boolean wasActive = transferActive(); transferId = status.operation();
            transferState = status.state(); awaitingInterruption = false;
            if (transferActive()) {
                // A rollback drops the preview at once and stops pruning geometry.
                if ("ROLLING_BACK".equals(transferState)) {
                    clearProjection();
                    deploying = false;
                }
            }
            else if (wasActive) { clearProjection(); deploying = awaitingDeployment = false; syncSlots(); survey(); }
            // interrupt is null in seal mode, so refresh runs only in calibrator mode.
            if (interrupt != null) refresh();
        }

        private Component status() {
            // Earlier checks take priority, so a pending interruption hides every other status.
            if (awaitingInterruption) return text("interrupt_pending");
            if (transferActive()) return text("transfer_" + transferState.toLowerCase(Locale.ROOT));
            if (awaitingDeployment) return text("deploy_pending");
            if ("UNAVAILABLE".equals(transferState)) return text("unavailable");
            if (slots.isEmpty()) return text("no_package");
            if (!error.isEmpty()) return text("unavailable");
            if (expected == 0 || received < expected) return text("surveying");
            // With no server summary, this falls back to a conflicts message with the conflict
            // count and the number of placements.
            return siteSummary.getString().isEmpty()
                    ? text("conflicts", conflicts, PROJECTION.size()) : siteSummary;
        }

        private void survey() {
            // Resets the preview state and takes a new request id before sending, so pages from
            // the previous preview are ignored.
            PROJECTION.clear(); GEOMETRY.clear(); CACHE.close(); conflicts = expected = received = 0;
            error = ""; geometryDirty = false; request = UUID.randomUUID();
            siteSummary = siteDetail = Component.empty();
            // With no package the state is left empty and no request is sent.
            if (slots.isEmpty()) return;
            PacketDistributor.sendToServer(new BuildingPayloads.Action(request, BuildingPayloads.PREVIEW, slots.get(selected),
                    base, facing, open.target()));
        }

        private void refresh() {
            // deploy is only created in calibrator mode, so seal panels skip this.
            if (deploy == null) return;
            deploy.active = canDeploy();
            details.active = !slots.isEmpty() && BuildingPackage.archive(packageStack()) != null;
            boolean idle = !transferActive() && !awaitingDeployment && !awaitingInterruption;
            nextPackage.active = idle && slots.size() > 1;
            // Placement edits are locked while anything is in flight, so the preview cannot drift
            // from what is being deployed.
            for (Button button : placementButtons) button.active = idle && !slots.isEmpty();
            interrupt.active = canInterrupt();
        }

        @Override public void tick() {
            // Notices when the selected stack stopped being a package, then resyncs and resurveys
            // unless a transfer or deploy is pending.
            if (!open.seal() && !slots.isEmpty() && BuildingPackage.type(packageStack()) == null) {
                syncSlots();
                if (!transferActive() && !awaitingDeployment) survey();
            }
            refresh();
        }

        @Override void drawItems(GuiGraphics g) {
            if (!open.seal() && !slots.isEmpty()) g.renderItem(packageStack(), 18, 71);
        }

        @Override void drawContents(GuiGraphics g, int mouseX, int mouseY) {
            // Hover regions are in layout units. The status box shows the error, the interrupt
            // help during a transfer, or the site detail text.
            if (!open.seal() && mouseX >= 8 && mouseX < 304 && mouseY >= 244 && mouseY < 292)
                tooltip(!error.isEmpty() ? Component.literal(error)
                        : transferActive() ? text("interrupt_help") : siteDetail);
            else if (!open.seal() && mouseX >= 18 && mouseX < 294 && mouseY >= 67 && mouseY < 91
                    && !slots.isEmpty())
                tooltip(packageStack().getHoverName());
            else if (open.seal() && mouseX >= 18 && mouseX < 294 && mouseY >= 69 && mouseY < 88)
                tooltip(minecraft.level.getBlockState(open.target()).getBlock().getName());
        }

        @Override public void onClose() {
            // Only seal panels wipe state on close. A calibrator panel stays retained for
            // reopening.
            if (open.seal()) clear();
            minecraft.setScreen(null);
        }
    }

    /**
     * Pages through the archive contents of one inventory slot's package. It queries the server
     * for each page and returns to its parent chart.
     */
    public static final class DetailsScreen extends PanelScreen {
        private final ChartScreen parent; private final int slot;
        /**
         * This request field is separate from the outer static preview request and only matches
         * details replies.
         */
        private UUID request; private BuildingPayloads.Details data; private boolean pending;
        private Button previous, next;

        DetailsScreen(ChartScreen parent, int slot) { super(text("details"), "star_chart_details", false); this.parent = parent; this.slot = slot; }

        @Override protected void init() {
            super.init();
            // The arrows are inactive until data has arrived, so data.page() is available when
            // they are clicked.
            previous = button("prev", () -> Component.literal("\u2190"), () -> query(data.page() - 1));
            next = button("next", () -> Component.literal("\u2192"), () -> query(data.page() + 1));
            button("back", () -> text("back"), this::onClose);
            bind("archive.summary", () -> data == null ? text("surveying") : data.unavailable()
                    ? text("unavailable") : text("archive_summary", data.blocks(),
                    String.format(Locale.ROOT, "%.2f", data.nativeBytes() / 1_048_576D)));
            bind("page", () -> Component.literal(data == null || data.unavailable() ? "\u2014 / \u2014"
                    : data.page() + 1 + " / " + data.pages()));
            // A resize re-queries the current page instead of jumping back to page 0.
            query(data == null ? 0 : data.page());
        }
        private void query(int page) {
            // pending is set and refresh runs before sending, so the arrows stay disabled until
            // the reply comes in.
            pending = true; refresh(); request = UUID.randomUUID();
            PacketDistributor.sendToServer(new BuildingPayloads.DetailsQuery(request, slot, page));
        }
        private void receive(BuildingPayloads.Details details) { if (!details.request().equals(request)) return; data = details; pending = false; refresh(); }
        /**
         * Example with 3 pages on page index 2: previous is enabled, and next is disabled because
         * 3 < 3 is false.
         */
        private void refresh() { boolean available = !pending && data != null && !data.unavailable(); previous.active = available && data.page() > 0; next.active = available && data.page() + 1 < data.pages(); }
        @Override void drawItems(GuiGraphics g) {
            if (data != null && !data.unavailable()) for (int i = 0; i < data.entries().size(); i++) {
                OsqLayout.Entry row = ui.layout.find("row." + i);
                // The icon comes from the block state id, and an empty item stack is skipped
                // instead of drawn.
                ItemStack item = new ItemStack(Block.stateById(data.entries().get(i).state()).getBlock());
                if (!item.isEmpty()) g.renderItem(item, Math.round(row.x) + 4, Math.round(row.y) + 2);
            }
        }
        @Override void drawContents(GuiGraphics g, int mouseX, int mouseY) {
            if (data == null || data.unavailable() || data.entries().isEmpty()) {
                // Placeholder while waiting, when the archive is unavailable, or when the page has
                // no entries.
                ui.centeredText(g, text(data == null ? "surveying" : data.unavailable()
                        ? "unavailable" : "details_empty"), 18.0F, 210.0F, 364.0F, color("muted"));
                return;
            }
            for (int i = 0; i < data.entries().size(); i++) {
                BuildingPayloads.DetailEntry entry = data.entries().get(i);
                OsqLayout.Entry row = ui.layout.find("row." + i);
                MutableComponent name = Block.stateById(entry.state()).getBlock().getName();
                BlockPos pos = entry.offset();
                MutableComponent offset = Component.literal(pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                ui.centeredText(g, name, row.x + 26.0F, row.y + 7.0F, 244.0F, color("ink2"));
                ui.centeredText(g, offset, row.x + 26.0F, row.y + 17.0F, 244.0F, color("muted"));
                MutableComponent bytes = Component.literal(String.format(Locale.ROOT,
                        "%.1f KiB", entry.nativeBytes() / 1024D));
                // A one-off right-aligned layout entry that places the size label at x 300, 78
                // units wide, centred on the row.
                OsqLayout.Entry label = new OsqLayout.Entry();
                label.x = 300.0F; label.centerY = row.y + 11.0F; label.w = 78.0F; label.size = 7.5F;
                label.fontId = "minecraft:default"; label.color = ui.layout.find("color.muted").color;
                label.alignment = "right";
                ui.layout.renderSingleLine(g, font, label, bytes, 0, 0);
                // Hover uses the layout row bounds, and the tooltip combines name, offset and
                // size.
                if (mouseX >= row.x && mouseX < row.x + row.w && mouseY >= row.y
                        && mouseY < row.y + row.h)
                    tooltip(name.copy().append("\n").append(offset).append(" \u00b7 ").append(bytes));
            }
        }
        /**
         * Returns to the parent panel, whose init then rebuilds its widgets.
         */
        @Override public void onClose() { minecraft.setScreen(parent); }
    }
}
