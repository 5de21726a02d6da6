/*
 * Hooks that a feature supplies: an optional search layer over the map, a test of whether an
 * adventure matches given JSON, an intent for the app-info screen, and a drawable icon resource.
 */
package sollerix.lib;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.search.FavoriteLayer;
import sollerix.lib.search.SearchMarkerLayer;
import sollerix.lib.search.SearchStub;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.oscim.android.MapView;

public interface HelpFeature {
    SearchStub createSearchLayer(MapView mapView, SearchMarkerLayer lastSearchMarkerLayer, FavoriteLayer favoritesLayer);

    boolean isAdventureMatch(Adventure adventure, JSONObject jsonInfo);

    Intent createAppInfoIntent(Context context, String appInfoId);

    int getIconRes();
}
