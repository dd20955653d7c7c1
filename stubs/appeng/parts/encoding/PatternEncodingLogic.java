// Stand-in for AE2's PatternEncodingLogic: the encoding terminal's blank pattern slot and encoded pattern slot, saved with their host.
package appeng.parts.encoding;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

/**
 * Only the two pattern slots are kept here; AE2's logic also holds the encoding mode and the input
 * and output grids, and saves them to NBT.
 */
public class PatternEncodingLogic implements InternalInventoryHost {
    private final Runnable save;
    private final AppEngInternalInventory blankPatternInv = new AppEngInternalInventory(this, 1);
    private final AppEngInternalInventory encodedPatternInv = new AppEngInternalInventory(this, 1);

    public PatternEncodingLogic(Runnable save) {
        this.save = save;
    }

    public InternalInventory getBlankPatternInv() {
        return blankPatternInv;
    }

    public InternalInventory getEncodedPatternInv() {
        return encodedPatternInv;
    }

    public void saveChanges() {
        save.run();
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        saveChanges();
    }
}
