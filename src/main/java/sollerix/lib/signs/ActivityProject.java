/*
 * Shows one project's data in a ViewPager of list fragments, opened on the reports tab, and sets
 * the options menu to match the page being shown. The pager adapter's listener records whether
 * points or tracks changed and which point or track to focus. These values go back either as the
 * home-button result or as extras on a new map activity when a point or track is picked. Detail
 * and repair picks open editing screens for a result, and a successful result refreshes reports or
 * signs. The activity pushes itself on ResourceStack when created.
 */
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.signs.data.SignsPagerAdapter;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.adapters.ListBaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

public class ActivityProject extends BaseActivity implements ResourceStack.Resource {
    private Menu menu;
    /**
     * Change flags and focus ids start as false and 0, are set only by the pager listener, and are
     * copied into every intent that buildResultIntent makes.
     */
    private boolean pointChanged;
    private boolean trackChanged;
    private long trackFocus;
    private long pointFocus;
    private SignsPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * The two request codes tell onActivityResult which list to refresh: edit results refresh
     * reports, new-work results refresh signs.
     */
    private final int requestEditWork = 1001;
    private final int requestNewWork = 1002;

    /**
     * Starts the map with the change and focus extras, then finishes so this screen leaves the
     * back stack.
     */
    private void returnToMap() {
        startActivity(buildResultIntent(true));
        super.finish();
    }

    /**
     * True gives an explicit intent to ActivityMap for startActivity; false gives an empty intent
     * used only as result data. Both carry the same four extras.
     */
    private Intent buildResultIntent(boolean calledFromNavigation) {
        Intent intent;
        if (calledFromNavigation) {
            intent = new Intent(this, ActivityMap.class);
        } else {
            intent = new Intent();
        }
        intent.putExtra("POINT_CHANGE", pointChanged);
        intent.putExtra("TRACK_CHANGE", trackChanged);
        intent.putExtra("TRACK_FOCUS", trackFocus);
        intent.putExtra("POINT_FOCUS", pointFocus);
        return intent;
    }

    /**
     * Export and import are always hidden on this screen, but they are still pinned with
     * SHOW_AS_ACTION_ALWAYS. This also runs from onDataLoaded, not just from menu updates.
     */
    private void updateExportMenuItems() {
        applyMenuItemVisibility(R.id.action_data_export, false, true);
        applyMenuItemVisibility(R.id.action_import_data, false, true);
    }

    /**
     * Does nothing until a menu has been kept. The current page's fragment is cast to
     * ListBaseFragment, so every page the adapter supplies must be one. Example: with three items
     * and two checked, allChecked(true) is false, so "select all" shows.
     */
    private void updateMenuItems() {
        if (menu == null) {
            return;
        }
        ListBaseFragment fragment = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());

        setMenuItemVisible(R.id.action_select_all, !fragment.allChecked(true));
        setMenuItemVisible(R.id.action_select_none, !fragment.allChecked(false));
        setMenuItemVisible(R.id.action_select_invert, fragment.hasItems());

        // Show/hide actions appear only for fragments that allow editing; otherwise all three stay
        // hidden.
        if (fragment.canEdit()) {
            setMenuItemVisible(R.id.action_show_all, !fragment.allVisible(true));
            setMenuItemVisible(R.id.action_show_none, !fragment.allVisible(false));
            setMenuItemVisible(R.id.action_show_invert, fragment.hasItems());
        } else {
            setMenuItemVisible(R.id.action_show_all, false);
            setMenuItemVisible(R.id.action_show_none, false);
            setMenuItemVisible(R.id.action_show_invert, false);
        }

        applyMenuItemVisibility(R.id.action_delete_data, fragment.hasCheckedItems(), false);
        updateExportMenuItems();
    }

    private void setMenuItemVisible(int menuItemId, boolean visible) {
        applyMenuItemVisibility(menuItemId, visible, false);
    }

    /**
     * Ids absent from the menu are skipped. alwaysShow can only pin an item; it never unpins one.
     */
    private void applyMenuItemVisibility(int menuItemId, boolean visible, boolean alwaysShow) {
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) {
            return;
        }
        if (alwaysShow) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        item.setVisible(visible);
    }

    /**
     * A negative id means a work item, opened with its absolute value under "id". For example, -42
     * opens ActivityWorkItem with 42. A positive id opens ActivitySign under "args_sign_id". Both
     * use requestEditWork.
     */
    private void openSignOrWorkItem(long id) {
        Intent intent;
        String idKey;
        // Negative ids refer to work items
        if (id < 0) {
            intent = new Intent(this, ActivityWorkItem.class);
            id = -id;
            idKey = "id";
        } else {
            intent = new Intent(this, ActivitySign.class);
            idKey = "args_sign_id";
        }
        intent.putExtra(idKey, id);
        super.startActivityForResult(intent, requestEditWork);
    }

    /**
     * Repair picks reuse ActivityWorkItem but under requestNewWork, so a successful return
     * refreshes signs instead of reports.
     */
    private void openWorkItem(long id) {
        Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("id", id);
        super.startActivityForResult(intent, requestNewWork);
    }

    @Override
    protected boolean handleBackPress() {
        return false;
    }

    @Override
    public void close() {
        super.closeActivity();
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == requestEditWork) {
            pagerAdapter.refreshReports();
        } else if (requestCode == requestNewWork) {
            pagerAdapter.refreshSigns();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data);
        String projectName = super.getString(R.string.label_project);
        // The project id defaults to 0 when there is no intent; an intent overrides both the id
        // and the name.
        long projectId = 0;

        Intent intent = super.getIntent();
        if (intent != null) {
            projectId = intent.getLongExtra("project_id", 0);
            projectName = intent.getStringExtra("project_name");
        }

        super.setTitle(R.string.app_name);
        setSubtitleText(projectName);
        setHomeButtonVisible(true);

        pagerAdapter = new SignsPagerAdapter(getSupportFragmentManager(), this, projectId);
        // Point and track picks set the focus id before returnToMap, so the map receives that id
        // in its extras.
        pagerAdapter.setListener(new SignsPagerAdapter.PagerListener() {
            @Override
            public void onDataLoaded() {
                updateExportMenuItems();
            }

            @Override
            public void onTracksChanged() {
                trackChanged = true;
            }

            @Override
            public void onPointSelected(long pointId) {
                pointFocus = pointId;
                returnToMap();
            }

            @Override
            public void onTrackSelected(long trackId) {
                trackFocus = trackId;
                returnToMap();
            }

            @Override
            public void onPointsChanged() {
                pointChanged = true;
            }

            @Override
            public void onCheckChanged() {
                updateMenuItems();
            }

            @Override
            public void onDetailSelected(long id) {
                openSignOrWorkItem(id);
            }

            @Override
            public void onRepairSelected(long id) {
                openWorkItem(id);
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(pagerAdapter);
        // The pager starts on the reports tab, not page 0.
        pager.setCurrentItem(pagerAdapter.getReportsTabIndex());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int currentPage) {
                // The menu is recomputed on each page change, because each fragment has its own
                // checked and visible state.
                updateMenuItems();
            }
        });
        ResourceStack.push(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only keeps a reference; visibility is applied when the menu is prepared.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home ends the screen with RESULT_OK and the change flags and focus ids, without
            // opening the map.
            return this.finishWithResultIntent(RESULT_OK, buildResultIntent(false));
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        updateMenuItems();
        return super.onPrepareOptionsMenu(menu);
    }
}
