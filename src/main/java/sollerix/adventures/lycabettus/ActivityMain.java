package sollerix.adventures.lycabettus;

import sollerix.lib.activities.ActivityMainBase;
import sollerix.lib.activities.ActivityMap;

//################################################################################################
/**
 * Αρχική σελίδα που χρησιμοποιεί το Base Activity της βιβλιοθήκης.
 */

public class ActivityMain extends ActivityMainBase {
//================================================================================================

    /*
     * Επιστρέφει το activity που θα πρέπει να κληθεί.
     */

    @Override
    public Class<?> getNextActivityClass() {
        // Every launch of this start page hands over to the library's map screen, so changing this
        // class changes where the user lands.
        return ActivityMap.class;
    }

}
//################################################################################################
