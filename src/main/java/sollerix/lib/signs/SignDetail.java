/*
 * Holds one row of the sign_items table: a direction, national and English names, a comment, an
 * icon number, a paths string and a sort position belonging to a sign. It is filled from a query
 * cursor or through setters and written back by insertOrUpdate, which inserts while the id is 0
 * and updates by id afterwards. save wraps that call with its own database handle from Databases
 * and closes it.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.Sign.Direction;

import android.content.ContentValues;
import android.database.Cursor;

public class SignDetail {

	/**
	 * Zero until the row is first inserted; insertOrUpdate then stores the new row id here, so
	 * later saves update instead of inserting again.
	 */
	private long id;
	private long signId;
	/**
	 * insertOrUpdate calls getCode on this, so saving needs a direction from the Direction
	 * constructor or from a cursor.
	 */
	private Direction direction;
	private String nameNat = "";
	private String nameEn = "";
	private String comment = "";
	private int icon;
	private String paths = "";
	private boolean changed;
	private int sortPos;
	
	
	public SignDetail() {
	}
	
	
	public SignDetail(Direction direction) {
		this.direction = direction;
	}
	
	
	public SignDetail(Cursor cu) {
		readFromCursor(cu);
	}
	
	
	public String getComment() {
		return comment;
	}
	
	
	public Direction getDirection() {
		return direction;
	}
	
	
	public long save() {
		DatabaseWrapper table = Databases.getPoiReadable();
		insertOrUpdate(table);
		table.close();
		return id;
	}
	
	
	/**
	 * Returns the row id: the value from insert for a new row, else the existing id.
	 */
	public long insertOrUpdate(DatabaseWrapper table) {
		ContentValues values = new ContentValues();
		values.put("sign_id", signId);
		values.put("direction", direction.getCode());
		values.put("name_nat", nameNat);
		values.put("name_en", nameEn);
		values.put("comment", comment);
		values.put("icon", icon);
		values.put("paths", paths);
		values.put("sort_pos", sortPos);
		if (id == 0) {
			id = table.insert("sign_items", null, values);
		} else {
			table.update("sign_items", values, "_id=" + id, null);
		}
		return id;
	}

	
	public int getIcon() {
		return icon;
	}


	public long getId() {
		return id;
	}


	public String getNameNat() {
		return nameNat;
	}


	public String getNameEn() {
		return nameEn;
	}


	public String getPaths() {
		return paths;
	}


	public int getSortPos() {
		return sortPos;
	}


	/**
	 * Does nothing on a null cursor; otherwise reads the cursor's current row, so the caller
	 * positions it first, and expects the query to include every column read here.
	 */
	public void readFromCursor(Cursor cu) {
		if (cu == null) return;
		id = cu.getLong(cu.getColumnIndex("_id"));
		signId = cu.getLong(cu.getColumnIndex("sign_id"));
		direction = Direction.fromCode(cu.getInt(cu.getColumnIndex("direction")));
		nameNat = cu.getString(cu.getColumnIndex("name_nat"));
		nameEn = cu.getString(cu.getColumnIndex("name_en"));
		comment = cu.getString(cu.getColumnIndex("comment"));
		icon = cu.getInt(cu.getColumnIndex("icon"));
		paths = cu.getString(cu.getColumnIndex("paths"));
		sortPos = cu.getInt(cu.getColumnIndex("sort_pos"));
	}

	
	public void setComment(String comment) {
		this.comment = comment;
	}

	
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	
	
	public void setIcon(int icon) {
		this.icon = icon;
	}
	
	
	public void setNameNat(String nameNat) {
		this.nameNat = nameNat;
	}
	
	
	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}
	
	
	public void setSignId(long signId) {
		this.signId = signId;
	}


	public void setPaths(String paths) {
		this.paths = paths;
	}


	public void setSortPos(int sortPos) {
		this.sortPos = sortPos;
	}
	
}
