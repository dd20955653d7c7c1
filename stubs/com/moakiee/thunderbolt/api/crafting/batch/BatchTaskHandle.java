// Stand-in for Thunderbolt's BatchTaskHandle: one crafting task's pattern and the copies it still needs.
package com.moakiee.thunderbolt.api.crafting.batch;

import appeng.api.crafting.IPatternDetails;

public interface BatchTaskHandle {
    IPatternDetails details();

    long getValue();

    void setValue(long value);
}
