/*
 * Feeds a ViewPager three fixed tabs, created once in the constructor and reused: statistics,
 * details and the POI list. Instead of the stock fragment bookkeeping, instantiateItem and
 * destroyItem queue add and remove operations on one shared FragmentTransaction, which
 * finishUpdate commits. saveState and restoreState carry the saved states and the fragment
 * references through a Bundle. Calls from the activity for heading, track point, photo navigation
 * and adventure updates are routed to the matching tab. POI links from the details tab come back
 * through forwardPoi to the PoiListener.
 */
package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.tracking.TrackPoint;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class AdventurePagerAdapter extends FragmentStatePagerAdapter {

	public interface PoiListener {
		void onPoiSelected(Poi poi);
	}
	
	/**
	 * The open transaction shared by instantiateItem and destroyItem during one update pass; it is
	 * null when nothing is pending.
	 */
	private FragmentTransaction transaction = null;
	private ActivityAdventureDetails activity;
	private final FragmentManager fragmentManager;
	/**
	 * Indexed by tab position; only restoreState fills it and only instantiateItem reads it.
	 */
	private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
	/**
	 * The tab list, indexed by position; destroyItem leaves its entries in place, so getItem later
	 * hands back the same instance.
	 */
	private ArrayList<BaseAdventureFragment> fragments = new ArrayList<BaseAdventureFragment>();
	private Fragment currentFragment = null;
	
	private PoiListener poiListener;
	private AdventureDetailsFragment detailsTab;
	private PoiListFragment poiTab;

	/**
	 * The POI is dropped when no PoiListener has been set.
	 */
	private void forwardPoi(Poi poi) {
		if (poiListener == null) return;
		
		poiListener.onPoiSelected(poi);
	}

	public AdventurePagerAdapter(FragmentManager fm, ActivityAdventureDetails activity) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.fragmentManager = fm;
		this.activity = activity;
		
		// Each tab gets the activity as its host before any view exists, so its notify calls reach
		// the activity as soon as they run.
		detailsTab = new AdventureDetailsFragment();
		detailsTab.setHost(this.activity);
		detailsTab.setListener(new AdventureDetailsFragment.PoiSelectionListener() {
			
			@Override
			public void onPoiSelected(Poi poi) {
				AdventurePagerAdapter.this.forwardPoi(poi);
			}
		});
		
		BaseAdventureFragment statsTab = new StatisticsFragment();
		statsTab.setHost(this.activity);
		poiTab = new PoiListFragment();
		poiTab.setHost(this.activity);
		
		// The order fixes each page's position and title: statistics at 0, details at 1 and the
		// POI list at 2.
		fragments.add(statsTab);
		fragments.add(detailsTab);
		fragments.add(poiTab);
	}
	
	public AdventureDetailsFragment.PhotoInfo getPreviousPhoto() {
		return detailsTab.getPreviousPhotoInfo();
	}
	
	public AdventureDetailsFragment.PhotoInfo getNextPhoto() {
		return detailsTab.getNextPhotoInfo();
	}

	public void setDetailsAdventure(Adventure adventure) {
		detailsTab.setAdventure(adventure);
	}
	
	public void setPoiListener(PoiListener poiListener) {
		this.poiListener = poiListener;
	}
	
	public void setHeading(float heading) {
		if (poiTab == null) return;
		
		poiTab.setHeading(heading);
	}
	
	public void setTrackPoint(TrackPoint trackPoint) {
		if (poiTab == null) return;
		
		poiTab.setTrackPoint(trackPoint);
	}
	
	/**
	 * Every tab receives the same adventure, in list order.
	 */
	public void updateAdventure(Adventure adventure) {
		for (BaseAdventureFragment fragment : fragments) {
			fragment.setAdventure(adventure);
		}
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment)object;

		if (transaction == null) {
			transaction = this.fragmentManager.beginTransaction();
		}
		
		// Only queues the removal; the list entry stays, so the tab can be added again.
		transaction.remove(fragment);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// The queued adds and removes run synchronously and do not throw if state was already
			// saved; the field is cleared so the next pass opens a fresh transaction.
			transaction.commitNowAllowingStateLoss();
			transaction = null;
			this.fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return this.activity.getString(fragments.get(position).getTitleRes());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (transaction == null) {
			transaction = this.fragmentManager.beginTransaction();
		}
		
		Fragment fragment = getItem(position);
		// A state saved for this position is applied before the add. setInitialSavedState throws
		// for a fragment that is already added; any such exception is ignored and the tab is added
		// without that state.
		if (savedStates.size() > position) {
			Fragment.SavedState fss = savedStates.get(position);
			if (fss != null) {
				try {
					fragment.setInitialSavedState(fss);
				}
				catch (Exception e) {}
			}
		}

		// Pads the list with nulls so that set() at this position stays in range.
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		fragments.set(position, (BaseAdventureFragment)fragment);

		transaction.add(container.getId(), fragment);

		return fragment;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page objects are the fragments themselves, so a view belongs to a page when it is
		// that fragment's root view.
		return ((Fragment) object).getView() == view;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			// The class loader must be set before the Parcelable array is read, so that
			// Fragment.SavedState can be unparceled.
			bundle.setClassLoader(loader);
			Parcelable[] fss = bundle.getParcelableArray("states");
			savedStates.clear();
			// The lists are rebuilt from what the bundle holds; tabs missing from it keep their
			// current instances.
			ArrayList<BaseAdventureFragment> initial = new ArrayList<BaseAdventureFragment>(fragments);
			fragments.clear();
			if (fss != null) {
				for (int i = 0; i < fss.length; i++) {
					savedStates.add((Fragment.SavedState) fss[i]);
				}
			}
			Iterator<String> keys = bundle.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				// saveState wrote each fragment reference under "f" plus its position, e.g. "f2"
				// restores index 2. Restored fragments start with their menus hidden;
				// setPrimaryItem shows the menu of the current page.
				if (key.startsWith("f")) {
					int index = Integer.parseInt(key.substring(1));
					Fragment f = fragmentManager.getFragment(bundle, key);
					if (f != null) {
						while (fragments.size() <= index) {
							fragments.add(null);
						}
						f.setMenuVisibility(false);
						fragments.set(index, (BaseAdventureFragment)f);
					}
				}
			}
			// Pads to the original tab count so that positions absent from the bundle can be
			// refilled from the earlier instances below.
			while (fragments.size() < initial.size()) {
				fragments.add(null);
			}
			for (int i = 0; i < fragments.size(); i++) {
				BaseAdventureFragment tab = fragments.get(i);
				if (tab == null && i < initial.size()) {
					tab = initial.get(i);
					fragments.set(i, tab);
				}
				if (tab == null) continue;
				// Each restored or kept tab is rewired: its host is set again, the details tab
				// gets a fresh listener, and both fields point to the live instances so that later
				// routing reaches them.
				tab.setHost(this.activity);
				if (tab instanceof AdventureDetailsFragment) {
					detailsTab = (AdventureDetailsFragment) tab;
					detailsTab.setListener(new AdventureDetailsFragment.PoiSelectionListener() {
						
						@Override
						public void onPoiSelected(Poi poi) {
							AdventurePagerAdapter.this.forwardPoi(poi);
						}
					});
				} else if (tab instanceof PoiListFragment) {
					poiTab = (PoiListFragment) tab;
				}
			}
		}
	}

	@Override
	public Parcelable saveState() {
		Bundle state = null;
		
		// The states array is written only when restoreState supplied states; the method returns
		// null when there are neither states nor tabs.
		if (savedStates.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] ss = new Fragment.SavedState[savedStates.size()];
			savedStates.toArray(ss);
			state.putParcelableArray("states", ss);
		}

		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (fragment != null) {
				if (state == null) {
					state = new Bundle();
				}
				String key = "f" + i;
				try {
					// Each non-null tab is stored by reference under "f" plus its position; if
					// putFragment fails, the exception is swallowed and that tab is left out of
					// the bundle.
					fragmentManager.putFragment(state, key, fragment);
				}
				catch (Exception e) {}
			}
		}

		return state;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (BaseAdventureFragment) object;
		// Acts only when the page changes: the previous tab's menu is hidden and the new tab's
		// menu is shown.
		if (fragment != currentFragment) {
			if (currentFragment != null) {
				currentFragment.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}
			currentFragment = fragment;
		}
	}
	
	/**
	 * Delegates to the details tab, which holds the photo cursor.
	 */
	public boolean hasPreviousPhoto() {
		return detailsTab.hasPreviousPhoto();
	}

	public boolean hasNextPhoto() {
		return detailsTab.hasNextPhoto();
	}
}
