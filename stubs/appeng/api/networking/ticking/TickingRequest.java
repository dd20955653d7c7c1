// Stand-in for AE2's TickingRequest: the tick rates a grid machine asks for, and whether it starts asleep.
package appeng.api.networking.ticking;

public record TickingRequest(int minTickRate, int maxTickRate, boolean isSleeping, int initialTickRate) {
}
