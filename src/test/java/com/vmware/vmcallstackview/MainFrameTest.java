/*
 * Drives MainFrame end to end. Each test writes its input files into the working directory, starts
 * Main in this JVM and finds the showing MainFrame. It then works the menus, popup and dialogs by
 * queuing clicks on the event thread and waiting for that thread to drain. Most checks compare the
 * tree's visible rows with what text mode prints for the same options, so the window and the text
 * output must agree row for row. The disassembly tests assemble and link a small image with the
 * cross binutils and read it back through objdump.
 */
package com.vmware.vmcallstackview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The window, started by Main in this JVM: surefire runs the tests in target/work, where they
 * write the input files. The actions are driven through the window's menus, popup and dialogs.
 */
public class MainFrameTest {

   /**
    * Resolved once to an absolute path; every helper writes, deletes and runs tools relative to
    * it.
    */
   private static final File WORK = new File(".").getAbsoluteFile();
   /**
    * Deleted before each test so a file left by an earlier one cannot change the next window; for
    * example objdump.k, which MainFrame's constructor reads whenever it exists for tag k.
    */
   private static final String[] INPUTS = {"status", "callStacks", "samples", "callstacks", "symbolTable.k",
         "symbolTable.m", "symbolTable.tc0", "objdump.k"};
   /**
    * The disassembly tests run this binary directly, so it must exist at this path.
    */
   private static final String OBJDUMP = "/usr/bin/x86_64-linux-gnu-objdump";

   /** The monitor image: its functions are those of TextModeTest.SYMBOLS, f2 the last one. */
   private static final String VMM_SOURCE = "\t.text\n\t.globl _start\n_start:\n"
         + "\tpush %rbp\n\tmov %rsp,%rbp\n\tcall f1\n\tcall f2\n\tpop %rbp\n\tret\n"
         + "\t.p2align 4\nf1:\n\tnop\n\tmov $1,%eax\n\tadd %eax,%eax\n\tret\n"
         + "\t.p2align 4\nf2:\n\txor %eax,%eax\n\tinc %eax\n\tret\n";

   @Before
   public void clean() {
      // Missing files are fine here: delete's false result is ignored.
      for (String name : INPUTS) {
         new File(WORK, name).delete();
      }
   }

   @After
   public void close() throws Exception {
      // Disposing on the event thread and waiting for it means the next test starts with no
      // showing window, so open, shownDialog and the title search in disassembly cannot pick up a
      // leftover one.
      SwingUtilities.invokeAndWait(() -> {
         for (Window w : Window.getWindows()) {
            w.dispose();
         }
      });
   }

   private static MainFrame open(String[] files, String... args) throws Exception {
      TextModeTest.write(WORK, files);
      // The tag set is static and would otherwise keep the tags of earlier runs; MainFrame's
      // constructor iterates it to read saved listings.
      Main.getTagSet().clear();
      Main.main(args);
      idle();
      // Frame.getFrames also returns frames disposed by earlier tests, so only a showing MainFrame
      // counts as this test's window.
      for (Frame f : Frame.getFrames()) {
         if (f instanceof MainFrame && f.isShowing()) {
            return (MainFrame)f;
         }
      }
      throw new AssertionError("no window");
   }

   private static void idle() throws Exception {
      // invokeAndWait on an empty task returns only after every event queued before it has been
      // handled.
      SwingUtilities.invokeAndWait(() -> { });
   }

   private static CallStackTree tree(MainFrame frame) {
      // The first component of the content pane is the scroll pane MainFrame adds; showTree
      // replaces its viewport view on each new generation, so the tree is looked up afresh instead
      // of kept.
      return (CallStackTree)((JScrollPane)frame.getContentPane().getComponent(0)).getViewport().getView();
   }

   /** The text of the tree's visible rows. */
   private static List<String> rows(MainFrame frame) {
      CallStackTree tree = tree(frame);
      List<String> rows = new ArrayList<String>();
      for (int i = 0; i < tree.getRowCount(); i++) {
         // Each row's text as the tree converts it, which is the same string text mode prints
         // after its indentation.
         rows.add(tree.convertValueToText(tree.getPathForRow(i).getLastPathComponent(), false, false, false, i, false));
      }
      return rows;
   }

   /** The rows text mode prints with the same options, below the threshold too, as the window shows them. */
   private static List<String> textRows(String... args) throws Exception {
      List<String> all = new ArrayList<String>(Arrays.asList(args));
      all.addAll(Arrays.asList("--text", "--thresh", "0"));
      String[] lines = TextModeTest.run(WORK, all.toArray(new String[0])).split("\n");
      // The first output line must be "0"; only the lines after it are tree rows.
      assertEquals("0", lines[0]);
      List<String> rows = new ArrayList<String>();
      for (int i = 1; i < lines.length; i++) {
         // Strips the leading spaces, bars and arrow, so a line such as "  | -> _start [..."
         // becomes "_start [...", comparable with the tree's row text.
         rows.add(lines[i].replaceFirst("^[ |]*-> ", ""));
      }
      return rows;
   }

   private static void expandAll(MainFrame frame) throws Exception {
      click(frame, "Expand all");
      idle();
   }

   /** Clicks the item of the window's menus or popup with this text, without waiting for it. */
   private static void click(MainFrame frame, String text) {
      // Popup items are found even while the popup is hidden, so popup actions can be clicked
      // after rightClick has selected a node.
      List<Component> items = new ArrayList<Component>(Arrays.asList(frame.popup.getComponents()));
      for (Component menu : frame.getJMenuBar().getComponents()) {
         // The Percent check box is a JMenuItem subclass, so every menu entry passes the cast
         // below.
         items.addAll(Arrays.asList(((JMenu)menu).getMenuComponents()));
      }
      for (Component item : items) {
         if (((JMenuItem)item).getText().equals(text)) {
            // invokeLater, not invokeAndWait: actions that open a modal dialog block until it
            // closes, so the test thread must stay free to answer it.
            SwingUtilities.invokeLater(((JMenuItem)item)::doClick);
            return;
         }
      }
      throw new AssertionError("no item " + text);
   }

   /** Right-clicks the first row whose function is name, which selects it and shows the popup. */
   private static void rightClick(MainFrame frame, String name) throws Exception {
      CallStackTree tree = tree(frame);
      int row = 0;
      // Matching the name between "] " and " [" picks that function's row; if no row has it, get
      // throws IndexOutOfBoundsException.
      while (!rows(frame).get(row).contains("] " + name + " [")) {
         row++;
      }
      Rectangle r = tree.getRowBounds(row);
      // A press with button 3 and the popup-trigger flag set: MainFrame's listener selects the row
      // under the point, two pixels inside its bounds, and the two assertions check that the popup
      // opened on that row.
      SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED,
            System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3)));
      assertTrue(frame.popup.isVisible());
      assertEquals(row, tree.getSelectionRows()[0]);
   }

   /** The first component of this type under root that passes the test, or null. */
   private static <T extends Component> T component(Container root, Class<T> type, Predicate<T> test) {
      // Preorder search: a component is tested before its children, and its children before its
      // later siblings.
      for (Component c : root.getComponents()) {
         if (type.isInstance(c) && test.test(type.cast(c))) {
            return type.cast(c);
         }
         if (c instanceof Container) {
            T found = component((Container)c, type, test);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   private static <T extends Component> T component(Container root, Class<T> type) {
      return component(root, type, c -> true);
   }

   /**
    * Option panes and the file chooser are both shown in a JDialog, so the first showing one is
    * the dialog just opened.
    */
   private static JDialog shownDialog() {
      return (JDialog)Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
            .findFirst().orElse(null);
   }

   private static JDialog dialog() throws Exception {
      // Polls up to 100 times at 100 ms, about ten seconds, because the dialog comes from an
      // action queued with invokeLater and appears later.
      for (int i = 0; i < 100 && shownDialog() == null; i++) {
         Thread.sleep(100);
      }
      JDialog d = shownDialog();
      assertNotNull("no dialog", d);
      return d;
   }

   private static void press(JDialog dialog, String button) throws Exception {
      JButton b = component(dialog, JButton.class, c -> button.equals(c.getText()));
      // Pressing OK closes the modal dialog, and the action that opened it then continues; idle
      // lets whatever that action queued run before the test checks results.
      SwingUtilities.invokeAndWait(b::doClick);
      idle();
   }

   /** Types the answer into the input dialog now shown and presses OK. */
   private static void answer(String text) throws Exception {
      JDialog d = dialog();
      // The option pane's input field is the first text field under the dialog.
      SwingUtilities.invokeAndWait(() -> component(d, JTextField.class).setText(text));
      press(d, "OK");
   }

   /** Closes the message dialog now shown and returns its message. */
   private static String message() throws Exception {
      JDialog d = dialog();
      // The option pane's message is the text MainFrame passed to tell.
      String message = component(d, JOptionPane.class).getMessage().toString();
      press(d, "OK");
      return message;
   }

   /** Answers the file chooser now shown with a new file and returns it. */
   private static File chooseFile() throws Exception {
      File file = File.createTempFile("saved", ".txt");
      JFileChooser chooser = component(dialog(), JFileChooser.class);
      SwingUtilities.invokeAndWait(() -> {
         // Approving the selection closes the chooser; the save action then writes to this file,
         // which the test reads back.
         chooser.setSelectedFile(file);
         chooser.approveSelection();
      });
      idle();
      return file;
   }

   private static String captureOut(Runnable action) throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Autoflush makes each print land in bytes at once; idle runs inside the try so the clicked
      // action prints before System.out is restored.
      System.setOut(new PrintStream(bytes, true));
      try {
         action.run();
         idle();
      } finally {
         System.setOut(out);
      }
      return bytes.toString();
   }

   @Test
   public void expandAndCollapseAll() throws Exception {
      // The window opens even with --text alongside --gui; otherwise open would throw "no window".
      MainFrame frame = open(TextModeTest.FORMAT2, "--tag", "k", "--text", "--gui");
      List<String> collapsed = rows(frame);
      assertEquals(5, collapsed.size());
      expandAll(frame);
      assertEquals(textRows("--tag", "k"), rows(frame));
      click(frame, "Collapse all");
      idle();
      assertEquals(collapsed, rows(frame));
   }

   @Test
   public void findHighlightsAndOpensMatches() throws Exception {
      MainFrame frame = open(TextModeTest.FORMAT2, "--tag", "k");
      click(frame, "Find...");
      // "^_st" matches only _start; revealing every match opens the tree so that its rows equal
      // text mode's full listing.
      answer("^_st");
      assertEquals(textRows("--tag", "k"), rows(frame));
      CallStackTree tree = tree(frame);
      for (int row = 0; row < tree.getRowCount(); row++) {
         Object node = tree.getPathForRow(row).getLastPathComponent();
         DefaultTreeCellRenderer r = (DefaultTreeCellRenderer)tree.getCellRenderer()
               .getTreeCellRendererComponent(tree, node, false, true, false, row, false);
         // Only the matched rows get the yellow highlight; the others keep no background color.
         assertEquals(node.toString().equals("_start") ? Color.YELLOW : null, r.getBackgroundNonSelectionColor());
      }
      click(frame, "Find...");
      // "(" fails to compile, and find shows the PatternSyntaxException's message.
      answer("(");
      assertTrue(message().startsWith("Bad regular expression: Unclosed group"));
   }

   @Test
   public void percentSwitchesToSampleCounts() throws Exception {
      MainFrame frame = open(TextModeTest.FORMAT2, "--tag", "k");
      // Percent starts selected here, so one click switches to sample counts, the same rows text
      // mode prints with --samples.
      click(frame, "Percent");
      expandAll(frame);
      assertEquals(textRows("--tag", "k", "--samples"), rows(frame));
   }

   @Test
   public void rerootAtFunctionAndBack() throws Exception {
      MainFrame frame = open(TextModeTest.FORMAT2, "--tag", "k", "--caller");
      List<String> whole = rows(frame);
      rightClick(frame, "_start");
      // Rerooting regenerates without reloading, rooted at the merged calls of _start.
      click(frame, "Root at this function");
      idle();
      assertEquals(textRows("--tag", "k", "--caller", "--rootAt", "_start"), rows(frame));
      click(frame, "Whole tree");
      idle();
      assertEquals(whole, rows(frame));
   }

   @Test
   public void saveAsTextWritesTheShownTree() throws Exception {
      MainFrame frame = open(TextModeTest.FORMAT2, "--tag", "k", "--caller", "--samples", "--rootAt", "_start");
      // Opened with --samples, so this click turns percent on, and the saved text matches text
      // mode without --samples; the file lacks only the leading "0" line.
      click(frame, "Percent");
      click(frame, "Save as text...");
      File saved = chooseFile();
      assertEquals(TextModeTest.run(WORK, "--tag", "k", "--caller", "--text", "--rootAt", "_start"),
            "0\n" + new String(Files.readAllBytes(saved.toPath())));
   }

   @Test
   public void printStatsCountsEachGeneration() throws Exception {
      MainFrame frame = open(TextModeTest.FORMAT2, "--tag", "k");
      // One more generation after the first one Main started, hence the "2 callstacks" expected in
      // the printed header.
      click(frame, "Whole tree");
      idle();
      String out = captureOut(() -> click(frame, "Print stats"));
      assertTrue(out, out.startsWith("Time and memory Stats for 2 callstacks\nTiming Statistics (in ms):\nFirstCS "));
      assertTrue(out, out.contains(" Others Min "));
   }

   @Test
   public void cpuCensusAndFilter() throws Exception {
      MainFrame frame = open(TextModeTest.FORMAT2, "--tag", "k");
      click(frame, "Cpu...");
      JDialog d = dialog();
      JTable table = component(d, JTable.class);
      // Each row is value, samples and percent of the total: 35 + 16 = 51, so 35/51 gives 68.63
      // and 16/51 gives 31.37. Both rows start selected because the census selects every row whose
      // value is in the current filter array.
      assertEquals("[[0, 35, 68.63], [1, 16, 31.37]]", cells(table));
      assertEquals(2, table.getSelectedRowCount());
      // One row out of two is a proper subset, so census sets the filter to {1}, the same as --cpu
      // 1; selecting none or all would clear the filter instead.
      SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
      press(d, "OK");
      expandAll(frame);
      assertEquals(textRows("--tag", "k", "--cpu", "1"), rows(frame));
   }

   @Test
   public void worldFilterKeepsTheRerootedFunction() throws Exception {
      // After the filtered reload, regenerate roots the tree at _start again, so it must match
      // text mode with both --rootAt and --world.
      MainFrame frame = open(TextModeTest.FORMAT2, "--tag", "k", "--caller", "--rootAt", "_start");
      click(frame, "World...");
      JDialog d = dialog();
      JTable table = component(d, JTable.class);
      assertEquals("[[100, 35, 68.63], [101, 16, 31.37]]", cells(table));
      SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
      press(d, "OK");
      expandAll(frame);
      assertEquals(textRows("--tag", "k", "--caller", "--rootAt", "_start", "--world", "101"), rows(frame));
   }

   @Test
   public void format3CensusHasEveryCpu() throws Exception {
      MainFrame frame = open(TextModeTest.FORMAT3, "--tag", "m");
      // Menu 2 is Filter, built with one item for each of the loaded format's filters.
      assertEquals(1, frame.getJMenuBar().getMenu(2).getItemCount());
      click(frame, "Cpu...");
      JDialog d = dialog();
      // The three counts total 10: 6, 3 and 1 give 60.00, 30.00 and 10.00.
      assertEquals("[[0, 6, 60.00], [1, 3, 30.00], [2, 1, 10.00]]", cells(component(d, JTable.class)));
      // Cancel leaves the filter as it was, and nothing is reloaded.
      press(d, "Cancel");
   }

   private static String cells(JTable table) {
      List<List<Object>> rows = new ArrayList<List<Object>>();
      for (int row = 0; row < table.getRowCount(); row++) {
         rows.add(Arrays.asList(table.getValueAt(row, 0), table.getValueAt(row, 1), table.getValueAt(row, 2)));
      }
      return rows.toString();
   }

   @Test
   public void maxDepthReloadsTheTree() throws Exception {
      MainFrame frame = open(TextModeTest.FORMAT3, "--tag", "m");
      click(frame, "Max depth...");
      answer("2");
      expandAll(frame);
      assertEquals(textRows("--tag", "m", "--maxdepth", "2"), rows(frame));
      click(frame, "Max depth...");
      // 0 is rejected by the check for at least 1 before the stats image is asked to change depth.
      answer("0");
      assertEquals("maxdepth argument 0 -- must be at least 1", message());
   }

   /** Assembles the monitor image "vmm" in the working directory. */
   private static void buildImage() throws Exception {
      TextModeTest.write(WORK, "vmm.s", VMM_SOURCE);
      // -g keeps the line information the --source test needs to show source lines.
      exec("x86_64-linux-gnu-as", "-g", "-o", "vmm.o", "vmm.s");
      // Linked at 0x401000: _start takes 16 bytes (1+3+5+5+1+1), so after .p2align 4 f1 starts at
      // 0x401010 and f2 at 0x401020.
      exec("x86_64-linux-gnu-ld", "-Ttext=0x401000", "-o", "vmm", "vmm.o");
   }

   private static void exec(String... cmd) throws Exception {
      // inheritIO sends the tools' errors to the test output; a nonzero exit fails the test.
      assertEquals(0, new ProcessBuilder(cmd).directory(WORK).inheritIO().start().waitFor());
   }

   /** Opens the disassembly view of the function from the popup and returns its table. */
   private static JTable disassembly(MainFrame frame, String name) throws Exception {
      rightClick(frame, name);
      click(frame, "Disassembly");
      idle();
      // No dialog means disassembly reached the view without calling tell.
      assertNull("a warning was shown", shownDialog());
      for (Frame f : Frame.getFrames()) {
         // The view's title is the --title value "t" joined to the function name.
         if (f.isShowing() && f.getTitle().equals("t:" + name)) {
            return component((JFrame)f, JTable.class);
         }
      }
      throw new AssertionError("no disassembly view");
   }

   /** The instruction rows: count, address and instruction. */
   private static List<String> instructions(JTable table) {
      List<String> rows = new ArrayList<String>();
      for (int row = 0; row < table.getRowCount(); row++) {
         // Only instruction rows hold an Integer count in column 0; other rows are skipped.
         if (table.getValueAt(row, 0) instanceof Integer) {
            rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1) + " " + table.getValueAt(row, 2));
         }
      }
      return rows;
   }

   /**
    * Count, address and text per instruction: nop at 0x401010, the 5-byte mov at 0x401011, add at
    * 0x401016, ret at 0x401018, then the nopl padding up to f2 at 0x401020.
    */
   private static final List<String> F1 = Arrays.asList("0 0x401010 nop", "4 0x401011 mov    $0x1,%eax",
         "3 0x401016 add    %eax,%eax", "0 0x401018 ret", "0 0x401019 nopl   0x0(%rax)");

   @Test
   public void monitorFunctionView() throws Exception {
      buildImage();
      // The same f1 view must come out plain, with --enhanced, and on a tree rerooted at f1 with
      // --callee.
      String[][] options = {{}, {"--enhanced"}, {"--callee", "--rootAt", "f1"}};
      for (String[] more : options) {
         List<String> args = new ArrayList<String>(Arrays.asList("--tag", "m", "--title", "t", "--objdump", OBJDUMP));
         args.addAll(Arrays.asList(more));
         MainFrame frame = open(TextModeTest.FORMAT3, args.toArray(new String[0]));
         expandAll(frame);
         JTable table = disassembly(frame, "f1");
         assertEquals(F1, instructions(table));
         List<Object> hot = new ArrayList<Object>();
         SwingUtilities.invokeAndWait(() -> {
            // Row 1 is f1's mov: 4 of the function's 4 + 3 = 7 samples, and 4/7 shows as 57%, on
            // the yellow highlight.
            JLabel cell = (JLabel)table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0);
            hot.addAll(Arrays.asList(cell.getBackground(), cell.getText()));
         });
         assertEquals(Arrays.asList(Color.YELLOW, "[4] 57%"), hot);
         // Closing between runs makes open find only the new window and disassembly only the new
         // view.
         close();
      }
   }

   @Test
   public void lastFunctionOfTheImage() throws Exception {
      buildImage();
      MainFrame frame = open(TextModeTest.FORMAT3, "--tag", "m", "--title", "t", "--objdump", OBJDUMP, "--callee");
      // f2 is the last function of the image, so its listing ends at the image's end with no
      // padding row: counts 0, 2 and 1.
      JTable table = disassembly(frame, "f2");
      assertEquals(Arrays.asList("0 0x401020 xor    %eax,%eax", "2 0x401022 inc    %eax", "1 0x401024 ret"),
            instructions(table));
   }

   /** An x32 image: objdump names a format the viewer does not read, and its long listing stays unread. */
   @Test(timeout = 20000)
   public void monitorImageOfAnotherFormat() throws Exception {
      // Five thousand nops make a long listing; the timeout fails the test if loading it does not
      // return.
      TextModeTest.write(WORK, "vmm.s", "\t.text\n\t.globl _start\n_start:\n\t.rept 5000\n\tnop\n\t.endr\n");
      exec("x86_64-linux-gnu-as", "--x32", "-o", "vmm.o", "vmm.s");
      exec("x86_64-linux-gnu-ld", "-m", "elf32_x86_64", "-Ttext=0x401000", "-o", "vmm", "vmm.o");
      StatsImage si = new StatsImage();
      si.setObjdumpPath(OBJDUMP);
      // The x32 image's format is refused, so loading the listing reports failure.
      assertFalse(si.loadExecFileObjDump(new File(WORK, "vmm"), Main.FUNC_TAG_VMM, 0));
   }

   @Test
   public void kernelFunctionFromSavedListing() throws Exception {
      buildImage();
      // Saved as objdump.k, which MainFrame's constructor reads for tag k because k is not the
      // monitor's tag.
      assertEquals(0, new ProcessBuilder(OBJDUMP, "-d", "vmm").directory(WORK)
            .redirectOutput(new File(WORK, "objdump.k")).start().waitFor());
      MainFrame frame = open(TextModeTest.FORMAT2, "--tag", "k", "--title", "t");
      JTable table = disassembly(frame, "f1");
      // FORMAT2's samples give f1's mov 30 and its add 6.
      assertEquals(Arrays.asList("0 0x401010 nop", "30 0x401011 mov    $0x1,%eax",
            "6 0x401016 add    %eax,%eax", "0 0x401018 ret", "0 0x401019 nopl   0x0(%rax)"), instructions(table));
      // "<lost samples>" has a function but no disassembly entries, while row 0's root node has no
      // function, so each gets its own message.
      rightClick(frame, "<lost samples>");
      click(frame, "Disassembly");
      assertEquals("No disassembly found for <lost samples>", message());
      SwingUtilities.invokeAndWait(() -> tree(frame).setSelectionRow(0));
      click(frame, "Disassembly");
      assertEquals("No disassembly for this node", message());
   }

   @Test
   public void sourceKeysAndSavedListing() throws Exception {
      buildImage();
      MainFrame frame = open(TextModeTest.FORMAT3, "--tag", "m", "--title", "t", "--objdump", OBJDUMP, "--source");
      expandAll(frame);
      JTable table = disassembly(frame, "f1");
      assertEquals(F1, instructions(table));
      assertEquals("Source", table.getColumnName(3));
      // Table row 4 holds the source line of the mov instruction, in column 3.
      assertEquals("     mov $1,%eax", table.getValueAt(4, 3));
      type(table, 'n');
      assertEquals(5, table.getSelectedRow());
      type(table, 'N');
      // From row 5, 'N' selects row 7 and 'p' goes back to row 5; 's' opens a file chooser to save
      // the view.
      assertEquals(7, table.getSelectedRow());
      type(table, 'p');
      assertEquals(5, table.getSelectedRow());
      type(table, 's');
      File saved = chooseFile();
      String text = new String(Files.readAllBytes(saved.toPath()));
      assertTrue(text, text.startsWith("Caller samples for f1\nSamples  Pct Address            Assembly"));
      // The saved line shows the mov's 4 samples as 57 percent of f1's 7.
      assertTrue(text, text.contains("\n4         57 0x401011           mov    $0x1,%eax"));
      assertTrue(text, text.contains("     mov $1,%eax\n"));
   }

   private static void type(JTable table, char c) throws Exception {
      // A key-typed event carries its character with VK_UNDEFINED as key code; invokeLater because
      // 's' opens a modal file chooser that would block the test thread.
      SwingUtilities.invokeLater(() -> table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_TYPED,
            System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
      idle();
   }
}
