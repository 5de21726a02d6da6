/*
 * Records one search in the pois history, opens the app settings page, taps clear history and
 * confirms its question, then checks that the same history loads empty.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.search.SearchHistory;
import sollerix.lib.tracking.AppStart;

/** "Clear search history": after the Yes of its question no saved search is left. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceAppTest {

	@Test
	public void clearHistoryEmptiesTheSavedSearches() throws Exception {
		AppStart.run();
		new SearchHistory("pois").recordQuery("Kaisariani");
		PreferenceApp page = SettingsPages.page(SettingsPages.open(PreferenceApp.class));

		SettingsPages.click(page, "app_clear_history");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the Yes button run before the history is read back.
		SettingsPages.idle();

		assertTrue(new SearchHistory("pois").loadHistory().isEmpty());
	}
}
