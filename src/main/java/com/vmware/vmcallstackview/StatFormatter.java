package com.vmware.vmcallstackview;

/**
 * Turns one tree node's statistic into display text.
 */
public interface StatFormatter {
    public String formatStat(CallStackTreeNode node);
    public String toString(); // description for the formatter
}
