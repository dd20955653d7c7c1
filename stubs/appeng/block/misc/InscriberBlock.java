// Stand-in for AE2's InscriberBlock: the inscriber's block.
package appeng.block.misc;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.misc.InscriberBlockEntity;

import net.minecraft.world.level.block.SoundType;

public class InscriberBlock extends AEBaseEntityBlock<InscriberBlockEntity> {
    public InscriberBlock() {
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
    }
}
