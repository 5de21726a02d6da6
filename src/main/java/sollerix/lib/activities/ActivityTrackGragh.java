/*
 * Shows a graph of one stored track. The track's id and display name come from the starting
 * intent. Orientation is locked first. If there is no intent, or "track_id" is missing or 0, the
 * method returns early and leaves the layout without a title or a track.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.TrackGragh;
import sollerix.lib.tracking.Track;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class ActivityTrackGragh extends BaseActivity {
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home finishes with RESULT_OK instead of the default menu handling.
			return finishWithResult(RESULT_OK);
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	protected boolean handleBackPress() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Shared.lockOrientation(this);
		super.setContentView(R.layout.activity_track_gragh);

		Intent intent = super.getIntent();
		if (intent == null) {
			return;
		}

		long trackId = intent.getLongExtra("track_id", 0);
		if (trackId == 0) {
			return;
		}

		String trackName = intent.getStringExtra("track_name");
		// The title and subtitle are set only after a valid id has passed the checks above.
		Track track = new Track(trackId);

		super.setTitle(R.string.app_name);
		super.setSubtitleText(trackName);
		super.setHomeButtonVisible(true);

		TrackGragh view = (TrackGragh) super.findViewById(R.id.trackGraph);
		view.setTrack(track);
	}
}
