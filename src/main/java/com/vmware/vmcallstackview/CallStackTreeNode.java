package com.vmware.vmcallstackview;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

// A node in the tree of the call stack

public class CallStackTreeNode implements TreeNode, Comparable {
	protected final CallStackTreeNode parent;	// Null if this is the root node
	protected ArrayList<CallStackTreeNode> children = null;
	protected final Function function;				// 1:1 relation with this node

	// These are all based on the samples that are shown in the tree:
	protected int viewSelfCount;	// Count of samples with leaf at this func
	protected int viewTotalCount;	// Count of all samples with this func in the stack

	private HashMap<Long, Integer> xipCountMap = null;

	// Registers the new node as a child of its parent, if any.
	public CallStackTreeNode(Function aFunction, CallStackTreeNode aParent)
	{
		parent = aParent;
		// Only a root may lack a function. merge asserts that both nodes have one.
		if (aFunction == null && aParent != null)
			throw new AssertionError();
		function = aFunction;
		if (aParent == null)
			return;
		// children stays null until the first child is added. isLeaf and the other TreeNode
		// methods treat null as having no children.
		if (aParent.children == null)
			aParent.children = new ArrayList<CallStackTreeNode>();
		aParent.children.add(this);
	}

	@Override
	public Enumeration<CallStackTreeNode> children()
	{
		if (children == null)
			return Collections.enumeration(Collections.<CallStackTreeNode>emptyList());
		return Collections.enumeration(children);
	}

	@Override
	public boolean getAllowsChildren()
	{
		return true;
	}

	@Override
	public CallStackTreeNode getChildAt(int childIndex)
	{
		// A leaf has no list, so every index is out of range.
		if (children == null)
			throw new IndexOutOfBoundsException();
		return children.get(childIndex);
	}

	@Override
	public int getChildCount()
	{
		if (children == null)
			return 0;
		return children.size();
	}

	@Override
	public int getIndex(TreeNode node)
	{
		if (children == null)
			return -1;
		return children.indexOf(node);
	}

	@Override
	public CallStackTreeNode getParent()
	{
		return parent;
	}

	@Override
	public boolean isLeaf()
	{
		return children == null;
	}

	public int compareByCount(CallStackTreeNode other)
	{
		// Sort so highest hit totals (function + kids) are first
		return -(getViewTotalCount() - other.getViewTotalCount());
	}

	@Override
	public int compareTo(Object o)
	{
		return compareByCount((CallStackTreeNode)o);
	}

	public Function getFunction() {
		return function;
	}

	public int getViewTotalCount()
	{
		return viewTotalCount;
	}

	public int getViewSelfCount()
	{
		return viewSelfCount;
	}

	/**
	 * True once any per-instruction count was recorded, either directly or through merge.
	 */
	public boolean hasIGC() { return xipCountMap != null; }

	public void incSelfCount(int count)
	{
		viewSelfCount += count;
	}

	public void incTotalCount(int count)
	{
		viewTotalCount += count;
	}

	public void incInstructionGrainedCount(int count, long xip)
	{
		if (xipCountMap == null)
			xipCountMap = new HashMap<Long, Integer>();
		// Counts are kept per instruction address, and repeated addresses accumulate.
		final Long key = xip;
		Integer val = xipCountMap.get(key);
		val = val == null ? count : val.intValue() + count;
		xipCountMap.put(key, val);
	}

	public HashMap<Long, Integer> getXipCountMap() { return xipCountMap; }

	private static Comparator<CallStackTreeNode> compareByCount = new Comparator<CallStackTreeNode>() {
		@Override
		public int compare(CallStackTreeNode node1, CallStackTreeNode node2)
		{
			return node1.compareByCount(node2);
		}
    };

	public void sort()
	{
		if (getChildCount() == 0)
			return;

		// Orders children by descending total and recurses. printTree's bar drawing relies on this
		// order.
		Collections.sort(children, compareByCount);

		for (CallStackTreeNode tsn : children)
			tsn.sort();
	}

	@Override
	public String toString() {
		// Non-root nodes always have a function. The root subclass returns its title instead.
		return (function.getName());
	}

	// For sorting by function at time of merge
	protected static Comparator<CallStackTreeNode> nodeComparatorByFunction = new Comparator<CallStackTreeNode>() {
		@Override
		public int compare(CallStackTreeNode node1, CallStackTreeNode node2)
		{
			// Reference equality comes first, so two null functions compare equal. A null function
			// sorts before any other.
			if (node1.function == node2.function)
				return 0;
			if (node1.function == null)
				return -1;
			if (node2.function == null)
				return 1;
			return node1.function.compareTo(node2.function);
		}
	};

	// Transfer contents of oldNode to this (recursively for the children).
	public void merge(CallStackTreeNode oldNode)
	{
		ArrayList<CallStackTreeNode> allKids;
		CallStackTreeNode target, source;

		if (function == null || oldNode.function == null) {
			throw new AssertionError();
		}

		// oldNode is only read. Its nodes are never moved into this tree, so oldNode stays usable
		// afterwards.
		viewSelfCount += oldNode.viewSelfCount;
		viewTotalCount += oldNode.viewTotalCount;

		if (oldNode.xipCountMap != null) {
			if (xipCountMap == null)
				xipCountMap = new HashMap<Long, Integer>();
			for (Map.Entry<Long, Integer> me : oldNode.xipCountMap.entrySet()) {
				Long key = me.getKey();
				Integer val = me.getValue();
				if (key == null || val == null || !oldNode.xipCountMap.containsKey(key) ||
						oldNode.xipCountMap.get(key) != val) {
					throw new AssertionError();
				}
				if (xipCountMap.containsKey(key)) {
					Integer oldVal = xipCountMap.get(key);
					xipCountMap.put(key, oldVal.intValue() + val.intValue());
				} else {
					xipCountMap.put(key, val);
				}
			}
		}

	    // Nothing to do if other kid had no kids
		if (oldNode.children == null)
			return;

		/*
		 * The kids of 'this' and of 'oldNode' are combined and sorted by
		 * function, so kids with the same function become adjacent.
		 * Each kid of oldNode is then merged into the matching kid of
		 * 'this', or into a newly created kid of 'this' if there is none.
		 */

		allKids = new ArrayList<CallStackTreeNode>();

		// NB: children may be null if this is a leaf node
		if (children != null)
			allKids.addAll(children);
		allKids.addAll(oldNode.children);

		// After sorting, matching kids are found by reference equality of their Function objects.
		// Two kids pair up only when they share one Function object, with at most one kid from
		// each side.
		Collections.sort(allKids, nodeComparatorByFunction);

		for (int i = 0; i < allKids.size(); i++) {
			// This is basically a double pointer loop, using element n
			// and element n+1.

			CallStackTreeNode firstKid = allKids.get(i);
			CallStackTreeNode secondKid;

			source = target = null;
			// The last kid has no partner. If it came from oldNode, it gets a new copy under this
			// node.
			if (i == allKids.size() - 1) {
				// Solitary kid
				secondKid = null;

				if (firstKid.parent == oldNode)
					source = firstKid;
			} else {
				secondKid = allKids.get(i + 1);

				if (secondKid.function == firstKid.function) {
					// Both kids have same function
					if (firstKid.parent == this && secondKid.parent == oldNode) {
						target = firstKid;
						source = secondKid;
					} else if (firstKid.parent == oldNode && secondKid.parent == this) {
						target = secondKid;
						source = firstKid;
					}
				} else {
					// Not same function on adjacent kids
					if (firstKid.parent == oldNode) {
						// A kid from oldNode whose neighbour has a different function has no match
						// in this node, so it is copied.
						source = firstKid;
					} else if (firstKid.parent == this) {
						// Leave it alone.
					}
				}
			}

			if (source != null) {
				// Target is null if 'this' has no kid with that function
				if (target != null) {
					// Will be in both this and oldNode
					i++; // Skip one to next firstKid
				} else {
					// The constructor appends the new node to children. allKids is a separate
					// list, so the loop is not disturbed.
					target = new CallStackTreeNode(source.function, this);
				}

				target.merge(source);
			}
		}
	}

	public TreePath getPath()
	{
		// Builds the path from the root down to this node, in the order JTree expects.
		LinkedList<CallStackTreeNode> ll = new LinkedList<CallStackTreeNode>();
		CallStackTreeNode tsn = this;
		while (tsn != null) {
			ll.addFirst(tsn);
			tsn = tsn.parent;
		}
		return new TreePath(ll.toArray());
	}

	public String getNodeText(double thresh, int totalCount, boolean percentFormat, DecimalFormat df, boolean displayZeroPercent) {
		// For example, 25 of 200 samples gives 12.50. A zero total yields 0 instead of dividing by
		// zero.
		double nodePercent = (totalCount == 0) ? 0 : (viewTotalCount * 100.0 / totalCount);
		// Returns null only when the node is below the threshold and displayZeroPercent is false.
		if (nodePercent < thresh && !displayZeroPercent) {
			return (null);
		} else {
			String funcName = toString();

			if (percentFormat) {
				double selfPercent = (totalCount == 0) ? 0 : (viewSelfCount * 100.0 / totalCount);
				return ("[" + df.format(nodePercent) + "] " + funcName + " [" + df.format(selfPercent) + "]");
			} else {
				return ("[" + viewTotalCount + "] " + funcName + " [" + viewSelfCount + "]");
			}
		}
	}

	public void printTree(double thresh, int totalCount, boolean percentFormat, int maxDepth, String spaces, DecimalFormat df,
			PrintStream fd) throws IOException
	{
		// maxDepth counts down per level. A value of 0 prints this node but none of its children.
		if (maxDepth < 0) {
			return;
		}
		String nodeText = getNodeText(thresh, totalCount, percentFormat, df, false);
		if (nodeText == null) {
			return;
		}

		if (!spaces.equals("")) {
			// The last character of the indent, a bar or a blank, is replaced by the arrow. For
			// example, "  |" prints as "  -> ".
			fd.print(spaces.substring(0, spaces.length() - 1));
			fd.print("-> ");
		}
		fd.println(nodeText);
		for (int i = 0; i < getChildCount(); i++) {
			CallStackTreeNode ksn = getChildAt(i);

			CallStackTreeNode kstn = null;
			if (i < getChildCount() - 1) {
				kstn = getChildAt(i + 1);
			}

			// The bar continues only if the next sibling will be printed. This test matches
			// getNodeText's threshold: with thresh 0.2 and 5000 samples, the cut-off is 10. The
			// check assumes children were sorted by descending total.
			if ((kstn == null) || (kstn.getViewTotalCount() < thresh * totalCount / 100.0)) {
				// next kid is below the threshold (or we're looking at the last one)
				ksn.printTree(thresh, totalCount, percentFormat, maxDepth - 1, spaces + "   ", df, fd);
			} else {
				ksn.printTree(thresh, totalCount, percentFormat, maxDepth - 1, spaces + "  |", df, fd);
			}
		}
	}

	// A special root node that shows a title of its own instead of a function name.
	private static class CallStackTreeRootNode extends CallStackTreeNode
	{
		private final String title;

		/**
		 * The root's function may be null, since toString is overridden to return the title.
		 */
		public CallStackTreeRootNode(String aTitle, Function aFunction)
		{
			super(aFunction, null);
			title = aTitle;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	public static CallStackTreeNode makeNewRootNode(String aTitle, Function aFunction)
	{
		return new CallStackTreeRootNode(aTitle, aFunction);
	}
}
