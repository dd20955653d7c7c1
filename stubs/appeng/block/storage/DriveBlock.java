// Stand-in for AE2's DriveBlock: the ME drive; a storage cell used on it goes into its first free slot, as a player puts it in through the drive's screen.
package appeng.block.storage;

import appeng.api.storage.StorageCells;
import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.storage.DriveBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class DriveBlock extends AEBaseEntityBlock<DriveBlockEntity> {
    public DriveBlock() {
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        DriveBlockEntity drive = getBlockEntity(level, pos);
        if (drive == null || StorageCells.getHandler(stack) == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!drive.getInternalInventory().addItems(stack.copyWithCount(1)).isEmpty()) return ItemInteractionResult.FAIL;
        stack.shrink(1);
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }
}
