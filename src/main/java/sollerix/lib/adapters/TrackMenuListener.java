package sollerix.lib.adapters;

import sollerix.lib.R;
import sollerix.lib.tracking.Track;

import android.view.View;
import android.widget.PopupMenu;

class TrackMenuListener implements View.OnClickListener {
	final TrackAdapter adapter;
	final Track track;
	final int position;

	TrackMenuListener(TrackAdapter adapter, Track track, int position){
		this.adapter = adapter;
		this.track = track;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// The menu is built on each click, so the favorite entry shows add or remove to match the
		// track's current state.
		PopupMenu pop = new PopupMenu(adapter.context, v);
		pop.getMenu().add(0, R.id.action_location_center, 0, adapter.gotoLabel);
		if (track.isFavorite())
			pop.getMenu().add(0, R.id.action_favorites_remove, 0, adapter.removeFavoriteLabel);
		else
			pop.getMenu().add(0, R.id.action_favorites_add, 0, adapter.addFavoriteLabel);
		pop.show();
		pop.setOnMenuItemClickListener(new TrackMenuItemListener(this));
	}

}
