/*
 * Loads the version 3 format, in which the status, callstack and samples sections follow one
 * another in a single "callstacks" file read through the shared reader field. The calls must come
 * in order: loadStatus opens the reader, checks the sentinel and reads the status section.
 * loadCallstacks goes on from there and reads the trie into trieNodeHeap. loadSamples reads the
 * samples section and closes the reader in its finally. Call stacks are stored as a trie keyed by
 * node ID, and loadSample rebuilds a sample's stack by walking parent IDs up to root ID 0. An
 * embedded samples load opens the file again and skips to the end of the callstack section
 * instead.
 */
package com.vmware.vmcallstackview;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatsLoaderV3 implements StatsLoader {

   /**
    * This is null between a finished loadSamples, or a failed load, and the next loadStatus.
    * loadStatus refuses to run while it is open.
    */
   BufferedReader reader = null;

   StatsImage si = null;
   /**
    * Maps a node ID to its TrieNode. It is replaced only when loadCallstacks runs with nofree
    * false; otherwise the trie from the earlier load is reused.
    */
   private Hashtable<Integer, TrieNode> trieNodeHeap;
   private boolean firstLoadOfSamples = true;

   final String v3sentinel = "callstacks file format version 3";
   final String statusStartMarker = "---------- begin status ----------";
   final String statusEndMarker = "---------- end status ----------";
   final String callstacksStartMarker = "---------- begin callstacks ----------";
   final String callstacksEndMarker = "---------- end callstacks ----------";
   final String samplesStartMarker = "---------- begin samples ----------";
   final String samplesEndMarker = "---------- end samples ----------";

   public StatsLoaderV3(StatsImage statsImage) {
      this.si = statsImage;
      this.trieNodeHeap = null;
   }

   /**
    * Closes the reader when loadSamples ends, or after a failed load, and nulls it, so that the next
    * loadStatus can open the file again.
    */
   private void closeReader() {
      try {
         if (reader != null) {
            reader.close();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      // Set to null even when close threw, so the check in loadStatus does not block the next
      // load.
      reader = null;
   }

   /**
    * Builds the callstack for the given ID from the trie, adds the sampled
    * address to it and hands the resulting stack to the image for loading.
    *
    * @param lastItem      function containing the sampled address
    * @param lastOffset    sampled address
    * @param lastOffsetPfx tag of the sampled address
    * @param callStackId   callstack ID to be matched in the callstacks file
    * @param numSamples    number of samples seen under this callstack
    * @param embedded      is it an embedded call tree?
    */
   private void loadSample(Function lastItem, long lastOffset, String lastOffsetPfx,
         int callStackId, int numSamples, boolean embedded) {
      LinkedList<CallStackItem> callstack =
         new LinkedList<CallStackItem>();

      // An ID with no node in the trie drops the sample. ID 0 is the root, which has no item of
      // its own.
      if (trieNodeHeap.get(callStackId) == null) {
         System.err.println("addr " + Long.toHexString(lastOffset) +
               " callstackid " + callStackId + " count " + numSamples +
               " - invalid callstackid, sample dropped");
         return;
      }

      TrieNode node;
      // Adding at the front while walking toward the root puts the root side first. The chain 5 →
      // 3 → 0 gives [node 3, node 5], and the root itself is not added.
      while (callStackId != 0)
      {
         node = trieNodeHeap.get(callStackId);
         if (node == null) {
            // Every parent ID stored by loadCallstacksV3Work must have its own node.
            throw new AssertionError();
         }

         callstack.addFirst(new CallStackItem(node.getFunc(),
                  node.getOffset()));
         callStackId = node.getParentId();
      }

      if (lastOffset == 0 && lastOffsetPfx.equals("0")) {
         /*
          * Functions with a 0 address start at 0.  So by convention,
          * to indicate this is an ip with a offset of 0, the vmx side
          * uses address "0:0".
          *
          * Also, if an address of 0 was called (example:  nan ip, or
          * _NIP() for ppc) we pass out 0:0.
          */
      }
      else if (lastItem != null) {
         // The sampled address goes at the end of the list, relative to its function's start:
         // 0x2010 in a function at 0x2000 gives 0x10.
         callstack.addLast(new CallStackItem(lastItem, lastOffset -
                  lastItem.address));
      }

      si.loadSampleWork(callstack, numSamples, embedded);
   }

   /**
    * A non-embedded load resets the root and the view total. It then reads on from where
    * loadCallstacks left the reader, just after the callstack end marker.
    */
   public boolean loadSamples(boolean nofree, boolean embedded) {

      if (embedded == false) {
         String genericName;

         if (si.caller) {
            genericName =  "Caller Root [" + si.getAllFilterString() + "]";
         } else {
            genericName =  "Callee Root [" + si.getAllFilterString() + "]";
         }


         if (si.parentRoot != null) {
            si.parentRoot = null;
         }

         si.totalViewCount = 0;
         si.parentRoot = CallStackTreeNode.makeNewRootNode(genericName, null);
      } else {
         try {
            // An embedded load opens the file again. If the end marker never appears, readLine
            // returns null, equals throws, and the catch returns false.
            reader = new BufferedReader(new FileReader("callstacks"));

            /*
             * Already made sure the sentinel is a valid version.
             * Read until we find the "end" sentinel.
             */
            while (true) {
               String line = reader.readLine();

               if (line.equals(callstacksEndMarker)) {
                  break;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            closeReader();
            return false;
         }
      }

      try
      {
         String line = reader.readLine();

         // Whatever the header, the finally below closes the reader, including on this early
         // return.
         if (!samplesStartMarker.equals(line)) {
            System.err.println("Bad first line of samples file. " +
                  "Expecting version" + 3 + " file");
            System.err.println("found \"" + line + "\"");
            System.err.println("Perhaps you are using mismatched versions of" +
                  " vmx/vmcallstacksview.");
            return false;
         }

         // The second line is "<count> samples". The count sets how many sample lines are read.
         line = reader.readLine();
         String numSamplesTokens[] = line.split(" ");
         if (numSamplesTokens.length != 2 ||
               numSamplesTokens[1].equals("samples") == false) {
            System.err.println("Bad v3 numsamples line: \"" + line + "\"");
         }

         int numSamplesV3 = Integer.parseInt(numSamplesTokens[0]);

         int cpuFilter[] = si.filterSet.get("Cpu");

         int samplesCounted = 0;
         // Reading stops at the declared count or when input runs out. The check after the loop
         // tells these two cases apart.
         while (reader.ready() && samplesCounted != numSamplesV3) {
            int cpuNum;

            line = reader.readLine();
            samplesCounted++;

            // line format: tag:hexaddr callstackID cpuNum numSamples

            StringTokenizer st = new StringTokenizer(line);
            // The fields are: tag:hexaddr, callstack ID, CPU, count.
            if (st.countTokens() < 4) {
               System.err.println("Samples format error (num tokens): " + line);
               return false;
            }

            String taggedAddress = st.nextToken();
            String addressParts[] = taggedAddress.split(":", 2);

            if (addressParts.length != 2) {
               System.err.println("Bad tagged address \"" + taggedAddress +
                                  "\"\nin sample line \"" + line + "\"");
               return false;
            }

            String offsetpfx = addressParts[0];
            long offset = CallStackUtil.longFromHexString(addressParts[1]);

            int callstackId = Integer.parseInt(st.nextToken());
            cpuNum = Integer.parseInt(st.nextToken());
            int numSamples = Integer.parseInt(st.nextToken());

            // Totals are taken before the CPU filter and only on the first load, so reloading with
            // a new filter does not double them.
            if (firstLoadOfSamples == true) {
               si.perCpuTotalCount[cpuNum] += numSamples;

               if (cpuNum >= si.numCpus) {
                  si.numCpus = cpuNum + 1;
               }
            }

            // Version 3 samples carry no world, cartel or blocked fields, so only the CPU filter
            // applies.
            if (CallStackUtil.arrayContainsElem(cpuFilter, cpuNum) == false) {
               continue;
            }

            if (embedded == false) {
               si.totalViewCount += numSamples;
            }

            Function lastItem = si.findFunction(offset, offsetpfx, true);
            loadSample(lastItem, offset, offsetpfx, callstackId, numSamples,
                  embedded);
         }

         if (samplesCounted != numSamplesV3) {
            System.err.println("Samples read error (v3): expected " +
                  numSamplesV3 +
                  " samples, read " + samplesCounted);
            // The AssertionError is not caught by the catches below. It propagates to the caller
            // after the finally has closed the reader.
            throw new AssertionError();
         }

         line = reader.readLine();
         if (!line.equals(samplesEndMarker)) {
            System.err.println("Samples read error(v3): unexpected final line:\n\"" +
                  line + "\"");
            throw new AssertionError();
         }

         firstLoadOfSamples = false;

         // Only lost samples get a synthetic node here. This format's status section records no
         // dropped counts.
         if ((embedded == false) &&
               (si.worldView == false) &&
               si.vmkCallstack) {
            int totalSamples = 0;
            Function lostFunc = new Function("<lost samples>", 1, 1, "k");
            CallStackTreeNode lostNode =
               new CallStackTreeNode(lostFunc, si.parentRoot);

            for (int i = 0; i < si.numCpus; i++) {
               int samples;

               if (CallStackUtil.arrayContainsElem(cpuFilter, i) == false) {
                  continue;
               }

               samples = si.perCpuLostCount[i];

               // CPUs with no lost samples leave every count unchanged.
               if (samples == 0) {
                  continue;
               }

               si.parentRoot.incTotalCount(samples);

               lostNode.incTotalCount(samples);
               lostNode.incSelfCount(samples);

               totalSamples += samples;
            }

            lostNode.incInstructionGrainedCount(totalSamples, lostFunc.address);
            si.totalViewCount += totalSamples;
         }

         // sort the tree with the new nodes
         si.parentRoot.sort();

         return true;

      } catch (IOException e) {
         System.err.println("IO exception while loading samples");
         e.printStackTrace();
         return false;
      } catch (NumberFormatException e) {
         System.err.println("File format error while loading samples");
         e.printStackTrace();
         return false;
      } finally {
         closeReader();
      }
   }

   /**
    * Reads one line "tag:hex[:cpu] nodeid numchildren", then calls itself numchildren times, so
    * the trie is stored in pre-order. parentid is the caller's node ID, or -1 for the top call.
    */
   private boolean loadCallstacksV3Work(boolean addToTrie,
         int parentid) throws IOException {
      String line = reader.readLine();
      String tokens[] = line.split(" ");
      if (tokens.length != 3) {
         System.err.println("File format error (v3): bad line \"" +
               line + "\"");
         System.err.println("Expected 2 tokens but had " + tokens.length);
         return false;
      }

      // An address has two parts, or three when the tag is "m", in which case the third part is a
      // CPU number: "m:1f00:2" is looked up for CPU 2.
      String tokens2[] = tokens[0].split(":");
      int tokens2len = tokens2.length;

      if ((tokens2len != 2) &&
            (tokens2[0].equals("m") == false ||
             tokens2len != 3)) {
         System.err.println("File format error (v3): bad tagged addr \"" +
               tokens[0] + "\"");
         return false;
      }

      String offsetpfx = tokens2[0];
      String offsetHexstr = tokens2[1];
      String pcpuNum;

      if (tokens2len > 2) {
         pcpuNum = tokens2[2];
      }
      else {
         // -1 stands for no CPU given and selects the plain findFunction lookup.
         pcpuNum = "-1";
      }

      int nodeid = Integer.parseInt(tokens[1]);
      int numchildren = Integer.parseInt(tokens[2]);
      int pcpuNumInt = Integer.parseInt(pcpuNum);
      boolean pcpuSpecified = pcpuNumInt != -1;
      boolean isLeaf = numchildren == 0;

      long offset = CallStackUtil.longFromHexString(offsetHexstr);

      Function function;

      // The root line is "0:0 0 n". It gets no function and offset 0, and it must be the top call.
      if (offsetHexstr.equals("0") &&
            offsetpfx.equals("0") &&
            nodeid == 0) {
         if (parentid != -1) {
            System.err.println("load callstacks (v3): saw root node," +
                  " but with unexpected parentid=" + parentid);
            throw new AssertionError();
         }

         function = null;
         offset = 0;
      }
      else if (!pcpuSpecified) {
         function = si.findFunction(offset, offsetpfx, true);
         // The stored offset is relative to the function's start, the same rule loadSample applies
         // to the sampled address.
         offset -= function.address;
      }
      else {
         function = si.findFunctionForCpu(pcpuNumInt,
            offset, offsetpfx, true);
         offset -= function.address;
      }

      // With addToTrie false, lines are still read so the reader moves past the section, but the
      // existing trie is left unchanged.
      if (addToTrie == true) {
         TrieNode node = new TrieNode(parentid, function, offset);
         // put returns the previous node for that ID, so a non-null result means the ID was
         // already used.
         boolean alreadySeen = trieNodeHeap.put(nodeid, node) != null;

         if (alreadySeen == true) {
            System.err.println("Trie load error (v3): node id " + nodeid +
                  " was already seen.");
            return false;
         }
      }

      // Recursion depth equals the depth of the trie, and a failure in any subtree stops the whole
      // read.
      for (int childid = 0; childid < numchildren; childid++) {
         if (loadCallstacksV3Work(addToTrie, nodeid) == false) {
            return false;
         }
      }

      return true;
   }

   /**
    * With nofree false, a new empty trie is built. With nofree true, the old trie is kept and the
    * section is only skipped.
    */
   public boolean loadCallstacks(boolean nofree) {
      String line;
      if (nofree == false) {
         trieNodeHeap = new Hashtable<Integer, TrieNode>();
      }

      /*
       * Already checked the file format version number at this point.
       */

      try
      {
         // The reader must already be open and positioned by loadStatus. Otherwise the exception
         // is caught below and false is returned.
         line = reader.readLine();
         if (line.equals(callstacksStartMarker) == false) {
            System.err.println("Unable to read callstacks (v3).");
            System.err.println("Expected start sentinel: " + callstacksStartMarker);
            System.err.println("but found: " + line);
            closeReader();
            return false;
         }

         if (loadCallstacksV3Work(nofree == false, -1) == false) {
            System.err.println("Unable to read callstacks (v3).");
            closeReader();
            return false;
         }

         line = reader.readLine();
         if (line.equals(callstacksEndMarker) == false) {
            System.err.println("Unable to read callstacks (v3).");
            System.err.println("Expected end sentinel: " + callstacksEndMarker);
            System.err.println("but found: " + line);
            closeReader();
            return false;
         }
      }
      catch (Exception e) {
         System.err.println("Exception caught while loading callstacks" +
               " (v3)\n");
         e.printStackTrace();
         closeReader();
         return false;
      }
      return true;
   }

   /**
    * Only the lost-sample lines of the status section are parsed. On success the reader stays open
    * just past the status end marker, for loadCallstacks.
    */
   public boolean loadStatus(boolean nofree) {
      String line;

      Pattern pat = Pattern.compile("(\\d+) pcpu(\\d+)LostSamples");

      try
      {
         // A reader that is still open means an earlier sequence has not finished, so the call is
         // refused without touching that reader.
         if (reader != null) {
            System.err.println("loadStatus called in the wrong order");
            return false;
         }

         reader = new BufferedReader(new FileReader("callstacks"));

         /*
          * The first line of "callstacks" must be the version 3 sentinel.
          */
         line = reader.readLine();
         if (line == null || line.equals(v3sentinel) == false) {
            System.err.println("callstacks file is not of version 3");
            closeReader();
            return false;
         }

         String statusStart = reader.readLine();
         if (statusStart.equals(statusStartMarker) == false) {
            System.err.println("Loading status (succ=" + nofree + "): did not " +
                  "find the start sentinel line.  Found:\n" + statusStart);
            closeReader();
            return false;
         }

         // With nofree set, status lines are skipped unparsed, which keeps the lost counts from
         // the earlier load.
         while ((line = reader.readLine()) != null) {
            if (line.equals(statusEndMarker)) {
               break;
            }

            if (nofree == true) {
               continue;
            }

            Matcher matcher = pat.matcher(line);
            if (matcher.find()) {
               int cpuNum = Integer.parseInt(matcher.group(2));

               if (cpuNum >= si.maxCpus) {
                  System.err.println("Loading status: cpuNum" + cpuNum +
                        " is greater than maxCpus" + si.maxCpus);
                  closeReader();
                  return false;
               }

               int sampleCt = Integer.parseInt(matcher.group(1));

               // "12 pcpu3LostSamples" stores 12 as CPU 3's lost count and raises numCpus to at
               // least 4.
               si.perCpuLostCount[cpuNum] = sampleCt;

               if (cpuNum + 1 > si.numCpus) {
                  si.numCpus = cpuNum + 1;
               }
            }
         }
      }
      catch (Exception e) {
         System.err.println("Loading status hit exception:");
         e.printStackTrace();
         closeReader();
         return false;
      }

      return true;
   }
}
