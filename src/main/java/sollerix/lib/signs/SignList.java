/*
 * Loads top-level signs, the rows with parent = 0, filtered by project or by container, and offers
 * lookups by sign id and by direction. Each static loader opens a database wrapper, builds one
 * Sign per cursor row, then closes both cursor and wrapper. loadChildren instead works with a
 * wrapper owned by the caller and leaves it open.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.database.Cursor;

import java.util.ArrayList;

public class SignList extends ArrayList<Sign> {
    /**
     * Passing 0 makes loadByProject skip the project filter, so every top-level sign is returned.
     */
    public static SignList loadAll() {
        return SignList.loadByProject(0L);
    }

    public static SignList loadByProject(long id) {
        SignList result = new SignList();
        DatabaseWrapper dbw = Databases.getPoiWritable();
        // With no database the result is an empty list, not null.
        if (dbw == null) {
            return result;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select * from signs where parent = 0");
        // Any id of 0 or below means no project filter.
        if (id > 0) {
            sqlBuilder.append(" and project_id = ");
            sqlBuilder.append(id);
        }
        String sql = sqlBuilder.toString();
        Cursor cursor = dbw.query(sql, null);
        while (cursor.moveToNext()) {
            result.add(new Sign(cursor));
        }
        cursor.close();
        dbw.close();
        return result;
    }

    public static SignList loadByContainer(SignContainer.ContainerType containerType, long containerId) {
        SignList result = new SignList();
        StringBuilder sqlBuilder = new StringBuilder();
        if (containerType == SignContainer.ContainerType.Adventure) {
            sqlBuilder.append("select * from signs where parent = 0 and adv_id = ");
            sqlBuilder.append(containerId);
        } else if (containerType == SignContainer.ContainerType.Track) {
            sqlBuilder.append("select * from signs where parent = 0 and track_id = ");
            sqlBuilder.append(containerId);
        } else {
            sqlBuilder.append("select * from signs where parent = 0 and ");
            sqlBuilder.append("adv_id = 0 and track_id = 0");
        }
        String sql = sqlBuilder.toString();
        DatabaseWrapper dbw = Databases.getPoiWritable();
        if (dbw == null) {
            return result;
        }
        Cursor cursor = dbw.query(sql, null);
        while (cursor.moveToNext()) {
            result.add(new Sign(cursor));
        }
        cursor.close();
        dbw.close();
        return result;
    }

    /**
     * Does a linear scan by sign id and drops a sign whose id is already present. It is
     * synchronized, so two concurrent addUnique calls cannot both pass the scan and add the same
     * id.
     */
    public synchronized void addUnique(Sign sign) {
        for (Sign other : this) {
            if (other.getSignId() == sign.getSignId()) {
                return;
            }
        }
        super.add(sign);
    }

    public boolean hasDirection(Sign.Direction direction) {
        for (Sign sign : this) {
            if (sign.getDirection() == direction) {
                return true;
            }
        }
        return false;
    }

    /**
     * The integer is handed to Direction.fromAngle, so it is read as an angle.
     */
    public Sign findByDirectionCode(int code) {
        return this.findByDirection(Sign.Direction.fromAngle(code));
    }

    public Sign findByDirection(Sign.Direction direction) {
        // Null never matches, even when a sign carries that direction. Otherwise the first sign in
        // list order with the direction wins.
        if (direction == Sign.Direction.Null) {
            return null;
        }
        for (Sign sign : this) {
            if (sign.getDirection() == direction) {
                return sign;
            }
        }
        return null;
    }

    public void loadChildren(DatabaseWrapper dbw, long parentId) {
        // parent = 0 marks top-level rows, so 0 is rejected here instead of loading every root as
        // a child.
        if (dbw == null || parentId == 0) {
            return;
        }
        String sql = "select * from signs where parent = " + parentId;
        Cursor cursor = dbw.query(sql, null);
        while (cursor.moveToNext()) {
            // Calls loadChildren on each child with the same open wrapper before adding it.
            super.add(new Sign(cursor).loadChildren(dbw));
        }
        cursor.close();
    }
}
