/*
 * An immutable trie entry that pairs a parent node ID with a function and an offset; StatsLoaderV3
 * walks the parent IDs to rebuild call stacks.
 */
package com.vmware.vmcallstackview;

public class TrieNode {

   private final int parentid;
   private final Function func;
   private final long offset;

   public TrieNode(int parentid, Function func, long offset) {
      this.parentid = parentid;
      this.func = func;
      this.offset = offset;
   }

   public int getParentId() {
      return this.parentid;
   }

   public Function getFunc() {
      return this.func;
   }

   public long getOffset() {
      return this.offset;
   }

}
