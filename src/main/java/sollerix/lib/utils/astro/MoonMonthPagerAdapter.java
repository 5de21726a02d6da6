package sollerix.lib.utils.astro;

import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.Localization;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter class used for managing a moon phase grid pager
 *
 */
public class MoonMonthPagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Page 121 is the month at construction; with 482 pages the offsets run from -121 to +360
   * months.
   */
  private static final int monthOffset = 121;

  private final FragmentManager fragmentManager;

  private Fragment currentFragment = null;

  private FragmentTransaction currentTransaction = null;

  private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

  private Moon.HemispereType hemisphere = Moon.HemispereType.Northern;

  private int pageCount = 482;

  private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();

  private SimpleDateFormat monthFormat;

  private DateTime baseDate;

  /**
   * The first of the month offset months from baseDate, at 12:00. The month value can exceed 12 or
   * drop below 1; it is passed to DateTime as is.
   */
  private DateTime monthDate(int offset) {
    return new DateTime(baseDate.getYear(), baseDate.getMonth() + offset, 1, 12, 0);
  }

  private MoonMonthFragment createMonthFragment(int offset) {
    MoonMonthFragment fragment = new MoonMonthFragment();
    fragment.setDateAndHemisphere(monthDate(offset), hemisphere);
    return fragment;
  }

  // Removes the page's fragment and releases its month control
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    Fragment fragment = (Fragment)object;
    // Shares one pending transaction with instantiateItem; finishUpdate commits it and clears it.
    if (currentTransaction == null) {
      currentTransaction = fragmentManager.beginTransaction();
    }
    currentTransaction.remove(fragment);
    ((MoonMonthFragment)fragment).releaseControl();
  }

  // Commits the pending transaction, if any
  @Override
  public void finishUpdate(ViewGroup container) {
    if (currentTransaction != null) {
      currentTransaction.commitNowAllowingStateLoss();
      currentTransaction = null;
      fragmentManager.executePendingTransactions();
    }
  }

  // Number of pages
  @Override
  public int getCount() {
    return pageCount;
  }

  // Page fragment, with pages centred on the current month
  @Override
  public Fragment getItem(int position) {
    return createMonthFragment(position - monthOffset);
  }

  @Override
  public int getItemPosition(Object object) {
    // Pages are always recreated
    return POSITION_NONE;
  }

  // Page title: month name followed by year
  @Override
  public CharSequence getPageTitle(int position) {
    // The same date as createMonthFragment's, so each title matches its page.
    DateTime date = monthDate(position - monthOffset);
    return monthFormat.format(date.getDate()) + " " + date.getYear();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    if (currentTransaction == null) {
      currentTransaction = fragmentManager.beginTransaction();
    }
    Fragment fragment = getItem(position);
    // A position beyond the saved list, or a null entry, gets a fresh fragment.
    if (savedStates.size() > position) {
      Fragment.SavedState savedState = savedStates.get(position);
      if (savedState != null) {
        try {
          fragment.setInitialSavedState(savedState);
        }
        catch (Exception e) {
        }
      }
    }
    // Pads with nulls so set() at this position does not throw IndexOutOfBoundsException.
    while (fragments.size() <= position) {
      fragments.add(null);
    }
    fragments.set(position, fragment);
    currentTransaction.add(container.getId(), fragment);
    return fragment;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return ((Fragment)object).getView() == view;
  }

  // Marks the given fragment as the primary page
  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    Fragment fragment = (Fragment)object;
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

  public MoonMonthPagerAdapter(FragmentManager fragmentManager, Context context, Moon.HemispereType hemisphere) {
    super(fragmentManager);
    this.hemisphere = hemisphere;
    // Full month name in the locale from Localization.
    monthFormat = new SimpleDateFormat("MMMM", Localization.getLocale());
    this.fragmentManager = fragmentManager;
    // Offsets are counted from the month at construction; baseDate is never updated afterwards.
    baseDate = new DateTime();
  }

}
