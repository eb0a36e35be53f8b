/*
 * Measures wall-clock time and used heap (total minus free) across paired startGen and endGen
 * calls, one pair per callstack generation. The first completed pair is kept apart as the FirstCS
 * figures and sets the low-water baseline. Later pairs feed the time minimum, maximum and sum, the
 * heap low and high water marks and the summed heap growth. printStatistics reports these in ms
 * and MB, averaging over the genCount-1 later runs.
 */
package com.vmware.vmcallstackview;

public class Statistics {
    Runtime rt;
    /**
     * Starts at Long.MAX_VALUE so the first later run always becomes the minimum.
     */
    private long genTimeMin = Long.MAX_VALUE;
    private long genTimeMax = 0;
    private long genTimeSum = 0;
    private int  genCount = 0;
    private long firstCSTime;
    /**
     * Stays -1 until the first endGen completes.
     */
    private long firstCSMem = -1;
    private long hiwatMem = 0; // absolute hi-water mark for used heap size
    private long lowatMem = 0; // lo-water mark for used heap size after
    // the first callstack generation
    private long incUsedMem = 0; // memory increments at each callstack gen
    /**
     * 0 means no generation is in progress; endGen checks this and resets it, so an endGen without
     * a startGen is ignored.
     */
    private long startTS = 0;
    private long startUsedMem;
    private static long BYTES_TO_MB = 1024*1024;
    public Statistics() {
        rt = Runtime.getRuntime();
    }
    public void startGen() {
        startTS = System.currentTimeMillis();
        // Used heap includes garbage not yet collected, so a run's growth can be negative after a
        // collection.
        startUsedMem = rt.totalMemory() - rt.freeMemory();
    }
    public void endGen() {
        if(startTS == 0) {
            System.err.println("Start TS == 0. Call startGen before endGen");
            return;
        }
        long ts = System.currentTimeMillis() - startTS;
        long currUsedMem = rt.totalMemory() - rt.freeMemory();

        if(genCount == 0) {
            // this is the first statistic. Treat it specially
            firstCSTime = ts;
            firstCSMem = currUsedMem - startUsedMem;
            // The low-water mark starts as the used heap after the first run and can only fall in
            // later runs.
            lowatMem = currUsedMem;
            startTS = 0;
            genCount = 1;
            return;
        }

        if(ts < genTimeMin) genTimeMin = ts;
        if(ts > genTimeMax) genTimeMax = ts;
        genTimeSum+= ts;

        if(currUsedMem < lowatMem) lowatMem = currUsedMem;
        if(currUsedMem > hiwatMem) hiwatMem = currUsedMem;
        // Summed growth over later runs, divided by genCount-1 when printed.
        incUsedMem += (currUsedMem - startUsedMem);

        genCount++;
        startTS = 0; // reset startTS
    }

    public void printStatistics() {
        if (genCount == 0) {
            return;
        }
        System.out.println("Time and memory Stats for "+ genCount + " callstacks");
        System.out.println("Timing Statistics (in ms):");
        System.out.print("FirstCS " + firstCSTime);
        if (genCount > 1) {
            // The average excludes the first run; with genCount 3 and genTimeSum 300 it prints
            // 150, using integer division.
            System.out.print(" Others Min " + genTimeMin + " Avg " + (genTimeSum/(genCount-1)) +" Max " + genTimeMax);
        }
        System.out.println("\nMemory Statistics (in MB):");
        // MB figures use integer division and round down, so 1.5 MB prints as 1.
        System.out.println("HeapMax " + (rt.maxMemory()/BYTES_TO_MB) + " CurrHeap " + (rt.totalMemory() / BYTES_TO_MB) +
                " CurrUsed "+ ((rt.totalMemory() - rt.freeMemory())/BYTES_TO_MB) +
                " CurrFree " + (rt.freeMemory()/BYTES_TO_MB));
        System.out.print("FirstCS " + (firstCSMem/BYTES_TO_MB));
        if (genCount > 1) {
            // Printed only after at least one later run, since lowat, hiwat and the per-run
            // increment come only from those runs.
            System.out.println(" Lowat " + (lowatMem/BYTES_TO_MB) +
                    " Hiwat " + (hiwatMem/BYTES_TO_MB) +
                    " IncrementalUsagePerCS " + (incUsedMem/((genCount-1)*BYTES_TO_MB)));
        }
        else {
            System.out.println("");
        }
    }
}
