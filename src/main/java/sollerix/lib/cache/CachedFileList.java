/*
 * Holds cached files with at most one entry per lower-cased address. addIfAbsent scans the list
 * and returns null on a duplicate, and addUrl builds entries that keep the header.
 */
package sollerix.lib.cache;

import java.util.ArrayList;

public class CachedFileList extends ArrayList<CachedFile> {

    public CachedFile addIfAbsent(CachedFile obj) {

	for (CachedFile file : this) {
	    if (file.getLowerAddress().equals(obj.getLowerAddress()))
		return null;
	}

	super.add(obj);
	return obj;
    }

    public CachedFile addUrl(String url, String baseurl) {
	return addIfAbsent(new CachedFile(url, baseurl));
    }
    
}
