/*
 * Parses command-line options into local settings and calls on one shared StatsImage, loads a
 * symbol table per tag, loads the callstack data, optionally reroots the tree at a named function,
 * and then either opens a MainFrame window or prints the tree as text. The tags drive the mode:
 * "m" selects monitor callstacks and caller rooting unless --caller or --callee was given,
 * otherwise "k" selects kernel callstacks. Order matters here: every option is handed to the
 * StatsImage before symbol loading and firstLoad run. The Statistics timer starts before loading,
 * so in text mode its numbers cover loading plus printing.
 */
package com.vmware.vmcallstackview;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Main
{
    /**
     * Filled only by --tag arguments and shared through getTagSet; symbol tables load in this
     * set's iteration order.
     */
    private static HashSet <String> tagSet = new HashSet<String> ();
    /**
     * Created once at the start of main; each option that configures loading is forwarded to it
     * before firstLoad is called.
     */
    private static StatsImage si;
    public static final String FUNC_TAG_VMK = "k";
    public static final String FUNC_TAG_VMM = "m";
    public static final String FUNC_TAG_VMX = "x";
    public static final String FUNC_TAG_GUEST = "g";
        /**
         * Set by --vmmdir and public and static, so other classes can read it; only its existence
         * is checked here.
         */
        public static String vmmdir = ".";
    /**
     * Longest default GUI title in characters; a longer working-directory path is shortened in the
     * middle.
     */
    private final static int TitleLength = 42;

    /**
     * Created only when the GUI is shown or --printStats is given, and otherwise stays null.
     */
    public static Statistics stat;

    public static Set<String> getTagSet() {
        return tagSet;
    }

    public static void main(String[] args) {
        String symbolTablePrefix = "./symbolTable";
        // Percent threshold for text output, so 0.2 means 0.2% as in the usage text.
        double thresh = 0.2;
        // Stays 0 when --maxdepth is absent; a given value below 1 ends the program, and a valid
        // one goes to the StatsImage.
        int maxDepth = 0;
        // Records that --caller or --callee was given, so the default caller rooting for "m" below
        // does not override the user's choice.
        boolean callerSet = false;
        boolean usePercent = true;
    boolean printStats = false;
        String rootFunctionName = null;
        boolean showGUI = true;
        String title = null;

        si = new StatsImage();


        String usage = "usage:\n vmcallstackview --tag <tags...> [options]\n" +
                " Options:\n" +
                " --text       Show text output\n" +
                " --gui        Show gui output [default]\n" +
                " --title      Title for GUI. defaults to directory string\n" +
                " --help       Show help message\n" +
                " --tag        List of tags\n" +
                " --callee     Show callee-rooted tree (default for vmkstats)\n" +
                " --caller     Show caller-rooted tree (default for vmm)\n" +
                " --samples    Print stats as sample counts. Default is percent\n" +
                " --source     In disassembly view, show monitor source code too\n" +
                " --enhanced   Use more memory: Needed for disassembly view.\n" +
                "Valid for gui mode only\n" +
                " --vmmdir <dir>        Specify directory containing monitor (default \".\")\n" +
                " --objdump < file>      Specify path to objdump binary to use for disassembly view\n" +
                " --maxdepth <value>    Only print <value> levels of the tree (default:15).\n" +
                " --thresh <percent>    Print all samples occuring more than this threshold (default: 0.2%). Valid for text mode only.\n" +
                " --cpu <cpuList>       Only show samples with matching cpu(s)\n" +
                "Comma-separated list. Default is all cpus\n" +
                " --world <worldList>   Only show samples with matching worlds.\n" +
                " --cartel <cartelList> Only show samples with matching cartels.\n" +
                " --blocked <value>     If filtering by world/cartel, include/exclude blocked state samples.\n" +
                "1 - Include, 0 - Exclude.\n" +
                " --printStats          print memory and timing stats. \n" +
                " useful only for text mode. In GUI mode, use menu to print stats\n";

        // Each option is accepted with one or two dashes; options that take a value advance i and
        // exit with status 1 if none follows. A later option overrides an earlier one, so "--text
        // --gui" shows the GUI.
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-help") || a.equals("--help") || a.equals("-h")) {
                System.out.println(usage);
                return;
            }
            else if (a.equals("-enhanced") || a.equals("--enhanced")) {
                // Passes false to setOndemandIGC, which the usage text describes as using more
                // memory and being required for the disassembly view.
                si.setOndemandIGC(false);
            }
                        else if (a.equals("-text") || a.equals("--text")) {
                showGUI = false;
            }
            else if (a.equals("-gui") || a.equals("--gui")) {
                showGUI = true;
            }
            else if (a.equals("-title") || a.equals("--title")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                title = args[i];
            }
            else if (a.equals("-samples") || a.equals("--samples")) {
                usePercent = false;
            }
            else if (a.equals("-thresh") || a.equals ("--thresh")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                // Each '%' becomes a space before parsing, so "0.5%" becomes "0.5 ", which
                // Double.parseDouble trims and reads as 0.5; a non-numeric value throws
                // NumberFormatException.
                thresh = Double.parseDouble(args[i].replace('%', ' '));
            }
            else if (a.equals("-maxdepth") || a.equals("--maxdepth")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                // A non-integer value throws NumberFormatException and ends the program.
                maxDepth = Integer.parseInt(args[i]);
                if(maxDepth < 1) {
                    System.out.println("maxdepth argument " + maxDepth + " -- must be at least 1");
                    System.exit(1);
                }
                si.setMaxDepth(maxDepth);
            }
            else if (a.equals("-objdump") || a.equals("--objdump")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                String objPath = args[i];
                // Only existence is checked; the path is stored for the disassembly view.
                if (!new File(objPath).exists()) {
                    System.out.println("Specified objdump file \"" + objPath + "\" does not exist.\n");
                    System.exit(1);
                }
                si.setObjdumpPath(objPath);
            }
            else if (a.equals("-vmmdir") || a.equals("--vmmdir")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                vmmdir = args[i];
                File dir = new File(vmmdir);
                if (!(dir.exists())) {
                    System.out.println("Specified vmmdir \"" + vmmdir + "\" does not exist.\n");
                    System.exit(1);
                }
            }
            else if (a.equals("-source") || a.equals("--source")) {
                si.setDisWithSource(true);
            }
            else if (a.equals("-v") || a.equals("--v") || a.equals("--verbose")) {
                si.setVerbose(true);
            }
                        else if (a.equalsIgnoreCase("-rootAt") || a.equalsIgnoreCase("--rootAt")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                                                rootFunctionName = args[i];
            }
            else if (a.equals("-caller") || a.equals("--caller")) {
                callerSet = true;
                si.setCaller(true);
            }
            else if (a.equals("-callee") || a.equals("--callee")) {
                callerSet = true;
                                si.setCaller(false);
            }
            else if (a.equals("-tag") || a.equals("--tag")) {
                // Consumes every following argument until one starts with '-', so "--tag m k
                // --text" adds "m" and "k"; a bare --tag adds nothing.
                while ((i+1) < args.length &&
                        args[i+1].charAt(0) != '-') {
                    i++;
                    tagSet.add(args[i]);
                }
            }
            else if (a.equals("-cpu") || a.equals("--cpu")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                String arg = args[i];
                // The list text is parsed by CallStackUtil.stringToIntArray, and the second
                // argument names which filter receives the array.
                si.setFilterArray(CallStackUtil.stringToIntArray(arg), "Cpu");
            }
            else if (a.equals("-world") || a.equals("--world")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                String arg = args[i];
                si.setFilterArray(CallStackUtil.stringToIntArray(arg), "World");
            }
            else if (a.equals("-cartel") || a.equals("--cartel")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                String arg = args[i];
                si.setFilterArray(CallStackUtil.stringToIntArray(arg), "Cartel");
            }
            else if (a.equals("-blocked") || a.equals("--blocked")) {
                i++;
                if (i >= args.length) {
                    System.out.println(a + " requires an argument");
                    System.exit(1);
                }
                String arg = args[i];
                // The value of --blocked uses the same integer-list path as the other filters.
                si.setFilterArray(CallStackUtil.stringToIntArray(arg), "Blocked");
            }
            else if (a.equals("-printStats") || a.equals("--printStats")) {
                printStats=true;
            }
            else {
                // Any unrecognised argument ends the program, including a stray value after an
                // option that takes none.
                System.out.println("invalid argument: " + a);
                System.exit(1);
            }
        }

        // "m" takes precedence, so with both "m" and "k" only setVmmCallstack is called.
        if (tagSet.contains(FUNC_TAG_VMM)) {
            si.setVmmCallstack();
        }
        else if (tagSet.contains(FUNC_TAG_VMK)){
            si.setVmkCallstack();
        }

        // Collection is also on for the GUI, where stats are printed from a menu; it starts here
        // so loading time is included.
        if (showGUI || printStats) {
            stat = new Statistics();
            stat.startGen();
        }

        // At this point, tag set is initialized.
        Iterator<String> iter = tagSet.iterator();
        while (iter.hasNext()) {
            String tag = iter.next();
            // The tag is the file suffix, so tag "k" reads "./symbolTable.k".
            File f = new File(symbolTablePrefix + "." + tag);
            if (!si.loadFunctions(f, tag)) {
                System.out.println("Failed to load symbol table " + f.getName() + "\n");
                System.exit(1);
            }
            if (tag.equals(FUNC_TAG_VMM)) {
                // Per-cpu files "./symbolTable.tc0", ".tc1" and so on load in order until the
                // first index that is missing or is a directory; if tc1 is absent, tc2 is never
                // read.
                int cpuInd = 0;
                while (true) {
                    // Functions are spread across multiple
                    // files, one per cpu index. Add functions
                    // from all such files to the symbol table
                    f = new File(symbolTablePrefix + ".tc" + Integer.toString(cpuInd));
                    if (!f.exists() || f.isDirectory()) {
                        break;
                    }
                    if (!si.loadFunctionsForCpu(cpuInd, f, tag)) {
                        System.out.println("Failed to load symbol table " + f.getName() + "\n");
                        System.exit(1);
                    }
                    cpuInd++;
                }
            }
            // Tolerate unknown symbols for this tag
            si.tolerateUnknownSymbols(tag);
        }

        // If mixed stack and caller rooting explicity not selected,
        // do caller rooting.
        if (tagSet.contains(FUNC_TAG_VMM)) {
            // Rooting is set only after the symbol tables have loaded and before firstLoad builds
            // the tree.
            if (callerSet == false) {
                si.setCaller(true);
            }
            // With "m" but no "k", no kernel table was loaded, so unknown kernel symbols must be
            // tolerated as well.
            if (!tagSet.contains(FUNC_TAG_VMK)) {
                si.tolerateUnknownSymbols(FUNC_TAG_VMK);
            }
        }

        // Runs only after every option, symbol table and tolerance setting is in place; on failure
        // it exits with status 1 and a message on stderr.
        if (!si.firstLoad()) {
            System.err.println("Failed to load callstack data\n");
            System.exit(1);
        }


        CallStackTreeNode rootNode = si.getRoot();
        // An unknown root name ends the program; otherwise the tree shown is the rerooted one
        // instead of si.getRoot().
        if (rootFunctionName != null) {
            Function rootFunc = si.findFunctionByName(rootFunctionName);
            if (rootFunc == null) {
                System.err.println("Cannot root at unknown function \"" + rootFunctionName + "\"");
                System.exit(1);
            }
            rootNode = si.reroot(rootFunc, rootFunctionName);
        }
        if (showGUI) {
            if (title == null) {
                // Set a default title -- the current directory, abbreviated in the middle if too long
                String dir = System.getProperty("user.dir");
                // For a 50-character path, len is 21 and the title is the first 21 characters,
                // "..", then the last 21, giving 44 characters.
                if (dir.length() > TitleLength) {
                    int len = TitleLength / 2;
                    title = dir.substring(0,len) + ".." + dir.substring(dir.length() - len );
                }
                else {
                    title = dir;
                }
            }
            // main returns after this while the window stays open; stats here are printed only
            // through the GUI.
            new MainFrame(title, si, rootNode, thresh, usePercent).setVisible(true);
                } else {
            si.printCallStack(rootNode, thresh, usePercent, System.out);
            // endGen is called only here, so in text mode the first and only sample covers loading
            // and printing.
            if (printStats) {
                stat.endGen();
                stat.printStatistics();
            }
        }
    }
}
