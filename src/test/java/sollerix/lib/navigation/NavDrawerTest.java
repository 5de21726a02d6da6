/*
 * Builds a drawer by hand inside a bare activity and checks three parts against it. NavItemAdapter
 * must render rows for a separator, a menu item and a spinner. NavDrawerToggle must pass open and
 * close events to its callback. SpinnerItem must pass a spinner choice to its listener. Row
 * positions follow the order the items are added, so 0, 1 and 2 address the separator, menu item
 * and spinner.
 */
package sollerix.lib.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingActivity;

/** The drawer's rows with titles and icons, its toggle, and the activity spinner's selection. */
@RunWith(RobolectricTestRunner.class)
public class NavDrawerTest {

	@Test
	public void drawerListsItemsOpensClosesAndReportsTheSpinnerChoice() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DrawerLayout drawerLayout = new DrawerLayout(activity);
		// DrawerLayout takes the first child as content and a child with a gravity as the drawer,
		// hence the FrameLayout before the list.
		drawerLayout.addView(new FrameLayout(activity));
		ListView drawerList = new ListView(activity);
		drawerList.setLayoutParams(new DrawerLayout.LayoutParams(300, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));
		drawerLayout.addView(drawerList);
		activity.setContentView(drawerLayout);

		MenuItemList activities = TrackingActivity.buildActivityTypeList(TrackingActivity.ActivityType.Walk);
		SpinnerItem spinner = new SpinnerItem(new NavSpinnerAdapter(activity, activities), activities.getSelected());
		// One-element arrays let the anonymous listeners write results the test reads afterwards,
		// since captured locals must be effectively final.
		final int[] chosen = { -1 };
		spinner.setListener(new SpinnerItem.SpinnerSelectionListener() {
			@Override
			public void onSpinnerSelected(NavSpinnerAdapter adapter, int position) {
				chosen[0] = ((ActivityEntry) adapter.getItem(position)).getId();
			}
		});
		ArrayList<NavItem> items = new ArrayList<>();
		items.add(new NavSeparator(R.string.drawer_open));
		items.add(new NavMenuItem(R.id.action_sep, R.drawable.routing_hiking, R.string.route_type_6));
		items.add(spinner);
		NavItemAdapter adapter = new NavItemAdapter(activity, items, true);
		drawerList.setAdapter(adapter);

		View row = adapter.getView(1, null, drawerList);
		assertEquals(activity.getString(R.string.route_type_6), ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.imgMenu)).getDrawable());
		// The menu item was built without a description, so its description view is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.txtDescription).getVisibility());
		View sep = adapter.getView(0, null, drawerList);
		assertEquals(activity.getString(R.string.drawer_open), ((TextView) sep.findViewById(R.id.txtTitle)).getText().toString());

		// the toggle reports the drawer's visibility to its callback
		NavDrawerToggle toggle = new NavDrawerToggle(activity, drawerLayout);
		final boolean[] open = { false };
		toggle.setCallback(new NavDrawer.NavDrawerCallback() {
			@Override
			public void onVisibilityChanged(int viewid, boolean visible) {
				open[0] = visible;
			}
			@Override
			public void onSlide(int viewid, boolean visible) {
			}
		});
		// The drawer events are called on the toggle directly, with no animation or touch
		// involved.
		toggle.onDrawerOpened(drawerList);
		assertEquals(true, open[0]);
		toggle.onDrawerClosed(drawerList);
		assertEquals(false, open[0]);

		// choosing another activity in the drawer's spinner reaches the listener with its code
		Spinner spin = (Spinner) adapter.getView(2, null, drawerList).findViewById(R.id.spinData);
		assertSame(activities.get(activities.getSelected()), spin.getSelectedItem());
		// Picks 1 when the current choice is 0 and 0 otherwise, so the index always differs from
		// the selection.
		int other = activities.getSelected() == 0 ? 1 : 0;
		// Calling the spinner's installed listener with the new position acts as a user choice; it
		// must reach SpinnerItem's listener with that entry's id.
		spin.getOnItemSelectedListener().onItemSelected(spin, null, other, other);
		assertEquals(activities.get(other).getId(), chosen[0]);
	}
}
