// Stand-in for Minecraft's DataSlot: one int a menu keeps in step with its client.
package net.minecraft.world.inventory;

/**
 * Concrete here and with no change flag, unlike Minecraft's abstract DataSlot.
 */
public class DataSlot {
    private int value;

    public static DataSlot standalone() {
        return new DataSlot();
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
