/*
 * Builds the grouped view of top-level signs, the rows with parent 0 in the signs table. One
 * SignContainer per ContainerType is created first, each sign row is then filed into one of them,
 * and containers left empty are dropped at the end. Adventure and track signs are merged by id, so
 * each adventure or track appears once with a count of its signs, and its name is read from the
 * main database. Signs with neither id collapse into one entry in the Alone container. Both
 * databases are closed before the constructor returns.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.AdventuresTable;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.SignContainer.ContainerType;

import android.database.Cursor;

import java.util.ArrayList;

public class SignContainerList extends ArrayList<SignContainer> {

	
	// Groups the top-level signs by adventure, by track or as standalone signs
	public SignContainerList() {
		
		// Creating every type up front lets the loop fetch a container without null checks;
		// removeEmptyContainers prunes the unused ones afterwards.
		for (ContainerType containerType : ContainerType.values()) {
			SignContainer container = new SignContainer(containerType);
			super.add(container);
		}
		
		DatabaseWrapper poiDb = Databases.getPoiWritable();
		DatabaseWrapper mainDb = Databases.getMainWritable();
		String advNameColumn = AdventuresTable.getLocalizedNameColumn();
		ArrayList<Long> knownAdvIds = new ArrayList<Long>(); 
		ArrayList<Long> knownTrackIds = new ArrayList<Long>(); 
		
		String sql = "select * from signs where parent = 0";
		Cursor cu = poiDb.query(sql, null);
		while (cu.moveToNext()) {
			SignItem signItem = new SignItem();
			
			// A row with a positive adv_id is grouped by adventure even when it also has a track
			// id.
			long adventureId = cu.getLong(cu.getColumnIndex("adv_id"));
			if (adventureId > 0) {
				
				boolean exists = false;
				for (Long id : knownAdvIds) {
					if (id == adventureId) exists = true;
				}
				// A repeat id only bumps the count of the item made for the first row, so visible
				// and selected come from that first row. Example: three rows with adv_id 5 give
				// one item with count 3.
				if (exists) {
					SignItem sign = 
						getContainer(ContainerType.Adventure).findItemById(adventureId);
					sign.incrementCount();
					continue;
				}
				knownAdvIds.add(adventureId);
				
				signItem.setId(adventureId);
				signItem.setVisible(cu.getInt(cu.getColumnIndex("visible")) != 0);
				signItem.setSelected(cu.getInt(cu.getColumnIndex("selected")) != 0);
				signItem.setContainerType(ContainerType.Adventure);
				// The name column is the localized one chosen by AdventuresTable; an adventure
				// missing from the main database gets an empty name.
				signItem.setName(lookupColumn(mainDb, "adventures", advNameColumn, "tn_id", adventureId));
			} else {
				long trackId = cu.getLong(cu.getColumnIndex("track_id"));
				if (trackId > 0) {
					
					boolean exists = false;
					for (Long id : knownTrackIds) {
						if (id == trackId) exists = true;
					}
					if (exists) {
						getContainer(ContainerType.Track).findItemById(trackId).incrementCount();
						continue;
					}
					knownTrackIds.add(trackId);
					
					signItem.setId(trackId);
					signItem.setVisible(cu.getInt(cu.getColumnIndex("visible")) != 0);
					signItem.setSelected(cu.getInt(cu.getColumnIndex("selected")) != 0);
					signItem.setContainerType(ContainerType.Track);
					signItem.setName(lookupColumn(mainDb, "tracks", "name", "_id", trackId));
				}
			}
			SignContainer parentContainer = getContainer(signItem.getContainerType());
			if (signItem.getContainerType() != ContainerType.Alone) {
				parentContainer.addItem(signItem);
			} else {
				// all standalone signs share one entry that counts them
				if (parentContainer.getItemCount() == 0) {
					// The first standalone row becomes the shared entry, with fixed visible and
					// unselected state and a localized label instead of its row values.
					signItem.setVisible(true);
					signItem.setSelected(false);
					signItem.setName(AppBase.getContext().getString(R.string.signs_type_alone_text));
					parentContainer.addItem(signItem);
				} else {
					getContainer(ContainerType.Alone).getItem(0).incrementCount();
				}
			}
		}
		cu.close();
		poiDb.close();
		mainDb.close();
		removeEmptyContainers();
	}
	
	/**
	 * Returns the first column of the first matching row, or an empty string when no row matches.
	 */
	private String lookupColumn(DatabaseWrapper mainDb, String tableName, String columnName, String tnColumn, long id) {
		String sql = "select " + columnName + " from " + tableName + " where " + tnColumn + " = " + id;
		Cursor cu = mainDb.query(sql, null);
		String name = ""; 
		if (cu.moveToFirst()) {
			name = cu.getString(0);
		}
		cu.close();
		return name;
	}
	
	
	/**
	 * The scan restarts after each removal because removing from an ArrayList inside a for-each
	 * loop over it would throw ConcurrentModificationException.
	 */
	private void removeEmptyContainers() {
		boolean again;
		do {
			again = false;
			for (SignContainer container : this) {
				if (container.getItemCount() == 0) {
					super.remove(container);
					again = true;
					break;
				}
			}
		} while (again);
	}
	
	
	/**
	 * Returns null when the type is absent, which after construction means that container had no
	 * items.
	 */
	public SignContainer getContainer(ContainerType containerType) {
		for (SignContainer container : this) {
			if (containerType == container.getType()) return container;
		}
		return null;
	}
	
}
