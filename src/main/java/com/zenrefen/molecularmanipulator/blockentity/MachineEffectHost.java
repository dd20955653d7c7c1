package com.zenrefen.molecularmanipulator.blockentity;

/**
 * Implemented by block entities that carry machine effect settings.
 */
public interface MachineEffectHost {
    /**
     * Gives the effect settings this block entity carries.
     */
    MachineEffectSettings getMachineEffects();
}
