package com.vmware.vmcallstackview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The format 3 loader, reading "callstacks" in the working directory, where surefire runs the
 * tests.
 */
public class StatsLoaderV3Test {

   private static final String HEAD = "callstacks file format version 3\n"
         + "---------- begin status ----------\n"
         + "---------- end status ----------\n"
         + "---------- begin callstacks ----------\n"
         + "0:0 0 0\n"
         + "---------- end callstacks ----------\n"
         + "---------- begin samples ----------\n"
         + "1 samples\n";

   /** Each failed load closes the file, so that the next loadStatus opens it again. */
   @Test
   public void failedLoadLetsTheNextOneOpenTheFile() throws Exception {
      File work = new File(".").getAbsoluteFile();
      StatsLoaderV3 loader = new StatsLoaderV3(new StatsImage());
      TextModeTest.write(work, "callstacks", "callstacks file format version 2\n");
      assertFalse(loader.loadStatus(false));
      TextModeTest.write(work, "callstacks", HEAD + "401011 0 0 1\n---------- end samples ----------\n");
      assertTrue(loader.loadStatus(false));
      assertTrue(loader.loadCallstacks(false));
      assertFalse(loader.loadSamples(false, false));
      assertTrue(loader.loadStatus(false));
   }
}
