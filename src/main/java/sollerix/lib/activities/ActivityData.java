/*
 * Shows the app's point and track lists as swipeable pages, where the user can check, show or
 * hide, delete, export and import items. Callbacks from the pages set change flags and focus ids.
 * Leaving by home or back returns these as extras on a result intent. Picking an item instead
 * opens ActivityMap with the same extras and finishes. Menu item visibility is recomputed from the
 * current page's state whenever the menu is built or prepared, data loads or the pager's scroll
 * state changes. Import first requires a current project when the app config supports signs, then
 * offers a file type, then runs the import with a progress dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.ExportDialog;
import sollerix.lib.exchange.ExportDialogFragment;
import sollerix.lib.exchange.ImportDialog;
import sollerix.lib.exchange.ImportFileAdapter;
import sollerix.lib.exchange.ImportProgressDialog;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.adapters.ListBaseFragment;
import sollerix.lib.adapters.ListPagerAdapter;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

// Activity to view, edit, export and import data.

public class ActivityData extends BaseActivity implements ResourceStack.Resource, ProjectPickerDialog.PickerListener,
		ProjectDialog.ProjectCreatedListener {

	/**
	 * Pages are cast to ListBaseFragment everywhere, so every page this adapter returns must be
	 * one.
	 */
	private ListPagerAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * Stays null until the options menu is created; updateMenu and updateExportMenu do nothing
	 * while it is null.
	 */
	private Menu menu;

	/**
	 * Sent as POINT_CHANGE and TRACK_CHANGE extras; they are set here but never cleared, so one
	 * change during the visit is enough to report it.
	 */
	private boolean pointChanged;
	private boolean trackChanged;
	/**
	 * These ids stay 0 until a page callback sets them, and every result intent carries all of
	 * them.
	 */
	private long pointFocus;
	private long trackFocus;
	private long pointTarget;
	private long routeCommand;
	/**
	 * String form of the bounds of the last successful import; it is only put on the intent when
	 * it is not null.
	 */
	private String boundaryCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);
		setTitle(R.string.app_name);
		setSubtitleFromResource(R.string.menu_data);
		setHomeButtonVisible(true);
		pagerAdapter = new ListPagerAdapter(getSupportFragmentManager(), this);
		pagerAdapter.setListener(new ListPagerAdapter.PageListener() {
			@Override
			public void onCheckChanged() { updateExportMenu(); }
			@Override
			public void onSecondaryChanged() {
				trackChanged = true;
			}
			@Override
			public void onItemSelected(long id) {
				pointFocus = id;
				showOnMap();
			}
			@Override
			public void onSecondarySelected(long id) {
				trackFocus = id;
				showOnMap();
			}
			@Override
			public void onDataChanged() {
				pointChanged = true;
			}
			@Override
			public void onDataLoaded() { updateMenu(); }
			@Override
			public void onItemOpened(long id) {
				pointTarget = id;
				showOnMap();
			}
			@Override
			public void onExtraSelected(long id) {
				routeCommand = id;
				showOnMap();
			}
		});
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(pagerAdapter.getInitialPage());
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {
			}
			@Override
			public void onPageSelected(int position) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				// Fires both when a swipe starts and when it settles, so the menu ends up matching
				// the page that is finally current.
				updateMenu();
			}
		});
		// Registers this activity so ResourceStack can later call close(); keepAlive() returning
		// false lets it be closed.
		ResourceStack.push(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.data, menu);
		updateMenu();
		return true;
	}

	private void setMenuItemVisible(int id, boolean visible) {
		// Only visibility changes here; an item already promoted to the action bar stays there.
		setMenuItem(id, visible, false);
	}

	private void setMenuItem(int id, boolean visible, boolean showAsAction) {
		MenuItem item = menu.findItem(id);
		// Ids missing from the inflated menu are ignored rather than failing.
		if (item == null)
			return;
		if (showAsAction)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(visible);
	}

	private void updateMenu() {
		if (menu == null)
			return;
		setMenuItem(R.id.action_import_data, true, true);
		// Example: on a page whose items are all checked, Select all is hidden while Select none,
		// Invert and Delete are shown.
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		setMenuItem(R.id.action_select, page.isEditable() && page.hasItems(), false);
		setMenuItemVisible(R.id.action_select_all, !page.allChecked(true));
		setMenuItemVisible(R.id.action_select_none, !page.allChecked(false));
		setMenuItemVisible(R.id.action_select_invert, page.hasItems());
		// Pages that cannot be edited hide all three show and hide items regardless of their
		// contents.
		if (page.canEdit()) {
			setMenuItemVisible(R.id.action_show_all, !page.allVisible(true));
			setMenuItemVisible(R.id.action_show_none, !page.allVisible(false));
			setMenuItemVisible(R.id.action_show_invert, page.hasItems());
		} else {
			setMenuItemVisible(R.id.action_show_all, false);
			setMenuItemVisible(R.id.action_show_none, false);
			setMenuItemVisible(R.id.action_show_invert, false);
		}
		setMenuItem(R.id.action_delete_data, page.hasCheckedItems(), false);
		updateExportMenu();
	}

	private void updateExportMenu() {
		if (menu == null)
			return;
		boolean enable = false;
		// Export looks at every page, while Delete looks only at the current one: with points
		// checked and the track tab open, Export shows but Delete does not.
		ListBaseFragment[] pages = pagerAdapter.getPages();
		for (ListBaseFragment item : pages) {
			if (item.hasCheckedItems()) {
				enable = true;
				break;
			}
		}
		setMenuItem(R.id.action_data_export, enable, true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		// Home and back both return a plain result intent instead of opening the map.
		if (id == android.R.id.home)
			return finishWithResultIntent(RESULT_OK, buildResultIntent(false));
		else if (id == R.id.action_select_all)
			return selectAll(true);
		else if (id == R.id.action_select_none)
			return selectAll(false);
		else if (id == R.id.action_select_invert)
			return selectInvert();
		else if (id == R.id.action_show_all)
			return applyShowAll(true);
		else if (id == R.id.action_show_none)
			return applyShowAll(false);
		else if (id == R.id.action_show_invert)
			return showInvert();
		else if (id ==  R.id.action_data_export)
			return startExport();
		else if (id == R.id.action_delete_data)
			return confirmDelete();
		else if (id ==  R.id.action_import_data)
			return importData();
		else if (id == R.id.action_select)
			return openSelection();
		return super.onMenuItemSelected(featureId, item);
	}

	private boolean selectAll(boolean select) {
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		// Checking changes only the selection, so no change flag is set; just the export item is
		// refreshed.
		page.setAllChecked(select);
		updateExportMenu();
		return true;
	}

	private boolean selectInvert() {
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.invertChecked();
		updateExportMenu();
		return true;
	}

	private boolean applyShowAll(boolean visible) {
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		// Visibility matters to the map, so the flag for the current tab is raised.
		page.setAllVisible(visible);
		markChanged();
		return true;
	}

	private boolean showInvert() {
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.invertVisible();
		markChanged();
		return true;
	}

	// The first page holds points, the others tracks
	private void markChanged() {
		if (pager.getCurrentItem() == 0)
			pointChanged = true;
		else
			trackChanged = true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu passed here is stored again so later updates act on the one being shown.
		this.menu = menu;
		updateMenu();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean handleBackPress() {
		return finishWithResultIntent(RESULT_OK, buildResultIntent(false));
	}

	private void showOnMap() {
		// The map is started with replace=true so it gets all the extras, and this activity
		// finishes instead of returning a result.
		Intent intent = buildResultIntent(true);
		startActivity(intent);
		finish();
	}

	private Intent buildResultIntent(boolean replace) {
		Intent intent;
		// With replace set, the intent targets ActivityMap explicitly; otherwise it is an empty
		// intent used only to carry the result extras.
		if (replace)
			intent = new Intent(this, ActivityMap.class);
		else
			intent = new Intent();
		intent.putExtra("POINT_CHANGE", pointChanged);
		intent.putExtra("TRACK_CHANGE", trackChanged);
		intent.putExtra("TRACK_FOCUS", trackFocus);
		intent.putExtra("POINT_FOCUS", pointFocus);
		intent.putExtra("POINT_TARGET", pointTarget);
		intent.putExtra("ROUTE_COMMAND", routeCommand);
		if (boundaryCommand != null)
			intent.putExtra("BOUNDARY_COMMAND", boundaryCommand);
		return intent;
	}

	private boolean confirmDelete() {
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		// With nothing checked the click is still consumed, but no dialog appears.
		if (!page.hasCheckedItems())
			return true;
		View titleView = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
		// The message is wrapped in blank lines for spacing under the custom title.
		new AlertDialog.Builder(this).setMessage("\n" + getString(page.getDeleteMessageRes()) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteSelected();
						}
					}).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();
		return true;
	}

	private void deleteSelected() {
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		// Deletes on the current page and flags points or tracks according to the tab index.
		page.deleteChecked();
		markChanged();
	}

	private boolean startExport() {
		ListBaseFragment[] pages = pagerAdapter.getPages();
		boolean hasChecked = false;
		// The check is repeated here because the menu item may be out of date when it is tapped.
		for (ListBaseFragment page : pages) {
			if (page.hasCheckedItems()) {
				hasChecked = true;
				break;
			}
		}
		if (!hasChecked) {
			showMessageFromResource(R.string.msg_export_no_items);
			return true;
		}
		ExportDialog dialog = new ExportDialog();
		dialog.setListener(new ExportDialog.ExportListener() {
			@Override
			public void onExport(Shared.ExchangeFile type, String name, boolean external) {
				runExport(type, name, external);
			}
		});
		// The export itself starts only after the name dialog reports back through runExport.
		dialog.show(getFragmentManager(), "ExportName");
		return true;
	}

	private void runExport(Shared.ExchangeFile type, String name, boolean external) {
		ExportDialogFragment dialog = new ExportDialogFragment();
		dialog.setExportParams(type, name, true, true, external);
		dialog.show(getFragmentManager(), "Export");
	}

	private boolean importData() {
		// When signs are supported, imports need a current project; answering yes leads to the
		// picker, whose callbacks end in applyProject and the type picker.
		if (Shared.AppConfig.isSupportsSigns() && (Project.getCurrent() == null)) {
			View titleView = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
			new AlertDialog.Builder(this).setMessage("\n" + getString(R.string.msg_select_project_now) + "\n")
								.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showProjectPicker();
									}
								}).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();
			return true;
		}
		showImportTypePicker();
		return true;
	}

	private void showProjectPicker() {
		ProjectPickerDialog dialog = new ProjectPickerDialog();
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "Selectproject");
	}

	private void showImportTypePicker() {
		// Only KML and GPX are offered as import formats.
		final ImportFileAdapter.ImportType[] types = new ImportFileAdapter.ImportType[] {
										ImportFileAdapter.ImportType.KML,
										ImportFileAdapter.ImportType.GPX
									};
		ImportDialog dialog = new ImportDialog();
		dialog.setImportListener(new ImportDialog.ImportListener() {
			@Override
			public void onFileChosen(Uri uri) {
				importFromUri(uri);
			}
		}, types);
		dialog.show(getFragmentManager(), "EXPORTDATA");
	}

	private void importFromUri(Uri uri) {
		// The chosen URI is handed to ImportProgressDialog as the data of an otherwise empty
		// intent.
		Intent intent = new Intent();
		intent.setData(uri);
		ImportProgressDialog dialog = new ImportProgressDialog();
		dialog.setImport(intent, new ImportProgressDialog.ImportResultListener() {
			@Override
			public void onResult(boolean importMade, GeoBounds bounds) {
				onImportResult(importMade, bounds);
			}
		});
		dialog.show(getFragmentManager(), "IMPORTDATA");
	}

	private void onImportResult(boolean importMade, GeoBounds bounds) {
		// A failed or cancelled import leaves the flags and the boundary untouched.
		if (!importMade)
			return;
		trackChanged = true;
		pointChanged = true;
		// Both flags are raised because one import file may hold points and tracks.
		boundaryCommand = (bounds == null) ? null : bounds.toString();
		// When started from the start screen there is no map to return to, so the map is opened
		// directly and this activity closed; otherwise the extras go back as the result.
		if (isStartedFromStart()) {
			startActivity(buildResultIntent(true));
			closeActivity();
		} else
			finishWithResultIntent(RESULT_OK, buildResultIntent(isStartedFromStart()));
	}

	private boolean openSelection() {
		// The index chosen here picks the kind of selection dialog shown next.
		OptionPickerDialog dialog = new OptionPickerDialog();
		dialog.setListener(new OptionPickerDialog.OnOptionChosenListener() {
			@Override
			public void onChosen(int index) {
				showSelectionPicker(index);
			}
		});
		dialog.show(getSupportFragmentManager(), "OpenSelection");
		return true;
	}

	// Option 0 selects by color, the others by category (2 for tracks)
	private void showSelectionPicker(int index) {
		if (index == 0) {
			ColorSelectDialog dialog = new ColorSelectDialog();
			dialog.setListener(new ColorSelectDialog.ColorSelectListener() {
				@Override
				public void onColorChosen(int color) {
					selectByColor(color);
				}
			});
			dialog.show(getSupportFragmentManager(), "SelectByColor");
		} else {
			TypeSelectDialog dialog = new TypeSelectDialog();
			// Index 2 puts the type dialog in track mode; any other non-zero index uses point
			// categories.
			dialog.setTrackMode(index == 2);
			dialog.setListener(new TypeSelectDialog.TypeSelectListener() {
				@Override
				public void onTypeChosen(int type) {
					// A point category checks matching items, while a track category filters the
					// current page instead.
					selectByCategory(type);
				}
				@Override
				public void onTrackTypeChosen(int type) {
					filterByCategory(type);
				}
			});
			dialog.show(getSupportFragmentManager(), "SelectByCategory");
		}
	}

	private void selectByColor(int color) {
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.selectByColor(color);
	}

	private void selectByCategory(int typeIndex) {
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.selectByCategory(typeIndex);
	}

	private void filterByCategory(int typeIndex) {
		ListBaseFragment page = (ListBaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.filterByCategory(typeIndex);
	}

	@Override
	public void onProjectSelected(Project project) {
		applyProject(project);
	}

	@Override
	public void onAddRequested() {
		ProjectDialog dialog = new ProjectDialog();
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "SelectProject");
	}

	@Override
	public void onProjectCreated(Project project) {
		applyProject(project);
	}

	private void applyProject(Project project) {
		// The outgoing project's visibility is saved before switching, using a database handle
		// that is closed right after.
		Project current = Project.getCurrent();
		if (current != null) {
			DatabaseWrapper db = Databases.getPoiReadable();
			AppBase.getInstance().getAppVariant().saveProjectVisibility(db, current, current.isVisible());
			db.close();
		}
		Project.setCurrent(project);
		// A newly chosen project is forced visible so its data appears on the map.
		if ((project != null) && !project.isVisible())
			project.updateVisibility(true);
		// The map is refreshed even when the project was cleared to null; only a real project goes
		// on to the import type picker.
		ActivityMap.refreshMap();
		if (project == null)
			return;
		showImportTypePicker();
	}

	@Override
	public void close() {
		finish();
	}
	
	@Override
	public boolean keepAlive() {
		return false;
	}

}
