/*
 * A checked exception type that adds only a fixed serialization version id.
 */
package com.gardario.android.tvulite.sprd;

public class SprdException extends Exception
{
	private static final long	serialVersionUID	= 7540892843438543417L;
}
