/*
 * Holds two ints read from and written as "first#second". Example: "3#7" gives 3 and 7. Empty text
 * or text without '#' leaves both 0, and a side that fails to parse becomes 0, so toString always
 * writes a parseable pair.
 */
package sollerix.lib.maps.data.adventures;

import android.text.TextUtils;

// ****************************************************************************
// IndexPair Class
// ****************************************************************************
public class IndexPair
{
	// *********************************************************************
	// Constructors
	// *********************************************************************
	public IndexPair()
	{

	}
	public IndexPair(String s)
	{
		if (TextUtils.isEmpty(s))
			return;

		// Splits at the first '#'; any later '#' stays in the second field and makes it parse to
		// 0.
		int idx = s.indexOf("#");
		if (idx < 0)
			return;

		first = parseField(s.substring(0, idx));
		second = parseField(s.substring(idx + 1));
	}

	private int parseField(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}

	// *********************************************************************
	// public
	// *********************************************************************
	public int first, second;

	@Override
	public String toString()
	{
		return first + "#" + second;
	}
}
