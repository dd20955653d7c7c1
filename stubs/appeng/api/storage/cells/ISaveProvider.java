// Stand-in for AE2's ISaveProvider: told when a mounted cell's contents change, so the holder saves them.
package appeng.api.storage.cells;

public interface ISaveProvider {
    void saveChanges();
}
