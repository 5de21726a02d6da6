/*
 * Opens a selector from the tracking or map settings page, taps one row of the list dialog it
 * shows, and checks the value Preferences then returns. tapRow acts on the latest alert dialog, so
 * it must follow the click that opened the selector. The theme and folder tests read the row's
 * text before tapping, since the test does not fix those rows, and compare the stored value with
 * that text.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.theme.Themes;

/** Each picker stores the row tapped in its dialog. */
@RunWith(RobolectricTestRunner.class)
public class SelectorsTest {

	/**
	 * Drains the looper after the tap so work posted by the item click has run before the caller
	 * reads Preferences.
	 */
	private static void tapRow(int row) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(row);
		SettingsPages.idle();
	}

	@Test
	public void markItemSelectorStoresTappedType() {
		PreferenceTracking page = SettingsPages.page(SettingsPages.open(PreferenceTracking.class));
		SettingsPages.click(page, "defaultMarkType");
		// Tapping row 3 must store mark type 3.
		tapRow(3);
		assertEquals(3, Preferences.getInstance().getDefaultMarkType());
	}

	@Test
	public void mapFontSelectorStoresTappedSize() {
		PreferenceMap page = SettingsPages.page(SettingsPages.open(PreferenceMap.class));
		SettingsPages.click(page, "vectorMapFontSize");
		tapRow(1);
		// Row 1 of the font sizes must store the 0.9 scale, compared exactly.
		assertEquals(0.9f, Preferences.getInstance().getVectorMapFontSize(), 0f);
	}

	@Test
	public void mapThemeSelectorStoresTappedTheme() {
		PreferenceMap page = SettingsPages.page(SettingsPages.open(PreferenceMap.class));
		SettingsPages.click(page, "vectorMapTheme");
		String offered = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString();
		tapRow(0);
		assertEquals(offered, Preferences.getInstance().getVectorMapTheme().getThemeName());
		// The stored theme must also equal the one Themes.fromThemeName resolves from the offered
		// name.
		assertEquals(Themes.fromThemeName(offered), Preferences.getInstance().getVectorMapTheme());
	}

	@Test
	public void mapFolderSelectorStoresTappedFolder() {
		PreferenceMap page = SettingsPages.page(SettingsPages.open(PreferenceMap.class));
		SettingsPages.click(page, "map_path");
		String offered = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString();
		tapRow(0);
		assertEquals(offered, Preferences.getCurrentMapPath());
	}
}
