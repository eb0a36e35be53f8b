/*
 * Immutable pairing of a function with an offset; getAddr adds the offset to the function's
 * address.
 */
package com.vmware.vmcallstackview;

public class CallStackItem {

	private final Function func;
	private final long offset;

	public CallStackItem(Function func, long offset)
	{
		this.func = func;
		this.offset = offset;
	}

	Function getFunc() {
		return func;
	}

	long getOffset() {
		return offset;
	}

	long getAddr() {
		return func.address + offset;
	}
}
