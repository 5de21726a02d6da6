package sollerix.lib.adapters;

import sollerix.lib.R;
import sollerix.lib.tracking.Track;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Popup for one track row of either track list (grouped TrackAdapter or flat TrackAdapter2): go to
 * the adventure, plus either add or remove favorite, depending on the track's current flag. Labels
 * come preloaded from the adapter.
 */
class TrackMenuListener implements View.OnClickListener {
	final TrackAdapter adapter;
	final TrackAdapter2 adapter2;
	final Track track;
	final int position;

	TrackMenuListener(TrackAdapter adapter, Track track, int position){
		this.adapter = adapter;
		this.adapter2 = null;
		this.track = track;
		this.position = position;
	}

	TrackMenuListener(TrackAdapter2 adapter, Track track, int position){
		this.adapter = null;
		this.adapter2 = adapter;
		this.track = track;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// The menu is built on each click, so the favorite entry shows add or remove to match the
		// track's current state.
		PopupMenu pop = new PopupMenu(adapter != null ? adapter.context : adapter2.context, v);
		pop.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, adapter != null ? adapter.gotoLabel : adapter2.gotoAdventureLabel);
		if (track.isFavorite())
			pop.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, adapter != null ? adapter.removeFavoriteLabel : adapter2.removeFavoriteLabel);
		else
			pop.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, adapter != null ? adapter.addFavoriteLabel : adapter2.addFavoriteLabel);
		pop.show();
		pop.setOnMenuItemClickListener(new TrackMenuItemListener(this));
	}

}
