/*
 * Keeps an ordered list of call-stack items, each pairing a function with an offset. The indexed
 * getters return an item's function, its offset or its absolute address. makeLinkedList copies the
 * item references into a new list.
 */
package com.vmware.vmcallstackview;

import java.util.ArrayList;
import java.util.LinkedList;

public class CallStack {
	private ArrayList<CallStackItem> stack;

	public CallStack()
	{
		stack = new ArrayList<CallStackItem>();
	}

	public CallStack(ArrayList<CallStackItem> stack)
	{
		this.stack = stack;
	}

	public void prepend(Function func, long offset)
	{
		// Existing items shift up one index, so the item prepended most recently sits at index 0.
		stack.add(0, new CallStackItem(func, offset));
	}

	public int size()
	{
		return stack.size();
	}

	public Function getItemFunc(int i)
	{
		return stack.get(i).getFunc();
	}

	public long getItemOffset(int i)
	{
		return stack.get(i).getOffset();
	}

	public long getItemAddr(int i)
	{
		CallStackItem csi = stack.get(i);
		Function func = csi.getFunc();
		return func.address + csi.getOffset();
	}

	public LinkedList<CallStackItem> makeLinkedList()
	{
		LinkedList<CallStackItem> list = new LinkedList<CallStackItem>();

		for (int i = 0; i < stack.size(); i++) {
			list.add(stack.get(i));
		}

		return list;
	}
}
