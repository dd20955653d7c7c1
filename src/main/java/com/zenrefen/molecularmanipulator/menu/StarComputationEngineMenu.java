/*
 * Server-side menu for the star computation engine core that mirrors the core block entity's state
 * into numbered sync fields and turns client button presses into validated server actions. On the
 * client, the request methods send named actions; on the server, the matching handler checks
 * `permitted()`, calls into the core and records the outcome through `finish`. `finish` stores the
 * result, bumps a version counter and broadcasts at once. Each broadcast re-reads the core,
 * rebuilds the research node list from the level's catalog, refreshes the upgrade catalog every
 * tenth call and takes the recipe catalog from a per-menu cache keyed by game time.
 */
package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationBenefits;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationRecipeCatalog;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationRecipes;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationUpgradeCatalog;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationUpgrades;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchMenuNodes;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchNodes;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

public final class StarComputationEngineMenu extends BuildingMenu {
    /**
     * Action names are sent by the client request methods and matched by the handlers registered
     * in the constructor, so each string must stay identical on both sides.
     */
    private static final String ACTION_OVERCLOCK = "entropy_overclock";
    private static final String ACTION_REFRESH = "entropy_refresh";
    private static final String ACTION_UNLOCK = "entropy_unlock";
    private static final String ACTION_RECLAIM = "entropy_reclaim";
    private static final String ACTION_START_UPGRADE = "orrery_upgrade_start";
    private static final String ACTION_PAUSE_UPGRADE = "orrery_upgrade_pause";
    public static final int DEFAULT_PROCESSING_TICKS = 400;
    /**
     * The menu type is built unregistered from the private constructor and bound to the core block
     * entity class, with a fixed translated title.
     */
    public static final MenuType<StarComputationEngineMenu> TYPE = MenuTypeBuilder.create(StarComputationEngineMenu::new, StarComputationEngineCoreBlockEntity.class)
            .withMenuTitle(core -> Component.translatable("block.molecularmanipulator.star_computation_engine_core"))
            .buildUnregistered(MolecularManipulator.id("star_computation_engine"));
    /**
     * `index` is a bit position in an unlock mask. For index 3, `unlocked` tests bit 8, so mask
     * 0b1010 counts as unlocked. `prerequisitesMet` needs every bit of `prerequisiteMask` set:
     * 0b0101 is met by mask 0b0111 but not by 0b0100. Java masks int shift distances to five bits,
     * so an index of 32 tests the same bit as index 0.
     */
    public record RecipeNode(int index, String id, long entropy, long informationCost, int prerequisiteMask) {
        public String translationKey() {
            return "gui.molecularmanipulator.star_computation.node." + id;
        }

        public boolean unlocked(int mask) {
            return (mask & (1 << index)) != 0;
        }

        public boolean prerequisitesMet(int mask) {
            return (mask & prerequisiteMask) == prerequisiteMask;
        }

        public java.util.List<ResourceLocation> recipeIds() {
            return StarComputationRecipes.recipeIds(index);
        }
    }

    /**
     * Menu-side copies of the recipe nodes, collected with `toList` into an unmodifiable list.
     */
    public static final java.util.List<RecipeNode> NODES = StarComputationRecipes.NODES.stream()
            .map(node -> new RecipeNode(node.index(), node.id(), node.entropy(), node.informationCost(), node.prerequisiteMask()))
            .toList();
    /**
     * Combined mask of all node bits, used to strip unknown bits from the synced unlock mask.
     */
    public static final int ALL_UNLOCKS = StarComputationRecipes.ALL_UNLOCKS;

    /**
     * Every sync field is written only on the server in `broadcastChanges` and reaches the client
     * by its index, so the indices must stay unique.
     */
    @GuiSync(0)
    public boolean formed;
    @GuiSync(1)
    public boolean networkOnline;
    @GuiSync(2)
    public long effectiveEntropy;
    @GuiSync(3)
    public int anchorCount;
    @GuiSync(4)
    public int benefitLevel;
    @GuiSync(5)
    public boolean benefitsOverclocked;
    @GuiSync(6)
    public long infoBalance;
    @GuiSync(7)
    public long infoConsumption;
    @GuiSync(8)
    public boolean overclocked;
    @GuiSync(9)
    public int unlockMask;
    /**
     * Outcome of the last action, which only `finish` sets. `resultVersion` rises on every
     * `finish`, so a repeated identical result is still a new event.
     */
    @GuiSync(10)
    public ActionResult actionResult = ActionResult.NONE;
    /**
     * -1 means the result refers to no node.
     */
    @GuiSync(11)
    public int resultNode = -1;
    @GuiSync(12)
    public int resultVersion;
    /**
     * Client copy of `permitted()`, recomputed on every broadcast.
     */
    @GuiSync(13)
    public boolean canConfigure;
    @GuiSync(14)
    public StarComputationRecipeCatalog catalog = StarComputationRecipeCatalog.EMPTY;
    @GuiSync(15)
    public boolean starOrrery;
    @GuiSync(16)
    public int litRings;
    @GuiSync(17)
    public int anchorsReference;
    @GuiSync(18)
    public int anchorsQuantum;
    @GuiSync(19)
    public int anchorsTerminal;
    @GuiSync(20)
    public boolean reclaimArmed;
    @GuiSync(21)
    public StarComputationUpgradeCatalog upgrades = StarComputationUpgradeCatalog.EMPTY;
    /**
     * Placeholder until the first broadcast copies the core's certified level.
     */
    @GuiSync(22)
    public int certifiedLevel = 3;
    @GuiSync(23)
    public int upgradeTarget;
    @GuiSync(24)
    public double upgradeEnergy;
    @GuiSync(25)
    public boolean upgradeRunning;
    @GuiSync(26)
    public double upgradeRate;
    @GuiSync(27)
    public String upgradeStatus = "idle";
    /**
     * Fallback list until the first broadcast builds the real one, so `nodes()` is usable before
     * any sync.
     */
    @GuiSync(28)
    public StarResearchMenuNodes researchNodes = StarResearchMenuNodes.FALLBACK;
    /**
     * Broadcast countdown for the upgrade catalog. It starts at 0 so the first broadcast builds
     * the catalog, and `startUpgrade` resets it so the next broadcast rebuilds at once.
     */
    private int upgradeCatalogTicks;
    /**
     * Set only by the id form of `finish`, so each broadcast can re-resolve `resultNode` against
     * the rebuilt node list. The int form clears it.
     */
    private ResourceLocation resultResearchId;
    /**
     * `Long.MIN_VALUE` means the reclaim is not armed. Any other value is the game time of the
     * arming request.
     */
    private long reclaimArmedAt = Long.MIN_VALUE;

    public enum ActionResult {
        NONE, OVERCLOCK_ENABLED, OVERCLOCK_DISABLED, STRUCTURE_REFRESHED,
        UNLOCKED, ALREADY_UNLOCKED, INVALID_NODE, STRUCTURE_INCOMPLETE,
        OFFLINE, INSUFFICIENT_ENTROPY, MISSING_PREREQUISITES, INSUFFICIENT_INFORMATION,
        NOT_PERMITTED, REJECTED, UPGRADE_STARTED, UPGRADE_PAUSED
    }

    private final StarComputationRecipeCatalog.ServerCache recipeCatalog = new StarComputationRecipeCatalog.ServerCache();
    private final StarComputationEngineCoreBlockEntity core;

    /**
     * Slots are laid out from x 23 with an 18-pixel pitch. Inventory slot 10 sits at column 1, row
     * 1, which gives x 41, y 231. The hotbar row is at y 271. The unlock action carries a String
     * id and the upgrade action an Integer level.
     */
    private StarComputationEngineMenu(int id, Inventory playerInventory, StarComputationEngineCoreBlockEntity core) {
        super(TYPE, id, playerInventory, core);
        this.core = core;
        createPlayerInventorySlots(playerInventory);
        var playerInventorySlots = getSlots(SlotSemantics.PLAYER_INVENTORY);
        for (var index = 0; index < playerInventorySlots.size(); index++) {
            playerInventorySlots.get(index).x = 23 + index % 9 * 18;
            playerInventorySlots.get(index).y = 213 + index / 9 * 18;
        }
        var playerHotbarSlots = getSlots(SlotSemantics.PLAYER_HOTBAR);
        for (var index = 0; index < playerHotbarSlots.size(); index++) {
            playerHotbarSlots.get(index).x = 23 + index * 18;
            playerHotbarSlots.get(index).y = 271;
        }
        registerClientAction(ACTION_OVERCLOCK, this::toggleOverclock);
        registerClientAction(ACTION_REFRESH, this::refreshStructure);
        registerClientAction(ACTION_UNLOCK, String.class, this::unlockRecipe);
        registerClientAction(ACTION_RECLAIM, this::reclaimPackage);
        registerClientAction(ACTION_START_UPGRADE, Integer.class, this::startUpgrade);
        registerClientAction(ACTION_PAUSE_UPGRADE, this::pauseUpgrade);
    }

    /**
     * The synced level is clamped to 0–9 before use, so a level of 12 is treated as 9.
     */
    public StarComputationBenefits benefits() {
        return new StarComputationBenefits(Math.clamp(benefitLevel, 0, 9), benefitsOverclocked);
    }

    /**
     * The threshold table depends on whether the structure is a star orrery.
     */
    public int levelThreshold(int level) {
        return starOrrery ? StarOrreryLayout.threshold(level) : StarComputationBenefits.threshold(level);
    }

    public java.util.List<StarResearchMenuNodes.Node> nodes() {
        return researchNodes.nodes();
    }

    /**
     * `List.get` throws for an index outside the list, so callers must bounds-check first.
     */
    public StarResearchMenuNodes.Node node(int index) {
        return nodes().get(index);
    }

    /**
     * Linear search through the synced nodes by id. Returns -1 when the id is absent.
     */
    public int indexOf(ResourceLocation id) {
        for (StarResearchMenuNodes.Node node : nodes()) {
            if (node.id().equals(id)) {
                return node.index();
            }
        }
        return -1;
    }

    public long nodeThreshold(StarResearchMenuNodes.Node node) {
        return levelThreshold(node.requiredLevel());
    }

    /**
     * Resolves a recipe node to its research node through `MolecularManipulator.id`, giving 0 when
     * no research node matches.
     */
    public long nodeThreshold(RecipeNode node) {
        int index = indexOf(MolecularManipulator.id(node.id()));
        return index < 0 ? 0L : nodeThreshold(node(index));
    }

    /**
     * False when the recipe node has no matching research node.
     */
    public boolean canUnlock(RecipeNode node) {
        int index = indexOf(MolecularManipulator.id(node.id()));
        return index >= 0 && canUnlock(node(index));
    }

    public boolean canUnlock(StarResearchMenuNodes.Node node) {
        return unlockStatus(node) == ActionResult.NONE;
    }

    /**
     * Client-side check built only from synced fields. The server repeats it with live core values
     * in `unlockRecipe`.
     */
    public ActionResult unlockStatus(StarResearchMenuNodes.Node node) {
        return unlockStatus(node, canConfigure, formed, networkOnline, benefitLevel, infoBalance);
    }

    /**
     * Checks the node against a separate permanent bit mask first, then applies the normal checks.
     */
    public static ActionResult unlockStatus(StarResearchMenuNodes.Node node, boolean permitted, boolean formed,
                                            boolean online, int actualLevel, long information, int permanentMask) {
        if (node.unlocked(permanentMask)) {
            return ActionResult.ALREADY_UNLOCKED;
        }
        return unlockStatus(node, permitted, formed, online, actualLevel, information);
    }

    /**
     * The order of checks decides which single reason is reported. An already unlocked node
     * reports ALREADY_UNLOCKED even for a player who is not permitted. With actualLevel 2 against
     * a required level of 3, the result is INSUFFICIENT_ENTROPY before prerequisites or
     * information are examined. NONE means every check passed.
     */
    public static ActionResult unlockStatus(StarResearchMenuNodes.Node node, boolean permitted, boolean formed,
                                            boolean online, int actualLevel, long information) {
        if (node.unlocked()) {
            return ActionResult.ALREADY_UNLOCKED;
        }
        if (!permitted) {
            return ActionResult.NOT_PERMITTED;
        }
        if (!node.valid()) {
            return ActionResult.INVALID_NODE;
        }
        if (!formed) {
            return ActionResult.STRUCTURE_INCOMPLETE;
        }
        if (!online) {
            return ActionResult.OFFLINE;
        }
        if (actualLevel < node.requiredLevel()) {
            return ActionResult.INSUFFICIENT_ENTROPY;
        }
        if (!node.prerequisitesMet()) {
            return ActionResult.MISSING_PREREQUISITES;
        }
        if (information < node.informationCost()) {
            return ActionResult.INSUFFICIENT_INFORMATION;
        }
        return ActionResult.NONE;
    }

    /**
     * Turning overclock off needs only permission. Turning it on also needs a formed, online
     * structure, a level above 0 and an information balance covering the overclocked per-tick
     * cost, the same rules `toggleOverclock` applies on the server.
     */
    public boolean canToggleOverclock() {
        return canConfigure && (overclocked || formed && networkOnline && benefitLevel > 0
                && infoBalance >= new StarComputationBenefits(benefitLevel, true).infoPerTick());
    }

    /**
     * Request methods send only from the client and do nothing on the server.
     */
    public void requestToggleOverclock() {
        if (isClientSide()) {
            sendClientAction(ACTION_OVERCLOCK);
        }
    }

    public void requestRefresh() {
        if (isClientSide()) {
            sendClientAction(ACTION_REFRESH);
        }
    }

    /**
     * Out-of-range indices are dropped here, and the node is sent by id so the server resolves it
     * against its own current list.
     */
    public void requestUnlock(int index) {
        if (isClientSide() && index >= 0 && index < nodes().size()) {
            requestUnlock(node(index).id());
        }
    }

    public void requestUnlock(ResourceLocation id) {
        if (isClientSide() && id != null) {
            sendClientAction(ACTION_UNLOCK, id.toString());
        }
    }

    public void requestReclaim() {
        if (isClientSide()) {
            sendClientAction(ACTION_RECLAIM);
        }
    }

    /**
     * Only levels 1 to 9 are sent.
     */
    public void requestStartUpgrade(int level) {
        if (isClientSide() && level >= 1 && level <= 9) {
            sendClientAction(ACTION_START_UPGRADE, level);
        }
    }

    public void requestPauseUpgrade() {
        if (isClientSide()) {
            sendClientAction(ACTION_PAUSE_UPGRADE);
        }
    }

    /**
     * A null level is rejected without calling the core. The cast is preceded by `permitted()`,
     * which has already confirmed the player is a ServerPlayer.
     */
    private void startUpgrade(Integer level) {
        if (!isServerSide()) {
            return;
        }
        if (!permitted()) {
            finish(ActionResult.NOT_PERMITTED, -1);
            return;
        }
        upgradeCatalogTicks = 0;
        boolean started = level != null && core.startUpgrade(level, (ServerPlayer) getPlayer());
        finish(started ? ActionResult.UPGRADE_STARTED : ActionResult.REJECTED, -1);
    }

    private void pauseUpgrade() {
        if (!isServerSide()) {
            return;
        }
        if (!permitted()) {
            finish(ActionResult.NOT_PERMITTED, -1);
            return;
        }
        finish(core.pauseUpgrade() ? ActionResult.UPGRADE_PAUSED : ActionResult.REJECTED, -1);
    }

    /**
     * The menu also closes once the core refuses interaction.
     */
    @Override
    public boolean stillValid(Player player) {
        return super.stillValid(player) && core.canInteract(player);
    }

    /**
     * Requires the player's open menu to be this one, building rights and a non-spectator player.
     * It also requires the core to be unremoved and still in its loaded position in the player's
     * level, and interaction to be allowed at that position.
     */
    private boolean permitted() {
        return isServerSide() && getPlayer() instanceof ServerPlayer player
                && player.containerMenu == this && isValidMenu() && player.mayBuild()
                && !player.isSpectator() && !core.isRemoved() && player.level() == core.getLevel()
                && core.getLevel() != null && core.getLevel().hasChunkAt(core.getBlockPos())
                && core.getLevel().getBlockEntity(core.getBlockPos()) == core
                && stillValid(player) && core.canInteract(player)
                && player.level().mayInteract(player, core.getBlockPos());
    }

    /**
     * A failed permission check also disarms. Example: armed at tick 100, a request at 103 is too
     * soon and keeps the arming, one at 130 seals, and one at 170 re-arms at 170. `now <
     * reclaimArmedAt` re-arms if game time went backwards.
     */
    private void reclaimPackage() {
        if (!isServerSide()) {
            return;
        }
        if (!permitted()) {
            reclaimArmedAt = Long.MIN_VALUE;
            finish(ActionResult.NOT_PERMITTED, -1);
            return;
        }
        // The first request arms the reclaim; a second one between 5 and 60 ticks later confirms it.
        long now = core.getLevel().getGameTime();
        if (reclaimArmedAt == Long.MIN_VALUE || now < reclaimArmedAt || now - reclaimArmedAt > 60) {
            reclaimArmedAt = now;
            finish(ActionResult.NONE, -1);
            return;
        }
        // A request that comes too soon leaves the original arming time in place.
        if (now - reclaimArmedAt < 5) {
            finish(ActionResult.NONE, -1);
            return;
        }
        // Disarms before sealing. On success no `finish` runs, so no result is reported from here.
        reclaimArmedAt = Long.MIN_VALUE;
        reclaimArmed = false;
        if (BuildingTransfer.seal((ServerPlayer) getPlayer(), core)) {
            return;
        }
        finish(ActionResult.REJECTED, -1);
    }

    /**
     * The enabling checks run only when overclock is currently off, so turning it off needs only
     * permission. The result compares the state before and after `toggleOverclock`, and an
     * unchanged state is reported as REJECTED.
     */
    private void toggleOverclock() {
        if (!isServerSide()) {
            return;
        }
        if (!permitted()) {
            finish(ActionResult.NOT_PERMITTED, -1);
            return;
        }
        boolean wasOverclocked = core.isOverclocked();
        if (!wasOverclocked) {
            if (!core.isFormed()) {
                finish(ActionResult.STRUCTURE_INCOMPLETE, -1);
                return;
            }
            if (!core.getMainNode().isActive()) {
                finish(ActionResult.OFFLINE, -1);
                return;
            }
            int level = core.getBenefits().level();
            if (level == 0) {
                finish(ActionResult.INSUFFICIENT_ENTROPY, -1);
                return;
            }
            if (core.getInfoBalance() < new StarComputationBenefits(level, true).infoPerTick()) {
                finish(ActionResult.INSUFFICIENT_INFORMATION, -1);
                return;
            }
        }
        core.toggleOverclock();
        finish(core.isOverclocked() == wasOverclocked ? ActionResult.REJECTED
                : (core.isOverclocked() ? ActionResult.OVERCLOCK_ENABLED : ActionResult.OVERCLOCK_DISABLED), -1);
    }

    /**
     * Forces an immediate structure check, and the following broadcast shows the new formed state.
     */
    private void refreshStructure() {
        if (!isServerSide()) {
            return;
        }
        if (!permitted()) {
            finish(ActionResult.NOT_PERMITTED, -1);
            return;
        }
        core.refreshStructureNow();
        finish(ActionResult.STRUCTURE_REFRESHED, -1);
    }

    /**
     * The name is parsed before the permission check, so an unparsable id reports INVALID_NODE
     * even to a player who is not permitted. The node list is rebuilt from the server catalog
     * rather than taken from the synced copy. Permission is passed as true because it was already
     * checked.
     */
    private void unlockRecipe(String name) {
        if (!isServerSide()) {
            return;
        }
        ResourceLocation id = name == null ? null : ResourceLocation.tryParse(name);
        if (id == null) {
            finish(ActionResult.INVALID_NODE, -1);
            return;
        }
        if (!permitted()) {
            finish(ActionResult.NOT_PERMITTED, -1);
            return;
        }
        StarResearchMenuNodes current = StarResearchMenuNodes.from(
                StarResearchNodes.catalog(core.getLevel()), core.getUnlockedResearchIds());
        int index = current.indexOf(id);
        if (index < 0) {
            finish(ActionResult.INVALID_NODE, -1);
            return;
        }
        StarResearchMenuNodes.Node node = current.node(index);
        ActionResult status = unlockStatus(node, true, core.isFormed(), core.getMainNode().isActive(),
                core.getBenefits().level(), core.getInfoBalance());
        if (status != ActionResult.NONE) {
            finish(status, id);
            return;
        }
        // UNLOCKED needs both a successful payment and the id being present afterwards in the
        // core's unlocked set. Anything else counts as REJECTED.
        boolean paid = core.tryUnlockResearch((ServerPlayer) getPlayer(), id);
        finish(paid && core.getUnlockedResearchIds().contains(id)
                ? ActionResult.UNLOCKED : ActionResult.REJECTED, id);
    }

    /**
     * Clears the research id so the broadcast does not overwrite the explicit `resultNode` given
     * here.
     */
    private void finish(ActionResult result, int node) {
        actionResult = result;
        resultResearchId = null;
        resultNode = node;
        resultVersion++;
        broadcastChanges();
    }

    /**
     * Leaves `resultNode` for `broadcastChanges` to derive from the id after the node list is
     * rebuilt.
     */
    private void finish(ActionResult result, ResourceLocation id) {
        actionResult = result;
        resultResearchId = id;
        resultVersion++;
        broadcastChanges();
    }

    /**
     * Runs only on the server before the parent sends changed fields. The node list is rebuilt
     * before `resultNode` is resolved, and `canConfigure` is computed before the reclaim check,
     * which disarms when permission is lost or more than 60 ticks have passed since arming.
     */
    @Override
    public void broadcastChanges() {
        if (isServerSide()) {
            formed = core.isFormed();
            starOrrery = core.isStarOrrery();
            litRings = core.getLitRings();
            networkOnline = core.getMainNode().isActive();
            effectiveEntropy = core.getEffectiveEntropy();
            anchorCount = core.getAnchorCount();
            anchorsReference = core.getAnchorCount(0);
            anchorsQuantum = core.getAnchorCount(1);
            anchorsTerminal = core.getAnchorCount(2);
            StarComputationBenefits benefits = core.getBenefits();
            benefitLevel = benefits.level();
            benefitsOverclocked = benefits.overclocked();
            infoBalance = core.getInfoBalance();
            infoConsumption = core.getInfoConsumption();
            overclocked = core.isOverclocked();
            // Bits outside the known nodes are dropped.
            unlockMask = core.getUnlockMask() & ALL_UNLOCKS;
            StarResearchNodes.Catalog directory = StarResearchNodes.catalog(core.getLevel());
            researchNodes = StarResearchMenuNodes.from(directory, core.getUnlockedResearchIds());
            if (resultResearchId != null) {
                resultNode = researchNodes.indexOf(resultResearchId);
            }
            certifiedLevel = core.getCertifiedLevel();
            upgradeTarget = core.getUpgradeTarget();
            upgradeEnergy = core.getUpgradeEnergy();
            upgradeRunning = core.isUpgradeRunning();
            upgradeRate = core.getUpgradeRate();
            upgradeStatus = core.getUpgradeStatus();
            // The countdown is decremented before the test. Starting from 0 it drops to -1 and
            // triggers a rebuild that sets it to 10. The next nine calls count 9 down to 1, and
            // the tenth reaches 0 and rebuilds again.
            if (--upgradeCatalogTicks <= 0) {
                upgrades = StarComputationUpgrades.catalog(core, (ServerPlayer) getPlayer());
                upgradeCatalogTicks = 10;
            }
            canConfigure = permitted();
            if (!canConfigure
                    || reclaimArmedAt != Long.MIN_VALUE && core.getLevel().getGameTime() - reclaimArmedAt > 60) {
                reclaimArmedAt = Long.MIN_VALUE;
            }
            reclaimArmed = reclaimArmedAt != Long.MIN_VALUE;
            net.minecraft.world.level.Level level = core.getLevel();
            // The recipe catalog comes from this menu's server cache, given the level, the
            // research directory and the current game time.
            catalog = recipeCatalog.get(level, directory, level.getGameTime());
        }
        super.broadcastChanges();
    }
}
