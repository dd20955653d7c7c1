// Stand-in for AE2's IMemoryCard: an item that carries copied machine settings.
package appeng.api.implementations.items;

public interface IMemoryCard {
}
