package com.vmware.vmcallstackview;

/**
 * Loading steps for sample, status and callstack data; each returns success.
 */
public interface StatsLoader {
    public boolean loadSamples(boolean reload, boolean isStatusWorldSpecific);
    public boolean loadStatus(boolean isWorldSpecific);
    public boolean loadCallstacks(boolean useFilter);
}
