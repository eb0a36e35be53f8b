/*
 * Holds one disassembled instruction: its address, its assembly text and its source lines.
 * Equality and ordering look only at the address, which is compared as unsigned, so addresses with
 * the top bit set sort last.
 */
package com.vmware.vmcallstackview;

import java.util.ArrayList;

/*
 * One of these is needed for each pre-disassembled instruction.
 */

public class DisassemblyEntry implements Comparable {
	final long xip;  // For searching and sorting
	final String asmInstruction;
	final ArrayList<String> source;

	public DisassemblyEntry(long anXip, String anAsmInstruction, ArrayList<String> aSource)
	{
		xip = anXip;
		asmInstruction = anAsmInstruction;
		source = aSource;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DisassemblyEntry)) {
			return false;
		}

		return (xip == ((DisassemblyEntry)o).xip);
	}

	@Override
	public int compareTo(Object o)
	{
		return(CallStackUtil.compareLongUnsigned(xip, ((DisassemblyEntry)o).xip));
	}

}
