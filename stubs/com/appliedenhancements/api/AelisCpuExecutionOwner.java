// Stand-in for Applied Enhancements' AelisCpuExecutionOwner: a CPU that runs its jobs' execution itself.
package com.appliedenhancements.api;

public interface AelisCpuExecutionOwner {
    boolean aelis$ownsExecution();
}
