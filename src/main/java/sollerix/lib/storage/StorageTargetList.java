/*
 * Keeps only targets whose directory exists and passed the write test, ignoring any target whose
 * absolute path is already listed.
 */
package sollerix.lib.storage;

import java.util.ArrayList;

public class StorageTargetList extends ArrayList<StorageTarget> {
	public void addIfWritable(StorageTarget target) {
		if(!target.getDirectory().exists()) return;
		if(!target.isWritable()) return;

		for(StorageTarget st : this) {
			if(st.getDirectory().getAbsolutePath().equals(target.getDirectory().getAbsolutePath())) return;
		}
		super.add(target);
	}
}
