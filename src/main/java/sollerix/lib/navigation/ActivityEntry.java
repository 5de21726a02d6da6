/*
 * Holds one menu row as plain ints: an activity code plus title and icon resource ids. The values
 * are set once in the constructor and never checked or changed, and the code also serves as the
 * row's identifier.
 */
package sollerix.lib.navigation;

//=================================================================================//
//==  CLASS: ActivityEntry                                                       ==//
//=================================================================================//
/**
 * One row of a MenuItemList: an activity's code, title and icon resources.
 */
//=================================================================================//
public class ActivityEntry {

    //-----------------  FIELDS  -----------------//
    private int code;
    /**
     * Resource id of the title string, not the text itself; callers resolve it.
     */
    private int titleRes;
    private int iconRes;
    //-------------------------------------------//

    //--------------  CONSTRUCTOR  ---------------//
    public ActivityEntry(int code, int titleRes, int iconRes) {
        // Any ints are stored as given; zero or duplicate codes are not rejected here.
        this.code = code;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
    //-------------------------------------------//

    //-----------------------------------------------//
    public int getId() {
        return code;
    }
    //-----------------------------------------------//
    public long getItemId() {
        // The same code widened to long, so code 5 gives item id 5L, and getId and getItemId
        // always agree.
        return code;
    }
    //-----------------------------------------------//
    public int getTitle() {
        // Returns the title's resource id, which the caller must turn into text.
        return titleRes;
    }
    //-----------------------------------------------//
    public int getIconRes() {
        return iconRes;
    }
    //-----------------------------------------------//

//=================================================================================//
}
//=================================================================================//
