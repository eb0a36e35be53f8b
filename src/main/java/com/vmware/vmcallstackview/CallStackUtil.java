package com.vmware.vmcallstackview;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class CallStackUtil {

	/**
	 * Returns -1 for a non-hex character, which lets the caller reject the input.
	 */
	private static int hexDigitVal(char hexDigit)
	{
		if ((hexDigit >= '0') && (hexDigit <= '9')) {
			return (hexDigit - '0');
		}
		if ((hexDigit >= 'a') && (hexDigit <= 'f')) {
			return (hexDigit - 'a' + 10);
		}
		if ((hexDigit >= 'A') && (hexDigit <= 'F')) {
			return (hexDigit - 'A' + 10);
		}
		return (-1);
	}

	private static boolean isHexDigitVal(char hexDigit)
	{
		if (((hexDigit >= '0') && (hexDigit <= '9'))
				|| ((hexDigit >= 'a') && (hexDigit <= 'f'))
				|| ((hexDigit >= 'A') && (hexDigit <= 'F'))) {
			return (true);
		}
		return (false);
	}

	/*
	 * longFromHexString:
	 *      takes in an address in the form of
	 *      0xZZZZ, 0355, ' 0xZZZZZ', etc..
	 *      Returns the value as a long; throws NumberFormatException on error.
	 */
	public static long longFromHexString(String inputStr) throws NumberFormatException
	{
		String str;
		int len, beginNum, allowedLen;
		long value = 0;

		len = inputStr.length();
		// Sixteen hex digits fill 64 bits. Each leading space and the "0x" prefix raise the limit
		// by its own length, so the digits themselves stay capped at 16.
		allowedLen = 16;
		str = inputStr;

		// strip off the whitespace
		beginNum = 0;
		// Only space characters are stripped, and only leading ones. Tabs and trailing spaces fail
		// later as non-digits.
		while (beginNum < len) {
			if (str.charAt(beginNum) == ' ') {
				allowedLen++;
				beginNum++;
			} else {
				break;
			}
		}

		// strip off a leading 0X and allow 2 extra spaces if it exists
		if ((beginNum < len) && (str.charAt(beginNum) == '0')
				&& (((beginNum + 1) < len)
						&& ((str.charAt(beginNum + 1) == 'x')
								|| (str.charAt(beginNum + 1) == 'X')))) {
			// The prefix is taken only when 'x' follows the zero, so a lone "0" is read as a
			// digit.
			allowedLen += 2;
			beginNum += 2;
		}

		if (len > allowedLen) {
			System.err.println("len " + len + " too long for \"" + inputStr + "\"");
			throw new NumberFormatException(inputStr);
		}

		if (beginNum == len) {
			System.err.println("Nothing left in hex str after leading whitespace and/or 0x stripped in \""
					+ inputStr + "\"");
		}

		for (int i = beginNum; i < len; i++) {
			int digitVal = hexDigitVal(str.charAt(i));
			if (digitVal < 0) {
				System.err.println("digit \"" + str.charAt(i) + "\" negative w/in \"" + inputStr + "\"");
				throw new NumberFormatException(inputStr);
			}

			// Digits are shifted in 4 bits at a time; for example, "0x1f" goes 0x1, then 0x1f =
			// 31. Sixteen digits can set the top bit and give a negative long, so compare results
			// with compareLongUnsigned.
			value = ((value << 4) | digitVal);
		}
		return (value);
	}

	/*
	 * isHexString:
	 *      returns true if the string is a valid hex string,
	 *      and false otherwise.
	 *
	 *      takes in an address in the form of
	 *      0xZZZZ, 0355, ' 0xZZZZZ', etc..
	 */
	public static boolean isHexString(String inputStr)
	{
		String str;
		int len, beginNum, allowedLen;

		len = inputStr.length();
		allowedLen = 16;
		str = inputStr;

		// strip off the whitespace
		beginNum = 0;
		while (beginNum < len) {
			if (str.charAt(beginNum) == ' ') {
				allowedLen++;
				beginNum++;
			} else {
				break;
			}
		}

		// strip off a leading 0X and allow 2 extra spaces if it exists
		if ((beginNum < len) && (str.charAt(beginNum) == '0')
				&& (((beginNum + 1) < len)
						&& ((str.charAt(beginNum + 1) == 'x')
								|| (str.charAt(beginNum + 1) == 'X')))) {
			allowedLen += 2;
			beginNum += 2;
		}

		if (len > allowedLen) {
			return (false);
		}

		// Unlike longFromHexString, this rejects input with no digits after the spaces and 0x.
		if (beginNum == len) {
			return (false);
		}

		for (int i = beginNum; i < len; i++) {
			if (!isHexDigitVal(str.charAt(i))) {
				return false;
			}
		}
		return (true);
	}

	// Unsigned comparison of longs
	public static int compareLongUnsigned(long l1, long l2)
	{
		// Orders values as unsigned 64-bit numbers, so negatives rank above every non-negative
		// value. For example, -1 (all bits set) is greater than 5. Past the sign checks both signs
		// match, so l1 - l2 cannot overflow.
		if (l1 == l2) {
			return (0);
		}
		if ((l1 < 0) && !(l2 < 0)) {
			// l1 is huge unsigned
			return (1);
		}
		if (!(l1 < 0) && (l2 < 0)) {
			// l2 is huge unsigned
			return (-1);
		}

		// If the signs are the same, simple comparison works.
		// If the signs are different and l1 < l2, then l1 > l2 when unsigned.
		// If the signs are different and l1 > l2, then l1 < l2 when unsigned.

		// So we can lazily just note that if l1 is less than l2,
		// and we know that the signs are not different (from conditions above),
		// then l1 is less then l2.
		if ((l1 - l2) < 0) {
			return (-1);
		}
		return (1);
	}


	public static int[] stringToIntArray(String inStr)
	{
		if (inStr == null) {
			return (null);
		}

		// Each comma, space or tab is a separate split point. "1, 2" yields an empty token, which
		// fails to parse and turns the whole result into "all".
		String[] strs = inStr.split("[, \t]");
		int[] result = new int[strs.length];

		for (int i = 0; i < strs.length; i++) {
			// A null result means "all", and any "all" token wins over the numbers already read.
			if (strs[i].compareToIgnoreCase("all") == 0) {
				return (null);
			}
			try {
				// allow proc1(#)
				int parenTerm = strs[i].indexOf('(');

				if (parenTerm == -1) {
					result[i] = Integer.parseInt(strs[i]);
				} else {
					// For example, "3(cpu)" yields 3.
					result[i] = Integer.parseInt(strs[i].substring(0, parenTerm));
				}
			} catch (NumberFormatException e) {
				System.out.println("Error in format:" + strs[i] + ". Defaulting to all");
				return (null);
			}
		}

		return (result);
	}

	//NULL array defaults to true
	public static boolean arrayContainsElem(int[] array, int test)
	{
		// A null array means no filter, so every value matches.
		if (array == null) {
			return (true);
		}

		for (int i = 0; i < array.length; i++) {
			if (array[i] == test) {
				return (true);
			}
		}

		return (false);
	}

	/**
	 * Returns null if the user cancels the dialog.
	 */
	public static File getOutputFileWithUI(String dialogTitle, Component parent)
	{
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(dialogTitle);
		int returnVal = fc.showSaveDialog(parent);

		if (returnVal== JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();

			if ((file == null) || file.isDirectory()) {
				file = new File(fc.getName());
				System.out.println("File does not exist, creating a new file: " + file.getName());

				if (file == null) {
					System.err.println("Could not create output file" + fc.getName());
					return null;
				}
			}
			return (file);
		} else {
			return (null);
		}
	}


}
