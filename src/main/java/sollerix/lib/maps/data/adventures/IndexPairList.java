/*
 * A list of IndexPair read from and written as comma-separated pairs, such as "1#2,3#4". Empty
 * input gives an empty list, and toString drops the trailing comma.
 */
package sollerix.lib.maps.data.adventures;

import android.text.TextUtils;

import java.util.ArrayList;

@SuppressWarnings("serial")
// ****************************************************************************
// IndexPairList Class
// ****************************************************************************
public class IndexPairList extends ArrayList<IndexPair>
{
	// Constructors
	public IndexPairList()
	{

	}

	public IndexPairList(String s)
	{
		if (TextUtils.isEmpty(s))
			return;

		String[] parts = s.split(",");
		// Each part becomes a pair even when malformed, in which case it becomes 0#0.
		for (String part : parts)
			super.add(new IndexPair(part));
	}

	@Override
	public String toString()
	{
		String s = "";
		for (IndexPair pair : this)
			s += pair.toString() + ",";
		if (s.length() > 0)
			s = s.substring(0, s.length() - 1);
		return s;
	}
}
