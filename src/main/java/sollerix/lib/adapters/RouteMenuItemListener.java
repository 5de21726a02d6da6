/*
 * Handles clicks in a route row's popup: both favorite items toggle the route's favorite flag
 * through the adapter, and the center item dispatches the route's location.
 */
package sollerix.lib.adapters;

import sollerix.lib.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

class RouteMenuItemListener implements PopupMenu.OnMenuItemClickListener {
	final RouteMenuListener menuListener;

	RouteMenuItemListener(RouteMenuListener menuListener){
		this.menuListener = menuListener;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		// Add and remove share one branch because toggleFavorite flips whatever the current flag
		// is.
		if (id == R.id.action_favorites_add || id == R.id.action_favorites_remove){
			menuListener.adapter.toggleFavorite(menuListener.route);
		}
		else if (id == R.id.action_location_center){
			menuListener.adapter.dispatchLocation(menuListener.route, menuListener.position);
		}
		// Reports every click as handled, including ids matched by neither branch.
		return true;
	}

	
}
