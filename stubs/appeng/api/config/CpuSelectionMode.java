// Stand-in for AE2's CpuSelectionMode: which requests a crafting CPU may be picked for.
package appeng.api.config;

/**
 * There is no PLAYER_ONLY here, unlike AE2's enum, which also has it, so only two modes can be
 * picked.
 */
public enum CpuSelectionMode {
    ANY,
    MACHINE_ONLY
}
