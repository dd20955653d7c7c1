/*
 * Defines the player-only /starresearch command with two subcommands: list shows research status
 * and unlock buys a research node. Both first resolve a Star Computation core through core().
 * core() uses the block the player is looking at, or else the nearest core bound to the player's
 * team within 8 blocks, and validateTarget applies the same team, reach and permission checks to
 * either result. The node catalog is then read from StarResearchNodes for the core's level. The
 * player's unlocked set is read from the core, and unlock finally hands the charge to the core's
 * tryUnlockResearch.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import com.zenrefen.molecularmanipulator.block.StarComputationEngineCasingBlock;
import com.zenrefen.molecularmanipulator.block.StarComputationObservationPortBlock;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "molecularmanipulator")
public final class StarResearchCommands {
    /**
     * Squared reach from the player to the core block's center, so 64 means 8 blocks; it matches
     * the 8-block raycast and the ±8 block chunk scan in core().
     */
    private static final double REACH_SQUARED = 64D;
    private static final SimpleCommandExceptionType NO_CORE = new SimpleCommandExceptionType(
            Component.literal("请看向或靠近（核心中心 8 格内）已绑定自己团队的星算核心；也可看向已成型核心的壳体/观测口。"));
    private static final SimpleCommandExceptionType NOT_OWNED = new SimpleCommandExceptionType(
            Component.literal("该星算核心未绑定你的当前团队，不能查看或购买本队研究；命令不会自动改绑。"));
    private static final com.mojang.brigadier.exceptions.DynamicCommandExceptionType INVALID_NODE =
            new com.mojang.brigadier.exceptions.DynamicCommandExceptionType(
                    reason -> Component.literal("无法购买星算研究：" + reason));

    private StarResearchCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The requires filter hides the command from non-player sources such as the console.
        // Suggestions list every catalog id sorted, including invalid and already unlocked ones,
        // because unlock reports those cases itself.
        event.getDispatcher().register(Commands.literal("starresearch")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("list")
                        .executes(StarResearchCommands::list))
                .then(Commands.literal("unlock")
                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(
                                        StarResearchNodes.nodes(context.getSource().getPlayerOrException().serverLevel()).keySet().stream().sorted(),
                                        builder))
                                .executes(StarResearchCommands::unlock))));
    }

    /**
     * Resolves the core a command acts on. A looked-at core or formed structure part takes
     * priority. If the raycast finds a core owned by another team, the command fails with
     * NOT_OWNED and does not fall back to the nearby scan.
     */
    private static StarComputationEngineCoreBlockEntity core(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        UUID team = FtbTeamOwnership.forPlayer(player);
        // A player with no team can never match a core's bound team, so this fails early with the
        // ownership error.
        if (team == null) {
            throw NOT_OWNED.create();
        }
        // Raycasts 8 blocks with partial tick 1.0 and without fluids. The hasChunkAt check below
        // keeps getBlockEntity and getBlockState from reaching into unloaded chunks.
        HitResult hit = player.pick(8.0, 1.0F, false);
        if (hit instanceof BlockHitResult block
                && hit.getType() == HitResult.Type.BLOCK
                && level.hasChunkAt(block.getBlockPos())) {
            BlockPos part = block.getBlockPos();
            if (level.getBlockEntity(part) instanceof StarComputationEngineCoreBlockEntity target) {
                return validateTarget(player, team, target);
            }
            BlockState state = level.getBlockState(part);
            if (state.getBlock() instanceof StarComputationEngineCasingBlock
                    || state.getBlock() instanceof StarComputationObservationPortBlock) {
                // Casing and observation-port blocks lead to their core only through findCore; if
                // that returns null, the nearby scan runs instead.
                StarComputationEngineCoreBlockEntity partCore = StarComputationEngineCoreBlockEntity.findCore(level, part);
                if (partCore != null) {
                    return validateTarget(player, team, partCore);
                }
            }
        }

        StarComputationEngineCoreBlockEntity nearest = null;
        // Starts at the reach limit, so only cores within 8 blocks of the player's block-center
        // distance can be chosen.
        double distance = REACH_SQUARED;
        BlockPos origin = player.blockPosition();
        // Subtraction binds tighter than >>, so this is (x - 8) >> 4 and gives chunk coordinates;
        // the arithmetic shift rounds negatives down. For x = 20 the range is chunk 0 (12 >> 4) to
        // chunk 1 (28 >> 4); for x = -3 it is -1 to 0.
        for (int x = origin.getX() - 8 >> 4; x <= origin.getX() + 8 >> 4; x++) {
            for (int z = origin.getZ() - 8 >> 4; z <= origin.getZ() + 8 >> 4; z++) {
                // getChunkNow returns only chunks that are already loaded, so the scan never
                // forces chunk loading.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof StarComputationEngineCoreBlockEntity candidate)
                            || candidate.isRemoved()
                            || !team.equals(candidate.getBoundTeam())
                            || !level.mayInteract(player, candidate.getBlockPos())) {
                        continue;
                    }
                    double candidateDistance = player.distanceToSqr(candidate.getBlockPos().getCenter());
                    // Because the comparison is <=, a later core at exactly the same distance
                    // replaces an earlier one.
                    if (candidateDistance <= distance) {
                        nearest = candidate;
                        distance = candidateDistance;
                    }
                }
            }
        }
        if (nearest == null) {
            throw NO_CORE.create();
        }
        // The scan already filtered by team, removal and permission, but validateTarget also
        // rechecks distance and refreshes the structure.
        return validateTarget(player, team, nearest);
    }

    private static StarComputationEngineCoreBlockEntity validateTarget(ServerPlayer player, UUID team,
            StarComputationEngineCoreBlockEntity core) throws CommandSyntaxException {
        // The team check runs before the removed, reach and permission checks, so a foreign core
        // reports NOT_OWNED rather than NO_CORE.
        if (!team.equals(core.getBoundTeam())) {
            throw NOT_OWNED.create();
        }
        if (core.isRemoved()
                || player.distanceToSqr(core.getBlockPos().getCenter()) > REACH_SQUARED
                || !player.serverLevel().mayInteract(player, core.getBlockPos())) {
            throw NO_CORE.create();
        }
        // Refreshes structure state so that the isFormed and benefit level read by list and unlock
        // are current.
        core.refreshStructureNow();
        return core;
    }

    /**
     * Sends a status header, then one line per catalog node sorted by id, then any unlocked ids
     * that the catalog no longer defines. Returns the catalog size as the command result.
     */
    private static int list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        StarComputationEngineCoreBlockEntity core = core(source);
        StarResearchNodes.Catalog catalog = StarResearchNodes.catalog(core.getLevel());
        Set<ResourceLocation> unlocked = core.getUnlockedResearchIds();
        int actualLevel = core.getBenefits().level();
        boolean formed = core.isFormed();
        boolean online = core.getMainNode().isActive();
        long information = core.getInfoBalance();
        source.sendSuccess(() -> Component.literal(
                "星算研究 @ " + core.getBlockPos().toShortString() + " | 本队永久进度 " + unlocked.size()
                        + " | 实际等级 L" + actualLevel + " | 结构 " + (formed ? "已成型" : "未成型")
                        + " | ME " + (online ? "在线" : "离线") + " | 星光情报 " + information
                        + "\n自定义节点通过 /starresearch unlock <id> 购买；现有菜单仍是固定五格。"), false);
        for (var entry : catalog.nodes().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            ResourceLocation id = entry.getKey();
            StarResearchNodeRecipe recipe = entry.getValue();
            String error = catalog.error(id);
            String state;
            // Status checks run in a fixed order of priority. Unlocked comes first, then config
            // error, level, missing prerequisites, formed or online state, and last information
            // balance. Only the first failing reason is shown.
            if (unlocked.contains(id)) {
                state = "已解锁（不会重复扣费）" + (error == null ? "" : "；配置无效：" + error);
            } else if (error != null) {
                state = "配置无效：" + error;
            } else if (actualLevel < recipe.requiredLevel()) {
                state = "等级不足";
            } else if (!unlocked.containsAll(recipe.prerequisites())) {
                state = "缺少本队前置：" + missing(recipe, unlocked);
            } else if (!formed || !online) {
                state = "核心未成型或 ME 离线";
            } else if (information < recipe.informationCost()) {
                state = "情报不足";
            } else {
                state = "可购买";
            }
            // Clicking the id fills in the unlock command in chat. A non-blank title is treated as
            // a translation key, and the raw id is shown otherwise.
            MutableComponent line = Component.literal(id.toString())
                    .withStyle(ChatFormatting.AQUA)
                    .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/starresearch unlock " + id)))
                    .append(Component.literal(" | ").withStyle(ChatFormatting.GRAY))
                    .append(recipe.title() == null || recipe.title().isBlank()
                            ? Component.literal(id.toString())
                            : Component.translatable(recipe.title()))
                    .append(Component.literal(" | L" + recipe.requiredLevel()
                            + " | 情报 " + recipe.informationCost()
                            + " | 前置 " + recipe.prerequisites() + " | " + state).withStyle(ChatFormatting.GRAY));
            source.sendSuccess(() -> line, false);
        }
        // Unlocks are kept even when the data pack no longer defines the node, so those ids are
        // listed separately and sorted.
        for (ResourceLocation id : unlocked.stream().filter(unlockedId -> !catalog.nodes().containsKey(unlockedId)).sorted().toList()) {
            source.sendSuccess(() -> Component.literal(id + " | 已永久解锁，当前数据包未定义；记录仍保留。")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return catalog.nodes().size();
    }

    /**
     * Returns 1 after a charged unlock and 0 when the node was already unlocked. Config errors,
     * level and prerequisites are checked here, and formed state, ME status, permission and
     * payment are left to tryUnlockResearch.
     */
    private static int unlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        StarComputationEngineCoreBlockEntity core = core(source);
        ResourceLocation id = ResourceLocationArgument.getId(context, "id");
        StarResearchNodes.Catalog catalog = StarResearchNodes.catalog(core.getLevel());
        String error = catalog.error(id);
        // This runs before the already-unlocked check, so a node that was unlocked but now has a
        // config error fails with that error.
        if (error != null) {
            throw INVALID_NODE.create(error);
        }
        Set<ResourceLocation> unlocked = core.getUnlockedResearchIds();
        if (unlocked.contains(id)) {
            source.sendSuccess(() -> Component.literal(id + " 已被本队永久解锁，本次未扣费。"), false);
            return 0;
        }
        StarResearchNodeRecipe recipe = catalog.nodes().get(id);
        if (core.getBenefits().level() < recipe.requiredLevel()) {
            throw INVALID_NODE.create("需要实际等级 L" + recipe.requiredLevel());
        }
        if (!unlocked.containsAll(recipe.prerequisites())) {
            throw INVALID_NODE.create("缺少本队永久前置：" + missing(recipe, unlocked));
        }
        // tryUnlockResearch returning false gives one combined message, because this method cannot
        // tell which server-side condition failed.
        if (!core.tryUnlockResearch(player, id)) {
            throw INVALID_NODE.create("服务器拒绝购买：请确认你有交互权限、核心已成型、ME 在线且有 " + recipe.informationCost() + " 星光情报。");
        }
        source.sendSuccess(() -> Component.literal("本队已永久解锁 " + id + "，消耗 " + recipe.informationCost() + " 星光情报。"), false);
        return 1;
    }

    /**
     * Lists the missing prerequisites without duplicates, in ResourceLocation natural order and
     * comma separated. For example, prerequisites [b, a, b] with nothing unlocked give "a, b".
     */
    private static String missing(StarResearchNodeRecipe recipe, Set<ResourceLocation> unlocked) {
        return recipe.prerequisites().stream().filter(id -> !unlocked.contains(id))
                .distinct().sorted(Comparator.naturalOrder()).map(ResourceLocation::toString).collect(Collectors.joining(", "));
    }
}
