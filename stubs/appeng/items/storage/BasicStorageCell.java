// Stand-in for AE2's BasicStorageCell: a storage cell item with its size, type cost and type limit.
package appeng.items.storage;

import appeng.api.stacks.AEKeyType;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A storage cell item whose byte capacity, per-type cost, type limit and idle drain are fixed at
 * construction; the stack arguments are ignored.
 */
public class BasicStorageCell extends Item {
    private final double idleDrain;
    private final int totalBytes;
    private final int bytesPerType;
    private final int totalTypes;
    private final AEKeyType keyType;

    public BasicStorageCell(Properties properties, double idleDrain, int kilobytes, int bytesPerType, int totalTypes, AEKeyType keyType) {
        super(properties);
        this.idleDrain = idleDrain;
        this.totalBytes = kilobytes * 1024;
        this.bytesPerType = bytesPerType;
        this.totalTypes = totalTypes;
        this.keyType = keyType;
    }

    public AEKeyType getKeyType() {
        return keyType;
    }

    public int getBytes(ItemStack cellItem) {
        return totalBytes;
    }

    public int getBytesPerType(ItemStack cellItem) {
        return bytesPerType;
    }

    public int getTotalTypes(ItemStack cellItem) {
        return totalTypes;
    }

    public double getIdleDrain() {
        return idleDrain;
    }
}
