// Stand-in for AE2's IUpgradeInventory: the upgrade cards installed in a machine or cell.
package appeng.api.upgrades;

import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory {
    boolean isInstalled(ItemLike upgradeCard);
}
