/*
 * Builds a per-instruction sample table for one function and shows it in a Swing window. The
 * constructor uses the function's inclusive disassembly index range to decide whether any source
 * lines exist, turns the entries and per-address counts into rows, and creates one renderer with
 * the node's total as the percentage base. Call show() after construction: it creates the table,
 * which the N and P hot-spot keys need. The same row vectors feed the table, the hot-spot search
 * and the S key, which writes the rows to a text file.
 */
package com.vmware.vmcallstackview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class DisassemblyView {

   private Function func;
   private JTable table;
   /**
    * Set from the node's view total; it is the denominator for every percentage and the total the
    * rolled-up row counts are checked against.
    */
   private int numSamples;
   /**
    * True when any entry in the range has source lines; it picks three or four columns and must be
    * set before getRowDataVec, which asserts against it.
    */
   private boolean hasSource;
   /**
    * Column 0 holds an Integer only on instruction rows; source rows hold an empty string there,
    * which is how the renderer, hot-spot search and save code tell the two kinds apart.
    */
   private Vector<Vector<Object>> rowDataVec;
   private boolean isCaller;
   private String parentTitle;

   public static NumberFormat percentFormat = NumberFormat.getPercentInstance();

   /**
    * Setting both minimum and maximum fixes the digit count, so with 1 a fraction of 0.1234
    * formats as 12.3%; the renderer refers to this same formatter object, so the change shows up
    * in open tables too.
    */
   public static void changePercentFormat(int numDigitsAfterDecimal)
   {
      percentFormat.setMinimumFractionDigits(numDigitsAfterDecimal);
      percentFormat.setMaximumFractionDigits(numDigitsAfterDecimal);
   }

   /**
    * Field widths are count 8, percent 3 with no decimals, address 18 and assembly 120; the header
    * format uses the same widths so the saved columns line up.
    */
   static final private String formatStr = "%-8d %3.0f %-18s %-120s";
   static final private String headerFormatStr = "%-8s %-3s %-18s %-120s";
   private static Vector<String> colNamesWithSrcVec = new Vector<String>(4);

   static {
      colNamesWithSrcVec.add("Samples");
      colNamesWithSrcVec.add("Address");
      colNamesWithSrcVec.add("Assembly");
      colNamesWithSrcVec.add("Source");
   }

   private static Vector<String> colNamesNoSrcVec;

   static {
      colNamesNoSrcVec = new Vector<String>(3);
      colNamesNoSrcVec.add("Samples");
      colNamesNoSrcVec.add("Address");
      colNamesNoSrcVec.add("Assembly");
   }

   private ColoredTableCellRenderer coloredRenderer;

   /**
    * One instance renders every column, and a cell's colors depend on the sample count in column 0
    * of its row.
    */
   private static class ColoredTableCellRenderer extends DefaultTableCellRenderer {
      /**
       * Counts strictly above this get the highlight color; at the default 0 any positive count is
       * highlighted, so gray is used only for positive counts at or below a raised threshold.
       */
      int highlightThreshold = 0;
      Color HIGHLIGHT_COLOR = Color.YELLOW;
      Color DEFAULT_SAMPLE_COLOR = Color.LIGHT_GRAY;

      static NumberFormat percentFormat = DisassemblyView.percentFormat;
      int funcSamples;
      FieldPosition alignPos;

      public void setHighlightThreshold(int t)
      {
         highlightThreshold = t;
      }

      public ColoredTableCellRenderer(int funcSamples) {
         this.funcSamples = funcSamples;
         alignPos = new FieldPosition(0);
      }

      boolean needsHighlight(Object c)
      {
         if (c instanceof Integer && ((Integer)c).intValue() > highlightThreshold) {
            return true;
         }
         return false;
      }

      /**
       * Turns a count into "[n] pct", for example 6 of 200 samples gives a fraction of 0.03 and,
       * under the default formatter, "[6]  3%"; the extra space for fractions under 0.1 pads
       * one-digit percents to line up with two-digit ones, and a zero count yields just "[0] ".
       */
      public String getCellText(Object c)
      {
         if (!(c instanceof Integer)) {
            return c.toString();
         }

         int val = ((Integer)c).intValue();

         StringBuffer sb = new StringBuffer("[").append(val).append("] ");

         if (val > 0) {

            double fraction = (double)val / (double)funcSamples;

            if (fraction < 0.1) {
               sb.append(" ");
            }

            sb.append(percentFormat.format(fraction));
         }

         return sb.toString();
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value,
              boolean isSelected, boolean hasFocus, int row, int column) {
         //we will use the sample count column (0) to determine highlighting.

         setEnabled(table == null || table.isEnabled());

         // Reads column 0 of the row whatever column is being drawn, so source rows, whose column
         // 0 is an empty string, are drawn dark gray across the row.
         Object enabledVal = table.getValueAt(row, 0);

         // Reset on every call because the single renderer component is reused for every cell.
         setBackground(Color.WHITE);

         if (column == 0 || column == 1) {
             setHorizontalAlignment(SwingConstants.CENTER);
         } else {
             setHorizontalAlignment(SwingConstants.LEFT);
         }

         if (enabledVal != null && enabledVal instanceof Integer) {
            Integer sampleCount = (Integer)enabledVal;
            if (column == 0 && needsHighlight(value)) {
               setBackground(HIGHLIGHT_COLOR);
            } else if (column == 0 && sampleCount.intValue() > 0) {
               setBackground(DEFAULT_SAMPLE_COLOR);
            }

            setForeground(Color.BLACK);
         } else {
            setForeground(Color.DARK_GRAY);
         }

         // Called after the colors are set because DefaultTableCellRenderer records them as the
         // unselected colors it applies; selected cells get the table's selection colors instead.
         super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

         if (value instanceof Integer) {
            setText(getCellText(value));
         }

         return this;
      }
   }




   /**
    * Scans the inclusive range and stops at the first entry that has source lines.
    */
   private boolean calcHasSource(ArrayList<DisassemblyEntry> disassemblyEntries, int startNdx, int endNdx)
   {
      for (int i = startNdx; i <= endNdx; i++) {
         DisassemblyEntry entry = disassemblyEntries.get(i);
         if (entry.source != null) {
            return true;
         }
      }

      return false;
   }

   public DisassemblyView(String parentTitle, ArrayList<DisassemblyEntry> disassemblyEntries, 
                          CallStackTreeNode node, Boolean isCaller)
   {
      this.func = node.getFunction();

      if (disassemblyEntries.isEmpty()) {
         // An empty list is rejected before any other field is set.
         throw new AssertionError();
      }

      this.parentTitle = parentTitle;
      this.isCaller = isCaller;

      numSamples = node.getViewTotalCount();

      hasSource = calcHasSource(disassemblyEntries, func.disassemblyStartNdx, func.disassemblyEndNdx);

      rowDataVec = getRowDataVec(disassemblyEntries,
                                 func.disassemblyStartNdx, func.disassemblyEndNdx,
                                 node.getXipCountMap());

      // Uses the same total as the row check, so the on-screen percentages match the saved ones.
      coloredRenderer = new ColoredTableCellRenderer(numSamples);
   }

   /**
    * Each tab becomes five spaces, not a move to the next tab stop.
    */
   private String tabExpand(String tabbedStr)
   {
      return tabbedStr.replaceAll("\t","     ");
   }

   private static final Integer ZERO = 0;
   /**
    * For each entry in the inclusive range, emits one row per source line and then one instruction
    * row whose count is the count at its own address plus the counts at every address strictly
    * between it and the next entry. For example, entries at 0x100 and 0x104 with counts {0x100: 2,
    * 0x102: 3} give the first row 5. The last entry in the range gets only its exact-address
    * count. A total that differs from numSamples raises an error dialog, but the rows are still
    * returned.
    */
   private Vector<Vector<Object>> getRowDataVec(ArrayList<DisassemblyEntry> disassemblyEntries,
                                                int startInclusiveNdx, int endInclusiveNdx,
                                                Map<Long, Integer> xipCountMap)
   {
      int sampleRollupCount = 0;
      Vector<Vector<Object>> dataVec = new Vector<Vector<Object>>();

      // Empty placeholder whose non-Integer type marks a column as having no count.
      String nullString = new String();

      for (int ndx = startInclusiveNdx; ndx <= endInclusiveNdx; ndx++) {
         DisassemblyEntry entry = disassemblyEntries.get(ndx);

         // The hasSource flag must already cover every entry that has source.
         if (entry.source != null && !hasSource) {
            throw new AssertionError();
         }

         if (entry.source != null) {
            for (String str : entry.source) {
               Vector<Object> row = new Vector<Object>(4);
               row.add(nullString);
               row.add(nullString);
               row.add(nullString);
               row.add(tabExpand(str));
               dataVec.add(row);
            }
         }

         Long key = entry.xip;
         Integer sampleCountObj = null;

         if (xipCountMap != null) {
            sampleCountObj = xipCountMap.get(key);
         }

         //Roll up any samples that are in between this insn and the next insn.
         if (ndx < endInclusiveNdx) {
            DisassemblyEntry nextEntry = disassemblyEntries.get(ndx + 1);
            long endRange = nextEntry.xip;
            // Walks one address at a time; when the next entry's address is not above this one
            // plus one, nothing is rolled up.
            for (long rollupXip = entry.xip + 1; rollupXip < endRange; rollupXip++) {
               Integer rollupCountObj = null;
               if (xipCountMap != null) {
                  rollupCountObj = xipCountMap.get(rollupXip);
               }

               if (rollupCountObj != null) {
                  if (sampleCountObj == null) {
                     sampleCountObj = rollupCountObj;
                  } else {
                     int newval = sampleCountObj.intValue() + rollupCountObj.intValue();
                     sampleCountObj = newval;
                  }
               }
            }
         }

         // Addresses with no samples show 0 and add nothing to the total.
         if (sampleCountObj == null) {
            sampleCountObj = ZERO;
         } else {
            sampleRollupCount += sampleCountObj.intValue();
         }

         Vector<Object> row = new Vector<Object>(4);

         row.add(sampleCountObj);
         // Hex without padding, so 0x4005d0 rather than a fixed width.
         row.add("0x" + Long.toHexString(key.longValue()));
         row.add(entry.asmInstruction);
         row.add(nullString);

         dataVec.add(row);
      }

      if (sampleRollupCount != numSamples) {

         JOptionPane.showMessageDialog(null,
                 "Callstack disassembly internal error:\n" +
                 "Expected " + numSamples + " samples, but saw " + sampleRollupCount + " samples.\n" +
                 "Try viewer with --enhanced first.\n" +
                 "OR objdump failed to disassemble correctly, causing some bogus instruction bounds.\n" +
                 "Were any unusual opcodes present that might confuse objdump? (VT or Pacifica?).\n" +
                 "If so, consider the disassembly view a best-effort.  And if not, please file a bug.",
                 "Disassembly warning",
                  JOptionPane.ERROR_MESSAGE);
      }

      return dataVec;
   }

   /**
    * Read-only so the shared row vectors are changed only by this class.
    */
   private static class UneditableTableModel extends DefaultTableModel {

      public UneditableTableModel(Vector data, Vector columnNames) {
         super(data, columnNames);
      }

      @Override
      public boolean isCellEditable(int row, int col) {
         return false;
      }
   }

   /**
    * Searches down from the row after the selection, or from row 0 when nothing is selected, then
    * selects and scrolls to the first row with a positive count; with none below, the selection
    * stays. The size check guards the use of table row numbers as rowDataVec indexes.
    */
   private void nextHotSpot()
   {
      if (table.getRowCount() != rowDataVec.size()) {
         throw new AssertionError();
      }

      int selrow = table.getSelectedRow();

      for (int i = selrow + 1; i < rowDataVec.size(); i++) {
         Object countObj = rowDataVec.get(i).get(0);
         if (countObj instanceof Integer && ((Integer)countObj).intValue() > 0) {
            table.scrollRectToVisible(table.getCellRect(i, 0, false));
            table.setRowSelectionInterval(i,i);
            break;
         }
      }
   }

   /**
    * Searches upward from the row above the selection; with nothing selected the start is -2, so
    * nothing happens.
    */
   private void prevHotSpot()
   {
      if (table.getRowCount() != rowDataVec.size()) {
         throw new AssertionError();
      }

      int selrow = table.getSelectedRow();

      for (int i = selrow - 1; i >= 0; i--) {
         Object countObj = rowDataVec.get(i).get(0);
         if (countObj instanceof Integer && ((Integer)countObj).intValue() > 0) {
            table.scrollRectToVisible(table.getCellRect(i, 0, false));
            table.setRowSelectionInterval(i,i);
            break;
         }
      }
   }

   public void show(boolean hiDpi)
   {
      String title = parentTitle + ":" + func.name;
      int colCount = hasSource ? 4 : 3;

      // Returns with a message instead of opening an empty window.
      if (rowDataVec.size() == 0) {
         JOptionPane.showMessageDialog(null, "No samples found in " + func.name);
         return;
      }

      table = new JTable(new UneditableTableModel(rowDataVec,
                               hasSource ? colNamesWithSrcVec : colNamesNoSrcVec));
      table.setFont(new Font("Monospaced", Font.PLAIN, 12));
      table.setShowHorizontalLines(false);

      int i;
      for (i = 0; i < colCount; i++) {
         // The renderer is shared, so the highlight and alignment rules apply to every column.
         table.getColumnModel().getColumn(i).setCellRenderer(coloredRenderer);
      }

      table.getColumnModel().getColumn(0).setMinWidth(90);
      table.getColumnModel().getColumn(0).setMaxWidth(140);

      //address column
      if (!hiDpi) {
         table.getColumnModel().getColumn(1).setMinWidth(90);
         table.getColumnModel().getColumn(1).setMaxWidth(120);
      } else {
         table.getColumnModel().getColumn(1).setMinWidth(150);
         table.getColumnModel().getColumn(1).setMaxWidth(180);
      }

      //assembly column
      table.getColumnModel().getColumn(2).setMinWidth(100);

      if (hasSource) {
         table.getColumnModel().getColumn(3).setMinWidth(50);
      }

      JFrame frame = new JFrame(title);
      // Closing this view releases only its own window.
      frame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

      KeyListener keyListener = new KeyListener() {
         public void keyPressed(KeyEvent e) {
         }

         public void keyReleased(KeyEvent e) {
         }

         // Acts only on typed characters, matching N, P and S in either case.
         public void keyTyped(KeyEvent e) {
            char c = e.getKeyChar();

            if (c == 'n' || c == 'N') {
               nextHotSpot();
            } else if (c == 'p' || c == 'P') {
               prevHotSpot();
            } else if (c == 's' || c == 'S') {
               File outputFile = CallStackUtil.getOutputFileWithUI("Output file for disassembly view", null);
               // A null file ends the save with nothing written.
               if (outputFile == null) {
                  return;
               }

               try {
                  // Creates or overwrites the chosen file; failure to open it lands in the catch
                  // below.
                  PrintStream out = new PrintStream(new FileOutputStream(outputFile));

                  if (isCaller) {
                     out.print("Caller ");
                  } else {
                     out.print("Self ");
                  }

                  out.println("samples for " + func.getName());
                  // The header has no line break, so the Source label or an empty println finishes
                  // the line.
                  out.format(headerFormatStr, "Samples", "Pct", "Address", "Assembly");
                  if (hasSource) {
                      out.println("Source");
                  } else {
                      out.println("");
                  }

                  for (int i = 0; i < rowDataVec.size(); i++) {
                     Vector row = rowDataVec.get(i);

                     //source-only rows carry no sample count
                     if (!(row.get(0) instanceof Integer)) {
                        // Source rows get blank padding to the Source column's position and then
                        // the source text.
                        out.format(headerFormatStr, "", "", "", "");
                        out.println(row.get(3));
                        continue;
                     }

                     // The percent column is count times 100 over numSamples, so 6 of 200 prints
                     // as "  3".
                     out.format(formatStr, row.get(0), ((Integer)row.get(0)).intValue() * 100.0 / numSamples, row.get(1), row.get(2));
                     if (hasSource) {
                         out.println(row.get(3));
                     } else {
                         out.println("");
                     }
                  }

                  out.close();
               } catch (IOException ex) {
                  System.err.println("Could not dump to file: " + ex.toString());
               }


            }
         }
      };

      // The keys act only while the table has keyboard focus.
      table.addKeyListener(keyListener);

      Box vbox = Box.createVerticalBox();

      vbox.add(Box.createVerticalStrut(10));

      if (isCaller) {
         vbox.add(new JLabel(" Caller samples for function " + func.name));
      } else {
         vbox.add(new JLabel(" Self samples for function " + func.name));
      }

      vbox.add(new JLabel(" Use S to Save, N and P keys to scroll through insns w/nonzero sample counts."));
      vbox.add(Box.createVerticalStrut(10));

      JScrollPane scrollpane = new JScrollPane(table);

      frame.getContentPane().add(vbox, BorderLayout.NORTH);
      frame.getContentPane().add(scrollpane, BorderLayout.CENTER);

      // Wider when the extra source column is shown.
      if (!hasSource) {
         frame.setSize(700, 700);
      } else {
         frame.setSize(900, 700);
      }
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
   }



}
