/*
 * Drives LocationShareHelper through a stub ShareHost over a real FragmentActivity and MapView.
 * shareLocation opens a dialog fragment tagged ShareOptions, the test clicks its positive button,
 * and the activity's next started intent must be a chooser. That chooser wraps an ACTION_SEND with
 * non-empty text and a stream Uri ending in my_position.kml, and onShareFinished must have run by
 * then.
 */
package sollerix.lib.exchange.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

/** Sharing my position without a SIM: the options, then a chooser with the text and a KML of the point. */
@RunWith(RobolectricTestRunner.class)
public class LocationShareHelperTest {

	@Before
	public void startApp() throws Exception {
		AppBase.getInstance().initializeApp();
		// FileProvider keeps the roots it resolved first (an earlier test's storage) in a static cache
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	@Test
	public void positionIsSharedAsTextAndKmlThroughAChooser() {
		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final MapView mapView = new MapView(activity);
		final boolean[] finished = { false };
		LocationShareHelper helper = new LocationShareHelper(new LocationShareHelper.ShareHost() {
			public FragmentActivity getActivity() { return activity; }
			public MapView getMapView() { return mapView; }
			// No tracker is supplied; the position to share comes only from the TrackPoint passed
			// to shareLocation.
			public Tracker getTracker() { return null; }
			public void onShareFinished() { finished[0] = true; }
		});

		// values()[0] takes the first coordinate type, whatever it is named, so the test does not
		// depend on one constant.
		helper.shareLocation(new TrackPoint(37.981944, 23.743333), Shared.CoordinatesType.values()[0]);
		// Pending fragment transactions and looper tasks are flushed so the options dialog is
		// attached and can be found by its tag.
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment options = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareOptions");
		assertNotNull(options);
		((AlertDialog) options.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// getNextStartedActivity removes the recorded intent as it returns it, so a second call
		// would not return the same chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
		Uri kml = (Uri) send.getExtras().get(Intent.EXTRA_STREAM);
		assertTrue(String.valueOf(kml), kml.getPath().endsWith("my_position.kml"));
		// The callback must already have fired once the chooser is started, with no further
		// idling.
		assertTrue(finished[0]);
	}
}
