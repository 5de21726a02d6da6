/*
 * Builds the intent that opens the app-info screen and supplies this feature's icon, with no
 * search layer and no adventure matching. createAppInfoIntent falls back to the app's active tag
 * when no id is given.
 */
package sollerix.lib;

import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.search.FavoriteLayer;
import sollerix.lib.search.SearchMarkerLayer;
import sollerix.lib.search.SearchStub;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.oscim.android.MapView;

public class AppInfoFeature extends NotificationHelper {
    @Override
    public SearchStub createSearchLayer(MapView mapView, SearchMarkerLayer lastSearchMarkerLayer, FavoriteLayer favoritesLayer) {
        return null;
    }

    @Override
    public boolean isAdventureMatch(Adventure adventure, JSONObject json) {
        return false;
    }

    @Override
    public Intent createAppInfoIntent(Context context, String externalAppInfoId) {
        // A null id falls back to the active tag from the app config, so the extra "appInfoId" can
        // still be null only if that tag is null.
        String appInfoId = (externalAppInfoId == null) ? Shared.AppConfig.getActiveTag() : externalAppInfoId;

        // ActivityAppInfo reads both extras: the flag marks an app-info launch and the id selects
        // the entry.
        Intent intent = new Intent(context, ActivityAppInfo.class);
        intent.putExtra("argsAppInfo", true);
        intent.putExtra("appInfoId", appInfoId);

        return intent;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_start_info;
    }
}
