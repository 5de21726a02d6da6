/*
 * On a click, builds and shows a popup for one route row with a center item and either an add or a
 * remove favorite item, chosen from the route's flag at the moment of opening. Item clicks go to
 * RouteMenuItemListener, which reads the adapter, route and position kept here.
 */
package sollerix.lib.adapters;

import sollerix.lib.R;
import sollerix.lib.routing.Route;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

class RouteMenuListener implements View.OnClickListener {	
	final RouteAdapter adapter;
	final Route route;
	final int position;

	RouteMenuListener(RouteAdapter adapter, Route route, int position){
		this.adapter = adapter;
		this.route = route;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		PopupMenu pop = new PopupMenu(adapter.context, v);
		pop.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, adapter.infoLabel);
		// Only one favorite item is added, matching the current state, so the popup never offers
		// both.
		if (route.isFavorite())
			pop.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, adapter.removeFavoriteLabel);
		else
			pop.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, adapter.addFavoriteLabel);
		pop.show();
		// The item listener is set after show; each popup gets a new RouteMenuItemListener bound
		// to this row.
		pop.setOnMenuItemClickListener(new RouteMenuItemListener(this));
	}

	
}
