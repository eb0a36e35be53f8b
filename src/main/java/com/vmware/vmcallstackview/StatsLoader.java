package com.vmware.vmcallstackview;

/**
 * Loading steps for sample, status and callstack data; each returns success. nofree is set on a
 * reload, which keeps the callstacks that the first load read.
 */
public interface StatsLoader {
    public boolean loadSamples(boolean nofree, boolean embedded);
    public boolean loadStatus(boolean nofree);
    public boolean loadCallstacks(boolean nofree);
}
