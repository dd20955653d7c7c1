// Stand-in for Thunderbolt's IProviderLookupPattern: a pattern wrapper whose providers are found through another pattern.
package com.moakiee.thunderbolt.core.crafting.pattern;

import appeng.api.crafting.IPatternDetails;

public interface IProviderLookupPattern extends IPatternDetails {
    IPatternDetails providerLookupPattern();
}
