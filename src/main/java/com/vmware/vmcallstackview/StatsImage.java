package com.vmware.vmcallstackview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 *  This class provides the interface to the loading and analysis functions
 * 
 */
public class StatsImage {

  /** Different types of supported file formats:
   * 
   * version1or2: the individual/separate file format, where status, callStacks,
   *              and samples are in different files 
   * 
   */
  public enum FileFormat {Unknown, version1or2, version3};
  /**
   * Set by firstLoad; loadWork accepts only version1or2 and version3 and throws AssertionError for
   * anything else, including a null format before firstLoad runs.
   */
  FileFormat fileFormat;

	/** By default, the whole, merged information is represented by the root of the
	 * tree.  However, if the root node is filtered to a single CPU, then a
	 * separate field is required to maintain the whole tree.  This field
	 * keeps that created tree, so that the whole tree can be seen 
	 * when you go back to the "all cpus" root display.
	 */
	protected CallStackTreeNode parentRoot = null;

	/** functions that are known about/sorted by address */
	private ArrayList<Function> functions;

	/** Parallel set of arraylists, to hold the functions that are local
	 * to each cpu. */
	private ArrayList<ArrayList<Function>> perCpuFunctions;

	/** the list of filter types, i.e. cpu, world, etc */
  public String[] filterTypes = new String[4];

  /** the number of filter types found */
	public int numFilters = 1;
	
  /** the list of filter values, i.e. cpu 0, cpu 1, etc */
	protected HashMap<String,int[]> filterSet;

  /** If we're filtering by world, these is census of samples
   * for each world. */
  private HashMap<Integer, Integer> worldCount;

  /** If we're filtering by cartel, these is census of samples
   * for each cartel. */
  private HashMap<Integer, Integer> cartelCount;

  /** The number of samples that only status info. */
  protected int blockedCount;

  /** The number of samples that had callstack info. */
  protected int unblockedCount;

  /** The maximum number of processors probed. */
  protected final int maxCpus = 2048;

	/** the number of samples lost for each processor */
	protected int[] perCpuLostCount = new int[maxCpus];

	/** the number of samples dropped for each processor */
	protected int[] perCpuDroppedCount = new int[maxCpus];

	/**
	 * Summary of how many samples occurred on each processor.
	 * The total does not include samples that were dropped and/or lost.
	 */
	protected int[] perCpuTotalCount = new int[maxCpus];
	
  /** The cached disassembly for the current symbol being inspected. */
  public ArrayList<DisassemblyEntry> disassemblyImage;

  // Cache used around reading/writing objdump files
  private HashMap<String, String> objdumpFileMap;
  // The map is of tag:fname-> Array of entries in it.
  private HashMap<String, ArrayList<DisassemblyEntry>> functionDumpEntries;

	/** Are we in verbose (command line) mode?? */
	private boolean verbose = false;  // FIXME should be using logger with log levels.
	
	/** are we doing a caller view */
	protected boolean caller = false;

	/** are we in a world or cartel view */
	protected boolean worldView = false;

	/** By default, ask scripts.vmcallstackview.pl to create an IGC view on
	 * demand (as opposed to incrementally in real-time). */
  private boolean ondemandIGC = true;

  /** Do we want to use -S (source) with objdump for disassembly? */
	private boolean disWithSource = false;

	/** Are we doing a vmk view */
	protected boolean vmkCallstack = false;

	/** Are we doing a vmm view */
	protected boolean vmmCallstack = false;

	/** Be default show the top 200 records. +INF would be better. */
	private int maxDepth = 200;

	/** How many cpus & worlds did we see in the status file. */
	protected int numCpus = 0;
	
	/** The sum of perCpuTotalCount[]. */
	protected int totalViewCount = 0;

  /** 
   * Are we viewing a 32- or 64-bit address space.
   * This is determined (strictly debatable) by the presence or absense of one distinctive
   * addresses like 0xfffffffffc000000.
   */
  private int vmmBits = 32;

  /**
   * The path to the objdump command to use.
   */
  private String objdumpPath;

  /**
   * Tried only when no override path has been set and plain "objdump" from the search path has
   * failed.
   */
  private String backupObjdumpPath = "/build/toolchain/lin32/binutils-2.17.50.0.15/bin/x86_64-linux-objdump";


	/**
	 * Always two decimals, e.g. 12.5 is shown as "12.50"; used for the census percentages and
	 * passed into tree printing.
	 */
	private DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * Null until firstLoad picks a loader for the detected format; loadWork and loadStatus call
	 * through it.
	 */
	private StatsLoader loader = null;




	/**
	 * Constructor
	 */
	public StatsImage() {
		functions = new ArrayList<Function>();	
		perCpuFunctions = new ArrayList<ArrayList<Function>>();	
		filterSet = new HashMap<String,int[]>();
		disassemblyImage = new ArrayList<DisassemblyEntry>();
		functionDumpEntries = new HashMap<String, ArrayList<DisassemblyEntry>>();
	  worldCount = new HashMap<Integer, Integer>();
    cartelCount = new HashMap<Integer, Integer>();
		 for (int i=0;i<maxCpus;i++){
		   perCpuLostCount[i] = 0;
		   perCpuTotalCount[i] = 0;
		   perCpuDroppedCount[i] = 0;
		 }
		 blockedCount = 0;
		 unblockedCount = 0;
	}

	
	/**
	 * FIXME: should be using a log facility with config files
	 * For now, just set the "verbose" flag, so we are sure about how
	 * the rest of the program reacts.
	 * @param isVerbose
	 */
	public void setVerbose(boolean isVerbose) {
		verbose = isVerbose;
	}

	/**
	 * Should we set a boolean to do caller view.
	 * @param caller true implies to set caller mode.
	 */
	public void setCaller(boolean caller) {
		this.caller = caller;
	}

	/**
	 * Do we want to use -S (source) with objdump for disassembly?
	 * @param disWithSource true to use source.
	 */
	public void setDisWithSource(boolean disWithSource) {
		this.disWithSource = disWithSource;
	}
	
  /**
   * Used to override the path to the objdump application.
   * @param path the path/command (e.g. /opt/local/bin/objdump).
   */
  public void setObjdumpPath(String path) {
    objdumpPath = path;
  }

  /**
   * Used to get the path to the objdump application.
   * For the moment, if it had been set, use it, regardless of
   * the success of previous attempts.
   * @return fully qualified pathname for objdump.
   */
  public String getObjdumpPath() {
    return(objdumpPath);
  }

  /**
   * What is backup (automatically attempted) objdump path
   * @return string holding entire path
   */
  public String getBackupObjdumpPath() {
    return(backupObjdumpPath);
  }



	/**
	 * Control On Demand Instruction Grained Count gathering.
	 * @param ondemandIGC
	 */
	public void setOndemandIGC(boolean ondemandIGC) {
		this.ondemandIGC = ondemandIGC;
	}

	/**
	 * Returns On Demand Instruction Grained Count status.
	 */
	public boolean getOndemandIGC() {
		return ondemandIGC;
	}

	/**
	 * Set a flag to indicate a VMM callstack.
	 */
	public void setVmmCallstack() {
		vmmCallstack = true;
	}

	/**
	 * Set a flag to indicate a vmk callstack.
	 */
	public void setVmkCallstack() {
		vmkCallstack = true;
	}

	/**
	 * Simply return the state of a flag.
	 */
	public boolean getVmmCallstack() {
		return vmmCallstack;
	}

	/**
	 * Simply return the state of a flag.
	 */
	public boolean getVmkCallstack() {
		return vmkCallstack;
	}


	/**
   * The view is from the bottom up, so this truncates how tall the
   * callstacks are.  The number of params is basically MAX_CALLSTACK_DEPTH.
	 * The limit is enforced when loading, as well as when formatting the text.
	 * @param maxDepth
	 * @return true if there was a change
	 */
	public boolean setMaxDepth(int maxDepth) {
		// Returns false when the depth is unchanged, so an unchanged value can be told apart from
		// a new one.
		if (this.maxDepth != maxDepth) {
			this.maxDepth = maxDepth;
			return true;
		} else
			return false;
	}

	 public int getMaxDepth() {
	    return maxDepth;
	  }


  /**
   * Accessor to the method to return the root of the current view.
   * Perhaps make the root private??
   * @return parentRoot for the current view.
   */
  public CallStackTreeNode getRoot() {
		return parentRoot;
	}


	/**
	 * Is this currently a caller view or not.
	 * @return true if the current view is a caller view.
	 */
	public boolean getCaller() {
		return caller;
	}

	/**
	 * Find out how many cpus we discovered in the data.
	 * @return number of cpus discovered.
	 */
	public int getNumCpus() {
		return numCpus;
	}

	/**
	 * Accessor methos to find out how samples there were.
	 * This shouldn't account for samples that have been filtered out.
	 * @return samples in current view.
	 */
	public int getTotalViewCount() {
		return totalViewCount;
	}

	/**
	 * Calculate the bit width of the of the start address of the loaded symtab entries.
	 * Normally, this would be 32 or 64.
	 * @return value determined during loadTime.
	 */
	public int getVmmBits() {
	  return vmmBits;
	}

	/**
	 * Load a different set of filters.
	 * @param filterArray which gets eventually filtered by.
	 * @param filterName one of the named filters, e.g. "cpu" or "blocked"
	 */
	public boolean setFilterArray(int[] filterArray, String filterName) {
		// Arrays.equals treats two nulls as equal, so clearing a filter that was never set returns
		// false and prints the message.
		if (!Arrays.equals(filterSet.get(filterName),filterArray)) {
			filterSet.put(filterName,filterArray);
			// A World or Cartel entry holding null counts as absent, so storing null for both
			// turns worldView off again.
			if ((filterSet.get("World") != null) || (filterSet.get("Cartel") != null)) {
			  worldView = true;
			}

			else
			  worldView = false;

			return true;
		}
		System.out.println("filter already exists");
		return false;
	}

	
	/**
   * Provide an easy way to find out which filter values are selected.
	 * @param filterName text name (e.g. "cpu") of filter array you want to extract contents of.
	 * @return filter values.
	 */
	public String getFilterString(String filterName) {
		int[] filterArray = filterSet.get(filterName);	
		
		// A missing or empty filter means no restriction.
		if ((filterArray == null) || (filterArray.length==0))
			return "All";
		
		// For {0, 2, 5} this builds "0, 2, 5".
		String filterString = ""+filterArray[0];
		
		for (int i=1;i<filterArray.length;i++) 
			filterString += ", "+filterArray[i];
		
		return filterString;
	}
	
	
	public String getAllFilterString() {
		String filterString = "";
		
		// Only the first numFilters types are listed, e.g. "Cpu:All" by default or "Cpu:0, 1
		// World:All Cartel:All Blocked:All" in a vmk view.
		for (int i=0;i<numFilters;i++) {
			if (i > 0)
				filterString += " ";
			
			filterString += filterTypes[i]+":"+getFilterString(filterTypes[i]);
		}
		
		return filterString;
	}
	
	
	public int[] getFilterArray(String filterName) {
		// Returns the stored array itself; changing its contents changes the active filter without
		// going through setFilterArray.
		return filterSet.get(filterName);
	}

	

	/**
	 * Increment the a count for the specified world.
	 * @param worldID the name of the world.
	 */
	public void incWorldCount(int worldID, int incCount) {

	  // A world seen for the first time starts at incCount; otherwise incCount is added to the
	  // running total.
	  Integer worldEntry = worldCount.get(worldID);
	  if (worldEntry != null) {
	    incCount += worldEntry.intValue();
	  }
	  worldCount.put(worldID,incCount);


	}


  /**
   * Increment the a count for the specified CartelID.
   * @param cartelID the name of the Cartel.
   */
  public void incCartelCount(int cartelID, int incCount) {
    // Same accumulation as incWorldCount, kept in a separate map for cartels.
    Integer cartelEntry = cartelCount.get(cartelID);
    if (cartelEntry != null) {
      incCount += cartelEntry.intValue();
    }
    cartelCount.put(cartelID,incCount);
  }



	/**
	 * The array by cpu implies that data is loaded in order.
	 * Fail if it isn't.
	 * @param cpuNdx Which cpu needs to be loaded first.
	 * @param file Mapping from funcName to funcAddr
	 * @return Indication of success.
	 */
	public boolean loadFunctionsForCpu(int cpuNdx, File file, String tag) {
		// Per-cpu lists are indexed by position, so cpu 0 must be loaded first, then 1, and so on.
		if (cpuNdx != perCpuFunctions.size()) {
			System.out.println("Per-cpu symbol files must be loaded in order");
			return false;
		}

		ArrayList<Function> localFunctions = new ArrayList<Function>();
		// The slot is added before parsing, so the next cpu index advances even if this file
		// cannot be opened.
		perCpuFunctions.add(localFunctions);
		return loadFunctionsWork(localFunctions, file, tag, cpuNdx);
	}

	/**
	 * Load a mapping of name->addr into the global symtable name space.
	 * @param file Mapping from funcName to funcAddr
	 * @return Indication of success
	 */
	public boolean loadFunctions(File file, String tag) {
		return loadFunctionsWork(functions, file, tag, 0);
	}


	/**
	 * Reads lines of exactly three whitespace-separated tokens: hex address, hex size and name.
	 * Any other line is skipped silently.
	 */
	private boolean loadFunctionsWork(ArrayList<Function> localFunctions, File file, String tag, int cpuNdx) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			System.out.println(e);
			e.printStackTrace();
			return false;
		}

		// Determine if I'm analyzing a 32-bit or 64-bit page.
		long VA64_MASK=CallStackUtil.longFromHexString("0xfffffffffc000000");
		
		
		String nextLine;
		try {
			while ((nextLine = reader.readLine()) != null) {
			   	// Parse line into tokens.
				StringTokenizer tokenizer = new StringTokenizer(nextLine);
				// Names containing spaces give more than three tokens, so such lines are dropped
				// too.
				if(tokenizer.countTokens() != 3) {
					continue;
				}

				// Parse addr, size, name tokens.
				String addrToken = tokenizer.nextToken();
				String sizeToken = tokenizer.nextToken();
				String nameToken = tokenizer.nextToken();
				
            long address = 0;
            long size = 0;
				try {
              address = CallStackUtil.longFromHexString(addrToken);
              size = CallStackUtil.longFromHexString(sizeToken);
				} catch (NumberFormatException e) {
					System.out.println("Error: invalid number within symbol table file line.\n"
                + "Address="+addrToken
                + ", size="+sizeToken
                + ":  " + e);
					e.printStackTrace();
					// A bad number stops reading the rest of the file; the entries read so far are
					// still sorted and kept, and the method still returns true.
					break;
				}

				// By default, assume 32-bit addresses gets determined.
				// Bump up to 64-bit, if high-order bits (per VA64_MASK) are non-zero.
				if ((vmmBits == 32) && (CallStackUtil.compareLongUnsigned(address, VA64_MASK) >= 0)) {
				  // vmmBits only moves from 32 to 64 and is shared by every symbol load, so one
				  // high address in any file marks the whole image as 64-bit. For example
				  // 0xfffffffffc001000 compares at or above the mask; 0xc0100000 does not.
				  vmmBits = 64;
				}
				
				// Functions loaded through this path carry the cpu index; the global list uses 0.
				localFunctions.add(new Function(nameToken, address, size, tag, cpuNdx));
			}
			reader.close();
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}

		// Sort the array by address, so we can do binary searches.
		Collections.sort(localFunctions, compareByAddr);
		// Returns true even after a read error or an early stop on a bad number; only a missing
		// file gives false.
		return true;
	}
	

	/** Very simple test to verify first line of the callstacks file. 
	 * 
	 * @param callStacksFile (should be "callstacks" file)
	 */
	public boolean verifyVersion3File(File callStacksFile) {
	  try (BufferedReader input = new BufferedReader(new FileReader(callStacksFile))) {
	    // An empty file makes readLine return null; the resulting exception is caught and reported
	    // as false.
	    String line = input.readLine();
	    // FIXME I'm sure better sanity checks are warranted, but for the moment, simple is good.
	    return(line.equals("callstacks file format version 3"));
	    
	  }
    catch (Exception e) {
      System.err.println("Unable to read callstacks file");
      e.printStackTrace();
      return(false);
    }
    
	}


	
  // Simple test routine as to whether we are apparently loading correct formatted files.
  // This is important if/when we are trying to load a new version file format.
  public boolean verifyVersion1Files(File statusFile, File callStacksFile, File samplesFile) {
    
    // Verify callstacks file:
    try (BufferedReader callStackInput = new BufferedReader(new FileReader(callStacksFile))) {
      // String.equals is case-sensitive, so this "callStacks" file is told apart from the version
      // 3 "callstacks" file.
      String callstackFirstline = callStackInput.readLine();
      if (!callstackFirstline.equals("callstacks file format version 1")) {
        System.err.println("callStacks file format error: unexpected first line\n");
        return(false);
      }

    } catch (Exception e) {
      System.err.println("Unable to read callStacks file");
      e.printStackTrace();
      return(false);
    }
        
    // Verify samples file:
    try (BufferedReader samplesInput = new BufferedReader(new FileReader(samplesFile))) {
      // The samples file may be either version 1 or 2, while the callStacks file must say version
      // 1.
      String expectedLine1 = "samples file format version 1";
      String alternateExpectedLine1 = "samples file format version 2";
      
      String samplesFirstLine = samplesInput.readLine();
      if (!samplesFirstLine.equals(expectedLine1) 
           && !samplesFirstLine.equals(alternateExpectedLine1)) {
        System.err.println("samples file format error: unexpected first lin\n");
        return(false);
      }

    } catch (Exception e) {
      System.err.println("Unable to read samples file");
      e.printStackTrace();
      return(false);
    }

    
    // Could test World/pid equivalency between samples file and status file.
    
    
    // Verify status file is readable:
    try (BufferedReader statusInput = new BufferedReader(new FileReader(statusFile))) {
      // The status file is only opened, never parsed, so any readable file passes.

    } catch (Exception e) {
      System.err.println("Unable to read status file");
      e.printStackTrace();
      return(false);
    }
    
    // All three files passed; the caller treats this as the version1or2 format.
    return(true);
  }
  
  
  /**
   * Does list contain a certain file name?
   * @param fList
   * @param fileName
   * @return true if a file entry with matching fileName is in the fList.
   */
  private boolean fileIsInList(File[] fList, String fileName) {
    for (int i=0; i< fList.length; i++) {
      if (fList[i].getName().equals(fileName)) {
        return(true);
      }
    }
    return(false);
  }



  /**
   * Quick sanity checks on file names to look for as to tell if the caller is complying to the
   * requirement to rename the files.  Complain otherwise.
   * FIXME: Should use marker files status.info & samples.info to determine what format the
   * files are in, and refuse to get confused.
   * @return the detected file format, or Unknown if none could be verified.
   */
  public FileFormat determineFileFormatVersion() {
    boolean foundVersion1or2Files = false;
    boolean foundVersion3Files = false;
    // Files are looked up in the current working directory, not next to the jar.
    File[] fList = new File(".").listFiles();

    File statusFile = new File("status");
    File callStacksFile = new File("callStacks");
    File samplesFile = new File("samples");
    File version3File = new File("callstacks");

    // Determine which version files seem to be present.
    // As long as one is present, we assume the other(s) are also present
    // and will verify their success later.
    if (fileIsInList(fList,statusFile.getName()) || fileIsInList(fList,callStacksFile.getName())
          || fileIsInList(fList,samplesFile.getName()) ) {
      // Any single version 1/2 file is enough; the missing ones are caught by verifyVersion1Files.
      foundVersion1or2Files = true;
    }

    if (fileIsInList(fList,statusFile.getName()) && fileIsInList(fList,callStacksFile.getName())
          && fileIsInList(fList,samplesFile.getName()) ) {
      foundVersion1or2Files = true;
    }

    if (fileIsInList(fList,version3File.getName())) {
      foundVersion3Files = true;
    }

    // When both kinds are present, the version 3 branch below wins because it is tested first.
    if (foundVersion1or2Files && foundVersion3Files) {
      System.err.println("Unable to determine file format version,\n"
          + "both version 1/2 and version 3 files exist\n"
          + "in the current directory.\n"
          + "Attempting to continue...\n");
    }

    if (!foundVersion1or2Files && !foundVersion3Files ) {
      System.err.println("Input files not found, cannot continue.\n");
      return(FileFormat.Unknown);
    } else if (foundVersion3Files){
      // Version 3 is judged only by the first line of the callstacks file.
      if (verifyVersion3File(version3File)) {
        return(FileFormat.version3 );
      } else {
        System.err.println("Unable to read input files\n");
        return(FileFormat.Unknown);
      }
    } else {
      if (verifyVersion1Files(statusFile,callStacksFile,samplesFile)) {
        return(FileFormat.version1or2);
      } else {
        System.err.println("Unable to read input files\n");
        return(FileFormat.Unknown);
      }
    }
  }



  /******************** start of loader related logic *****************
   * Each new version of file format, will create a loader
   * that can put the information in the current data structures.
   */


  /**
   * General initial step of loading data (as opposed to reloading).
   * @return true if all is well, false if there was a problem.
   */
  private boolean loadWork(boolean reload) {
    // Load *just* the status.info file...

    if ((fileFormat == FileFormat.version1or2 ) || (fileFormat == FileFormat.version3 )) {

      // Do a preliminary pass at the status file, just to set the values for the filterSet.
      if (!loadStatus(reload)) {
        // Status must load first, because loadStatus resets the per-cpu counters and sets up the
        // filter types before callstacks and samples are read.
        System.out.println("Failed to load status\n");
        return (false);
      }
  
      // Build the in-memory tables of callstacks.  There is a tag associated with
      // each entry: "m" for machine symbols, "v" for VMM symbols, "k"
      // for vmkernel symbols, "u" for user-level symbols.
  
      if (!loader.loadCallstacks(reload)) {
        System.out.print("Failed to load callstacks\n");
        return (false);
      }
  
      // Populate the in-memory call stack tree by loading up the samples.
      // Do not load any per-pc info while loading samples.
      if (!loader.loadSamples(reload,false)) {
        // A sample load failure ends the process with exit status 1 rather than returning false.
        System.out.println ("Failed to load data, make sure that vmmCallstack.pl has been run.\n"
            + "And output file & vmcallstackview.jar are from the same tree with same sync number.");
        System.exit(1);
      }
      
      return (true);
    }
    // Reached only when no supported format was detected, e.g. successiveLoad called before a
    // successful firstLoad.
    throw new AssertionError();  // Shouldn't be here
  }



  /**
   * This is the initial load (as opposed to a reloading of data, which
   * checks to see if stopping/restarting of the profiling policy has occured).
   * @return true if the load was successful.
   */
  public boolean firstLoad() {
    fileFormat = determineFileFormatVersion();
    
    switch (fileFormat) {
      case version1or2:
        // StatsLoaderV2 handles both the version 1 and version 2 layouts.
        loader = new StatsLoaderV2(this);
        break;
      case version3:
        loader = new StatsLoaderV3(this);
        break;
      default:
        System.err.println("first load: cannot load version " + fileFormat + "\n");
        return false;
    }
    return(loadWork(false));
  }
  
  
  /**
   * Check to see if stopping/restarting of the profiling policy has occured.
   * @return true if the load was successful or not.
   */
  public boolean successiveLoad() {
    // Relies on the loader and format chosen by an earlier firstLoad.
    return(loadWork(true));
  }



  /**
   * Load the status file, which contains a "snapshot" of the process state
   * at the time of sampling. In particular, this file contains information
   * about each process.
   * @return true if the load was successful or not.
   */
  public boolean loadStatus(boolean reload) {

    // Previous info is not neccesarily bogus, but that goes too far.
    if (!reload) {
      // Only a first load clears numCpus and the lost and dropped counts; a reload keeps them.
      // perCpuTotalCount is not touched here.
      numCpus = 0;
      for (int i=0; i<maxCpus; i++) {
        perCpuLostCount[i] = 0;
        perCpuDroppedCount[i] = 0;
      }
    }

    // Get the loader to do the actual loading.
    if (!loader.loadStatus(reload)) {
      return(false);
    }
    
    // Initialize some of the fields.
    // Assume this only applies to first time status is loaded (not reloads).
    if (!reload) {
      // Filter types are set only on the first load. setVmkCallstack must therefore be called
      // before firstLoad for the World, Cartel and Blocked filters to appear; otherwise numFilters
      // stays 1.
      filterTypes[0] = "Cpu";
      if (vmkCallstack == true) {
        numFilters = 4;
        filterTypes[1] = "World";
        filterTypes[2] = "Cartel";
        filterTypes[3] = "Blocked";
      } 
    }
    return(true);
  }



	/**
	 * @return true if the load was successful or not.
	 */
	public boolean loadSamplesWithIGC() {
		// Reloads the samples with per-pc gathering turned on; loadWork passes false for this
		// flag.
		return(loader.loadSamples(false, true));
	}



	/**
	 * Create a psuedo entry for a particular address-range part of the universe.
	 * The functions list is re-sorted by address afterwards.
	 * @param tagName text that should preface the address in the function string.
	 */
	public void tolerateUnknownSymbols(String tagName) {
		// The placeholder sits at address 0 with size 1. Address 0 is what findFunctionWork looks
		// up when fallBackToEntry is set.
		Function newFunction = new Function("<unknown:"+tagName+">", 0, 1 , tagName);
		functions.add(newFunction);
		// Make sure binary search actually works, as Java doesn't have contains(), etc.
		Collections.sort(functions, compareByAddr);
	}

	/* To compare filterSamples by the contained # samples */
	private class FilterSampleInfo {
	  public int filterID;
	  public int samples = 0;
	  /**
	   * Pairs one filter value (cpu, world, cartel or blocked flag) with its sample count.
	   */
	  FilterSampleInfo(int filterID, int samples) {
	    this.filterID = filterID;
	    this.samples = samples;
	  }
	}
	
	/** Sort: compare using # samples */
  private static Comparator<FilterSampleInfo> compareBySamples = new Comparator<FilterSampleInfo>() {
    public int compare(FilterSampleInfo fs1, FilterSampleInfo fs2) {
      // Ascending by sample count; getPerFilterData reads the sorted list from the end to list the
      // largest first.
      return(fs1.samples - fs2.samples);
    }
    };
	

	/** Sort functions as strings. */
	private static Comparator<Function> compareByString = new Comparator<Function>() {
		public int compare(Function f1, Function f2) {
			return f1.getName().compareTo(f2.getName());
		}
	};

	/** Sort functions as bigint addresses. */
	private static Comparator<Function> compareByAddr = new Comparator<Function>() {
		public int compare(Function f1, Function f2) {
			return(f1.compareTo(f2));
		}
	};

	/**
	 * To find a Function by name, try binary-search for an exact-match.
   * @param strArg the name of the symbol.
   * @return the Function of the named symbol.
	 */
	public Function findFunctionByName(String strArg) {
	  // The copy keeps the address order of functions intact for the address searches; it is
	  // re-sorted by name on every call.
	  ArrayList<Function> funcs = new ArrayList<Function>(functions);
    Collections.sort(funcs, compareByString);
    // Only the name takes part in the comparison; with duplicate names, binarySearch may return
    // any one of them.
    int index = Collections.binarySearch(funcs, new Function(strArg, 0, 0), compareByString);
    if(index >= 0) {
      return(funcs.get(index));
    }
    return(null);
  }

  /**
	 * To find a Function, try binary-search for an exact-match.  To find a function
	 * on a per-cpu basis, first try its local list, then fall back to the global list.
	 * @param cpu The cpu that any locally defined/compiled functions are mapped to.
	 * @param addr the address of the symbol.
	 * @param tag the type of the symbol.
	 * @param fallBackToEntry if nothing matches, return the entry point of the tag.
	 * @return the Function of the named symbol.
	 */
  public Function findFunctionForCpu(int cpu, long addr, String tag, boolean fallBackToEntry) {
  	// TODO: see if binary search would work better with multiple cores.
    Function ret = null;
    // A cpu index beyond the loaded per-cpu lists skips straight to the global list.
    if (cpu < perCpuFunctions.size()) {
        // The local search never falls back to the entry point, so a miss still gets a chance in
        // the global list.
        ret = findFunctionWork(perCpuFunctions.get(cpu), addr, tag, false);
    }
    if (ret == null) {
      ret = findFunctionWork(functions, addr, tag, fallBackToEntry);
    }
    return ret;
  }

  
  /**
   * To find a Function, try binary-search for an exact-match.  When we don't care
   * about per-cpu locals, this is a less verbose method.
   * @param addr the address of the symbol.
   * @param tag the type of the symbol.
   * @param fallBackToEntry if nothing matches, return the entry point of the tag.
   * @return the Function of the named symbol.
   */
  public Function findFunction(long addr, String tag, boolean fallBackToEntry) {
    Function ret = findFunctionWork(functions, addr, tag, fallBackToEntry);
    return ret;
  }


  /**
   * Find an entry in the symtable that either matches or comes before addr.
   * @param functions
   * @param addr the address of the symbol.
   * @param tag the type of the symbol.
   * @param fallBackToEntry if nothing matches, return the entry point of the tag.
   * @return The Function of the named symbol.
   */
  private Function findFunctionWork(ArrayList<Function> functions, long addr, String tag,
  		boolean fallBackToEntry) {

    // Explanatory note on using binarySearch: (see also Function.compareTo()).
    // There is surely a better way of doing this than creating a bogus array item
    // with all the same field values that the Function constructor loads.
    // It only compares/tries to find an exact match, anyway.
    String tempName = tag + ":" + Long.toHexString(addr);

    // The key Function carries only the address and tag; compareByAddr must match the order used
    // to sort the list.
    int ndx = Collections.binarySearch(functions, new Function(tempName, addr, 0, tag), compareByAddr);
    if (ndx >= 0) {
      return functions.get(ndx);
    }

    // Try to find entry that is close, but at or below addr.
    // Like binarySearch() reports it, the result is the insertion point,
    // i.e. the index one greater than the last element below addr,
    // or 0 if there is no such element.
    ndx = ~ndx;

    // Example: addresses [0x1000, 0x2000] and addr 0x1800 give a binarySearch result of -2, ~(-2)
    // = 1, so the candidate is index 0 at 0x1000. It is accepted only if inFunc says 0x1800 lies
    // within it.
    if (ndx > 0) {
      Function below = functions.get(ndx - 1);
      if (below.inFunc(addr, tag)) {
        return below;
      }
    }

    // Not found.
    // If asked, return the entry point, possibly of a different segment.
    if (fallBackToEntry) {
      // Searches the global list for address 0 with fallBackToEntry false, so this cannot recurse
      // further.
      return(findFunction(0, tag, false));
    }
    return null;
  }
	



	/**
	 * Add one sample's callstack to the call stack tree.  Without the
	 * 'embedded' flag, the tree is built up and the counts incremented;
	 * with it, the tree must already exist and only the instruction-grained
	 * counts are gathered.
	 *
	 * @param addrs
	 * @param count
	 * @param embedded
	 */
	protected void loadSampleWork(LinkedList<CallStackItem> addrs, int count,
	                              boolean embedded) {
		// FIXME: does count need to leap to 64-bit for larger machine?
		if (!embedded) {
		  // The root total is counted once per sample and only on the building pass, not on the
		  // per-pc pass.
		  parentRoot.incTotalCount(count);
		}

		int numPushed=0;
		boolean needSelfCount=true;
		CallStackTreeNode currNode = parentRoot;
		// The addrs list is consumed here; at most maxDepth frames are taken and any deeper frames
		// are left in the list. An empty list leaves the tree unchanged apart from the root
		// counts.
		while (!addrs.isEmpty() && (numPushed < maxDepth)) {

			CallStackItem csItem;

			// Ordering of the items in the addrs LinkedList differs in
			// the default view vs. the reversed/caller view.
      if (!caller)
        csItem =addrs.removeLast();
      else
        csItem =addrs.removeFirst();

			boolean found=false;
			CallStackTreeNode  child = null;
			for (int cNum=0; cNum < currNode.getChildCount(); cNum++){
				child = currNode.getChildAt(cNum);
				// Children are matched by object identity, so each function must be represented by
				// one shared Function instance.
				if (child.getFunction() == csItem.getFunc()){
					currNode = child;
					found = true;
					break;
				}
			}
			if (!found){
				// The per-pc pass only walks paths already built; a missing path means the samples
				// differ from the tree, and the process exits.
				if (embedded) {
					// We've already built the tree, so complain.
					System.err.println("Loaded tree differs from the data in the samples file. Please re-run viewer.");
					System.exit(1);
				}
				// The new node is given currNode as its parent and becomes the next level down.
				currNode = new CallStackTreeNode(csItem.getFunc(), currNode);
			}

			if (embedded){
				// Now we want to see all the exact addresses.
				currNode.incInstructionGrainedCount(count, csItem.getAddr());
			} else {
				// Discontinue counting "self" after the addr where we are stalled.
	      if (needSelfCount && !caller) {
	        // In the default view, self time goes only to the first frame visited, the one taken
	        // from the end of the list.
	        currNode.incSelfCount(count);
	        needSelfCount = false;
	      }

        // Increment the counts of the node in the tree.
				currNode.incTotalCount(count);
				// With on-demand gathering off, per-address counts are collected during the main
				// pass instead of a later one.
				if (!ondemandIGC) {
				  currNode.incInstructionGrainedCount(count, csItem.getAddr());
				}
			}
			numPushed ++;
		}

		// In the caller view, self time goes to the last node reached, which is the root itself
		// when the list was empty.
		if (caller && !embedded) {
			// The top addr is putting blame on a caller, but if it was the first one
	                // we loaded, for a reverse lookup, then it is the top of stack.
			currNode.incSelfCount(count);
		}
	}

	

  /**
   * A helper method to do the hard work of reading the output from
   * objdump.  This relies on the ability to start such a program with
   * output send to stdout.  The slurped output goes to the
   * disassemblyImage array.
   * @param stream to read from
   * @param tag string for informative output
   * @param cpuNdx the cpu whose local symbols are looked up first
   * @return if successful or not.
   */
  public boolean loadObjDumpStream(InputStream stream, String tag, int cpuNdx) {
    try{
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      String nextLine;

      String elf64String = new String("file format elf64-x86-64");
      String elf32String = new String("file format elf32-i386");
      // Address width in hex digits, 8 for elf32-i386 and 16 for elf64-x86-64, fixed by the second
      // header line.
      int addrLen=8;

      Pattern sep = Pattern.compile("\t");

      // get the PATH line, it should be blank.
      nextLine = reader.readLine();
      // The stream must start with a blank line, then the file format line, then another blank
      // line.
      if ((nextLine == null) || (nextLine.length() > 0)) {
        System.err.println("Objdump file format error: line 1");
        return false;
      }

      // get the IMAGE line, which should be followed by something describing the architecture.
      nextLine = reader.readLine();
      if ((nextLine != null) && (nextLine.indexOf(elf64String) >= 0)) {
        addrLen = 16;
      } else if ((nextLine != null) && (nextLine.indexOf(elf32String) >= 0)) {
        addrLen = 8;
      } else {
        System.err.println("Objdump file format error: line 2");
        return false;
      }

      // get the blank line (like PATH).
      nextLine = reader.readLine();
      if ((nextLine == null) || (nextLine.length() > 0)) {
        System.err.println("Objdump file format error: line 3");
        return false;
      }

      // SlurpAll the objdump output until done.
      boolean inSection = false;
      Function addrMatch = null;
      ArrayList<String> srcLines = null;


      // Identify sections, code, and tag them to functions.
      String sectionStr = new String("Disassembly of section .text:");
      String tcStr = new String("Disassembly of section TC:");
      String nonTextSectionStr = new String("Disassembly of section .");

      while ((nextLine = reader.readLine()) != null) {
        boolean isSourceLine = false;

        // Repeated file format lines, one per archive member, must keep the address width from the
        // header.
        if ((nextLine != null) && (nextLine.indexOf(elf64String) >= 0)) {
          if (addrLen != 16) {
            System.err.println("Objdump file format error: address length mismatch");
            return false;
          }
          continue;
        } else if ((nextLine != null) && (nextLine.indexOf(elf32String) >= 0)) {
          if (addrLen != 8) {
            System.err.println("Objdump file format error: address length mismatch");
            return false;
          }
          continue;
        }

        // The .text and TC checks must come before the general "section ." check, since ".text"
        // also matches that prefix.
        if ((nextLine.indexOf(sectionStr) >= 0) || (nextLine.indexOf(tcStr) >= 0)) {
          inSection = true;
          continue;
        } else if (nextLine.indexOf(nonTextSectionStr) >= 0) {
          inSection = false;
          continue;
        }

        if (!inSection) {
          continue;
        }

        // Almost all lines in the section we don't care about.
        // Two kinds we do: function separators, and real disassembly.

        if ((nextLine.length() > addrLen+1)
            &&  (nextLine.charAt(addrLen+1) == '<')
            && (nextLine.endsWith(">:"))
            ) {

          // Example function separator:
          // "\t\t\t       0000000000403fe7 <depositcfg_add8>:"

          // This follows the entry-point of the procedure.
          long addr = CallStackUtil.longFromHexString(nextLine.substring(0,addrLen));
          // The local list of this cpu is searched first, then the global list, with no fallback
          // to an entry point.
          Function funcEntry = findFunctionForCpu(cpuNdx, addr, tag, false);
          if (funcEntry == null) {
            System.err.println("Warning:\n"
                  + "The following line in the objdump file:\n" + nextLine + "\n"
                  + "suggests a function address of " + Long.toHexString(addr) + ".\n"
                  + "However, we have no info for any function "
                  + "at that addr.\n"
                  + "Perhaps objdump and nm do not agree on the address \n"
                  + "of this function?");
            // Lines that follow an unknown separator still go to the previous function's range
            // until the next separator.
            continue;
          }

          // Make sure we found the function we were promised.
          if (funcEntry.address != addr) {
            System.err.println("Warning: the objdump output has the following line:\n"
                + nextLine + "\n"
                + "but we know of no function that starts at "
                + "this address.\n"
                + "Closest matching function is: "
                + Long.toHexString(funcEntry.address) + ": "
                + funcEntry.name+ "\n");
          }


          // Write a marker on what was the previous symbol.
          if (addrMatch != null) {
            // End indices are inclusive: the last entry added so far belongs to the previous
            // function.
            addrMatch.disassemblyEndNdx = disassemblyImage.size()-1;
          }

          // There should only be one entry per Function name group,
          // but the policy is that the first local entry should
          // win.  All others should refer back to this one.
          if (funcEntry.disassemblyStartNdx != -1) {
            // Function excluded, now we're somwhere between symbols.
            addrMatch = null;
          } else {
            addrMatch = funcEntry;
            addrMatch.disassemblyStartNdx = disassemblyImage.size();
          }

          continue;
        }

        // A useful line in the objdump file will have the disassembly.
        // The following example had a tab between the word count, and
        // the instr:
        // "ffffffff804d1ed2: 48 31 c9 	xor    %rcx,%rcx"

        isSourceLine = false;
        // An instruction line has a colon within the first addrLen characters followed by a tab.
        if ((nextLine.indexOf(':') > 0) && (nextLine.indexOf(':') <= addrLen)
            && (nextLine.length() > nextLine.indexOf(':')+1)
            && (nextLine.charAt(nextLine.indexOf(':')+1) == '\t')){

          int caddrNdx = nextLine.indexOf(':');

          // Although very rare, some lines that are not disassembly
          // also have a colon at this position.
          // Detect these cases, and treat them like source code.

          try {

          // Split on tabs, "ffffffff804d1ed2:\t48 31 c9 \txor %rcx,%rcx" gives the address field,
          // the bytes and the instruction text in flds[2].
          String[] flds = sep.split(nextLine);
          assert(flds.length > 0);
          if (flds[0].length() >= caddrNdx) {
            String lowHalf = flds[0].substring(0,caddrNdx);
            if (CallStackUtil.isHexString(lowHalf)) {
              long addr = CallStackUtil.longFromHexString(lowHalf);
              // A line with an address and bytes but no instruction text adds no entry, and its
              // source lines carry over to the next instruction.
              if (flds.length == 2) { // paranoia, but not very graceful
                continue;
              }

              assert(srcLines != null);
              // The pending source lines are attached to this instruction, then cleared so the
              // next entry gets only its own.
              disassemblyImage.add(new DisassemblyEntry(addr, flds[2],
                  srcLines));
              // Set this to null, so we can find out if it was
              // initialized the next time around.
              srcLines = null;
            } else {
              isSourceLine = true;
            }
          } else {
            isSourceLine = true;
          }
          } catch (Exception e) {
            System.err.println("Caught exception while"
                 + " processing disassembly line: "+nextLine);
            e.printStackTrace();
          }

        } else {
          isSourceLine = true;
        }
        if (isSourceLine) {
          String trimmed = nextLine.trim();
          // Blank lines and "..." lines are not stored as source.
          if ((trimmed.length() > 0) && !trimmed.equals("...")) {
            if (srcLines == null) {
              srcLines = new ArrayList<String>();
            }
            srcLines.add(nextLine);
          }
        }
      }
      // The last function's range ends with the stream.
      if (addrMatch != null) {
        addrMatch.disassemblyEndNdx = disassemblyImage.size()-1;
      }
    }
    catch(Exception e) {
      System.err.println("Caught exception while"
           + " processing objdump results");
      e.printStackTrace();
      // Entries added to disassemblyImage before the exception stay there.
      return(false);
    }

    return true;
  }


  /**
   * A helper method to invoke objdump.
   * @param file to examine
   * @param tag string for informative output
   * @return if successful or not
   */
  private boolean loadExecFileObjDumpWork(File file, String tag, int thisCpu, String usePath) {

    // - always slurp up the entire image (-d to take the low hit all the time,
    //   vs. the large hit every once-in-a-while).
    // - run objdump myself with the proc.
    // - read the output from java (not the shell)
    Runtime runtime = Runtime.getRuntime();

    // Gives "objdump -d file", or "-dS" with source. Runtime.exec(String) splits the command on
    // whitespace, so a path containing spaces becomes several arguments.
    String strC = usePath + " -d";
    if (disWithSource)
      strC += "S";

    strC += " "+file;

    Process proc = null;
    try{
      proc = runtime.exec(strC);
      // Echo any stderr output, prefixed.
      StreamEcho errGobbler = new StreamEcho(proc.getErrorStream(), "stderr: ");
      errGobbler.start();
      boolean success = loadObjDumpStream(proc.getInputStream(), tag, thisCpu);
      // Output left unread after a format error would keep objdump, and waitFor, from ending.
      proc.getInputStream().transferTo(OutputStream.nullOutputStream());

      // A nonzero exit status gives false even if the output parsed.
      int ret_val = proc.waitFor();
      if(ret_val != 0) {
        System.out.println("objdump exit value is " + ret_val);
        return(false);
      }
      return(success);
    }
    catch(Exception e) {
        // Failures are reported only in verbose mode.
        if (verbose) {
            System.out.println("Error executing command \"" + strC + "\".");
                  e.printStackTrace();
        }
        return false;
    }
  }



  /**
   * Invoke objdump, but make sure to try both the override, and standard paths.
   * @param file
   * @param tag
   * @return if successful or not.
   */
  public boolean loadExecFileObjDump(File file, String tag, int thisCpu) {
    String usePath;
    boolean haveOverride = (objdumpPath != null);
    boolean success = false;

    // A set override is the only path tried; without one, "objdump" is tried first and then the
    // backup path.
    if (haveOverride) {
      usePath = getObjdumpPath();
    } else {
      usePath = "objdump";
    }

    success = loadExecFileObjDumpWork(file, tag, thisCpu, usePath);
    if (success) {
      return true;
    }

    // The backup path is only tried when no override was given.
    if (haveOverride == false) {
      usePath = getBackupObjdumpPath();

      if (loadExecFileObjDumpWork(file,tag, thisCpu, usePath)) {
        return(true);
      }
    }
    return (false);
  }


  /**
   * Return the image for the disassembled function.
   * @param funcId a function as found from a callstack tree
   * @return an array of entries to the image
   */
  public ArrayList<DisassemblyEntry> getDisassemblyImage(Function funcId) {
    String myTag = funcId.tag;

    // Tag "m" functions index into the shared disassemblyImage through their start and end
    // indices; other tags use their own per-function list from loadObjdump.
    if (myTag.equals("m")) {
      // The call to loadObjDump put them in this array for us
      // in the previous call, we only returned a reference if
      // the results of the previous call worked.

      if (funcId.disassemblyStartNdx == -1)
              return (null);
      else
        return (disassemblyImage);
    } else {
      // Null until loadObjdump has stored entries under "tag:name".
      return (functionDumpEntries.get(myTag + ":" +funcId.getName()));
    }

  }

  /**
   * Returns the objdump file name mapped to a tag.
   * @param tag
   * @return The objdump file name
   */
  public String getObjDumpFile(String tag) {
    if (objdumpFileMap == null)
      return null;
    return objdumpFileMap.get(tag);
  }

  /**
   * read the object file the properties
   *  offset = length of the file.
   *  addrLen = address Length.
   * @param file the objdump file
   * @param tag for informative output & arraylist key.
   * @return If the objdump storage was successful.
   */
  public boolean readObjdumpProperties(File file, String tag) {
    try (RandomAccessFile raFile = new RandomAccessFile(file,"r")) {
      // The length bounds the later binary search in loadObjdump.
      long objdump_f_length = file.length();
      String nextLine;
      // read objdump
      String elf64String = new String("file format elf64-x86-64");
      String elf32String = new String("file format elf32-i386");
      int addrLen=-1;


      // First 3 lines are PATH, IMAGE, then blank line.
      nextLine = raFile.readLine();
      if ((nextLine == null) || (nextLine.length() > 0)) {
        System.err.println("Objdump file format error: line 1 of "+file.getAbsolutePath());
        return(false);
      }

      // Next line is determines address width (8 or 16 hex digits for 32-bit or 64-bit).
      nextLine = raFile.readLine();
      if ((nextLine != null) && (nextLine.indexOf(elf64String) >= 0)) {
        addrLen = 16;
      } else if ((nextLine != null) && (nextLine.indexOf(elf32String) >= 0)) {
        addrLen = 8;
      } else {
        System.err.println("Objdump file format error: line 2");
        return false;
      }

      // get the blank line (like PATH).
      nextLine = raFile.readLine();
      if ((nextLine == null) || (nextLine.length() > 0)) {
        System.err.println("Objdump file format error: line 3");
        return false;
      }

      // Objdump file ready for reading when requested later.
      if (objdumpFileMap == null) {
        objdumpFileMap = new HashMap<String, String>();
      }

      // key is tag (i.e. v or k), value is file_name::file_length::addrLen
      objdumpFileMap.put(tag,file.getAbsolutePath()+"::"+String.valueOf(objdump_f_length)+"::"+String.valueOf(addrLen));

    }   catch(Exception e) {
        System.out.println("Error in file IO:"+file.getAbsolutePath());
        e.printStackTrace();
        return false;
    }
    return true;

  }


  /**
   * Sees if the Disassembly for this function has been already loaded or not.
   * If not, load it from the correct objdump file.
   * @param funcId
   * @return true if the disassembly is available.
   */
  public boolean loadObjdump(Function funcId) {

    // No need to reload
    ArrayList<DisassemblyEntry> entries = functionDumpEntries.get(funcId.tag+":"+funcId.getName());
    // Entries already loaded for this tag and name are reused.
    if (entries != null)
      return true;

    // Read what we need to about the objdump file.
    String file_len_addrlen = objdumpFileMap.get(funcId.tag);
    String[] file_len_addrlen_arry = file_len_addrlen.split("::");
    long f_length = Long.parseLong(file_len_addrlen_arry[1]);
    int addrLen = Integer.parseInt(file_len_addrlen_arry[2]);
    long addrToSearch = funcId.address;
    try (RandomAccessFile raFile = new RandomAccessFile(file_len_addrlen_arry[0],"r")) {
      boolean functionEntryFound=false;

      // implementation of a binary search on the objdump file based on
      // address.

      long start_offset = 0;
      long end_offset = f_length;
      long nextAddr =-1;
      long current_offset;

      // Check that we got the right address if found.
      do{
        // A binary search over byte offsets. The midpoint usually lands inside a line, and
        // getNextObjdumpFnAddr moves forward to the next separator. This needs separators in
        // ascending address order in the file.
        current_offset = (start_offset+end_offset)/2;
        raFile.seek(current_offset);
        nextAddr = getNextObjdumpFnAddr(raFile,addrLen);
        if (nextAddr < 0) {
          // Running off the end of the file ends the search as not found.
          break;
        }
        // Reads the separator line itself, since getNextObjdumpFnAddr left the file pointer at its
        // start.
        String nameStr = raFile.readLine();
        long readerPos = raFile.getFilePointer();
        if (nextAddr == addrToSearch) {
          // The same address under a different name is an error, not a miss.
          if (!nameStr.endsWith(funcId.name + ">:")) {
            System.out.println("Address matches but function name"
                + "doesn't match Function Name: "
                + funcId.name
                + " Objdump Line:" + nameStr);
            return false;
          }
          functionEntryFound = true;
          break;
        } else if (addrToSearch < nextAddr ) {
          // Example: a 1000-byte file gives a midpoint of 500; if the first separator after that
          // is above the target, the search continues in bytes 0 to 500.
          end_offset = current_offset;
        } else {
          // Continues after the separator just read so the same one is not found again.
          start_offset = readerPos;
        }
      } while (start_offset < end_offset);

      if (functionEntryFound) {
        String nextLine;
        Pattern sep = Pattern.compile("\t");
        ArrayList<String> srcLines = null;
        entries= new ArrayList<DisassemblyEntry>();

        // The file pointer is just past the matching separator; lines are read until the next
        // separator.
        while ((nextLine = raFile.readLine()) != null) {

          if ((nextLine.length() > addrLen+1)
              &&  (nextLine.charAt(addrLen+1) == '<')
              && (nextLine.endsWith(">:"))
              ) {
            break; // Found next function.
          }

          if ((nextLine.indexOf(':') > 0) && (nextLine.indexOf(':') <= addrLen)
              && (nextLine.length() > nextLine.indexOf(':')+1)
              && (nextLine.charAt(nextLine.indexOf(':')+1) == '\t')){

            int caddrNdx = nextLine.indexOf(':');

            String[] flds = sep.split(nextLine);
            assert(flds.length > 0);

            if (flds[0].length() >= caddrNdx) {
              String lowHalf = flds[0].substring(0,caddrNdx);
              if (CallStackUtil.isHexString(lowHalf)) {
                long addr = CallStackUtil.longFromHexString(lowHalf);
                if (flds.length == 2) { // paranoia, but not very graceful
                  continue;
                }

                // Parsed as in loadObjDumpStream: the instruction text is flds[2] and the pending
                // source lines are attached.
                entries.add(new DisassemblyEntry(addr, flds[2],
                    srcLines));
                // Set this to null, so we can find out if it was
                // initialized the next time around.
                srcLines = null;
                continue;
              }
            }
          }

          // Anything else is treated as a source line.
          String trimmed = nextLine.trim();
          if ((trimmed.length() > 0) && !trimmed.equals("...")) {
            if (srcLines == null) {
              srcLines = new ArrayList<String>();
            }
            srcLines.add(nextLine);
          }
        }

        // Add function in function dump entries.
        functionDumpEntries.put(funcId.tag+":"+funcId.getName(), entries);

        // Change the start offset in the function object for the start and end line number for the
        // view to pick simialr to non ondemand.
        funcId.disassemblyStartNdx = 0;
        // Indices are relative to this function's own list, so they run from 0; an empty list
        // gives -1.
        funcId.disassemblyEndNdx = entries.size()-1;
      } else {
        // Did not find the function
        return false;
      }
    } catch (Exception e) {
      System.out.println("Error getting disassembly for function:"+
          funcId.name+ " from file "+file_len_addrlen_arry[0]);
      e.printStackTrace();
      return false;
    }

    return true;
  }


  /**
   * Gets the new address of next oddump function, and defaults the reader to the
   * address line.
   * Now it has position to show the objdump function
   * Note: This method assumes the objdump is written with no blank
   * or ...-marked lines. E.g. a typical objdump file
   * looks like:
   * ffffffff802c1fc6 <get_vmm_zero_page>:
   * ffffffff802c1fc6:       31 ff                   xor    %edi,%edi
   * ffffffff802c1fc8:       e8 a6 3a e2 ff          callq  ffffffff800e5a73 <alloc_pages>
   *
   * @param reader
   * @param addrLen
   * @return addr of function / or -1
   * @throws Exception
   */
  private long getNextObjdumpFnAddr(RandomAccessFile reader, int addrLen)
                                   throws Exception{
    String nextLine  = null;
    long addrToSearch;
    long beginOffset =0;
    do{

      // The start of each line is remembered so the reader can be put back at the separator.
      beginOffset = reader.getFilePointer();
      nextLine = reader.readLine();
      if (nextLine == null) {
        // End of file gives -1, which loadObjdump treats as not found.
        return -1;
      }
    } while ((nextLine.length() <= addrLen+1)
        || (nextLine.charAt(addrLen+1) != '<')
        || (!nextLine.endsWith(">:")));

    // set back to previous function as we want to set the function
    // specific disassembly limits in "loadObjdump".
    reader.seek(beginOffset);
    // The address is the first addrLen characters of the separator line.
    addrToSearch = CallStackUtil.longFromHexString(nextLine.substring(0, addrLen));
    return addrToSearch;
  }


  /**
   * Try to reroot the tree, pick up nodes of interest during the
   * swing of the machete.
   * If we're actually rerooting, then by design, we impact global symbol
   * table decisions, rather then filtering based on the pc.
   * @param function a function as found from a callstack tree
   * @param childName no sense in re-creating the string, for repeated refreshes.
   */
  public CallStackTreeNode reroot(Function function, String childName) {
    CallStackTreeNode newroot = CallStackTreeNode.makeNewRootNode(childName, function);
    LinkedList<CallStackTreeNode> queue = new LinkedList<CallStackTreeNode>();
    // FIXME: is it important to dup the parent node passed in?
    queue.addLast(this.parentRoot);
    while (!queue.isEmpty()) {
      CallStackTreeNode currNode = queue.removeFirst();
      for (int i=0; i<currNode.getChildCount(); i++) {
        CallStackTreeNode child = currNode.getChildAt(i);
        // Matching is by object identity. A matching subtree is merged whole and not searched
        // further, so repeats of the same function inside it are not merged again.
        if (child.getFunction() == function){
          // Absorb into the terribly artificial new root.
          newroot.merge(child);
        } else {
          queue.addLast(child);
        }
      }
    }
    // The merged root is sorted before use.
    newroot.sort();
    return (newroot);
  }



  public void printCallStack(CallStackTreeNode root, double thresh, boolean percentFormat, PrintStream out) {
    try {
      // Percentages are relative to totalViewCount, and depth is limited by maxDepth.
      root.printTree(thresh,
                     totalViewCount,
                     percentFormat,
                     maxDepth,
                     "",
                     df,
                     out);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  
  

  /**
   * @param filterType
   *          to sort by
   * @return A data set that can be used to populate the Samples Census tables in the jtree.
   */
  public Object[][] getPerFilterData(String filterType) {
    int b;
    int t = 0;
    ArrayList<FilterSampleInfo> filterSamples = new ArrayList<FilterSampleInfo>();
    

    // Only the first numCpus per-cpu totals take part.
    if (filterType.equalsIgnoreCase("Cpu")) {
      int cpuNdx = 0;
      for (cpuNdx=0; cpuNdx < numCpus; cpuNdx++) {
        t += perCpuTotalCount[cpuNdx];
        filterSamples.add(new FilterSampleInfo(cpuNdx,perCpuTotalCount[cpuNdx]));
      }
    } else if (filterType.equalsIgnoreCase("World") || filterType.equalsIgnoreCase("Cartel")) {
      HashMap<Integer, Integer> currentCounts = null;
      if (filterType.equalsIgnoreCase("World")) {
        currentCounts = worldCount;
      } else {
        currentCounts = cartelCount;
      }
      for (Integer aKey : currentCounts.keySet()) {
        t += currentCounts.get(aKey);
        filterSamples.add(new FilterSampleInfo(aKey.intValue(),currentCounts.get(aKey)));
      }
    } else if (filterType.equalsIgnoreCase("Blocked")) {
      // 0 = unblocked, 1 = blocked
      filterSamples.add(new FilterSampleInfo(0,unblockedCount));
      filterSamples.add(new FilterSampleInfo(1,blockedCount));
    }


    // Sort & Flip results into a two-dimension array of Objects
    Collections.sort(filterSamples,compareBySamples);
    
    // Each row holds the filter value, its sample count and a percentage string; an unknown filter
    // type gives an empty array.
    Object[][] t_data = new Object[filterSamples.size()][3];

    b = filterSamples.size()-1;
    int i;
    // Reads from the largest count down, so the first row has the most samples.
    for (i=0; b >= 0; i++, b--) {
      double pidPercentage = 0;
      
      // With no samples, every percentage stays at 0.00. Example: counts 30 and 10 give 75.00 and
      // 25.00.
      if (t != 0)
        pidPercentage = (filterSamples.get(b).samples * (100.0) / t);
      t_data[i][0] = filterSamples.get(b).filterID;
      t_data[i][1] = filterSamples.get(b).samples;
      t_data[i][2] = df.format(pidPercentage);
      // TODO would be nice to display (but also optionally adjust if filter
      // applied) count relative to the number of cpus
    }

    // TODO should add "invalid" counts to the pid list
    // TODO should throw in a "Total" as last row.
    return(t_data);
  }




/**
 * Copies each line of a stream to stdout with a prefix until the stream ends.
 */
private class StreamEcho extends Thread{
  InputStream inputStream;
  String prefix;

  StreamEcho(InputStream stream,
             String prefixString) {
    inputStream = stream;
    prefix = prefixString;
  }

  public void run () {
    try{
      BufferedReader buf = new BufferedReader(
                                              new InputStreamReader(inputStream));
      String line;
      while((line = buf.readLine()) != null) {
        System.out.println(prefix + line);
      }
    } catch(IOException ioe) {
      ioe.printStackTrace();
    }
  }
}

  
}
