package com.vmware.vmcallstackview;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * The program's main window: the call tree in a scroll pane, a menu bar with the tree's actions,
 * the samples census and filters, and the tree's right-click popup with rerooting and the
 * disassembly view. Closing it ends the program.
 */
public class MainFrame extends JFrame {

   private final StatsImage si;
   private final String title;
   private final double thresh;
   private boolean usePercent;
   /**
    * The function the shown tree is rooted at, or null for the whole tree. Every new generation
    * of the tree is rooted again at it.
    */
   private Function rerooted;
   /** The cpus for which objdump has been run on the monitor image. */
   private final Set<Integer> objdumpCpus = new HashSet<Integer>();
   /** The popup the tree shows on a right click; its actions apply to the selected node. */
   final JPopupMenu popup = new JPopupMenu();
   private final JScrollPane scrollPane = new JScrollPane();
   private CallStackTree tree;

   public MainFrame(String title, StatsImage si, CallStackTreeNode rootNode, double thresh, boolean usePercent) {
      super(title);
      this.title = title;
      this.si = si;
      this.thresh = thresh;
      this.usePercent = usePercent;
      // A tree rerooted by --rootAt has the function at its root; the whole tree has none.
      rerooted = rootNode.getFunction();
      setDefaultCloseOperation(EXIT_ON_CLOSE);

      // Saved listings of "objdump -d" for the tags other than the monitor's.
      for (String tag : Main.getTagSet()) {
         File listing = new File("objdump." + tag);
         if (!tag.equals(Main.FUNC_TAG_VMM) && listing.exists()) {
            si.readObjdumpProperties(listing, tag);
         }
      }

      JMenu file = new JMenu("File");
      file.add(item("Save as text...", e -> saveAsText()));
      file.add(item("Print stats", e -> Main.stat.printStatistics()));

      JMenu view = new JMenu("View");
      view.add(item("Expand all", e -> tree.expandAll()));
      view.add(item("Collapse all", e -> tree.collapseAll()));
      view.add(item("Find...", e -> find(JOptionPane.showInputDialog(this, "Regular expression to find:"))));
      JCheckBoxMenuItem percent = new JCheckBoxMenuItem("Percent", usePercent);
      percent.addActionListener(e -> setPercent(percent.isSelected()));
      view.add(percent);
      view.add(item("Whole tree", e -> reroot(null)));
      view.add(item("Max depth...", e -> setMaxDepth(JOptionPane.showInputDialog(this, "Max depth:", si.getMaxDepth()))));

      JMenu filter = new JMenu("Filter");
      for (int i = 0; i < si.numFilters; i++) {
         String type = si.filterTypes[i];
         filter.add(item(type + "...", e -> census(type)));
      }

      JMenuBar menuBar = new JMenuBar();
      menuBar.add(file);
      menuBar.add(view);
      menuBar.add(filter);
      setJMenuBar(menuBar);

      popup.add(item("Root at this function", e -> rootAtSelected()));
      popup.add(item("Disassembly", e -> disassembly((CallStackTreeNode)tree.getLastSelectedPathComponent())));

      getContentPane().add(scrollPane, BorderLayout.CENTER);
      showTree(rootNode);
      setSize(800, 700);
      setLocationRelativeTo(null);

      // Main starts the first generation before loading; it ends once the first tree is shown.
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowOpened(WindowEvent e) {
            Main.stat.endGen();
         }
      });
   }

   private static JMenuItem item(String text, ActionListener action) {
      JMenuItem item = new JMenuItem(text);
      item.addActionListener(action);
      return item;
   }

   private void tell(String message) {
      JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Shows a new tree widget for the given root; a new one is needed whenever the view total
    * changes.
    */
   private void showTree(CallStackTreeNode root) {
      final CallStackTree newTree = new CallStackTree(root, popup, thresh, si.getTotalViewCount(), usePercent);
      // A right click selects the row under it, so that the popup acts on that node.
      newTree.addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e)) {
               newTree.setSelectionPath(newTree.getPathForLocation(e.getX(), e.getY()));
            }
         }
      });
      tree = newTree;
      scrollPane.setViewportView(tree);
   }

   /**
    * Shows a new generation of the tree, after loading the samples again under the current
    * filters and depth when reload is set, and times it.
    */
   private void regenerate(boolean reload) {
      Main.stat.startGen();
      if (reload && !si.successiveLoad()) {
         tell("Failed to load callstack data");
         return;
      }
      showTree(rerooted == null ? si.getRoot() : si.reroot(rerooted, rerooted.getName()));
      Main.stat.endGen();
   }

   /**
    * Roots the tree at the merged calls of the function, or shows the whole tree for null.
    */
   private void reroot(Function function) {
      rerooted = function;
      regenerate(false);
   }

   private void rootAtSelected() {
      CallStackTreeNode node = (CallStackTreeNode)tree.getLastSelectedPathComponent();
      if (node == null || node.getFunction() == null) {
         tell("Select a node with a function");
      } else {
         reroot(node.getFunction());
      }
   }

   private void setPercent(boolean percent) {
      usePercent = percent;
      tree.setPercentFormat(percent);
      // The rows' widths depend on their text, so the tree's UI lays them out again.
      tree.updateUI();
   }

   /**
    * Highlights the rows whose function name matches the regular expression and opens the tree
    * down to each, scrolled to the first. An empty expression clears the highlight.
    */
   private void find(String regex) {
      if (regex == null) {
         return;
      }
      Pattern pattern = null;
      if (regex.length() > 0) {
         try {
            pattern = Pattern.compile(regex);
         } catch (PatternSyntaxException ex) {
            tell("Bad regular expression: " + ex.getMessage());
            return;
         }
      }
      tree.setPattern(pattern);
      if (pattern != null) {
         TreePath first = reveal(tree.getRootNode(), pattern);
         if (first != null) {
            tree.scrollPathToVisible(first);
         }
      }
      tree.repaint();
   }

   /**
    * Makes visible every node under node that matches, and returns the first one's path.
    */
   private TreePath reveal(CallStackTreeNode node, Pattern pattern) {
      TreePath first = null;
      if (pattern.matcher(node.toString()).find()) {
         first = node.getPath();
         tree.makeVisible(first);
      }
      for (int i = 0; i < node.getChildCount(); i++) {
         TreePath path = reveal(node.getChildAt(i), pattern);
         if (first == null) {
            first = path;
         }
      }
      return first;
   }

   private void saveAsText() {
      File file = CallStackUtil.getOutputFileWithUI("Save tree as text", this);
      if (file == null) {
         return;
      }
      try (PrintStream out = new PrintStream(file)) {
         si.printCallStack(tree.getRootNode(), thresh, usePercent, out);
      } catch (FileNotFoundException ex) {
         tell("Could not write " + file + ": " + ex.getMessage());
      }
   }

   private void setMaxDepth(String answer) {
      if (answer == null) {
         return;
      }
      int depth;
      try {
         depth = Integer.parseInt(answer.trim());
      } catch (NumberFormatException ex) {
         tell("Not a number: " + answer);
         return;
      }
      if (depth < 1) {
         tell("maxdepth argument " + depth + " -- must be at least 1");
         return;
      }
      if (si.setMaxDepth(depth)) {
         regenerate(true);
      }
   }

   /**
    * Shows the samples census of one filter type with the current filter's values selected, and
    * applies the values the user selects. None or all selected means all.
    */
   private void census(String type) {
      JTable table = new JTable(si.getPerFilterData(type), new String[] {type, "Samples", "Percent"});
      table.setDefaultEditor(Object.class, null);
      int[] current = si.getFilterArray(type);
      for (int row = 0; row < table.getRowCount(); row++) {
         if (CallStackUtil.arrayContainsElem(current, (Integer)table.getValueAt(row, 0))) {
            table.addRowSelectionInterval(row, row);
         }
      }
      if (JOptionPane.showConfirmDialog(this, new JScrollPane(table), "Samples census: " + type,
            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
         return;
      }
      int[] rows = table.getSelectedRows();
      int[] values = null;
      if (rows.length > 0 && rows.length < table.getRowCount()) {
         values = new int[rows.length];
         for (int i = 0; i < rows.length; i++) {
            values[i] = (Integer)table.getValueAt(rows[i], 0);
         }
      }
      if (si.setFilterArray(values, type)) {
         regenerate(true);
      }
   }

   /**
    * Opens the disassembly view of the node's function, with the samples of each instruction.
    */
   private void disassembly(CallStackTreeNode node) {
      Function function = (node == null) ? null : node.getFunction();
      if (function == null) {
         tell("No disassembly for this node");
         return;
      }
      if (!node.hasIGC()) {
         // On demand, the per-instruction counts are gathered on the first request.
         if (!si.loadSamplesWithIGC()) {
            tell("Failed to load the samples of each instruction");
            return;
         }
         if (rerooted != null) {
            // A rerooted tree copied its counts when it was merged: root again, and find the node
            // again by its path of functions.
            Object[] path = node.getPath().getPath();
            regenerate(false);
            node = tree.getRootNode();
            for (int i = 1; i < path.length; i++) {
               CallStackTreeNode parent = node;
               for (int c = 0; c < parent.getChildCount(); c++) {
                  if (parent.getChildAt(c).getFunction() == ((CallStackTreeNode)path[i]).getFunction()) {
                     node = parent.getChildAt(c);
                  }
               }
            }
         }
      }
      ArrayList<DisassemblyEntry> entries = null;
      if (function.tag.equals(Main.FUNC_TAG_VMM)) {
         // The monitor image is disassembled once for each cpu, whose own symbols come first.
         if (objdumpCpus.add(function.vcpu)) {
            si.loadExecFileObjDump(new File(Main.vmmdir, "vmm"), Main.FUNC_TAG_VMM, function.vcpu);
         }
         entries = si.getDisassemblyImage(function);
      } else if (si.getObjDumpFile(function.tag) != null && si.loadObjdump(function)) {
         entries = si.getDisassemblyImage(function);
      }
      if (entries == null || entries.isEmpty()) {
         tell("No disassembly found for " + function.getName());
         return;
      }
      new DisassemblyView(title, entries, node, si.getCaller()).show(si.getVmmBits() == 64);
   }
}
