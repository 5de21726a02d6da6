/*
 * Tests the site page opened with a "site_id" extra on sites loaded by ActivitySitesTest. The
 * first test checks the name and the HTML description, toggles the favourite star through the
 * sites database and a listener, and follows the near-me and map buttons to the intents they
 * start. The second test blanks a site's region, type and photos first, then checks that the star
 * still stores the favourite and shows the "on" drawable. The listener is a static hook on
 * ActivityLinkPoi, so it is cleared before the activity is torn down.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteList;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The page of a site: its description and name, favourite, near me and the map. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLinkPoiTest {

    @Test
    public void sitePageShowsDescriptionAndTogglesFavourite() throws Exception {
        ActivitySitesTest.loadSites();
        Site church = SiteList.loadByRegion(1).get(0);
        // A one-element array lets the anonymous listener write a result that the test can read
        // afterwards. The listener stores the id when the site becomes a favourite and minus the
        // id when it stops being one.
        final long[] changed = { 0 };
        ActivityLinkPoi.setFavoriteListener(new ActivityLinkPoi.FavoriteListener() {
            @Override
            public void onFavoriteChanged(long id, boolean favorite) {
                changed[0] = favorite ? id : -id;
            }
        });

        // The page finds its site only by the database id in "site_id", taken here from the first
        // site of region 1.
        Intent intent = new Intent().putExtra("site_id", church.getDbId());
        ActivityController<ActivityLinkPoi> controller = Robolectric.buildActivity(ActivityLinkPoi.class, intent).setup();
        ActivityLinkPoi activity = controller.get();
        ActivityPoisTest.settle(activity);

        assertEquals("Saint George", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
        // The description reaches the WebView through loadDataWithBaseURL, so the shadow's last
        // call of that method holds the HTML that was shown.
        String html = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("210 000000"));

        // The star stores the favourite in the sites database and tells the listening list.
        activity.findViewById(R.id.imgFavorites).performClick();
        assertTrue(Site.findById(church.getDbId()).isFavorite());
        // After the first click the listener holds the positive id, which means the site was set
        // as a favourite. A second click would make it negative, but that value is not checked.
        assertEquals(church.getDbId(), changed[0]);
        activity.findViewById(R.id.imgFavorites).performClick();
        assertFalse(Site.findById(church.getDbId()).isFavorite());

        // Near me lists what is around the site; the map button opens the map on the site's position.
        activity.findViewById(R.id.imgNearMe).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the map intent read
        // later is the next one started.
        Intent near = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityFavorites.class.getName(), near.getComponent().getClassName());
        assertTrue(near.getBooleanExtra("is_near", false));
        // The latitude passed to the near-me list is the site's own position.
        assertEquals(37.9819, near.getDoubleExtra("latitude", 0), 1e-6);
        activity.findViewById(R.id.imgMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
        assertNotNull(map.getStringExtra("ADVENTURES_POI_STRING"));
        // The listener is static. Clearing it keeps this test's array out of later tests.
        ActivityLinkPoi.clearFavoriteListener();
        controller.pause().stop().destroy();
    }

    @Test
    public void starOfASiteWithoutDescriptionFollowsTheToggle() throws Exception {
        ActivitySitesTest.loadSites();
        // The spring loses its region, type and photo list, so it has no description of its own.
        ContentValues blank = new ContentValues();
        // Empty strings and a null photo list clear the fields that the page would build a
        // description from.
        blank.put("region_gr", "");
        blank.put("region_en", "");
        blank.put("poi_type", "");
        blank.putNull("photos");
        DatabaseWrapper sites = Databases.getSitesWritable();
        // The row is matched by its English name, and its id is read back because the intent needs
        // the database id.
        sites.update("sites", blank, "name_en = ?", new String[] { "Kaisariani spring" });
        Cursor c = sites.query("select _id from sites where name_en = ?", new String[] { "Kaisariani spring" });
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        // The cursor and the writable database are closed before the activity opens its own
        // connection.
        sites.close();

        ActivityController<ActivityLinkPoi> controller =
                Robolectric.buildActivity(ActivityLinkPoi.class, new Intent().putExtra("site_id", id)).setup();
        ActivityLinkPoi activity = controller.get();
        ActivityPoisTest.settle(activity);
        activity.findViewById(R.id.imgFavorites).performClick();
        assertTrue(Site.findById(id).isFavorite());
        ImageView star = activity.findViewById(R.id.imgFavoritesInner);
        // The star's inner image is checked by the resource it was created from, so it must follow
        // the toggle even without a description.
        assertEquals(R.drawable.ic_start_favorite_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        controller.pause().stop().destroy();
    }
}
