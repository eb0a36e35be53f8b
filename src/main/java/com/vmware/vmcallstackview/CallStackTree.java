/*
 * Shows a tree of CallStackTreeNode objects in Swing, labelling each row through getNodeText with
 * this tree's threshold, total sample count and percent-or-count setting. Its renderer drops all
 * icons and paints yellow any row whose name matches the set pattern. A right mouse press opens
 * the given popup menu.
 */
package com.vmware.vmcallstackview;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CallStackTree extends JTree {

	private double thresh = 0.2;	// Percentage threshold below which to ignore items
	private int totalCount = 0;		// Total number of samples
	private boolean percentFormat = true;
	/**
	 * Gives two decimal places, so 7.5 shows as 7.50.
	 */
	private DecimalFormat df = new DecimalFormat("0.00");
	private CallStackTreeNode rootNode = null;

	public void setRootNode(CallStackTreeNode aRootNode) {
		rootNode = aRootNode;
	}

	public CallStackTreeNode getRootNode() {
		return rootNode;
	}

	public void setPercentFormat(boolean aPercentFormat) {
		percentFormat = aPercentFormat;
	}

	private static class CallStackTreeCellRenderer extends DefaultTreeCellRenderer
	{
		private Pattern pattern = null;

		public CallStackTreeCellRenderer()
		{
			super();

			setIcon(null);
			setOpenIcon(null);
			setClosedIcon(null);
			setLeafIcon(null);
			setDisabledIcon(null);
		}

		public void setPattern(Pattern aPattern)
		{
			pattern = aPattern;
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

			CallStackTreeNode node = (CallStackTreeNode)value;
			// One renderer instance draws every row, so the background must be reset on no match,
			// or a yellow row would color the rows after it. find matches anywhere in the name,
			// not in the counts.
			if (pattern != null && pattern.matcher(node.toString()).find())
				setBackgroundNonSelectionColor(Color.YELLOW);
			else
				setBackgroundNonSelectionColor(null);

			return this;
		}
	}

	public CallStackTree(CallStackTreeNode rootNode, final JPopupMenu treePopupMenu, double thresh, int totalCount, boolean percentFormat)
	{
		super(rootNode);

		this.thresh = thresh;
		this.totalCount = totalCount;
		this.percentFormat = percentFormat;
		this.rootNode = rootNode;

		setCellRenderer(new CallStackTreeCellRenderer());
		setShowsRootHandles(true);

		// Show the right-mouse popup menu if right was clicked
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
					treePopupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});

	}

	@Override
	public String convertValueToText(Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		CallStackTreeNode csn = (CallStackTreeNode)value;
		// With the last argument true the text is never null, so rows under the threshold still
		// appear here, unlike in printTree.
		return csn.getNodeText(thresh, totalCount, percentFormat, df, true);
	}

	public void collapseAll()
	{
		// Skip row 0, which is always the root node
		for (int i = 1; i < this.getRowCount(); i++) {
			// getRowCount is read again on each pass because collapsing a row removes its
			// descendants' rows. Row 0 stays open, so the top-level children remain visible.
			collapseRow(i);
		}
	}

	public void expandAll()
	{
		// Expanding row i adds rows after it, and the growing getRowCount lets the loop reach
		// them, so every level ends up expanded.
		for (int i = 0; i < this.getRowCount(); i++) {
			expandRow(i);
		}
	}

	/**
	 * The cast holds only while the renderer installed by the constructor is in place; passing
	 * null clears all highlighting.
	 */
	public void setPattern(Pattern aPattern) {
		((CallStackTreeCellRenderer)getCellRenderer()).setPattern(aPattern);
	}

}
