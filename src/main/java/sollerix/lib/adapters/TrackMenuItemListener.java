/*
 * Handles item clicks in a track popup and sends them to whichever adapter built it: TrackAdapter
 * when its field is set, otherwise TrackAdapter2. Both favorite items toggle the favorite flag,
 * and the center item locates the track at its stored position.
 */
package sollerix.lib.adapters;

import sollerix.lib.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

class TrackMenuItemListener implements PopupMenu.OnMenuItemClickListener {
	final TrackMenuListener menuListener;

	TrackMenuItemListener(TrackMenuListener menuListener){
		this.menuListener = menuListener;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_favorites_add || id == R.id.action_favorites_remove){
			// TrackMenuListener sets exactly one of its two adapter fields, so a null adapter
			// means the popup came from TrackAdapter2.
			if (menuListener.adapter != null)
				menuListener.adapter.toggleFavorite(menuListener.track);
			else
				menuListener.adapter2.toggleFavorite(menuListener.track);
		}
		else if (id == R.id.action_location_center){
			if (menuListener.adapter != null)
				menuListener.adapter.centerOnTrack(menuListener.track, menuListener.position);
			else
				menuListener.adapter2.locateTrack(menuListener.track, menuListener.position);
		}
		// Every click is reported as handled, even for ids matched by neither branch.
		return true;
	}

}
