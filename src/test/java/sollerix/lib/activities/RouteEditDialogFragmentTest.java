/*
 * Hosts RouteEditDialogFragment in a FragmentActivity that implements its RouteListener and keeps
 * the routes it is told were saved or deleted, then drives the dialog's buttons. One test checks
 * that an empty name keeps the listener silent and that a new name and colour are written into the
 * route on save. The other checks that the neutral button asks for confirmation before the
 * listener hears of a deletion. open() shows the fragment and settles it so that the dialog and
 * its buttons exist before they are used.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.R;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

/** A route's name and colour edited in RouteEditDialogFragment, and its deletion confirmed. */
@RunWith(RobolectricTestRunner.class)
public class RouteEditDialogFragmentTest {

	/**
	 * The class is static so Robolectric can create it without a test instance; only the saved and
	 * deleted callbacks record anything, because only those are checked.
	 */
	public static class Host extends FragmentActivity implements RouteEditDialogFragment.RouteListener {
		Route saved, deleted;
		public void onRouteDeleted(Route route) { deleted = route; }
		public void onRouteSelected(Route route) { }
		public void onRouteSaved(Route route, boolean changed) { saved = route; }
		public void onRouteCancelled(Route route) { }
	}

	private static Route route() {
		Route route = new Route(Route.RouteType.Hiking, new TrackPoint(37.98, 23.70), new TrackPoint(37.99, 23.71));
		route.setName("Lycabettus");
		route.addPoint(new TrackPoint(37.98, 23.70));
		route.addPoint(new TrackPoint(37.99, 23.71));
		return route;
	}

	private static AlertDialog open(Host host, Route route) {
		RouteEditDialogFragment dialog = new RouteEditDialogFragment();
		dialog.setRoute(route);
		dialog.show(host.getSupportFragmentManager(), "route");
		// executePendingTransactions makes show() take effect at once, and idling the main looper
		// runs the posted work, so getDialog returns the built dialog.
		host.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) dialog.getDialog();
	}

	@Test
	public void nameAndColourAreSavedAndAnEmptyNameIsRefused() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		Route route = route();
		AlertDialog dialog = open(host, route);
		RouteEditDialogFragment fragment = (RouteEditDialogFragment) host.getSupportFragmentManager().findFragmentByTag("route");

		EditText name = (EditText) dialog.findViewById(R.id.txtName);
		assertEquals("Lycabettus", name.getText().toString());
		name.setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A null saved route proves that OK with an empty name did not reach onRouteSaved.
		assertNull(host.saved);

		name.setText("Strefi");
		// The colour is set through the fragment's own callback rather than through a picker view.
		fragment.onColorConfirmed(Color.GREEN);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// assertSame shows that the listener receives the object given to setRoute, edited in
		// place, not a copy.
		assertSame(route, host.saved);
		assertEquals("Strefi", route.getName());
		assertEquals(Color.GREEN, route.getColor());
	}

	@Test
	public void deleteAsksFirst() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		Route route = route();
		// a percent sign in the name is shown as it is
		route.setName("Uphill 100%");
		AlertDialog dialog = open(host, route);

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button only opens the confirmation; deleted stays null until that dialog is
		// answered.
		assertNull(host.deleted);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Uphill 100%"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets any work posted by the confirm button run before the listener's record is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(route, host.deleted);
	}
}
