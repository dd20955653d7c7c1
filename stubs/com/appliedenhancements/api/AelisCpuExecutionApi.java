// Stand-in for Applied Enhancements' AelisCpuExecutionApi: which patterns complete only through the addon's native CPU path.
package com.appliedenhancements.api;

import appeng.api.crafting.IPatternDetails;

public final class AelisCpuExecutionApi {
    private AelisCpuExecutionApi() {
    }

    /** Only the addon's own virtual patterns need native completion; the stand-in has none. */
    public static boolean needsNativeCompletion(IPatternDetails pattern) {
        return false;
    }
}
