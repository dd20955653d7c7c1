// Stand-in for Thunderbolt's BatchDispatchMode: whether a batch provider's capacity is a real bound or open-ended.
package com.moakiee.thunderbolt.api.crafting.batch;

public enum BatchDispatchMode {
    BOUNDED,
    UNBOUNDED
}
