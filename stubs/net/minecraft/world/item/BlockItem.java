// Stand-in for Minecraft's BlockItem: an item that places its block.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public void registerBlocks(Map<Block, Item> byBlock, Item item) {
        byBlock.put(block, item);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext adjusted = updatePlacementContext(context);
        if (adjusted == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(adjusted);
        if (state == null) return InteractionResult.FAIL;
        if (!placeBlock(adjusted, state)) return InteractionResult.FAIL;
        BlockPos pos = adjusted.getClickedPos();
        Level level = adjusted.getLevel();
        Player player = adjusted.getPlayer();
        ItemStack stack = adjusted.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            BlockItemStateProperties properties = stack.get(DataComponents.BLOCK_STATE);
            if (properties != null && !properties.isEmpty()) {
                placed = properties.apply(placed);
                level.setBlock(pos, placed, Block.UPDATE_CLIENTS);
            }
            net.minecraft.world.item.component.CustomData blockEntityData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
            // Minecraft skips this for blocks whose data only operators may set, unless the player
            // may set it; this stub loads it for anyone.
            if (blockEntityData != null && blockEntity != null) blockEntity.loadCustomOnly(blockEntityData.copyTag(), level.registryAccess());
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        // Unlike Minecraft, no place sound, game event or advancement trigger comes before the
        // stack shrinks.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The block entity data an item of this block carries into the block it places. */
    public static void setBlockEntityData(ItemStack stack, net.minecraft.world.level.block.entity.BlockEntityType<?> type,
            net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.CompoundTag data = tag.copy();
        data.putString("id", net.minecraft.world.level.block.entity.BlockEntityType.getKey(type).toString());
        stack.set(DataComponents.BLOCK_ENTITY_DATA, net.minecraft.world.item.component.CustomData.of(data));
    }

    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        // Minecraft also needs the state to survive here and not collide with entities; this stub
        // checks only for an empty or replaceable spot.
        return context.getLevel().isEmptyBlock(context.getClickedPos()) || context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced(context);
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL_IMMEDIATE);
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
