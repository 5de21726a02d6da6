/*
 * Builds one ActivityProfile for each ActivityType value, in enum order. Their stored settings are
 * loaded over a single writable connection that is closed once all are read.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import java.util.ArrayList;

public class ProfileList extends ArrayList<ActivityProfile> {
    public ProfileList() {
        super();
        DatabaseWrapper db = Databases.getMainWritable();
        for (TrackingActivity.ActivityType v : TrackingActivity.ActivityType.values()) {
            super.add(new ActivityProfile(v, db));
        }
        db.close();
    }
}
