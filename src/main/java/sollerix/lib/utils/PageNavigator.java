/*
 * Tracks a position in an ordered list of record ids so a screen can step to the next or previous
 * record. The ids arrive as a comma-separated "navigation_ids" intent extra and the starting id
 * under a caller-given key; setState finds that id in the list, and hasNext, hasPrevious, next and
 * previous then move the index within bounds.
 */
package sollerix.lib.utils;

import android.content.Intent;
import android.os.Bundle;

public class PageNavigator {
    private int index;
    private boolean empty;
    private long currentId;
    private long[] ids;

    public PageNavigator() {
        empty = false;
        currentId = 0;
        ids = new long[] {};
    }

    public PageNavigator(Intent intent, String keyName) {
        empty = false;
        long paramID = 0;
        long[] paramIds = null;
        if (intent != null) {
            Bundle args = intent.getExtras();

            if (args != null) {
                String strIds = args.getString("navigation_ids", "");
                paramID = args.getLong(keyName, 0);

                if (strIds.length() > 0) {
                    String[] idCodes = strIds.split(",");
                    paramIds = new long[idCodes.length];
                    for (int i = 0, len = idCodes.length; i < len; i++) {
                        long id = 0;
                        try {
                            // An entry that is not a number becomes 0, so "5,x,9" yields [5, 0,
                            // 9].
                            id = Long.parseLong(idCodes[i]);
                        } catch (Exception ex) {
                        }
                        paramIds[i] = id;
                    }
                }

            }
        }
        setState(paramID, paramIds);
    }

    private void setState(long currentID, long[] Ids) {
        index = -1;
        empty = false;
        currentId = currentID;
        ids = Ids == null ? new long[]{} : Ids;

        for (int i = 0; i < ids.length; i++) {

            if (ids[i] == currentID) {
                index = i;
                break;
            }
        }
        // When the current id is not in the list the index falls back to 0 while currentId keeps
        // the given value.
        if (index == -1 && ids.length > 0) {
            index = 0;
        }

        if (this.ids == null || this.ids.length == 0) {
            empty = true;

        }

    }

    public boolean hasNext() {
        if (ids.length < 2) {
            return false;
        }
        // Example: ids [5, 9, 12] with current 9 give index 1; hasNext is true and next moves to
        // 12, after which hasNext is false and next keeps returning 12.
        return index < ids.length - 1;
    }

    public boolean hasPrevious() {
        if (ids.length < 2) {
            return false;
        }
        return index > 0;
    }

    public long getCurrentId() {
        return currentId;
    }

    public boolean isEmpty() {
        return empty;
    }

    public long next() {
        if (hasNext()) {
            index++;
            currentId = ids[index];

        }
        return currentId;
    }

    public long previous() {
        if (hasPrevious()) {
            index--;
            currentId = ids[index];

        }
        return currentId;
    }

    public void setIds(long[] ids) {
        setState(currentId, ids);
    }

    /**
     * Out-of-range values are ignored, and currentId is not moved to the new position.
     */
    public void setIndex(int newIndex) {
        if (newIndex >= 0 && newIndex < ids.length) {
            index = newIndex;

        }
    }

}
