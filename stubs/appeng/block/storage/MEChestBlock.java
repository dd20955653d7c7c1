// Stand-in for AE2's MEChestBlock: the ME chest, whose block entity holds one storage cell.
package appeng.block.storage;

import appeng.blockentity.storage.MEChestBlockEntity;
import appeng.core.definitions.AEBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike AE2's chest, this is no AEBaseEntityBlock, so placing it sets no owner.
 */
public class MEChestBlock extends Block implements EntityBlock {
    public MEChestBlock() {
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MEChestBlockEntity(AEBlockEntities.CHEST, pos, state);
    }
}
