package sollerix.lib.db.lib;

import android.database.MatrixCursor;

/**
 * A cursor with no columns and no rows, returned where no database is open.
 */
public class EmptyCursor extends MatrixCursor {

    public EmptyCursor() {
        super(new String[0], 0);
    }
}
