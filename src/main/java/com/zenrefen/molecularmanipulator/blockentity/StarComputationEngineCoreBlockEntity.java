/*
 * Runs the core of a star-orrery multiblock as an AE2 grid node that needs a channel and draws
 * idle power, and links it to a wireless host while the structure is formed. Each server tick it
 * returns held-back star signal, pays for overclock once per game tick and rescans the core shell,
 * the foundation and the rings of position anchors. It then advances any running upgrade by
 * drawing AE power from the grid. Anchor positions are claimed through StarOrreryOwnership before
 * being formed, and managedAnchors records them so they can be unformed later. Research unlocks
 * spend star signal from grid storage and are recorded for the bound team. Static event handlers
 * unform leftover shell and anchor states in newly loaded chunks, and NBT ring counts are only
 * trusted again after a fresh ring scan.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.GridFlags;
import appeng.api.networking.security.IActionSource;
import appeng.api.orientation.BlockOrientation;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.me.helpers.MachineSource;
import appeng.me.helpers.PlayerSource;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;
import appeng.util.SettingsFrom;

import com.zenrefen.molecularmanipulator.ae2.StarSignalKey;
import com.zenrefen.molecularmanipulator.block.StarComputationEngineCasingBlock;
import com.zenrefen.molecularmanipulator.block.StarComputationEngineCoreBlock;
import com.zenrefen.molecularmanipulator.block.StarComputationObservationPortBlock;
import com.zenrefen.molecularmanipulator.block.StarOrreryFoundationBlock;
import com.zenrefen.molecularmanipulator.block.StarPositionAnchorBlock;
import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessHost;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessLink;
import com.zenrefen.molecularmanipulator.menu.StarComputationEngineMenu;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationBenefits;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationNetwork;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationRecipes;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationResearchData;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationUpgradeProgress;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationUpgrades;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryCoreStructure;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryFoundation;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchNodes;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminal;
import com.zenrefen.molecularmanipulator.world.MultiblockChunkLoading;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "molecularmanipulator")
public final class StarComputationEngineCoreBlockEntity extends AENetworkedBlockEntity implements SequenceWirelessHost {
    /**
     * Number of server ticks between structure rescans when nothing forces one. onLoad sets
     * tickCounter to one less than this value, so the first server tick after loading rescans at
     * once.
     */
    private static final int CHECK_INTERVAL = 10;
    /**
     * Written into NBT on every save. loadTag discards the saved lit and pending ring counts when
     * the stored value differs, so rings from another layout are counted again from zero by a
     * scan.
     */
    private static final int STAR_ORRERY_LAYOUT_VERSION = 2;
    /**
     * Required levels for the five legacy research nodes, indexed by node number.
     * getResearchEntropyThreshold reads them only when the level is not a ServerLevel, where the
     * research node data can't be looked up.
     */
    private static final int[] STAR_ORRERY_NODE_LEVELS = {1, 3, 6, 7, 9};
    /**
     * Chunk positions loaded per server level. legacyChunkLoaded fills the set and
     * restoreLegacyChunks removes it after that level's next tick. Weak keys let an unloaded level
     * drop out, and every access happens inside a block synchronized on the map itself.
     */
    private static final Map<ServerLevel, Set<ChunkPos>> LEGACY_VISUAL_CHUNKS = new WeakHashMap<>();
    /**
     * The link is told CONNECTED or STRUCTURE_INCOMPLETE by refreshRemoteConnection, which follows
     * isFormed. It is disconnected on chunk unload and removal.
     */
    private final SequenceWirelessLink wirelessLink = new SequenceWirelessLink(this, () -> 16.0);
    /**
     * Result of the last resolved structure scan, as last written into the block states. isFormed
     * reads the block state and structureValidated rather than this field.
     */
    private boolean formed;
    /**
     * Forces updateAllBlockStates on the next resolved scan even when formed did not change. It is
     * set on load and after a core state migration, and while it is set deferShellRepair leaves
     * this core's shell alone.
     */
    private boolean needsStateSync = true;
    private int tickCounter;
    /**
     * overclocked means the overclock is active now. overclockRestorePending carries an overclock
     * saved in NBT until restoreOverclockIfReady can confirm it.
     */
    private boolean overclocked;
    private boolean overclockRestorePending;
    /**
     * Game time of the last overclock payment. Long.MIN_VALUE means none, and the comparison
     * against the current game time stops a second payment in the same tick.
     */
    private long paidTick = Long.MIN_VALUE;
    /**
     * Star signal taken out of storage by a partial extraction that still has to be inserted back.
     * It is saved in NBT and retried on every server tick until storage accepts all of it.
     */
    private long pendingInformationRefund;
    @Nullable
    private UUID boundTeam;
    /**
     * Unlock bits kept in this block entity's NBT. On the server getUnlockMask merges them into
     * the world research data for boundTeam, and tryUnlockResearch ORs the world mask back in.
     */
    private int legacyUnlockMask;
    private final StarComputationUpgradeProgress upgrade = new StarComputationUpgradeProgress();
    /**
     * Last status key set by the upgrade logic. getUpgradeStatus can report restoring, migration
     * or paused ahead of it.
     */
    private String upgradeStatus = "idle";
    /**
     * Anchor positions this core has formed, mapped to the facing, ring and slot they were formed
     * for. The map is filled only by server-side ring scans, so it stays empty on clients.
     */
    private final Map<BlockPos, AnchorMember> managedAnchors = new HashMap<>();
    private int visualTier;
    /**
     * litRings is the verified count of consecutive lit rings. pendingLitRings remembers a count
     * from NBT, or from before an unresolved scan, so chunk loading and slot checks stay wide
     * until a scan confirms it.
     */
    private int litRings;
    private int pendingLitRings;

    /**
     * Placement recorded when an anchor is formed. ownsStarOrreryMember checks that the block
     * still sits at this slot, and releaseManagedStarOrrery unforms only anchors whose facing and
     * ring still match.
     */
    private record AnchorMember(Direction facing, int ring, int slot) {
    }

    /**
     * True once litRings has been confirmed by a ring scan. loadTag and unresolved scans clear it,
     * and while it is false getLitRings reports zero.
     */
    private boolean starOrreryValidated = true;
    @Nullable
    private StarOrreryFoundation.Scan foundationScan;
    @Nullable
    private StarOrreryCoreStructure.Scan coreScan;
    /**
     * Server-side gate for isFormed. Only a resolved scan that finds both the core shell and the
     * foundation complete sets it to true.
     */
    private boolean structureValidated;
    /**
     * Set while a scan met unloaded chunks but found no known missing block. getChunkLoadingChunks
     * then keeps loading chunks even though the structure is not formed, so the scan can finish.
     */
    private boolean foundationRecovery;
    /**
     * Raised by the scan probes when a matching member lacks its formed or invisible flag. It
     * makes refreshStructure rewrite the block states even when formed did not change.
     */
    private boolean structureVisualsDirty;
    private int syncedLitRings;
    /**
     * 0 means idle, 1 means this is the grid's best active core, and 2 means overclock was paid in
     * the current tick. getVisualActivity returns 0 whenever no rings are lit.
     */
    private int visualActivity;

    /**
     * The node needs an AE2 channel and always draws 16.0 AE per tick of idle power.
     */
    public StarComputationEngineCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.STAR_COMPUTATION_ENGINE_CORE_BE.get(), pos, state);
        getMainNode()
                .setFlags(GridFlags.REQUIRE_CHANNEL)
                .setIdlePowerUsage(16.0);
    }

    @Override
    public SequenceWirelessLink getWirelessLink() {
        return wirelessLink;
    }

    /**
     * Called from onReady and every 20 game ticks from serverTick, so the link state follows
     * isFormed with a short delay.
     */
    @Override
    public void refreshRemoteConnection() {
        wirelessLink.update(false, isFormed()
                ? MolecularCenterBlockEntity.QuantumLinkState.CONNECTED
                : MolecularCenterBlockEntity.QuantumLinkState.STRUCTURE_INCOMPLETE);
    }

    @Override
    public void onReady() {
        // While BuildingTransfer reports this block as being restored, neither the AE2 ready step
        // nor the link refresh runs.
        if (BuildingTransfer.restoring(this)) {
            return;
        }
        super.onReady();
        refreshRemoteConnection();
    }

    @Override
    public void onChunkUnloaded() {
        wirelessLink.disconnect();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        wirelessLink.disconnect();
        super.setRemoved();
    }

    @Override
    public void clearContent() {
        // Clears the wireless link data as well as the base content, while onChunkUnloaded and
        // setRemoved only disconnect it.
        wirelessLink.clear();
        super.clearContent();
    }

    @Override
    protected Item getItemFromBlockEntity() {
        return getBlockState().getBlock().asItem();
    }

    @Override
    public EnumSet<Direction> getGridConnectableSides(BlockOrientation orientation) {
        // Grid cables may connect on all six faces, whatever the block's orientation.
        return EnumSet.allOf(Direction.class);
    }

    /**
     * Only the first call binds an owner. The FTB team wins over the player's own UUID, and
     * saveChanges persists the result.
     */
    public void bindOwner(ServerPlayer player) {
        if (boundTeam == null) {
            boundTeam = FtbTeamOwnership.forPlayer(player);
            if (boundTeam == null) {
                boundTeam = player.getUUID();
            }
            saveChanges();
        }
    }

    @Nullable
    public UUID getBoundTeam() {
        return boundTeam;
    }

    public boolean isStarOrrery() {
        var state = getBlockState();
        // hasProperty is checked first because getValue throws for a state that lacks the
        // STAR_ORRERY property.
        return state.hasProperty(StarComputationEngineCoreBlock.STAR_ORRERY)
                && state.getValue(StarComputationEngineCoreBlock.STAR_ORRERY);
    }

    public int getLitRings() {
        // Zero unless the structure is formed and the rings are validated. Clients count as
        // validated because readFromStream sets the flag, and the value is clamped to 0..RINGS.
        return isStarOrrery() && isFormed() && starOrreryValidated
                ? Math.clamp(litRings, 0, StarOrreryRings.RINGS)
                : 0;
    }

    public int getVisualTier() {
        return visualTier;
    }

    public int getVisualActivity() {
        return getLitRings() > 0 ? visualActivity : 0;
    }

    /**
     * On the server the node index goes through LEGACY_NODE_IDS to the live research nodes, and an
     * unknown node yields 0. Clients use the fixed level table. Any index outside NODES gives 0.
     */
    public int getResearchEntropyThreshold(int node) {
        if (node < 0 || node >= StarComputationRecipes.NODES.size()) {
            return 0;
        }
        if (level instanceof ServerLevel) {
            var recipe = StarResearchNodes.nodes(level).get(StarComputationResearchData.LEGACY_NODE_IDS.get(node));
            return recipe == null ? 0 : StarOrreryLayout.threshold(recipe.requiredLevel());
        }
        return StarOrreryLayout.threshold(STAR_ORRERY_NODE_LEVELS[node]);
    }

    public int getEffectiveLevel() {
        // The upgrade progress picks the level from the verified lit rings, so the effective level
        // drops to whatever the progress allows when rings go dark or are unvalidated.
        return upgrade.effectiveLevel(getLitRings());
    }

    public long getEffectiveEntropy() {
        // The effective level is passed to entropyForRings as a ring count.
        return StarOrreryLayout.entropyForRings(getEffectiveLevel());
    }

    public int getCertifiedLevel() {
        return upgrade.certifiedLevel();
    }

    public int getUpgradeTarget() {
        return upgrade.targetLevel();
    }

    public double getUpgradeEnergy() {
        return upgrade.paidEnergy();
    }

    public boolean isUpgradeRunning() {
        return upgrade.running();
    }

    public double getUpgradeRate() {
        return upgrade.actualRate();
    }

    /**
     * Priority order: restoration, then pending migration, then a stopped upgrade that still has a
     * target, which shows as paused whatever the stored status says.
     */
    public String getUpgradeStatus() {
        if (BuildingTransfer.restoring(this)) {
            return "restoring";
        }
        if (upgrade.migrationPending()) {
            return "migration";
        }
        if (!upgrade.running() && upgrade.targetLevel() != 0) {
            return "paused";
        }
        return upgradeStatus;
    }

    /**
     * Targets 1 to 3 are built directly through auto assembly and never start an energy run, while
     * higher targets need certification one step at a time. Returns true only when the upgrade
     * completed or started, and upgradeStatus records the reason otherwise.
     */
    public boolean startUpgrade(int target, ServerPlayer player) {
        // All cheap checks come first: same level, build rights, reach, no restore and no run in
        // progress. The target must also lie in 1..RINGS.
        if (!(level instanceof ServerLevel)
                || player.level() != level
                || !player.mayBuild()
                || player.isSpectator()
                || !canInteract(player)
                || BuildingTransfer.restoring(this)
                || upgrade.running()
                || target < 1
                || target > StarOrreryRings.RINGS) {
            return false;
        }
        // The owner is bound before anything else so research data and conditions see a team. The
        // rescan makes the following decisions use the current structure.
        bindOwner(player);
        refreshStructureNow();
        if (upgrade.migrationPending()) {
            upgradeStatus = "migration";
            return false;
        }
        if (!isFormed()) {
            upgradeStatus = "structure";
            return false;
        }
        // The rings must be lit exactly up to target - 1, so target 2 requires exactly one lit
        // ring. Success is judged by a rescan after assembly, not by the assembler's null result
        // alone.
        if (target <= 3) {
            if (getLitRings() != target - 1) {
                return false;
            }
            String error = StarOrreryAutoAssembly.assemble(this, target, player);
            if (error != null) {
                upgradeStatus = error;
                return false;
            }
            refreshStructureNow();
            upgradeStatus = getLitRings() >= target ? "complete" : "structure";
            saveChanges();
            return getLitRings() >= target;
        }
        // Beyond ring 3 only the next certified level can be started: with certifiedLevel 4 only
        // target 5 is accepted.
        if (target != upgrade.certifiedLevel() + 1) {
            return false;
        }
        var rule = StarComputationUpgrades.rule(level, target);
        // For auto-built rules every check runs before assemble is called: placement plan, anchor
        // supplies, upgrade conditions and, when the recipe costs energy, an active grid.
        if (rule != null && rule.recipe().autoBuild()) {
            var plan = StarOrreryAutoAssembly.plan(this, target, player);
            if (plan.blocked() != null) {
                upgradeStatus = plan.blocked();
                return false;
            }
            // A supply is short when available < required - placed. With required 8, placed 3 and
            // available 4, 4 < 5 marks it missing.
            boolean missing = plan.supplies().stream().anyMatch(supply ->
                    supply.available() < supply.required() - supply.placed());
            if (missing) {
                upgradeStatus = "anchor_materials";
                return false;
            }
            if (!StarComputationUpgrades.evaluate(this, rule, player).passed()) {
                upgradeStatus = "conditions";
                return false;
            }
            if (rule.recipe().energy() > 0.0D
                    && (!getMainNode().isActive()
                    || getMainNode().getGrid() == null)) {
                upgradeStatus = "offline";
                return false;
            }
            String error = StarOrreryAutoAssembly.assemble(this, target, player);
            if (error != null) {
                upgradeStatus = error;
                return false;
            }
            refreshStructureNow();
        }
        // upgradeBlockReason returns rule_missing for a null rule, so rule is non-null from here
        // on, including the energy check below.
        var blocked = upgradeBlockReason(target, rule);
        if (blocked != null) {
            upgradeStatus = blocked;
            return false;
        }
        if (!upgrade.start(target)) {
            return false;
        }
        upgradeStatus = "running";
        // A zero-energy recipe is ticked once at once, so it can complete within this call instead
        // of on the next server tick.
        if (rule.recipe().energy() == 0.0D) {
            tickUpgrade();
        }
        saveChanges();
        return true;
    }

    /**
     * Only effective on the server, and only when the progress object accepts the pause.
     */
    public boolean pauseUpgrade() {
        if (!(level instanceof ServerLevel) || !upgrade.pause()) {
            return false;
        }
        upgradeStatus = "paused";
        saveChanges();
        return true;
    }

    @Nullable
    private String upgradeBlockReason(int target, @Nullable StarComputationUpgrades.Rule rule) {
        if (BuildingTransfer.restoring(this)) {
            return "restoring";
        }
        if (!isFormed() || getLitRings() < target) {
            return "structure";
        }
        if (rule == null) {
            return "rule_missing";
        }
        if (rule.recipe().energy() > 0.0D
                && (!getMainNode().isActive()
                || getMainNode().getGrid() == null)) {
            return "offline";
        }
        return StarComputationUpgrades.evaluate(this, rule).passed() ? null : "conditions";
    }

    private void tickUpgrade() {
        // The rate is cleared before any early return, so getUpgradeRate reads zero on ticks that
        // draw no power.
        upgrade.resetRate();
        if (!upgrade.running()) {
            return;
        }
        int target = upgrade.targetLevel();
        var rule = StarComputationUpgrades.rule(level, target);
        var blocked = upgradeBlockReason(target, rule);
        if (blocked != null) {
            upgradeStatus = blocked;
            return;
        }
        double before = upgrade.paidEnergy();
        // The progress gets the total energy, the per-tick draw, a guard re-checked during the
        // tick, and an extractor that modulates AE power from the grid's energy service, returning
        // 0 when there is no grid.
        var result = upgrade.tick(rule.recipe().energy(), rule.recipe().aePerTick(),
                () -> upgradeBlockReason(target, rule) == null,
                amount -> getMainNode().getGrid() == null ? 0.0D : getMainNode().getGrid()
                        .getEnergyService()
                        .extractAEPower(amount, Actionable.MODULATE, PowerMultiplier.ONE));
        upgradeStatus = switch (result) {
            case COMPLETE -> "complete";
            case NO_POWER -> "energy";
            case BLOCKED -> "conditions";
            case PAUSED -> "paused";
            case RUNNING -> "running";
        };
        // On completion the overclock and its paid tick are cleared and the visuals are
        // recomputed, since the effective level that sets tier and benefits has changed.
        if (result == StarComputationUpgradeProgress.Result.COMPLETE) {
            overclocked = false;
            overclockRestorePending = false;
            paidTick = Long.MIN_VALUE;
            syncVisualState();
        }
        // Saves only when paid energy moved or the run completed, so a stalled run does not mark
        // the block dirty every tick.
        if (before != upgrade.paidEnergy()
                || result == StarComputationUpgradeProgress.Result.COMPLETE) {
            saveChanges();
        }
    }

    /**
     * Sums the slots of each lit ring, so it counts the anchors the lit rings need, not blocks
     * found in the world.
     */
    public int getAnchorCount() {
        int count = 0;
        for (int ring = 0; ring < getLitRings(); ring++) {
            count += StarOrreryRings.slotCount(ring);
        }
        return count;
    }

    public int getAnchorCount(int tier) {
        return starOrreryTierCount(getLitRings(), tier);
    }

    /**
     * Tiers outside 0..2 count as zero. The lit ring count is clamped to 0..RINGS, and
     * StarOrreryLayout's slot counts are summed for each ring whose tier matches.
     */
    static int starOrreryTierCount(int litRings, int tier) {
        if (tier < 0 || tier > 2) {
            return 0;
        }
        int count = 0;
        for (int ring = 0; ring < Math.clamp(litRings, 0, StarOrreryRings.RINGS); ring++) {
            if (StarOrreryLayout.tierOf(ring) == tier) {
                count += StarOrreryLayout.slotCount(ring);
            }
        }
        return count;
    }

    public StarComputationBenefits getBenefits() {
        return new StarComputationBenefits(getEffectiveLevel(), overclocked);
    }

    /**
     * Nothing is loaded for a non-orrery core, nor for an unformed one unless foundation recovery
     * is running. One ring beyond the larger of lit and pending is included, capped at RINGS: with
     * 2 lit and 0 pending, 3 rings' chunks are returned.
     */
    public Set<ChunkPos> getChunkLoadingChunks() {
        if (!isStarOrrery() || !isFormed() && !foundationRecovery) {
            return Set.of();
        }
        int rings = Math.min(StarOrreryRings.RINGS, 1 + Math.max(litRings, pendingLitRings));
        Direction facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        return StarOrreryRings.chunksFor(worldPosition, facing, rings);
    }

    public boolean isStarOrreryMember(BlockPos pos) {
        return managedAnchors.containsKey(pos);
    }

    /**
     * Uses the raw lit and pending counts instead of getLitRings, so it still answers before the
     * rings are revalidated. findStarOrreryCore relies on it on clients, where managedAnchors is
     * empty.
     */
    public boolean mayOwnStarOrrerySlot(int ring, int slot) {
        if (!isStarOrrery()) {
            return false;
        }
        int visibleRings = Math.max(Math.clamp(litRings, 0, StarOrreryRings.RINGS),
                Math.clamp(pendingLitRings, 0, StarOrreryRings.RINGS));
        return ring >= 0 && ring < visibleRings && slot >= 0 && slot < StarOrreryRings.slotCount(ring);
    }

    /**
     * Collects the blocks that currently belong to the structure: managed anchors that are still
     * anchor blocks, the core, shell members and plinths whose block matches the expected
     * material. Positions in unloaded chunks are skipped, and the result is an immutable copy.
     */
    public Set<BlockPos> foldingMembers() {
        var members = new LinkedHashSet<BlockPos>();
        if (level == null) {
            return Set.of();
        }
        for (var pos : managedAnchors.keySet()) {
            if (level.hasChunkAt(pos) && level.getBlockState(pos).getBlock() instanceof StarPositionAnchorBlock) {
                members.add(pos);
            }
        }
        members.add(worldPosition);
        if (isStarOrrery()) {
            for (var member : StarOrreryCoreStructure.members()) {
                BlockPos pos = worldPosition.offset(member.offset());
                if (level.hasChunkAt(pos) && level.getBlockState(pos).is(coreBlock(member.material()))) {
                    members.add(pos);
                }
            }
            Direction facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
            for (var member : StarOrreryFoundation.members()) {
                BlockPos pos = StarOrreryFoundation.position(worldPosition, facing, member);
                var block = member.material() == StarOrreryFoundation.Material.PLINTH
                        ? ModContent.STAR_ORRERY_ENGRAVED_PLINTH.get()
                        : ModContent.STAR_ORRERY_GILDED_PLINTH.get();
                if (level.hasChunkAt(pos) && level.getBlockState(pos).is(block)) {
                    members.add(pos);
                }
            }
        }
        return Set.copyOf(members);
    }

    /**
     * A pending restore counts as overclocked, so saves and callers keep the setting across a
     * reload before it is confirmed.
     */
    public boolean isOverclocked() {
        return overclocked || overclockRestorePending;
    }

    /**
     * Only the grid's best core, as chosen by StarComputationNetwork, reports consumption. Other
     * cores on the same grid report 0.
     */
    public long getInfoConsumption() {
        return getMainNode().isActive()
                && StarComputationNetwork.best(getMainNode().getGrid()) == this
                ? getBenefits().infoPerTick() : 0L;
    }

    /**
     * A simulated extract of Long.MAX_VALUE returns the amount held without changing storage, and
     * 0 when there is no grid.
     */
    public long getInfoBalance() {
        var grid = getMainNode().getGrid();
        return grid == null ? 0L : grid.getStorageService().getInventory()
                .extract(StarSignalKey.INSTANCE, Long.MAX_VALUE, Actionable.SIMULATE, new MachineSource(this));
    }

    /**
     * Turning off also cancels a pending restore. Turning on needs a formed, active core with a
     * benefit level above zero and enough signal for one overclocked tick. If this is the best
     * core, the first payment is made at once.
     */
    public void toggleOverclock() {
        if (level == null || level.isClientSide()) {
            return;
        }
        if (isOverclocked()) {
            overclocked = false;
            overclockRestorePending = false;
        } else if (isFormed()
                && getMainNode().isActive()
                && getBenefits().level() > 0
                && getInfoBalance() >= new StarComputationBenefits(getBenefits().level(), true).infoPerTick()) {
            overclocked = true;
        }
        saveChanges();
        if (overclocked && StarComputationNetwork.best(getMainNode().getGrid()) == this) {
            payOverclockForCurrentTick();
        }
    }

    /**
     * Pays at most once per game tick, checked against paidTick. Any failed precondition or a
     * failed extraction switches the overclock off and saves.
     */
    public void payOverclockForCurrentTick() {
        if (level == null || level.isClientSide() || paidTick == level.getGameTime()) {
            return;
        }
        if (overclockRestorePending) {
            restoreOverclockIfReady();
        }
        if (!overclocked) {
            return;
        }
        if (!isFormed()
                || !getMainNode().isActive()
                || getBenefits().level() == 0
                || !extractInformation(getBenefits().infoPerTick(), new MachineSource(this))) {
            overclocked = false;
            saveChanges();
            return;
        }
        paidTick = level.getGameTime();
    }

    /**
     * Waits until the rings are validated. If the effective level is zero the pending restore is
     * dropped; if the node is inactive it stays pending for a later tick.
     */
    private void restoreOverclockIfReady() {
        if (!starOrreryValidated) {
            return;
        }
        if (getEffectiveLevel() == 0) {
            overclockRestorePending = false;
            saveChanges();
        } else if (getMainNode().isActive()) {
            overclockRestorePending = false;
            overclocked = true;
        }
    }

    /**
     * Simulates before modulating so a short store usually takes nothing. If the real extract
     * still comes up short, for example 7 of 10, those 7 are queued for refund and false is
     * returned. An amount of zero succeeds without a grid.
     */
    private boolean extractInformation(long amount, IActionSource source) {
        if (amount == 0L) {
            return true;
        }
        var grid = getMainNode().getGrid();
        if (grid == null) {
            return false;
        }
        var storage = grid.getStorageService().getInventory();
        if (storage.extract(StarSignalKey.INSTANCE, amount, Actionable.SIMULATE, source) < amount) {
            return false;
        }
        long extracted = storage.extract(StarSignalKey.INSTANCE, amount, Actionable.MODULATE, source);
        if (extracted == amount) {
            return true;
        }
        pendingInformationRefund += extracted;
        refundInformation();
        saveChanges();
        return false;
    }

    /**
     * insert returns the amount accepted, so any remainder stays pending for the next server tick.
     */
    private void refundInformation() {
        var grid = getMainNode().getGrid();
        if (pendingInformationRefund > 0L && grid != null) {
            pendingInformationRefund -= grid.getStorageService().getInventory().insert(
                    StarSignalKey.INSTANCE,
                    pendingInformationRefund,
                    Actionable.MODULATE,
                    new MachineSource(this));
            saveChanges();
        }
    }

    /**
     * On the server every call merges the block's own mask into the world research data for
     * boundTeam before reading it back. On clients the local mask is returned.
     */
    public int getUnlockMask() {
        if (level instanceof ServerLevel serverLevel) {
            var data = StarComputationResearchData.get(serverLevel);
            data.mergeUnlockMask(boundTeam, legacyUnlockMask);
            return data.getUnlockMask(boundTeam);
        }
        return legacyUnlockMask;
    }

    public Set<ResourceLocation> getUnlockedResearchIds() {
        // Called for its merge side effect, so unlock bits held only in this block are in the
        // world data before the node set is read.
        getUnlockMask();
        return level instanceof ServerLevel serverLevel
                ? StarComputationResearchData.get(serverLevel).getUnlockedNodes(boundTeam)
                : Set.of();
    }

    /**
     * Besides reach and build rights, the core must still be the block entity at its position on
     * the server thread. The player's team, or UUID when there is no team, must equal the bound
     * owner.
     */
    public boolean tryUnlockResearch(ServerPlayer player, ResourceLocation id) {
        if (!(level instanceof ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()
                || player.level() != level
                || isRemoved()
                || !player.mayBuild()
                || player.isSpectator()
                || !level.hasChunkAt(worldPosition)
                || level.getBlockEntity(worldPosition) != this
                || !level.mayInteract(player, worldPosition)
                || !canInteract(player)
                || boundTeam == null
                || !boundTeam.equals(Objects.requireNonNullElse(FtbTeamOwnership.forPlayer(player), player.getUUID()))
                || BuildingTransfer.restoring(this)
                || !isFormed()
                || !getMainNode().isActive()
                || id == null) {
            return false;
        }
        var permanentUnlocks = getUnlockedResearchIds();
        var catalog = StarResearchNodes.catalog(serverLevel);
        // The catalog decides from the current benefit level and the permanent unlocks. The cost
        // is then drawn from grid storage as the player before the unlock is recorded.
        if (!catalog.canUnlock(id, getBenefits().level(), permanentUnlocks)) {
            return false;
        }
        var node = catalog.nodes().get(id);
        if (!extractInformation(node.informationCost(), new PlayerSource(player))) {
            return false;
        }
        var data = StarComputationResearchData.get(serverLevel);
        if (!data.addUnlock(boundTeam, id)) {
            return false;
        }
        // The world mask is ORed into the local mask so the block's own NBT also carries the new
        // unlock.
        legacyUnlockMask |= data.getUnlockMask(boundTeam);
        saveChanges();
        return true;
    }

    /**
     * Legacy index-based entry point. It also requires the player's open menu to be this engine's
     * menu, and it binds the owner first so that the team check in tryUnlockResearch can pass for
     * the first user.
     */
    public boolean unlockRecipe(int index, ServerPlayer player) {
        if (level == null || level.isClientSide()
                || player.level() != level
                || !player.mayBuild()
                || player.isSpectator()
                || player.containerMenu == null
                || !(player.containerMenu instanceof StarComputationEngineMenu)
                || !isFormed()
                || !getMainNode().isActive()
                || !canInteract(player)) {
            return false;
        }
        if (index < 0 || index >= StarComputationRecipes.NODES.size()) {
            return false;
        }
        bindOwner(player);
        return tryUnlockResearch(player, StarComputationResearchData.LEGACY_NODE_IDS.get(index));
    }

    /**
     * Distances are squared, so 64.0 means within 8 blocks of the core centre, or of any loaded
     * anchor this core still owns. Building terminal access also counts.
     */
    public boolean canInteract(Player player) {
        if (player.level() != level || isRemoved()) {
            return false;
        }
        if (player.distanceToSqr(worldPosition.getCenter()) <= 64.0
                || BuildingTerminal.canAccess(player, this)) {
            return true;
        }
        BlockPos playerPos = player.blockPosition();
        for (var pos : managedAnchors.keySet()) {
            if (pos.distSqr(playerPos) <= 64.0
                    && level.hasChunkAt(pos)
                    && ownsStarOrreryMember(pos, level.getBlockState(pos))) {
                return true;
            }
        }
        return false;
    }

    public void openMenu(Player player) {
        // The menu opens only on the server, for a formed core within reach, and the opener
        // becomes the owner if none is bound yet.
        if (player instanceof ServerPlayer serverPlayer && isFormed() && canInteract(player)) {
            bindOwner(serverPlayer);
            MenuOpener.open(ModContent.STAR_COMPUTATION_ENGINE_MENU.get(), player,
                    MenuLocators.forBlockEntity(this));
        }
    }

    public void refreshStructureNow() {
        refreshStructure();
    }

    @Nullable
    public StarOrreryFoundation.Scan getFoundationScan() {
        return foundationScan;
    }

    @Nullable
    public StarOrreryCoreStructure.Scan getCoreScan() {
        return coreScan;
    }

    private static Block coreBlock(StarOrreryCoreStructure.Material material) {
        return material == StarOrreryCoreStructure.Material.CASING
                ? ModContent.STAR_COMPUTATION_ENGINE_CASING.get()
                : ModContent.STAR_COMPUTATION_OBSERVATION_PORT.get();
    }

    /**
     * Resolves any structure part to its formed core or null. The core answers for itself, a shell
     * block is tried against each member offset whose material matches its block, and a formed
     * star-orrery anchor goes through findStarOrreryCore.
     */
    @Nullable
    public static StarComputationEngineCoreBlockEntity findCore(Level level, BlockPos part) {
        if (!level.hasChunkAt(part)) {
            return null;
        }
        var state = level.getBlockState(part);
        if (state.getBlock() instanceof StarComputationEngineCoreBlock) {
            return level.getBlockEntity(part) instanceof StarComputationEngineCoreBlockEntity core
                    && core.isFormed()
                    ? core
                    : null;
        }
        if ((state.getBlock() instanceof StarComputationEngineCasingBlock
                || state.getBlock() instanceof StarComputationObservationPortBlock)
                && state.getValue(StarComputationEngineCoreBlock.FORMED)) {
            for (var member : StarOrreryCoreStructure.members()) {
                if (!state.is(coreBlock(member.material()))) {
                    continue;
                }
                BlockPos corePos = part.subtract(member.offset());
                if (level.hasChunkAt(corePos)
                        && level.getBlockEntity(corePos) instanceof StarComputationEngineCoreBlockEntity core
                        && core.isFormed()) {
                    return core;
                }
            }
            return null;
        }
        return state.getBlock() instanceof StarPositionAnchorBlock
                && state.getValue(StarPositionAnchorBlock.FORMED)
                && state.getValue(StarPositionAnchorBlock.STAR_ORRERY)
                ? findStarOrreryCore(level, part, state)
                : null;
    }

    /**
     * On the server a recorded owner is authoritative: only that core can be returned, and only if
     * it still owns this anchor.
     */
    @Nullable
    private static StarComputationEngineCoreBlockEntity findStarOrreryCore(Level level, BlockPos part,
                                                                           BlockState state) {
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        int ring = state.getValue(StarPositionAnchorBlock.ANCHOR_POS);
        if (level instanceof ServerLevel serverLevel) {
            var owner = StarOrreryOwnership.owner(serverLevel, part);
            if (owner != null) {
                return serverLevel.hasChunkAt(owner)
                        && serverLevel.getBlockEntity(owner) instanceof StarComputationEngineCoreBlockEntity core
                        && core.ownsStarOrreryMember(part, state) ? core : null;
            }
        }
        // Without a recorded owner, look for a loaded, formed core at every slot offset of this ring.
        for (int slot = 0; slot < StarOrreryRings.slotCount(ring); slot++) {
            // The anchor's ring comes from its ANCHOR_POS property, so subtracting each slot
            // offset of that ring yields the candidate core positions.
            BlockPos corePos = part.subtract(StarOrreryLayout.offset(facing, ring, slot));
            if (level.hasChunkAt(corePos)
                    && level.getBlockEntity(corePos) instanceof StarComputationEngineCoreBlockEntity core
                    && core.isFormed()
                    && core.isStarOrrery()
                    && core.getBlockState().getValue(HorizontalDirectionalBlock.FACING) == facing
                    && state.is(starOrreryAnchorFor(ring))
                    && (core.ownsStarOrreryMember(part, state)
                    || level.isClientSide() && core.mayOwnStarOrrerySlot(ring, slot))) {
                return core;
            }
        }
        return null;
    }

    /**
     * True only when this core recorded the position, and the block is still a formed star-orrery
     * anchor at the recorded slot. The facing must also match and the probe must give MATCH.
     */
    private boolean ownsStarOrreryMember(BlockPos part, BlockState state) {
        var member = managedAnchors.get(part);
        return member != null
                && isFormed()
                && state.getBlock() instanceof StarPositionAnchorBlock
                && state.getValue(StarPositionAnchorBlock.FORMED)
                && StarPositionAnchorBlock.isStarOrrery(state)
                && getBlockState().getValue(HorizontalDirectionalBlock.FACING) == member.facing()
                && StarOrreryRings.slot(getBlockPos(), member.facing(), member.ring(), member.slot()).equals(part)
                && starOrreryProbe(state, starOrreryAnchorFor(member.ring()), member.facing(), member.ring(), false)
                == StarOrreryRings.Probe.MATCH;
    }

    /**
     * Clients trust the FORMED block state. The server also requires structureValidated from the
     * latest resolved scan.
     */
    public boolean isFormed() {
        return isStarOrrery()
                && getBlockState().getValue(StarComputationEngineCoreBlock.FORMED)
                && (level != null && level.isClientSide || structureValidated);
    }

    /**
     * Order matters: refunds and overclock payment run before the rescan, and tickUpgrade runs
     * last so it judges the freshly scanned structure.
     */
    public void serverTick() {
        upgrade.resetRate();
        if (BuildingTransfer.restoring(this)) {
            return;
        }
        // The link state is refreshed every 20 game ticks rather than on every tick.
        if (level.getGameTime() % 20L == 0L) {
            refreshRemoteConnection();
        }
        refundInformation();
        if (overclockRestorePending) {
            restoreOverclockIfReady();
        }
        if (overclocked && StarComputationNetwork.best(getMainNode().getGrid()) == this) {
            payOverclockForCurrentTick();
        }
        // An overclock still set after payment is dropped once the core is unformed or offline.
        if (overclocked && (!isFormed() || !getMainNode().isActive())) {
            overclocked = false;
            saveChanges();
        }
        tickCounter++;
        // Rescans every CHECK_INTERVAL ticks, but on every tick for a non-orrery core, so
        // migration happens at once, and during a running upgrade.
        if (tickCounter >= CHECK_INTERVAL || !isStarOrrery() || upgrade.running()) {
            tickCounter = 0;
            refreshStructure();
        }
        tickUpgrade();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only on the server: the state sync is forced and the counter is primed so the first
        // server tick rescans.
        if (level != null && !level.isClientSide) {
            needsStateSync = true;
            tickCounter = CHECK_INTERVAL - 1;
        }
    }

    /**
     * Migrates the core state first, then scans the shell and the foundation, each probe reporting
     * UNLOADED, OTHER or MATCH. An unresolved scan without a known gap enters recovery; otherwise
     * the formed flag and the anchors are updated.
     */
    private void refreshStructure() {
        if (!(getLevel() instanceof ServerLevel level)) {
            return;
        }
        var state = getBlockState();
        // A core without the star-orrery flag is converted to an unformed star-orrery core. All
        // ring, overclock and anchor state is dropped, ownership is released, foundation visuals
        // are shown and grid neighbours are told about the new state.
        var migrated = migrateCoreState(state);
        if (migrated != state) {
            formed = false;
            litRings = 0;
            pendingLitRings = 0;
            starOrreryValidated = false;
            structureValidated = false;
            overclocked = false;
            overclockRestorePending = false;
            needsStateSync = true;
            resetManagedAnchors(level);
            StarOrreryOwnership.release(level, getBlockPos());
            StarOrreryFoundationVisuals.setHidden(level, getBlockPos(), false);
            level.setBlock(getBlockPos(), migrated, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            updateNetworkNeighbors(level, getBlockPos());
            saveChanges();
        }
        structureVisualsDirty = false;
        Direction facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // A shell block of the right kind counts as present even when its flags are stale, but
        // stale FORMED or INVISIBLE flags mark the visuals dirty.
        coreScan = StarOrreryCoreStructure.scan(getBlockPos(), (pos, material) -> {
            if (!level.hasChunkAt(pos)) {
                return StarOrreryCoreStructure.Probe.UNLOADED;
            }
            var member = level.getBlockState(pos);
            if (!member.is(coreBlock(material))) {
                return StarOrreryCoreStructure.Probe.OTHER;
            }
            if (!member.getValue(StarComputationEngineCoreBlock.FORMED)
                    || !member.getValue(StarComputationEngineCasingBlock.INVISIBLE)) {
                structureVisualsDirty = true;
            }
            return StarOrreryCoreStructure.Probe.MATCH;
        });
        foundationScan = StarOrreryFoundation.scan(getBlockPos(), facing, (pos, material) -> {
            if (!level.hasChunkAt(pos)) {
                return StarOrreryFoundation.Probe.UNLOADED;
            }
            var expected = material == StarOrreryFoundation.Material.PLINTH
                    ? ModContent.STAR_ORRERY_ENGRAVED_PLINTH.get()
                    : ModContent.STAR_ORRERY_GILDED_PLINTH.get();
            var foundation = level.getBlockState(pos);
            if (!foundation.is(expected)) {
                return StarOrreryFoundation.Probe.OTHER;
            }
            if (!foundation.getValue(StarOrreryFoundationBlock.FORMED)) {
                structureVisualsDirty = true;
            }
            return StarOrreryFoundation.Probe.MATCH;
        });
        // A resolved but incomplete scan proves a member is missing. Only without such proof do
        // unloaded chunks cause the recovery branch instead of unforming.
        boolean knownMissing = coreScan.resolved() && !coreScan.complete()
                || foundationScan.resolved() && !foundationScan.complete();
        // Recovery keeps the larger ring count as pending and reports zero lit rings, while chunk
        // loading continues so the rest of the structure can load. With litRings 4 and pending 0,
        // pending becomes 4 and lit becomes 0.
        if (!knownMissing && (!coreScan.resolved() || !foundationScan.resolved())) {
            structureValidated = false;
            if (litRings > 0 || starOrreryValidated) {
                setChanged();
            }
            foundationRecovery = true;
            pendingLitRings = Math.max(pendingLitRings, litRings);
            litRings = 0;
            starOrreryValidated = false;
            syncVisualState();
            MultiblockChunkLoading.maintain(this);
            return;
        }
        // Block states are rewritten when formation flips, when a sync is forced, when the block
        // state disagrees with the scan, or when a complete structure has stale member flags.
        boolean complete = coreScan.complete() && foundationScan.complete();
        structureValidated = complete;
        foundationRecovery = false;
        boolean changed = complete != formed;
        if (changed || needsStateSync || isFormed() != complete
                || complete && structureVisualsDirty) {
            needsStateSync = false;
            formed = complete;
            updateAllBlockStates();
            if (changed) {
                setChanged();
            }
        }
        refreshAnchors(level);
        MultiblockChunkLoading.maintain(this);
    }

    /**
     * An unformed core releases every anchor and its ownership records. The zero-ring state counts
     * as validated.
     */
    private void refreshAnchors(ServerLevel level) {
        if (!formed) {
            resetManagedAnchors(level);
            StarOrreryOwnership.release(level, getBlockPos());
            litRings = 0;
            pendingLitRings = 0;
            starOrreryValidated = true;
            syncVisualState();
            return;
        }
        refreshStarOrreryAnchors(level);
    }

    /**
     * An anchor counts as owned by another core only when that core's chunk is loaded, so records
     * of unloaded cores don't block this scan.
     */
    private void refreshStarOrreryAnchors(ServerLevel level) {
        Direction facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        var corePos = getBlockPos();
        var scan = StarOrreryRings.scan(corePos, facing, (pos, ring) -> {
            var owner = StarOrreryOwnership.owner(level, pos);
            boolean ownedByOther = owner != null && !owner.equals(corePos) && level.hasChunkAt(owner);
            return starOrreryProbe(StarPositionAnchorBlock.loadedState(level, pos),
                    starOrreryAnchorFor(ring), facing, ring, ownedByOther);
        });
        // While the rings are still unvalidated after a load or recovery, an unresolved scan that
        // sees fewer rings than expected waits with zero lit rings instead of shrinking. With 5
        // pending, a scan seeing 3 in partly unloaded chunks waits.
        int expected = Math.clamp(pendingLitRings, 0, StarOrreryRings.RINGS);
        if (!starOrreryValidated && expected > 0 && !scan.resolved() && scan.lit() < expected) {
            litRings = 0;
            syncVisualState();
            return;
        }

        // Rings are claimed in order and counting stops at the first ring with a failed claim: a
        // failure in ring 2 leaves lit at 2. Slots already claimed in that ring are dropped later
        // by retain, because they are not in desired.
        int lit = scan.lit();
        for (int ring = 0; ring < lit; ring++) {
            for (int slot = 0; slot < StarOrreryRings.slotCount(ring); slot++) {
                if (!StarOrreryOwnership.claim(level, corePos,
                        StarOrreryRings.slot(corePos, facing, ring, slot))) {
                    lit = ring;
                    break;
                }
            }
        }
        var desired = new HashSet<BlockPos>();
        for (int ring = 0; ring < lit; ring++) {
            // The outermost lit ring is passed as the end ring when its anchors' states are built.
            boolean end = ring == lit - 1;
            for (int slot = 0; slot < StarOrreryRings.slotCount(ring); slot++) {
                var pos = StarOrreryRings.slot(corePos, facing, ring, slot);
                var state = level.getBlockState(pos);
                var updated = StarPositionAnchorBlock.starOrreryState(state, facing, ring, end);
                var member = new AnchorMember(facing, ring, slot);
                var old = managedAnchors.put(pos, member);
                if (updated != state) {
                    level.setBlock(pos, updated, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
                // Neighbours are notified when the block state changed, or when the position is
                // newly managed or was recorded with another placement.
                if (updated != state || !member.equals(old)) {
                    updateNetworkNeighbors(level, pos);
                }
                StarPositionAnchorBlock.scheduleIntegrityCheck(level, pos, updated);
                desired.add(pos);
            }
        }

        // Managed positions outside the new lit rings are unformed and dropped, so shrinking the
        // rings releases the outer anchors.
        var iterator = managedAnchors.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (!desired.contains(entry.getKey()) && releaseManagedStarOrrery(level, entry.getKey(), entry.getValue())) {
                iterator.remove();
            }
        }
        // Ownership records for this core are trimmed to the desired positions, including slots
        // claimed before a failed claim stopped the count.
        StarOrreryOwnership.retain(level, corePos, desired);

        if (litRings != lit || pendingLitRings != 0 || !starOrreryValidated) {
            setChanged();
        }
        litRings = lit;
        pendingLitRings = 0;
        starOrreryValidated = true;
        // Upgrade migration is verified only against a fully resolved scan, and a save follows
        // only when the progress accepts it.
        if (scan.resolved() && upgrade.migrateVerified(lit)) {
            saveChanges();
        }
        syncVisualState();
    }

    /**
     * A missing state means unloaded, and a wrong block means OTHER. A formed anchor must be a
     * star-orrery anchor with the same facing and ring and not owned elsewhere. An unformed anchor
     * of the right block matches unless another loaded core owns it.
     */
    static StarOrreryRings.Probe starOrreryProbe(@Nullable BlockState state, Block expectedBlock,
                                                 Direction facing, int ring, boolean ownedByOther) {
        if (state == null) {
            return StarOrreryRings.Probe.UNLOADED;
        }
        if (!state.is(expectedBlock)) {
            return StarOrreryRings.Probe.OTHER;
        }
        if (state.getValue(StarPositionAnchorBlock.FORMED)) {
            if (!state.getValue(StarPositionAnchorBlock.STAR_ORRERY)
                    || state.getValue(HorizontalDirectionalBlock.FACING) != facing
                    || state.getValue(StarPositionAnchorBlock.ANCHOR_POS) != ring
                    || ownedByOther) {
                return StarOrreryRings.Probe.OTHER;
            }
        } else if (ownedByOther) {
            return StarOrreryRings.Probe.OTHER;
        }
        return StarOrreryRings.Probe.MATCH;
    }

    /**
     * Ring tier 0 needs the reference anchor, tier 1 the quantum anchor, and every higher tier the
     * terminal anchor.
     */
    static Block starOrreryAnchorFor(int ring) {
        return switch (StarOrreryRings.tierOf(ring)) {
            case 0 -> ModContent.REFERENCE_STAR_POSITION_ANCHOR.get();
            case 1 -> ModContent.QUANTUM_STAR_POSITION_ANCHOR.get();
            default -> ModContent.TERMINAL_STAR_POSITION_ANCHOR.get();
        };
    }

    /**
     * An anchor now owned by another core is only dropped from tracking, and its block is left as
     * it is. Otherwise it is unformed only if it still matches this member's facing and ring, and
     * its ownership is released only where this core is the owner.
     */
    private boolean releaseManagedStarOrrery(ServerLevel level, BlockPos pos, AnchorMember member) {
        var owner = StarOrreryOwnership.owner(level, pos);
        if (owner != null && !owner.equals(getBlockPos())) {
            return true;
        }
        var state = StarPositionAnchorBlock.loadedState(level, pos);
        if (state != null
                && state.getBlock() instanceof StarPositionAnchorBlock
                && state.getValue(StarPositionAnchorBlock.FORMED)
                && state.getValue(StarPositionAnchorBlock.STAR_ORRERY)
                && state.getValue(HorizontalDirectionalBlock.FACING) == member.facing()
                && state.getValue(StarPositionAnchorBlock.ANCHOR_POS) == member.ring()) {
            level.setBlock(pos, StarPositionAnchorBlock.unformedState(state),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            updateNetworkNeighbors(level, pos);
        }
        StarOrreryOwnership.releaseIfOwner(level, pos, getBlockPos());
        return true;
    }

    /**
     * The tier is 0 at effective level 0, otherwise the tier of ring (level - 1) plus one, so
     * level 1 maps to tierOf(0) + 1. A client update is sent only when tier, ring count or
     * activity changed.
     */
    private void syncVisualState() {
        int tier = 0;
        int rings = 0;
        if (isFormed() && starOrreryValidated) {
            rings = Math.clamp(litRings, 0, StarOrreryRings.RINGS);
            int effectiveLevel = getEffectiveLevel();
            tier = effectiveLevel == 0 ? 0 : StarOrreryRings.tierOf(effectiveLevel - 1) + 1;
        }
        int activity = 0;
        if (rings > 0
                && getMainNode().isActive()
                && StarComputationNetwork.best(getMainNode().getGrid()) == this) {
            activity = overclocked && level != null && paidTick == level.getGameTime() ? 2 : 1;
        }
        if (visualTier != tier || syncedLitRings != rings || visualActivity != activity) {
            visualTier = tier;
            syncedLitRings = rings;
            visualActivity = activity;
            markForClientUpdate();
        }
    }

    /**
     * Unforms and forgets every managed anchor; a no-op on clients.
     */
    private void resetManagedAnchors(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        var iterator = managedAnchors.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (releaseManagedStarOrrery(serverLevel, entry.getKey(), entry.getValue())) {
                iterator.remove();
            }
        }
    }

    /**
     * Hides the foundation visuals only for a formed star orrery. It then writes the formed flag
     * to the core and to each shell position in a loaded chunk that holds a casing or port.
     */
    private void updateAllBlockStates() {
        var level = getLevel();
        if (level == null) {
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            StarOrreryFoundationVisuals.setHidden(serverLevel, getBlockPos(), isStarOrrery() && formed);
        }
        applyFormed(level, getBlockPos(), formed);
        for (var member : StarOrreryCoreStructure.members()) {
            BlockPos pos = getBlockPos().offset(member.offset());
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            var block = level.getBlockState(pos).getBlock();
            if (block instanceof StarComputationEngineCasingBlock
                    || block instanceof StarComputationObservationPortBlock) {
                applyFormed(level, pos, formed);
            }
        }
    }

    /**
     * Static so it can run from a position even without a matching block entity. It releases
     * anchors and ownership, shows the foundation visuals and unforms shell blocks in the 3x3x3
     * cube around the core.
     */
    public static void resetShell(Level level, BlockPos corePos) {
        if (level == null || level.isClientSide) {
            return;
        }
        if (level.getBlockEntity(corePos) instanceof StarComputationEngineCoreBlockEntity core) {
            core.resetManagedAnchors(level);
        }
        if (level instanceof ServerLevel serverLevel) {
            StarOrreryOwnership.release(serverLevel, corePos);
            StarOrreryFoundationVisuals.setHidden(serverLevel, corePos, false);
        }
        restoreLegacyShell(level, corePos);
    }

    private static void restoreLegacyShell(Level level, BlockPos corePos) {
        // Covers every position within one block of the core on each axis, core included.
        // restoredLegacyState returns null for the core block, so the core itself is left
        // unchanged.
        for (BlockPos pos : BlockPos.betweenClosed(corePos.offset(-1, -1, -1), corePos.offset(1, 1, 1))) {
            if (level.hasChunkAt(pos)) {
                restoreLegacyMember(level, pos);
            }
        }
    }

    /**
     * Returns true when a casing or port could belong to a core whose chunk is unloaded, or whose
     * core is formed, awaiting a state sync or in foundation recovery. The chunk sweep then leaves
     * that block to the core's own scan.
     */
    private static boolean deferShellRepair(Level level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof StarComputationEngineCasingBlock)
                && !(state.getBlock() instanceof StarComputationObservationPortBlock)) {
            return false;
        }
        for (var member : StarOrreryCoreStructure.members()) {
            if (!state.is(coreBlock(member.material()))) {
                continue;
            }
            BlockPos core = pos.subtract(member.offset());
            if (!level.hasChunkAt(core)) {
                return true;
            }
            if (level.getBlockEntity(core) instanceof StarComputationEngineCoreBlockEntity blockEntity
                    && (blockEntity.isFormed() || blockEntity.needsStateSync || blockEntity.foundationRecovery)) {
                return true;
            }
        }
        return false;
    }

    private static void restoreLegacyMember(Level level, BlockPos pos) {
        var state = restoredLegacyState(level.getBlockState(pos));
        if (state != null) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            updateNetworkNeighbors(level, pos);
        }
    }

    @SubscribeEvent
    public static void legacyChunkLoaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (LEGACY_VISUAL_CHUNKS) {
                LEGACY_VISUAL_CHUNKS.computeIfAbsent(level, ignored -> new HashSet<>())
                        .add(event.getChunk().getPos());
            }
        }
    }

    /**
     * Chunks that are no longer loaded are skipped. A section's palette is checked with maybeHas
     * before any of its 4096 positions are read.
     */
    @SubscribeEvent
    public static void restoreLegacyChunks(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Set<ChunkPos> chunks;
        synchronized (LEGACY_VISUAL_CHUNKS) {
            chunks = LEGACY_VISUAL_CHUNKS.remove(level);
        }
        if (chunks == null) {
            return;
        }
        for (ChunkPos chunkPos : chunks) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            if (chunk == null) {
                continue;
            }
            LevelChunkSection[] sections = chunk.getSections();
            for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                var section = sections[sectionIndex];
                if (!section.maybeHas(state -> restoredLegacyState(state) != null)) {
                    continue;
                }
                // Section Y times 16 gives the lowest block Y of the section: section index 0 in a
                // level whose lowest section is -4 starts at -64.
                int baseY = level.getSectionYFromSectionIndex(sectionIndex) << 4;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            var state = section.getBlockState(x, y, z);
                            if (restoredLegacyState(state) != null) {
                                BlockPos pos = chunkPos.getBlockAt(x, baseY + y, z);
                                if (!deferShellRepair(level, pos, state)) {
                                    restoreLegacyMember(level, pos);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Grid neighbours are notified even when the state was already correct, so capability caches
     * are refreshed on every call.
     */
    private static void applyFormed(Level level, BlockPos pos, boolean formed) {
        if (!level.hasChunkAt(pos)) {
            return;
        }
        var state = level.getBlockState(pos);
        var updated = withFormed(state, formed);
        if (updated != null) {
            level.setBlock(pos, updated, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        updateNetworkNeighbors(level, pos);
    }

    private static void updateNetworkNeighbors(Level level, BlockPos pos) {
        // Capabilities at the position are invalidated, then neighbours outside the multiblock are
        // told about the change. Anchors, shell blocks and cores are skipped, and so are unloaded
        // neighbours.
        level.invalidateCapabilities(pos);
        for (var direction : Direction.values()) {
            BlockPos adjacent = pos.relative(direction);
            if (!level.hasChunkAt(adjacent)) {
                continue;
            }
            var block = level.getBlockState(adjacent).getBlock();
            if (block instanceof StarPositionAnchorBlock
                    || block instanceof StarComputationEngineCasingBlock
                    || block instanceof StarComputationObservationPortBlock
                    || block instanceof StarComputationEngineCoreBlock) {
                continue;
            }
            level.neighborChanged(adjacent, level.getBlockState(pos).getBlock(), pos);
        }
    }

    /**
     * Returns null for unrelated blocks or when nothing changes. A core is marked formed only if
     * it is a star-orrery core, while casings and ports become invisible exactly when formed.
     */
    @Nullable
    static BlockState withFormed(BlockState state, boolean formed) {
        if (!(state.getBlock() instanceof StarComputationEngineCoreBlock)
                && !(state.getBlock() instanceof StarComputationEngineCasingBlock)
                && !(state.getBlock() instanceof StarComputationObservationPortBlock)) {
            return null;
        }
        boolean core = state.getBlock() instanceof StarComputationEngineCoreBlock;
        var updated = state.setValue(StarComputationEngineCoreBlock.FORMED,
                formed && (!core || StarComputationEngineCoreBlock.isStarOrrery(state)));
        if (!core) {
            updated = updated.setValue(StarComputationEngineCasingBlock.INVISIBLE, formed);
        }
        return updated == state ? null : updated;
    }

    /**
     * Any core state without the star-orrery flag gets the flag and is set unformed.
     * refreshStructure treats that difference as a migration.
     */
    static BlockState migrateCoreState(BlockState state) {
        return StarComputationEngineCoreBlock.isStarOrrery(state)
                ? state
                : state.setValue(StarComputationEngineCoreBlock.STAR_ORRERY, true)
                .setValue(StarComputationEngineCoreBlock.FORMED, false);
    }

    /**
     * Gives the cleanup state for stale blocks: a formed anchor that is not a star-orrery anchor
     * becomes unformed, and a shell block loses its formed and invisible flags. Null means nothing
     * needs to change.
     */
    @Nullable
    static BlockState restoredLegacyState(BlockState state) {
        if (state.getBlock() instanceof StarPositionAnchorBlock
                && state.getValue(StarPositionAnchorBlock.FORMED)
                && !StarPositionAnchorBlock.isStarOrrery(state)) {
            return StarPositionAnchorBlock.unformedState(state);
        }
        return state.getBlock() instanceof StarComputationEngineCasingBlock
                || state.getBlock() instanceof StarComputationObservationPortBlock
                ? withFormed(state, false)
                : null;
    }

    /**
     * The wireless link data is loaded even when the item has no upgrade data. The bound team is
     * replaced only when the item carries one.
     */
    public void importUpgradeItem(ItemStack stack) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        wirelessLink.load(tag);
        if (!tag.contains("star_orrery_upgrade", Tag.TAG_COMPOUND)) {
            return;
        }
        upgrade.load(tag);
        if (tag.hasUUID("entropy_team")) {
            boundTeam = tag.getUUID("entropy_team");
        }
        saveChanges();
    }

    /**
     * Extra data goes only onto the item produced by dismantling, carrying upgrade progress, link
     * data and the bound team to the next placement.
     */
    @Override
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, @Nullable Player player) {
        super.exportSettings(mode, builder, player);
        if (mode != SettingsFrom.DISMANTLE_ITEM) {
            return;
        }
        var tag = new CompoundTag();
        tag.put("star_orrery_upgrade", upgrade.save());
        wirelessLink.save(tag);
        if (boundTeam != null) {
            tag.putUUID("entropy_team", boundTeam);
        }
        builder.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Applied only on the server for dismantle data, mirroring exportSettings and
     * importUpgradeItem.
     */
    @Override
    public void importSettings(SettingsFrom mode, DataComponentMap data, @Nullable Player player) {
        super.importSettings(mode, data, player);
        if (mode != SettingsFrom.DISMANTLE_ITEM || level == null || level.isClientSide()) {
            return;
        }
        var tag = data.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        wirelessLink.load(tag);
        if (!tag.contains("star_orrery_upgrade", Tag.TAG_COMPOUND)) {
            return;
        }
        upgrade.load(tag);
        if (tag.hasUUID("entropy_team")) {
            boundTeam = tag.getUUID("entropy_team");
        }
        saveChanges();
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        wirelessLink.save(tag);
        tag.putBoolean("formed", formed);
        // isOverclocked is saved rather than the raw flag, so a restore that is still pending
        // survives another save and load.
        tag.putBoolean("entropy_overclocked", isOverclocked());
        tag.putInt("entropy_unlocks", legacyUnlockMask);
        tag.putLong("entropy_refund", pendingInformationRefund);
        tag.putInt("entropy_visual_tier", visualTier);
        tag.putInt("star_orrery_lit_rings", litRings);
        tag.putInt("star_orrery_pending_rings", pendingLitRings);
        tag.putInt("star_orrery_layout_version", STAR_ORRERY_LAYOUT_VERSION);
        tag.put("star_orrery_upgrade", upgrade.save());
        if (boundTeam != null) {
            tag.putUUID("entropy_team", boundTeam);
        }
    }

    /**
     * Four bytes: tier, a fixed zero byte, synced lit rings and activity. readFromStream reads
     * them in the same order and skips the zero byte.
     */
    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        data.writeByte(visualTier);
        data.writeByte(0);
        data.writeByte(syncedLitRings);
        data.writeByte(visualActivity);
    }

    /**
     * Each value is clamped to its valid range. Clients store the lit rings directly and mark them
     * validated, so getLitRings and isFormed work there without scans.
     */
    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        boolean changed = super.readFromStream(data);
        int tier = Math.clamp(data.readUnsignedByte(), 0, 3);
        data.readUnsignedByte();
        int rings = Math.clamp(data.readUnsignedByte(), 0, StarOrreryRings.RINGS);
        int activity = Math.clamp(data.readUnsignedByte(), 0, 2);
        changed |= visualTier != tier || litRings != rings || visualActivity != activity;
        visualTier = tier;
        litRings = rings;
        syncedLitRings = rings;
        visualActivity = activity;
        starOrreryValidated = true;
        return changed;
    }

    /**
     * The link loads before the base data. Overclock is never active straight after loading and
     * becomes pending instead, and the saved ring count goes into pendingLitRings with litRings at
     * zero until a scan confirms it.
     */
    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        wirelessLink.load(tag);
        super.loadTag(tag, registries);
        formed = tag.getBoolean("formed");
        upgrade.load(tag);
        upgradeStatus = upgrade.running()
                ? "restoring"
                : upgrade.targetLevel() != 0 ? "paused" : "idle";
        overclocked = false;
        overclockRestorePending = tag.getBoolean("entropy_overclocked");
        paidTick = Long.MIN_VALUE;
        legacyUnlockMask = tag.getInt("entropy_unlocks") & StarComputationRecipes.ALL_UNLOCKS;
        pendingInformationRefund = Math.max(0L, tag.getLong("entropy_refund"));
        visualTier = 0;
        // A layout version mismatch drops both saved ring counts to zero.
        boolean currentLayout = tag.getInt("star_orrery_layout_version") == STAR_ORRERY_LAYOUT_VERSION;
        int savedLit = currentLayout ? Math.clamp(tag.getInt("star_orrery_lit_rings"), 0,
                StarOrreryRings.RINGS) : 0;
        int savedPending = currentLayout ? Math.clamp(tag.getInt("star_orrery_pending_rings"), 0,
                StarOrreryRings.RINGS) : 0;
        litRings = 0;
        pendingLitRings = Math.max(savedLit, savedPending);
        starOrreryValidated = false;
        foundationScan = null;
        coreScan = null;
        structureValidated = false;
        foundationRecovery = false;
        syncedLitRings = 0;
        visualActivity = 0;
        boundTeam = tag.hasUUID("entropy_team") ? tag.getUUID("entropy_team") : null;
    }
}
