/*
 * Manages remote bindings between a terminal item and machines; each binding is a dimension, block
 * position and block ID, kept as a list under one custom-data key on the stack. bindings decodes
 * that list leniently, dropping malformed or repeated entries and stopping at 64, while
 * saveBindings rewrites the whole list and rejects more than 64. canAccess and resolve turn a
 * binding back into a reachable machine, checking the dimension, loaded chunks, interaction
 * permission and that the same block still stands at the position. menuType decides which block
 * entities count as machines at all, and resolve and findTarget both rely on it.
 */
package com.zenrefen.molecularmanipulator.terminal;

import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPatternAssemblyBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPortBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularAutoCrafterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularManipulatorBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.SingularityBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.item.BuildingTerminalItem;
import com.zenrefen.molecularmanipulator.menu.MatterFabricationMenu;
import com.zenrefen.molecularmanipulator.menu.MatterFabricationPatternAssemblyMenu;
import com.zenrefen.molecularmanipulator.menu.MatterFabricationPortMenu;
import com.zenrefen.molecularmanipulator.menu.MolecularAutoCrafterMenu;
import com.zenrefen.molecularmanipulator.menu.MolecularCenterMenu;
import com.zenrefen.molecularmanipulator.menu.MolecularManipulatorMenu;
import com.zenrefen.molecularmanipulator.menu.OmniComputationMenu;
import com.zenrefen.molecularmanipulator.menu.SingularityMenu;
import com.zenrefen.molecularmanipulator.menu.StarComputationEngineMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class BuildingTerminal {
    /**
     * Applies on both paths: bindings stops reading after this many kept entries, and saveBindings
     * throws when given more.
     */
    public static final int MAX_BINDINGS = 64;
    private static final String BINDINGS = "BuildingTerminalBindings";

    private BuildingTerminal() {}

    /**
     * Record equality covers both target and block ID, so a binding no longer matches once a
     * different block occupies the same position.
     */
    public record Binding(GlobalPos target, ResourceLocation block) {
        public Binding {
            // Store an immutable copy of the position so callers cannot mutate it later.
            target = GlobalPos.of(target.dimension(), target.pos().immutable());
        }
    }

    public static List<Binding> bindings(ItemStack stack) {
        if (!(stack.getItem() instanceof BuildingTerminalItem)) return List.of();
        // copyTag works on a copy, so reading never changes the stack.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = tag.getList(BINDINGS, Tag.TAG_COMPOUND);
        ArrayList<Binding> result = new ArrayList<>();
        for (int i = 0; i < list.size() && result.size() < MAX_BINDINGS; i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation dimension = ResourceLocation.tryParse(entry.getString("dimension"));
            ResourceLocation block = ResourceLocation.tryParse(entry.getString("block"));
            // Entries with an unparsable dimension or block ID, or without a long pos, are skipped
            // rather than failing the whole list.
            if (dimension == null || block == null || !entry.contains("pos", Tag.TAG_LONG)) continue;
            GlobalPos target = GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dimension),
                    BlockPos.of(entry.getLong("pos")));
            // Skip duplicate targets; the first entry wins.
            if (result.stream().noneMatch(binding -> binding.target().equals(target))) {
                result.add(new Binding(target, block));
            }
        }
        return List.copyOf(result);
    }

    public static void saveBindings(ItemStack stack, List<Binding> bindings) {
        // Callers must pass a terminal stack and at most MAX_BINDINGS entries; otherwise this
        // throws before touching the stack.
        if (!(stack.getItem() instanceof BuildingTerminalItem) || bindings.size() > MAX_BINDINGS) {
            throw new IllegalArgumentException("Invalid building terminal bindings");
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            ListTag list = new ListTag();
            for (Binding binding : bindings) {
                CompoundTag entry = new CompoundTag();
                entry.putString("dimension", binding.target().dimension().location().toString());
                // The position is packed with BlockPos.asLong, which bindings reverses with
                // BlockPos.of.
                entry.putLong("pos", binding.target().pos().asLong());
                entry.putString("block", binding.block().toString());
                list.add(entry);
            }
            // An empty list removes the key instead of storing an empty tag.
            if (list.isEmpty()) tag.remove(BINDINGS);
            else tag.put(BINDINGS, list);
        });
    }

    /**
     * Requires the machine to be placed in a level. The block ID comes from the current block
     * state, which is what resolve checks later.
     */
    public static Binding binding(BlockEntity machine) {
        return new Binding(GlobalPos.of(machine.getLevel().dimension(), machine.getBlockPos()),
                BuiltInRegistries.BLOCK.getKey(machine.getBlockState().getBlock()));
    }

    public static boolean isBound(ItemStack stack, Binding binding) {
        // Decodes the full list on each call; a non-terminal stack has no bindings and so never
        // matches.
        return bindings(stack).contains(binding);
    }

    public static boolean canAccess(Player player, BlockEntity machine) {
        Level level = machine.getLevel();
        // Access needs the player in the machine's loaded level with permission to interact there,
        // plus a terminal in the inventory bound to the machine.
        if (level == null || player.level() != level || machine.isRemoved()
                || !level.hasChunkAt(machine.getBlockPos())
                || !level.mayInteract(player, machine.getBlockPos())) return false;
        // Any bound terminal in any inventory slot grants access, and the scan stops at the first
        // one.
        Binding binding = binding(machine);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isBound(player.getInventory().getItem(slot), binding)) return true;
        }
        return false;
    }

    @Nullable
    public static BlockEntity resolve(Level level, Binding binding) {
        // The chunk check comes before getBlockEntity, so only already loaded positions are
        // inspected. A binding for another dimension resolves to null here.
        if (!level.dimension().equals(binding.target().dimension()) || !level.hasChunkAt(binding.target().pos())) {
            return null;
        }
        BlockEntity machine = level.getBlockEntity(binding.target().pos());
        // Also returns null when the block entity was removed, has no menu, or belongs to a block
        // other than the one recorded in the binding.
        return machine == null || machine.isRemoved() || menuType(machine) == null
                || !BuiltInRegistries.BLOCK.getKey(machine.getBlockState().getBlock()).equals(binding.block())
                ? null : machine;
    }

    /**
     * Chooses the terminal-binding target for a clicked block: the block's own machine if it has a menu,
     * otherwise the star computation engine core found from that position.
     */
    @Nullable
    public static BlockEntity findTarget(Level level, BlockPos clicked) {
        // An unloaded clicked position yields null rather than a target.
        if (!level.hasChunkAt(clicked)) return null;
        BlockEntity machine = level.getBlockEntity(clicked);
        if (machine != null && menuType(machine) != null) return machine;
        return StarComputationEngineCoreBlockEntity.findCore(level, clicked);
    }

    @Nullable
    public static MenuType<?> menuType(BlockEntity machine) {
        // A null result marks a block entity as unsupported; resolve and findTarget treat it as
        // not a machine.
        if (machine instanceof MolecularManipulatorBlockEntity) return MolecularManipulatorMenu.TYPE;
        if (machine instanceof MolecularCenterBlockEntity) return MolecularCenterMenu.TYPE;
        if (machine instanceof MolecularAutoCrafterBlockEntity) return MolecularAutoCrafterMenu.TYPE;
        if (machine instanceof MatterFabricationBlockEntity) return MatterFabricationMenu.TYPE;
        if (machine instanceof MatterFabricationPortBlockEntity) return MatterFabricationPortMenu.TYPE;
        if (machine instanceof MatterFabricationPatternAssemblyBlockEntity) {
            return MatterFabricationPatternAssemblyMenu.TYPE;
        }
        if (machine instanceof StarComputationEngineCoreBlockEntity) return StarComputationEngineMenu.TYPE;
        // A computation core counts as a machine only while isSingleBlock is false.
        if (machine instanceof OmniComputationCoreBlockEntity core && !core.isSingleBlock()) {
            return OmniComputationMenu.TYPE;
        }
        if (machine instanceof SingularityBlockEntity) return SingularityMenu.TYPE;
        return null;
    }
}
