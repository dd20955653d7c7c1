// Stand-in for NeoECOAE's ECOJobAwareCraftingProvider: a provider told which crafting job a push belongs to.
package cn.dancingsnow.neoecoae.api.me.provider;

import java.util.UUID;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

public interface ECOJobAwareCraftingProvider {
    boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs, UUID jobId);
}
