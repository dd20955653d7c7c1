// Stand-in for Minecraft's OptionInstance: one client setting that holds its value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // Any value is stored as given here, while the game's setting validates it and runs its
        // change callback.
        this.value = value;
    }
}
