/*
 * Runs Main as a child java process inside a temporary folder of input files, then checks its exit
 * status and combined output in text mode. Each test uses write to lay out one of two fixture
 * sets: format 2 under tag k or format 3 under tag m. It then calls run with command-line options
 * and compares the status-prefixed text. The expected percentages and counts are derived from the
 * fixture sample counts, so changing one count in FORMAT2 or FORMAT3 shifts several expected trees
 * at once.
 */
package com.vmware.vmcallstackview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Text mode, run as users run it: Main as its own java process in a folder of input files.
 */
public class TextModeTest {

   /**
    * The expected trees fit reading each line as start, size and name, so 401011 and 401016 land
    * in f1 and 401020 to 401024 land in f2.
    */
   static final String SYMBOLS = "401000 10 _start\n401010 10 f1\n401020 10 f2\n";

   /** Format 2 for tag k: two cpus, worlds and cartels, one blocked sample, lost and dropped. */
   static final String[] FORMAT2 = {
      "symbolTable.k", SYMBOLS,
      "status", "status\n2 pcpu0LostSamples\n1 pcpu1DroppedSamples\n",
      "callStacks", "callstacks file format version 1\n0 k:401009\n1 k:401004\n",
      "samples", "samples file format version 2\n"
         + "k:401011 1 100 30 0 10 100 0\n"
         + "k:401016 1 100 6 1 11 101 0\n"
         + "k:401022 0 100 10 1 11 101 0\n"
         + "k:401020 0 100 5 0 10 100 1\n",
   };

   /** Format 3 for tag m, one node in the per-cpu table of cpu 0, samples on cpus 0 to 2. */
   static final String[] FORMAT3 = {
      "symbolTable.m", SYMBOLS,
      "symbolTable.tc0", "402000 10 tcfunc\n",
      "callstacks", "callstacks file format version 3\n"
         + "---------- begin status ----------\n"
         + "---------- end status ----------\n"
         + "---------- begin callstacks ----------\n"
         + "0:0 0 2\nm:401004 1 0\nm:401009 2 1\nm:402004:0 3 0\n"
         + "---------- end callstacks ----------\n"
         + "---------- begin samples ----------\n"
         + "4 samples\n"
         + "m:401011 1 0 4\nm:401016 1 1 3\nm:401022 3 0 2\nm:401024 2 2 1\n"
         + "---------- end samples ----------\n",
   };

   /**
    * JUnit creates a fresh folder before each test and deletes it afterwards, so fixture files
    * never carry over between tests.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /** Writes name/content pairs into dir. */
   static void write(File dir, String... files) throws IOException {
      // Entries alternate name then content, so an odd-length array throws on files[i + 1].
      for (int i = 0; i < files.length; i += 2) {
         // Files.write with no options creates or truncates the file, so writing the same name
         // again replaces its content.
         Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
      }
   }

   /** Runs Main in dir and returns its exit status followed by its output, stdout and stderr. */
   static String run(File dir, String... args) throws Exception {
      // The classpath is wherever Main was loaded from, a class folder or a jar, so the child runs
      // the same build as the test.
      List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp",
            new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            Main.class.getName()));
      cmd.addAll(Arrays.asList(args));
      // Merging stderr into stdout puts error messages into the returned text in the order the
      // child wrote them.
      Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
      // Reading to end of stream before waiting keeps the child from blocking on a full output
      // pipe.
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // waitFor returns false on timeout, and exitValue would throw while the process still runs,
      // so the assert guards the next line.
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      return p.exitValue() + "\n" + out;
   }

   /**
    * Writes the fixture into the rule's folder and runs Main there.
    */
   private String run(String[] files, String... args) throws Exception {
      write(folder.getRoot(), files);
      return run(folder.getRoot(), args);
   }

   @Test
   public void calleeTreeFromFormat2WithLostAndDropped() throws Exception {
      // The totals fit a base of 49: counts 30 and 6 for f1, 10 for f2, 2 lost and 1 dropped,
      // leaving out the count-5 sample whose last field is 1. So f1 is 36/49 = 73.47 and lost is
      // 2/49 = 4.08.
      assertEquals("0\n"
            + "[100.00] Callee Root [Cpu:All World:All Cartel:All Blocked:All] [0.00]\n"
            + "  -> [73.47] f1 [73.47]\n"
            + "  |  -> [73.47] _start [0.00]\n"
            + "  -> [20.41] f2 [20.41]\n"
            + "  |  -> [20.41] _start [0.00]\n"
            + "  -> [4.08] <lost samples> [4.08]\n"
            + "  -> [2.04] <dropped samples> [2.04]\n",
            run(FORMAT2, "--tag", "k", "--text"));
      // Every stack starts at _start, so in the caller tree it gathers 36 + 10 = 46 of 49, which
      // is 93.88.
      assertEquals("0\n"
            + "[100.00] Caller Root [Cpu:All World:All Cartel:All Blocked:All] [0.00]\n"
            + "  -> [93.88] _start [0.00]\n"
            + "  |  -> [73.47] f1 [73.47]\n"
            + "  |  -> [20.41] f2 [20.41]\n"
            + "  -> [4.08] <lost samples> [4.08]\n"
            + "  -> [2.04] <dropped samples> [2.04]\n",
            run(FORMAT2, "--tag", "k", "--text", "--caller"));
   }

   @Test
   public void sampleOfAnUnknownCallstackIsDropped() throws Exception {
      // clone is shallow, but strings are immutable, so the += below replaces only the copy's
      // element and FORMAT2 stays unchanged. Index 7 holds the samples content.
      String[] files = FORMAT2.clone();
      files[7] += "k:401011 7 100 3 0 10 100 0\n";
      String out = run(files, "--tag", "k", "--text", "--samples");
      assertTrue(out, out.startsWith("0\n"));
      assertTrue(out, out.contains("callstackid 7 count 3 - invalid callstackid, sample dropped\n"));
      // f1 still shows 36, so the added count of 3 reaches no node.
      assertTrue(out, out.contains("  -> [36] f1 [36]\n"));
   }

   @Test
   public void callerTreeFromFormat3WithPerCpuSymbols() throws Exception {
      // There are ten samples in all. Counts 4 and 3 at f1 give 70.00. The count-2 sample on stack
      // 3 passes through frame m:402004:0, named tcfunc from symbolTable.tc0, giving 20.00. The
      // count-1 sample on stack 2 gives f2 at 10.00.
      assertEquals("0\n"
            + "[100.00] Caller Root [Cpu:All] [0.00]\n"
            + "  -> [100.00] _start [0.00]\n"
            + "     -> [70.00] f1 [70.00]\n"
            + "     -> [20.00] tcfunc [0.00]\n"
            + "     |  -> [20.00] f2 [20.00]\n"
            + "     -> [10.00] f2 [10.00]\n",
            run(FORMAT3, "--tag", "m", "--text"));
   }

   @Test
   public void filtersKeepOnlyMatchingSamples() throws Exception {
      write(folder.getRoot(), FORMAT2);
      // Only samples with 1 in the fifth field stay: 6 at f1 and 10 at f2, plus the 1 dropped on
      // pcpu1, while pcpu0's 2 lost go. The base is 17, so f2 is 10/17 = 58.82.
      assertEquals("0\n"
            + "[100.00] Callee Root [Cpu:1 World:All Cartel:All Blocked:All] [0.00]\n"
            + "  -> [58.82] f2 [58.82]\n"
            + "  |  -> [58.82] _start [0.00]\n"
            + "  -> [35.29] f1 [35.29]\n"
            + "  |  -> [35.29] _start [0.00]\n"
            + "  -> [5.88] <dropped samples> [5.88]\n",
            run(folder.getRoot(), "--tag", "k", "--text", "--cpu", "1"));
      // A world or cartel filter drops the lost and dropped nodes and lets --blocked choose.
      assertEquals("0\n"
            + "[16] Callee Root [Cpu:All World:All Cartel:11 Blocked:All] [0]\n"
            + "  -> [10] f2 [10]\n"
            + "  |  -> [10] _start [0]\n"
            + "  -> [6] f1 [6]\n"
            + "     -> [6] _start [0]\n",
            run(folder.getRoot(), "--tag", "k", "--text", "--samples", "--cartel", "11"));
      // With --blocked 1, the count-5 sample that the unfiltered tree leaves out is the only one
      // counted.
      assertEquals("0\n"
            + "[5] Callee Root [Cpu:All World:100 Cartel:All Blocked:1] [0]\n"
            + "  -> [5] f2 [5]\n"
            + "     -> [5] _start [0]\n",
            run(folder.getRoot(), "--tag", "k", "--text", "--samples", "--world", "100", "--blocked", "1"));
   }

   @Test
   public void thresholdDepthAndRootAt() throws Exception {
      write(folder.getRoot(), FORMAT2);
      // --samples prints raw counts. 5% of 49 is 2.45, which cuts lost (2) and dropped (1), and
      // depth 1 hides the _start children.
      assertEquals("0\n"
            + "[49] Callee Root [Cpu:All World:All Cartel:All Blocked:All] [0]\n"
            + "  -> [36] f1 [36]\n"
            + "  -> [10] f2 [10]\n",
            run(folder.getRoot(), "--tag", "k", "--text", "--samples", "--thresh", "5%", "--maxdepth", "1"));
      // rootAt makes _start the printed root, but the percentages keep 49 as their base, so it
      // still reads 93.88.
      assertEquals("0\n"
            + "[93.88] _start [0.00]\n"
            + "  -> [73.47] f1 [73.47]\n"
            + "  -> [20.41] f2 [20.41]\n",
            run(folder.getRoot(), "--tag", "k", "--text", "--caller", "--rootAt", "_start"));
   }

   @Test
   public void printStatsAfterTheTree() throws Exception {
      String out = run(FORMAT3, "--tag", "m", "--text", "--printStats");
      assertTrue(out, out.startsWith("0\n[100.00] Caller Root"));
      // Timing and memory values vary between runs, so only the fixed headings are checked.
      assertTrue(out, out.contains("Time and memory Stats for 1 callstacks\nTiming Statistics (in ms):\nFirstCS "));
      assertTrue(out, out.contains("Memory Statistics (in MB):\nHeapMax "));
   }

   @Test
   public void errorsExitWithStatusOne() throws Exception {
      write(folder.getRoot(), FORMAT2);
      File dir = folder.getRoot();
      assertEquals("1\ninvalid argument: --bogus\n", run(dir, "--tag", "k", "--text", "--bogus"));
      assertEquals("1\n--thresh requires an argument\n", run(dir, "--tag", "k", "--text", "--thresh"));
      // This call omits --text and still gets the depth error with status 1.
      assertEquals("1\nmaxdepth argument 0 -- must be at least 1\n", run(dir, "--tag", "k", "--maxdepth", "0"));
      assertEquals("1\nCannot root at unknown function \"nosuch\"\n", run(dir, "--tag", "k", "--text", "--rootAt", "nosuch"));
      // A second folder holding only the symbol table gives Main none of its data files.
      File empty = folder.newFolder();
      write(empty, "symbolTable.k", SYMBOLS);
      String out = run(empty, "--tag", "k", "--text");
      // Only the opening message and one later phrase are pinned, so other lines of the error
      // output may change freely.
      assertTrue(out, out.startsWith("1\nInput files not found, cannot continue.\n"));
      assertTrue(out, out.contains("Failed to load callstack data"));
   }
}
