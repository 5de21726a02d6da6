/*
 * Common base for the three adventure tabs. Each tab holds an optional AdventureHost and reports
 * loading, page-finished, photo and POI events to it. Every notify call does nothing until setHost
 * has been called. Subclasses supply a title resource for the pager and accept the adventure to
 * show.
 */
package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;

public abstract class BaseAdventureFragment extends Fragment {

	/**
	 * getHostResources supplies the Resources that the details tab uses to build its HTML.
	 */
	public interface AdventureHost {
		void onContentLoading();
		void onPageFinished();
		void onPhotoSelected(int index);
		void onPoiSelected(Poi poi);
		Resources getHostResources();
	}
	
	private AdventureHost host;

	protected AdventureHost getAdventureHost() {
		return host;
	}

	public void setHost(AdventureHost host) {
		this.host = host;
	}

	protected void notifyContentLoading() {
		if (host == null) return;
		host.onContentLoading();
	}

	protected void notifyPageFinished() {
		if (host == null) return;
		host.onPageFinished();
	}

	protected void notifyPhotoClicked(int index) {
		if (host == null) return;
		host.onPhotoSelected(index);
	}

	protected void notifyPoiClicked(Poi poi) {
		if (host == null) return;
		host.onPoiSelected(poi);
	}

	public abstract int getTitleRes();
	public abstract void setAdventure(Adventure adventure);
}
