/*
 * Pager adapter over seven list fragments that are created once in the constructor and all given
 * the same context and project id. Callbacks set on some tabs translate their events into
 * PagerListener calls. Page handling overrides FragmentStatePagerAdapter's own: instantiateItem
 * and destroyItem queue adds and removes on one shared transaction, and finishUpdate commits it.
 * The fragments and savedStates lists, indexed by position, carry pages and saved states through
 * saveState and restoreState. setPrimaryItem keeps the options menu visible only for the current
 * page.
 */
package sollerix.lib.signs.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import sollerix.lib.adapters.ListBaseFragment;
import sollerix.lib.adapters.PointsFragment;
import sollerix.lib.adapters.TrackListFragment;
import sollerix.lib.adapters.WorkListFragment;

import java.util.ArrayList;

public class SignsPagerAdapter extends FragmentStatePagerAdapter {
    public interface PagerListener {
        void onCheckChanged();
        void onDataLoaded();
        void onDetailSelected(long itemId);
        void onPointsChanged();
        void onRepairSelected(long itemId);
        void onTracksChanged();
        void onPointSelected(long pointId);
        void onTrackSelected(long trackId);
    }

    /**
     * Kept because the page methods below run their own transactions on it.
     */
    private final FragmentManager fragmentManager;

    /**
     * Open transaction of the current update pass; it is null between passes.
     */
    private FragmentTransaction transaction = null;

    /**
     * Saved fragment states by position; only restoreState fills this list.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    /**
     * Fragment per position, possibly with null gaps; a restored fragment may sit here until
     * instantiateItem replaces it.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private Fragment currentFragment = null;
    /**
     * The array index is the page position, and the element is what getItem returns.
     */
    private ListBaseFragment tabs[];
    /**
     * May be null, in which case each notify method does nothing.
     */
    private PagerListener listener;


    public SignsPagerAdapter(FragmentManager fragmentManager, Context context, long projectId) {
        super(fragmentManager);

        this.fragmentManager = fragmentManager;

        // Seven tabs, the page count that getCount reports.
        tabs = new ListBaseFragment[7];
        tabs[0] = new PointsFragment();
        // Selection and data changes of this tab are reported as point events.
        tabs[0].setCallback(
                new ListBaseFragment.Callbacks() {
                    @Override
                    public void onItemSelected(long id) {
                        notifyPointSelected(id);
                    }

                    @Override
                    public void onCheckChanged() {
                        notifyCheckChanged();
                    }

                    @Override
                    public void onDataLoaded() {
                        notifyDataLoaded();
                    }

                    @Override
                    public void onDataChanged() {
                        notifyPointsChanged();
                    }

                    @Override
                    public void onItemOpened(long itemId) {

                    }
                }
        );

        tabs[1] = new TrackListFragment();
        // Same as tab 0, except that selection and data changes are reported as track events.
        tabs[1].setCallback(
                new ListBaseFragment.Callbacks() {
                    @Override
                    public void onItemSelected(long id) {
                        notifyTrackSelected(id);
                    }

                    @Override
                    public void onCheckChanged() {
                        notifyCheckChanged();
                    }

                    @Override
                    public void onDataLoaded() {
                        notifyDataLoaded();
                    }

                    @Override
                    public void onDataChanged() {
                        notifyTracksChanged();
                    }

                    @Override
                    public void onItemOpened(long itemId) {

                    }
                }
        );

        // No callback is set, so this tab's events do not reach the PagerListener;
        // getReportsTabIndex and refreshReports refer to it by index 2.
        tabs[2] = new WorkListFragment();

        tabs[3] = new SignsFragment();
        // Only selection is forwarded, as a detail event; SignsFragment reports work items with
        // negated ids.
        tabs[3].setCallback(
                new ListBaseFragment.Callbacks() {
                    @Override
                    public void onItemSelected(long id) {
                        notifyDetailSelected(id);
                    }

                    @Override
                    public void onCheckChanged() {

                    }

                    @Override
                    public void onDataLoaded() {

                    }

                    @Override
                    public void onDataChanged() {

                    }

                    @Override
                    public void onItemOpened(long itemId) {

                    }
                }
        );

        WorkFragment work = new WorkFragment();
        // The repairs flag chooses which items and which label this tab shows; it is set before
        // the tab loads or is labelled. Both WorkFragment tabs forward selection as a repair
        // event.
        work.setRepairs(false);
        tabs[4] = work;
        tabs[4].setCallback(
                new ListBaseFragment.Callbacks() {
                    @Override
                    public void onItemSelected(long id) {
                        notifyRepairSelected(id);
                    }

                    @Override
                    public void onCheckChanged() {

                    }

                    @Override
                    public void onDataLoaded() {

                    }

                    @Override
                    public void onDataChanged() {

                    }

                    @Override
                    public void onItemOpened(long itemId) {

                    }
                }
        );

        work = new WorkFragment();
        work.setRepairs(true);
        tabs[5] = work;
        tabs[5].setCallback(
                new ListBaseFragment.Callbacks() {
                    @Override
                    public void onItemSelected(long id) {
                        notifyRepairSelected(id);
                    }

                    @Override
                    public void onCheckChanged() {

                    }

                    @Override
                    public void onDataLoaded() {

                    }

                    @Override
                    public void onDataChanged() {

                    }

                    @Override
                    public void onItemOpened(long itemId) {

                    }
                }
        );

        // No callback is set for this tab either, so its loading events are not forwarded.
        tabs[6] = new CertificationFragment();

        // Each tab gets the context that getLabel uses and the project id that its loadData passes
        // to the background task.
        for (ListBaseFragment f : tabs) {
            f.setContext(context);
            f.setDataId(projectId);
        }
    }

    /**
     * Each notify method forwards one tab event to the listener and drops it while no listener is
     * set.
     */
    private void notifyCheckChanged() {
        if (listener == null) {
            return;
        }

        listener.onCheckChanged();
    }

    private void notifyDataLoaded() {
        if (listener == null) {
            return;
        }

        listener.onDataLoaded();
    }

    private void notifyPointsChanged() {
        if (listener == null) {
            return;
        }

        listener.onPointsChanged();
    }

    private void notifyPointSelected(long pointId) {
        if (listener == null) {
            return;
        }

        listener.onPointSelected(pointId);
    }

    private void notifyDetailSelected(long detailId) {
        if (listener == null) {
            return;
        }

        listener.onDetailSelected(detailId);
    }

    private void notifyTracksChanged() {
        if (listener == null) {
            return;
        }

        listener.onTracksChanged();
    }

    private void notifyTrackSelected(long trackId) {
        if (listener == null) {
            return;
        }

        listener.onTrackSelected(trackId);
    }

    private void notifyRepairSelected(long repairId) {
        if (listener == null) {
            return;
        }

        listener.onRepairSelected(repairId);
    }

    /**
     * Must match the position of tabs[2] in the constructor.
     */
    public int getReportsTabIndex() {
        return 2;
    }

    public void refreshReports() {
        // Starts a fresh background load of tab 2.
        this.tabs[2].loadData();
    }

    public void refreshSigns() {
        // Reloads the SignsFragment tab through its own background task.
        this.tabs[3].loadData();
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The removal is only queued here; finishUpdate commits it.
        Fragment f = (Fragment) object;

        // Shares one transaction with any instantiateItem calls in the same update pass.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        transaction.remove(f);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Commits at once, even after state has been saved, so the new pages exist when
            // finishUpdate returns; resetting to null makes the next pass begin a new transaction.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public int getCount() {
        // Always 7, the length of the array built in the constructor.
        return tabs.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance every time, so a page keeps its fragment object across destroy
        // and instantiate.
        return tabs[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // getLabel reads strings through the host context set in the constructor.
        return tabs[position].getLabel();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);
        // A page restored by the manager is replaced by the tab instance for its position.
        if (fragments.size() > position) {
            Fragment restored = fragments.get(position);
            if (restored != null && restored != fragment) {
                transaction.remove(restored);
            }
        }
        // Saved state from restoreState is applied before the fragment is added;
        // setInitialSavedState throws IllegalStateException on a fragment that is already added.
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                try {
                    // Failures while restoring the saved state are ignored
                    fragment.setInitialSavedState(fss);
                } catch (Exception e) {

                }
            }
        }

        // Pads with nulls so that set has a slot: for position 3 with one entry, nulls are added
        // at 1, 2 and 3, then slot 3 is set.
        while (fragments.size() <= position) {
            fragments.add(null);
        }

        fragments.set(position, fragment);

        // The add is queued like removals and committed in finishUpdate.
        transaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the fragment, and its root view identifies the page.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            // saveState returns a Bundle or null; a null state skips restoring.
            Bundle bundle = (Bundle) state;
            // Lets the Fragment.SavedState entries unparcel with the given class loader.
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are rebuilt from the bundle, and their earlier contents are dropped.
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                // Only fragment keys start with "f"; "states" does not, so it never reaches
                // parseInt. Example: "f4" restores position 4.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }

                        // Restored pages keep their menu hidden until setPrimaryItem shows the
                        // current one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    }
                }
            }
        }
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = null;
        // The method returns null when there are no saved states and no fragments.
        if (savedStates.size() > 0) {
            bundle = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            bundle.putParcelableArray("states", fss);
        }

        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (bundle == null) {
                    bundle = new Bundle();
                }

                String key = "f" + i;
                try {
                    // putFragment throws IllegalStateException for a fragment that is not
                    // currently in the manager, and such positions are skipped.
                    fragmentManager.putFragment(bundle, key, f);
                } catch (Exception e) {

                }
            }
        }

        return bundle;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only the page that is now primary keeps a visible menu; the previous primary page is
        // hidden.
        Fragment fragment = (Fragment) object;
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
}
