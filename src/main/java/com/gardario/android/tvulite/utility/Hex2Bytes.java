/*
 * Turns hex text into numbers: two digits give 0-255, e.g. "7f" is 7*16+15 = 127. convert(String)
 * fills one byte per pair, and getByte reads a pair from a Reader, or returns null at end of
 * input.
 */
package com.gardario.android.tvulite.utility;

import java.io.IOException;
import java.io.Reader;

public class Hex2Bytes
{
	protected static char[] getByte(Reader reader) throws IOException
	{
		int[] c = new int[2];
		c[0] = reader.read();
		c[1] = reader.read();

		if (c[0] < 0 || c[1] < 0)
			return null;

		return new char[]
		{ (char) c[0], (char) c[1] };
	}

	public static int convert(char[] hex)
	{
		return convert(hex[0]) * 16 + convert(hex[1]);
	}

	protected static int convert(char ch)
	{
		if (ch >= '0' && ch <= '9')
			return ch - '0';

		return Character.toUpperCase(ch) - 'A' + 10;
	}

	public static byte[] convert(String s)
	{
		// An odd length drops the last digit, so "abc" gives one byte.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) convert(s.substring(i * 2, i * 2 + 2).toCharArray());
		}

		return bytes;
	}
}
