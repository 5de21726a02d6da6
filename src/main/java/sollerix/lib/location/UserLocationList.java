package sollerix.lib.location;

import java.util.ArrayList;

/**
 * The user locations the map shows (ItemMarkerLayer.setItems).
 */
public class UserLocationList extends ArrayList<UserLocation> {
}
