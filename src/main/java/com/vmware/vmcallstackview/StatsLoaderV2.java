/*
 * Loads profiling data from three files in the working directory into the shared StatsImage:
 * "status" holds per-CPU lost and dropped sample counts, "callStacks" holds one call stack per
 * line, and "samples" holds sampled addresses with counts in format 1 or 2. loadCallstacks builds
 * the list that loadSample indexes by callstack ID, so it has to run before loadSamples; with
 * nofree set it keeps the list already loaded. Each sample line is filtered by CPU and, in format
 * 2, also by world, cartel and blocked state. A sample that passes has its address resolved to a
 * function, appended to its stored stack and handed to si.loadSampleWork. For a plain
 * kernel-callstack load outside world view, the lost and dropped counts read by loadStatus become
 * two synthetic children of the root.
 */
package com.vmware.vmcallstackview;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatsLoaderV2 implements StatsLoader
{
   /**
    * Image shared with the caller; every count, filter, function lookup and the root of the tree
    * live here.
    */
   StatsImage si = null;
   /**
    * Entry i is the stack whose line in the "callStacks" file began with ID i. It is set to null
    * whenever loadCallstacks fails.
    */
   protected ArrayList<CallStack> callStacksV1;

   /**
    * Cleared after the first complete samples pass, so that later passes with other filters do not
    * add to the per-CPU, world, cartel and blocked totals a second time.
    */
   private boolean firstLoadOfSamples = true;
   final String samplesV1StartMarker = "samples file format version 1";
   final String samplesV2StartMarker = "samples file format version 2";
   final String callstacksV1StartMarker = "callstacks file format version 1";
   /**
    * Passed as the type argument of matchSamplePattern to pick which per-CPU array receives the
    * parsed count.
    */
   final int lostSamplesMarker = 0;
   final int droppedSamplesMarker = 1;


   public StatsLoaderV2(StatsImage statsImage) {
      this.si = statsImage;
      this.callStacksV1 = null;
   }

   /**
    * Appends the sampled address to the callstack with the given ID and
    * hands the resulting stack to the image for loading.
    *
    * @param func          function containing the sampled address
    * @param absoffset     sampled address
    * @param modname       tag of the sampled address
    * @param callStackId   callstack ID to be matched in the callstacks file
    * @param numSamples    number of samples seen under this callstack
    * @param embedded      is it an embedded call tree?
    */
   private void loadSample(final Function func, final long absoffset,
                           final String modname, final int callStackId,
                           final int numSamples, final boolean embedded) {
      CallStack cstack = null;

      // An ID outside the list gives a null stack, and that sample is then dropped below.
      if (callStackId >= 0 && callStackId < callStacksV1.size()) {
         cstack = callStacksV1.get(callStackId);
      }

      if (cstack == null) {
         System.err.println("addr " + Long.toHexString(absoffset)
               +  " callstackid " + callStackId + " count " + numSamples
               + " - invalid callstackid, sample dropped");
         return;
      }

      if (func == null) {
         System.err.println("Address " + modname + ":" + 
               Long.toHexString(absoffset) +
               " (callstackid " + callStackId + " count " + numSamples +
               ") - no function with that address, sample dropped");
         return;
      }

      // The sampled function goes after every address of the stored stack, so that the stack ends
      // at the sampled instruction.
      LinkedList<CallStackItem> cstackList = cstack.makeLinkedList();

      // The offset is relative to the function's start: 0x2010 in a function at 0x2000 gives 0x10.
      long offset = absoffset - func.address;
      cstackList.addLast(new CallStackItem(func, offset));

      si.loadSampleWork(cstackList, numSamples, embedded);
   }

   /**
    * Charges a synthetic node with samplesCount as both its total and its self count. The root
    * total is raised too, so that it includes these samples.
    */
   private void updateSampleCountOnNode(CallStackTreeNode node,
         int samplesCount) {

      // A CPU with nothing lost or dropped leaves every count unchanged.
      if (samplesCount == 0) {
         return;
      }

      si.parentRoot.incTotalCount(samplesCount);
      node.incTotalCount(samplesCount);
      node.incSelfCount(samplesCount);
   }

   /**
    * A non-embedded load throws away the old tree and starts a new root named after the current
    * filters. An embedded load adds its samples to the tree that already exists and leaves
    * totalViewCount alone.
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
      }

      try (BufferedReader samplesInput =
            new BufferedReader(new FileReader("samples"))) {

         /*
          * Both old and new formats are understood.
          */
         int format;

         // The header line alone decides the format. Any other header, or an empty file that gives
         // null, ends the load with false.
         String line = samplesInput.readLine();
         if (samplesV1StartMarker.equals(line))
            format = 1;
         else if (samplesV2StartMarker.equals(line))
            format = 2;
         else {
            System.err.println("Bad first line of samples file.");
            System.err.println("found \"" + line + "\"");
            System.err.println("Perhaps you are using mismatched versions of" +
                  " vmx/vmcallstacksview.");
            return false;
         }

         // Each filter is an array of accepted values, and a sample must match one of them,
         // checked through arrayContainsElem.
         int worldFilter[] = si.filterSet.get("World");
         /* "worldId" is ignored for version 1 samples files */

         int cartelFilter[] = si.filterSet.get("Cartel");
         /* "cartelId" is ignored for version 1 samples files */

         int blockFilter[] = si.filterSet.get("Blocked");

         int cpuFilter[] = si.filterSet.get("Cpu");


        // Each remaining line is one sample. The loop stops once the reader reports no more
        // buffered or readable input.
        while (samplesInput.ready()) {
            int cpuNum;

            line = samplesInput.readLine();

            // line format: tag:hexaddr callstackID followed by the counts

            StringTokenizer st = new StringTokenizer(line);
            // Format 1 needs exactly these four fields. Format 2 reads seven, and a line with
            // fewer than seven but at least four fails in nextToken.
            if (st.countTokens() < 4) {
               System.err.println("Samples format error (num tokens): " + line);
               return false;
            }

            String taggedAddress = st.nextToken();
            // The limit of 2 means only the first colon splits: "k:8010" gives tag "k" and hex
            // "8010".
            String addressParts[] = taggedAddress.split(":", 2);

            if (addressParts.length != 2) {
               System.err.println("Bad tagged address \"" + taggedAddress +
                                  "\"\nin sample line \"" + line + "\"");
               return false;
            }

            String modname = addressParts[0];
            long offset = CallStackUtil.longFromHexString(addressParts[1]);

            String currStr = st.nextToken();
            int callStackId = Integer.parseInt(currStr);

            int numSamples;
            int worldId;
            boolean skipContinue;
            int blocked;

            int cartelId;

            // Format 2 field order after the callstack ID is: elapsed msec, count, cpu, cartel,
            // world, blocked.
            if (format == 2) {
               /* read this value but ignore it */
               String elapsedMSec = st.nextToken();
               // The value is parsed only so that a non-numeric field raises NumberFormatException
               // and fails the load.
               Integer.parseInt(elapsedMSec);

               numSamples = Integer.parseInt(st.nextToken());
               cpuNum = Integer.parseInt(st.nextToken());
               cartelId = Integer.parseInt(st.nextToken());
               worldId = Integer.parseInt(st.nextToken());
               blocked = Integer.parseInt(st.nextToken());

               // The totals are taken before filtering, so they cover every sample in the file
               // whatever the current view is.
               if (firstLoadOfSamples == true) {
                  si.perCpuTotalCount[cpuNum] += numSamples;
                  si.incWorldCount(worldId, numSamples);
                  si.incCartelCount(cartelId, numSamples);
                  if (blocked > 0) {
                     si.blockedCount += numSamples;
                  } else {
                     si.unblockedCount += numSamples;
                  }

                  // numCpus grows to the highest CPU number seen plus one: a sample on CPU 7 makes
                  // it at least 8.
                  if (cpuNum >= si.numCpus) {
                     si.numCpus = cpuNum + 1;
                  }
               }

               // A sample is skipped if its CPU, world or cartel is not in its filter. In world
               // view the blocked value must also be in the Blocked filter; outside world view any
               // blocked sample (blocked > 0) is skipped.
               skipContinue =
                  (CallStackUtil.arrayContainsElem(cpuFilter, cpuNum) == false)
                  || (CallStackUtil.arrayContainsElem(worldFilter, worldId)
                       == false)
                  || (CallStackUtil.arrayContainsElem(cartelFilter, cartelId)
                       == false)
                  || ((si.worldView) ?
                     (CallStackUtil.arrayContainsElem(blockFilter, blocked)
                      == false) :
                     (blocked > 0));
            } else {
               // Format 1 has only the CPU and then the count after the callstack ID. World,
               // cartel and blocked are not present here.
               cpuNum = Integer.parseInt(st.nextToken());
               numSamples = Integer.parseInt(st.nextToken());

               if (firstLoadOfSamples == true) {
                  si.perCpuTotalCount[cpuNum] += numSamples;

                  if (cpuNum >= si.numCpus) {
                     si.numCpus = cpuNum + 1;
                  }
               }

               skipContinue =
                  CallStackUtil.arrayContainsElem(cpuFilter, cpuNum) == false;
            }

            if (skipContinue) {
               continue;
            }

            // Only samples that passed the filters count toward the view total.
            if (embedded == false) {
               si.totalViewCount += numSamples;
            }

            /* find function in Image */

            Function func = si.findFunction(offset, modname, true);
            // A null func, meaning no function holds the address, is reported and dropped inside
            // loadSample.
            loadSample(func, offset, modname, callStackId,
                  numSamples, embedded);
         }

         // This is reached only after the whole file was read without error. An earlier return
         // leaves the flag set, so the totals pass runs again next time.
         firstLoadOfSamples = false;

         // The lost and dropped counts are per CPU and were filled in by loadStatus through
         // matchSamplePattern.
         if ((embedded == false) &&
               (si.worldView == false) &&
               si.vmkCallstack) {
            int totalLost = 0;
            int totalDropped = 0;

            // Synthetic functions at address 1, used only as labels for the two extra root
            // children.
            Function lostFunc = new Function("<lost samples>", 1, 1, "k");
            Function droppedFunc = new Function("<dropped samples>", 1, 1, "k");

            CallStackTreeNode lostNode =
               new CallStackTreeNode(lostFunc, si.parentRoot);
            CallStackTreeNode droppedNode =
               new CallStackTreeNode(droppedFunc, si.parentRoot);

            // Only CPUs in the Cpu filter contribute. For example, lost counts 3 and 5 on CPUs 0
            // and 1 with both accepted give totalLost 8.
            for (int i = 0; i < si.numCpus; i++) {
               int lost, dropped;

               if (CallStackUtil.arrayContainsElem(cpuFilter, i) == false) {
                  continue;
               }

               lost = si.perCpuLostCount[i];
               dropped = si.perCpuDroppedCount[i];

               updateSampleCountOnNode(lostNode, lost);
               totalLost += lost;

               updateSampleCountOnNode(droppedNode, dropped);
               totalDropped += dropped;
            }

            // The whole sum is recorded at the synthetic function's single address.
            lostNode.incInstructionGrainedCount(totalLost, lostFunc.address);
            droppedNode.incInstructionGrainedCount(totalDropped,
                                                   droppedFunc.address);

            // The lost and dropped samples join the view total, matching what
            // updateSampleCountOnNode added to the root.
            si.totalViewCount += totalLost;
            si.totalViewCount += totalDropped;
         }

         // sort the tree with the new nodes
         si.parentRoot.sort();

         return true;

      } catch (IOException e) {
         System.err.println("IO exception while loading samples");
         e.printStackTrace();
         return false;
      } catch (NumberFormatException e) {
         // A malformed number anywhere in the file ends the load with false. The tree keeps
         // whatever was added before that line.
         System.err.println("File format error while loading samples");
         e.printStackTrace();
         return false;
      }
   }


   /**
    * With nofree set, the stacks from an earlier load stay in place and the file is not read.
    */
   public boolean loadCallstacks(boolean nofree) {
      if (nofree == true) {
         return true;
      }

      callStacksV1 = new ArrayList<CallStack> ();

      try (BufferedReader cstackfile =
            new BufferedReader(new FileReader("callStacks")))
      {
         String line = cstackfile.readLine();

         // The header must match exactly. A missing line gives null, which also fails here.
         if (!callstacksV1StartMarker.equals(line)) {
            System.err.println("Bad first line of callstacks file.");
            System.err.println("Expected " + callstacksV1StartMarker);
            System.err.println("but found " + line);
            System.err.println("Perhaps you are using mismatched versions of" +
                  " vmx/vmcallstacksview.");
            callStacksV1 = null;
            return false;
         }

         // Update call stack storage structure
         int line_ctr = 0;
         // Each line is "<id> tag:hex tag:hex ...". The list index has to match the ID for
         // loadSample's lookup to work.
         while (cstackfile.ready())
         {
            // Fill the call stack structure
            CallStack cstack = new CallStack();

            StringTokenizer st = new StringTokenizer(cstackfile.readLine());

            String strKey = st.nextToken();
            int key = Integer.parseInt(strKey);
            // IDs must run 0, 1, 2 in file order: the third stack line must start with 2.
            if (key != line_ctr) {
               System.err.println("At start of a callstacks line, expected "
                     + line_ctr + " but found " + strKey);
               callStacksV1 = null;
               return false;
            }

            // Counted after the ID was taken, so this is the number of tagged addresses on the
            // line.
            int num_tokens = st.countTokens();

            for (int i = 0; i < num_tokens; i++)
            {
               String taggedAddress = st.nextToken();

               /*
                * If, for instance, this file was generated by a version of
                * vmx that had been updated to write out callstack records
                * in the new format, then instead of a tagged address here
                * we'll find the word "(null)".  In these instances we bail
                * with a useful error message.
                */
               if (taggedAddress.equals("(null)")) {
                  System.err.println("Found a null item on a callstacks line, which indicates an old, incompatible file format.");
                  System.err.println("Make sure vmx and vmcallstacksview are in sync.");
                  callStacksV1 = null;
                  return false;
               }

               long offset;
               String offsetpfx = "";

               // No split limit here, so a second colon makes three parts and fails the check.
               String offsetParts[] = taggedAddress.split(":");
               if (offsetParts.length != 2) {
                  System.err.println("File format error: bad token \"" + 
                        taggedAddress + "\"");
                  System.err.println("Expected a tagged address: " +
                        "<char>:<hexaddr>.");
                  System.err.println("Perhaps the versions of " +
                        "vmcallstackview.jar and the data files are out of " +
                        "sync?");
                  callStacksV1 = null;
                  return false;
               }

               offsetpfx = offsetParts[0];
               offset = CallStackUtil.longFromHexString(offsetParts[1]);

               // find the function
               Function function = si.findFunction(offset, offsetpfx, true);

               if (function != null) {
                  if (function.address == 0) {
                     /*
                      * Functions with a 0 address start at 0, so no need
                      * for an instruction offset here.
                      */
                     cstack.prepend(function, 0);
                  } else {
                     // findFunction must return a function that starts at or below the address.
                     if (offset < function.address) {
                        throw new AssertionError();
                     }

                     long instrOffset = offset - function.address;

                     // Each address is put at the front, so the last address on the line becomes
                     // the first item of the stack.
                     cstack.prepend(function, instrOffset);
                  }
               }
               else if (si.vmmCallstack) {
                  /* Starts with a vmm PC */
               }
               else {
                  // The stack keeps the items read before the unknown address and is still stored
                  // below.
                  System.out.println("Unknown function " + offsetpfx + ":" +
                        offsetParts[1] + " (callstackid " + line_ctr + "), " +
                        " callstack dropped");

                  /*
                   * Stop reading this line at the first unknown function.
                   */
                  break;
               }
            }

            //add the call stack pair at the given index
            if (cstack == null) {
               cstack = new CallStack();
            }
            // Every line adds exactly one entry, so list indexes stay equal to the IDs even for a
            // stack cut short.
            callStacksV1.add(cstack);

            line_ctr++;
         }
      }
      catch (IOException e)
      {
         callStacksV1 = null;

         System.err.println("IOException caught while loading callstacks" +
               " (v1)");
         e.printStackTrace();
         return false;
      }
      catch (NumberFormatException e)
      {
         callStacksV1 = null;
         System.err.println("File format error while loading callstacks" +
               " (v1)");
         e.printStackTrace();
         return false;
      }

      return true;
   }

   /**
    * Group 1 is the count and group 2 is the CPU. "12 pcpu3LostSamples" stores 12 for CPU 3 and
    * raises numCpus to at least 4. A line that does not match changes nothing and returns true.
    */
   private boolean matchSamplePattern(Pattern pat,
                                   String line,
                                   int type)
   {
      int val = 0;
      int cpuNum = 0;
      Matcher matcher = pat.matcher(line);
      if (matcher.find()) {

         cpuNum = Integer.parseInt(matcher.group(2));
         val = Integer.parseInt(matcher.group(1));

         // A CPU number at or past maxCpus stops the status load with false instead of indexing
         // past the per-CPU arrays.
         if (cpuNum >= si.maxCpus) {
            System.err.println("Loading status: cpuNum" + cpuNum +
                               " is greater than maxCpus" + si.maxCpus);
            return false;
         }

         if (type == lostSamplesMarker) {
            si.perCpuLostCount[cpuNum] = val;
         } else if (type == droppedSamplesMarker) {
            si.perCpuDroppedCount[cpuNum] = val;
         }

         if (cpuNum + 1 > si.numCpus) {
            si.numCpus = cpuNum + 1;
         }
      }

      return true;
   }

   /**
    * Every line after the first is tried against both patterns. A line matching neither is
    * ignored, and an existing count for the same CPU is overwritten.
    */
   public boolean loadStatus(boolean nofree) {
      String line;

      Pattern lostSamplePattern = Pattern.compile("(\\d+) pcpu(\\d+)LostSamples");
      Pattern droppedSamplePattern = Pattern.compile("(\\d+) pcpu(\\d+)DroppedSamples");
      try (BufferedReader statusfile =
            new BufferedReader(new FileReader("status")))
      {
         // The first line is read and discarded. An empty file fails the load.
         if ((line = statusfile.readLine()) == null) {
            return false;
         }

         while((line = statusfile.readLine()) != null) {
            if (matchSamplePattern(lostSamplePattern, line, lostSamplesMarker)
                  == false) {
               return false;
            }
            if (matchSamplePattern(droppedSamplePattern, line,
                     droppedSamplesMarker) == false) {
               return false;
            }
         }
      } catch (Exception e) {
         System.err.println("Loading status hit exception:");
         e.printStackTrace();
         return false;
      }

      return true;
   }
}
