/*
 * Turns an iterator of keys into their decimal strings, sorted numerically, with duplicates kept.
 * Keys that are not integers count as 0. For example "10", "2", "x" and "01" become "0", "1", "2",
 * "10".
 */
package sollerix.lib.db.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class JsonKeys extends ArrayList<String> {
	public JsonKeys(Iterator<String> keys) {
		ArrayList<Integer> array = new ArrayList<Integer>();
		
		while(keys.hasNext()) {
			try {
				array.add(parseIntOrZero(keys.next()));
			} catch(Exception e) {
				
			}
		}
		
		Collections.sort(array, new IntegerComparator());
		
		Iterator<Integer> ikeys = array.iterator();
		while(ikeys.hasNext()) {
			super.add(Integer.toString(ikeys.next()));
		}
	}
	
	private int parseIntOrZero(String number) {
		try {
			return Integer.parseInt(number);
		} catch(Exception e) {
			return 0;
		}
	}
	
	private class IntegerComparator implements Comparator<Integer> {
	    public int compare(Integer a, Integer b) {
	        return a.compareTo(b);
	    }
	}
}
