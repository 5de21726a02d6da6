/*
 * Pager adapter that serves a fixed set of list fragments, created once in the constructor, and
 * routes each page's Callbacks into one PageListener. Events are renamed per page, so the listener
 * can tell primary, secondary and extra pages apart. Fragment handling is done here instead of in
 * the base adapter: instantiateItem and destroyItem queue add and remove operations on one shared
 * transaction, and finishUpdate commits it. The fragments and savedStates lists track what is
 * attached at each position, and saveState and restoreState write and read them. setPrimaryItem
 * keeps the options menu visible only for the current page.
 */
package sollerix.lib.adapters;

import sollerix.lib.Shared;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Iterator;

public class ListPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The listener receives page 0's events under their own names. Page 1's changes and selections
     * arrive as the Secondary variants, page 2's selections as onExtraSelected, and page 3 sends
     * nothing.
     */
    public interface PageListener {

        void onDataLoaded();

        void onDataChanged();

        void onItemSelected(long dataId);

        void onSecondarySelected(long dataId);

        void onExtraSelected(long dataId);

        void onItemOpened(long dataId);

        void onCheckChanged();

        void onSecondaryChanged();

    }

    private PageListener listener;
    /**
     * Indexed by pager position: 0 points, 1 tracks, 2 routes and, only when the trip service is
     * on, 3 trips.
     */
    private ListBaseFragment[] pages;

    /**
     * Shared by instantiateItem and destroyItem between calls to finishUpdate; null means no
     * operations are pending.
     */
    private FragmentTransaction transaction = null;
    /**
     * Filled only by restoreState and read by position in instantiateItem.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    /**
     * Holds the fragment last added or restored at each position, with null in the gaps; saveState
     * writes each non-null entry under the key f followed by its index.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private Fragment primaryFragment = null;
    private final FragmentManager fragmentManager;

    /**
     * Position 1, the track list, is the page shown first.
     */
    public int getInitialPage() {
        return 1;
    }

    public ListBaseFragment[] getPages() {
        return pages;
    }

    public ListPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        // There are four pages only when the trip service is on. getCount and getItem read this array, so its
        // length is the page count.
        pages = new ListBaseFragment[Shared.AppConfig.isTripService() ? 4 : 3];
        pages[0] = new PointsFragment();
        // Page 0 forwards all five events under their own names.
        pages[0].setCallback(new ListBaseFragment.Callbacks() {
            @Override
            public void onDataLoaded() {
                dispatchDataLoaded();
            }

            @Override
            public void onDataChanged() {
                dispatchDataChanged();
            }

            @Override
            public void onItemSelected(long dataId) {
                dispatchItemSelected(dataId);
            }

            @Override
            public void onItemOpened(long dataId) {
                dispatchItemOpened(dataId);
            }

            @Override
            public void onCheckChanged() {
                dispatchCheckChanged();
            }

        });
        pages[1] = new TrackListFragment();
        // Page 1 keeps onDataLoaded and onCheckChanged but maps changes and selections to the
        // Secondary events; opening an item is dropped.
        pages[1].setCallback(new ListBaseFragment.Callbacks() {
            @Override
            public void onDataLoaded() {
                dispatchDataLoaded();
            }

            @Override
            public void onDataChanged() {
                dispatchSecondaryChanged();
            }

            @Override
            public void onItemSelected(long dataId) {
                dispatchSecondarySelected(dataId);
            }

            @Override
            public void onItemOpened(long dataId) {

            }

            @Override
            public void onCheckChanged() {
                dispatchCheckChanged();
            }
        });
        pages[2] = new RouteListFragment();
        // Page 2 forwards only selections, as onExtraSelected.
        pages[2].setCallback(new ListBaseFragment.Callbacks() {
            @Override
            public void onDataLoaded() {
            }

            @Override
            public void onDataChanged() {
            }

            @Override
            public void onItemSelected(long dataId) {
                dispatchExtraSelected(dataId);
            }

            @Override
            public void onItemOpened(long dataId) {
            }

            @Override
            public void onCheckChanged() {
            }
        });

        if (Shared.AppConfig.isTripService()) {
            pages[3] = new TripListFragment();
            // Every callback of page 3 is empty, so the listener hears nothing from the trip list.
            pages[3].setCallback(new ListBaseFragment.Callbacks() {
                @Override
                public void onDataLoaded() {
                }

                @Override
                public void onDataChanged() {
                }

                @Override
                public void onItemSelected(long dataId) {
                }

                @Override
                public void onItemOpened(long dataId) {
                }

                @Override
                public void onCheckChanged() {
                }

            });
        }

        // Each page gets the context here, so getPageTitle can build labels through getHostContext
        // whether or not the page is attached yet.
        for (ListBaseFragment page : pages)
            page.setContext(context);
    }

    /**
     * Each dispatch method drops its event while no listener is set, so pages may report before
     * setListener is called.
     */
    private void dispatchCheckChanged() {
        if (listener == null)
            return;
        listener.onCheckChanged();
    }

    private void dispatchDataLoaded() {
        if (listener == null)
            return;
        listener.onDataLoaded();
    }

    private void dispatchDataChanged() {
        if (listener == null)
            return;
        listener.onDataChanged();
    }

    private void dispatchItemSelected(long dataId) {
        if (listener == null)
            return;
        listener.onItemSelected(dataId);
    }

    private void dispatchItemOpened(long dataId) {
        if (listener == null)
            return;
        listener.onItemOpened(dataId);
    }

    private void dispatchExtraSelected(long dataId) {
        if (listener == null)
            return;
        listener.onExtraSelected(dataId);
    }

    private void dispatchSecondaryChanged() {
        if (listener == null)
            return;
        listener.onSecondaryChanged();
    }

    private void dispatchSecondarySelected(long dataId) {
        if (listener == null)
            return;
        listener.onSecondarySelected(dataId);
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * This reuses the pending transaction or starts one from fragmentManager.beginTransaction. finishUpdate ends it and
     * clears the field.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // The commit is allowed even after the host has saved its state, and
            // executePendingTransactions applies the queued adds and removes at once instead of on
            // a later pass.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public int getCount() {
        // The count follows the array length, 3 or 4 depending on the trip service.
        return pages.length;
    }

    @Override
    public Fragment getItem(int pos) {
        // Returns the same instance for a position every time, because the array is filled only in
        // the constructor.
        return pages[pos];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages[position].getLabel();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The transaction is started lazily, so all instantiate and destroy calls in one update
        // share it until finishUpdate.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // A fragment restored by restoreState is removed, so only the page instance is shown.
        if (fragments.size() > position) {
            Fragment restored = fragments.get(position);
            if (restored != null && restored != getItem(position)) {
                transaction.remove(restored);
            }
        }

        Fragment fragment = getItem(position);
        // A saved state for a position exists only after restoreState, and it is given to the page
        // before the page is added; an exception from setInitialSavedState is swallowed, so the
        // page is still added without that state.
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                try {
                    fragment.setInitialSavedState(fss);
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        // Pads with nulls so that set works for any position. For example, position 2 on an empty
        // list adds three nulls and then replaces the last one.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        // The fragment is added to the pager's own container, and the pager matches it to its view
        // through isViewFromObject.
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only when the fragment's root view is that same object, so a
        // fragment whose view does not exist yet matches nothing.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            // The cast matches the Bundle that saveState returns. The class loader is set before
            // reading, so the saved states and fragment entries can be unmarshalled.
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are cleared first, so only what this bundle holds is kept.
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every key starting with "f" must end in an integer, or parseInt throws. saveState writes
                // only "states" and "f"-prefixed keys.
                if (key.startsWith("f")) {
                    // For the key f2, substring(1) gives 2, and fragments is padded to at least
                    // three entries before slot 2 is set.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // A restored fragment starts with its menu hidden; setPrimaryItem shows
                        // the menu only for the current page.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    }
                }
            }
        }
    }

    @Override
    public Parcelable saveState() {
        // Stays null when there are no saved states and no fragments, so an empty adapter saves
        // nothing.
        Bundle state = null;
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] cache = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(cache);
            state.putParcelableArray("states", cache);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // Keys are f plus the position. For example, fragments [A, null, C] produce f0 and
                // f2, which restoreState parses back into indexes 0 and 2.
                String key = "f" + i;
                // If putFragment throws, the exception is ignored and that position is left out of
                // the bundle.
                try {
                    fragmentManager.putFragment(state, key, fragment);
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        return state;
    }

    /**
     * This acts only when the primary fragment changes. The previous one gets setMenuVisibility(false)
     * before the new one gets setMenuVisibility(true).
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryFragment) {
            if (primaryFragment != null) {
                primaryFragment.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            primaryFragment = fragment;
        }
    }
}
