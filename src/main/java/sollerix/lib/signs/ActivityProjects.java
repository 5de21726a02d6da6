/*
 * Lists every project, loading them off the main thread, and lets the user select, show or hide,
 * delete, export and import them from the options menu. Each bulk action updates every project's
 * flags, saves them through one database handle, notifies the app variant, then redraws the list
 * and menu. reloadProjects swaps the list for a wait frame and is the path back after deleting,
 * importing or trimming. Import runs in an AsyncTask behind a wait dialog; if more than four
 * projects come back, the user is asked whether to keep only the first. Export first offers the
 * app variant a chance to handle it, then uses a signs list dialog or a generic export dialog.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.WaitDialogFragment;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.ExportDialog;
import sollerix.lib.exchange.ExportDialogFragment;
import sollerix.lib.exchange.ImportDialog;
import sollerix.lib.exchange.ImportFileAdapter;
import sollerix.lib.exchange.Outcome;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.File;
import java.util.List;

public class ActivityProjects extends BaseActivity implements ResourceStack.Resource {
    private Menu menu;
    /**
     * Null until the first load finishes; updateMenuItems checks for this.
     */
    private ProjectAdapter projectsAdapter;
    private FrameLayout waitView;
    private ListView listView;

    /**
     * Returns true at once, before the user answers, so the menu selection counts as handled;
     * deletion happens only on "yes".
     */
    private boolean confirmDeleteProjects() {
        LayoutInflater inflater = getLayoutInflater();
        View view = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

        new AlertDialog.Builder(this)
                .setMessage("\n" + getString(R.string.msg_delect_work) + "\n")
                .setPositiveButton(R.string.label_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSelectedProjects();
                            }
                        }).setNegativeButton(R.string.label_no, null)
                .setCustomTitle(view)
                .show();

        return true;
    }

    /**
     * For each selected project, the current-project marker is cleared first if it points at that
     * project. The project is then deleted and its row removed from works by id. The handle is
     * closed once after the loop, then the list reloads.
     */
    private void deleteSelectedProjects() {
        DatabaseWrapper database = Databases.getPoiReadable();
        List<Project> worksAll = projectsAdapter.getProjects();

        for (Project project : worksAll) {
            if(project.isSelected()) {
                if (Project.currentId() == project.getId()) {
                    Project.setCurrent(null);
                }
                project.delete(database);
                database.execSql("delete from works where _id = " +  project.getId());
            }
        }
        database.close();
        reloadProjects();
    }
    /**
     * With nothing selected, only a message is shown. Otherwise the app variant gets the single
     * selected name and the all-selected flag; if it returns true, nothing else happens.
     * Simple-sign setups use ExportSignsListDialog, whose outcome goes to showExportResult. Other
     * setups pick a file through ExportDialog and then start ExportDialogFragment.
     */
    private boolean exportProjects() {
        if (!projectsAdapter.hasSelected()) {
            super.showMessageFromResource(R.string.msg_export_no_items);
            return true;
        }

        final String exportName = projectsAdapter.getSingleSelectedName();
        final boolean allSelected = projectsAdapter.allSelected(true);

        if (AppBase.getInstance().getAppVariant().handleLink(this, exportName, allSelected)) {
            return true;
        }

        if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
            ExportSignsListDialog dialog = new ExportSignsListDialog();
            ExportSignsListDialog.ExportListCallback callback = new ExportSignsListDialog.ExportListCallback() {

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFinished(boolean result, String exportedName, boolean empty) {
                    showExportResult(result, exportedName);
                }

            };

            dialog.setCallback(callback, exportName);
            dialog.show(super.getSupportFragmentManager(), "ExportWorks");
        } else {
            ExportDialog.ExportListener listener = new ExportDialog.ExportListener() {
                @Override
                public void onExport(Shared.ExchangeFile exchangeFile, String exportName, boolean selectedOnly) {
                    startExportFile(exchangeFile, exportName, selectedOnly);
                }
            };
            ExportDialog exportDlg = new ExportDialog();
            exportDlg.setListener(listener);
            exportDlg.show(super.getFragmentManager(), "ExportName");
        }
        return true;
    }

    /**
     * The selectedOnly choice comes straight from ExportDialog's listener.
     */
    private void startExportFile(Shared.ExchangeFile exchangeFile, String exportName, boolean selectedOnly) {
        ExportDialogFragment fragment = new ExportDialogFragment();
        fragment.setExportParams(exchangeFile, exportName, true, true, selectedOnly);
        fragment.show(getFragmentManager(), "Export");
    }

    /**
     * The loop starts at index 1, so the first project is left alone. Example: six imported
     * projects gives indices 1 to 5, each hidden, saved and ended with onSessionEnd(false). Then
     * the list reloads.
     */
    private void keepOnlyFirstProject(ProjectList projects) {
        AppBase appBase = AppBase.getInstance();
        AppVariant appVariant = appBase.getAppVariant();
        DatabaseWrapper database = Databases.getPoiReadable();
        for (int i = 1; i < projects.size(); i++) {
            Project project = projects.get(i);
            project.setVisibleFlag(false);
            project.saveValues(database);
            appVariant.onSessionEnd(database, project, false);
        }
        database.close();
        reloadProjects();
    }

    /**
     * A failed outcome does nothing, not even a reload. A ProjectList of five or more raises a
     * dialog, and both answers end in reloadProjects. Any other value, null, or up to four
     * projects reloads directly.
     */
    private void onImportResult(Outcome outcome) {
        if (!outcome.isSuccess()) {
            return;
        }
        Object value = outcome.getValue();

        if (value != null) {
            if (value instanceof ProjectList) {
                final ProjectList projects = (ProjectList) value;

                if (projects.size() > 4) {
                    LayoutInflater inflater = getLayoutInflater();
                    View view = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

                    new AlertDialog.Builder(this)
                            .setMessage("\n" + getString(R.string.msg_too_many_projects) + "\n")
                            .setPositiveButton(R.string.label_yes,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            keepOnlyFirstProject(projects);
                                        }
                                    })
                            .setNegativeButton(R.string.label_no,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            reloadProjects();
                                        }
                                    }).setCustomTitle(view)
                            .show();

                    // Returns here so the list is not reloaded before the user answers.
                    return;
                }
            }
        }
        reloadProjects();
    }

    /**
     * The wait dialog is shown before the task starts; ImportTask dismisses it when it finishes.
     */
    private void importFromUri(Uri uri) {
        WaitDialogFragment dlg = new WaitDialogFragment();
        dlg.setMessageRes(R.string.action_import_data);
        dlg.show(this.getFragmentManager(), "Wait");
        new ImportTask(this, dlg).execute(uri);
    }

    private boolean pickImportFile() {
        // Only DBX files are offered for import.
        ImportFileAdapter.ImportType[] types = {ImportFileAdapter.ImportType.DBX};
        ImportDialog importDialog = new ImportDialog();
        ImportDialog.ImportListener importListener = new ImportDialog.ImportListener() {
            @Override
            public void onFileChosen(Uri uri) {
                importFromUri(uri);
            }
        };

        importDialog.setImportListener(importListener, types);
        importDialog.show(super.getFragmentManager(), "EXPORTDATA");
        return true;
    }

    /**
     * A new adapter is built on every load, so the item listener is attached again each time. This
     * reverses reloadProjects' wait state and updates the menu.
     */
    private void showProjects(ProjectList projects) {
        projectsAdapter = new ProjectAdapter(this, projects, true);
        projectsAdapter.setListener(new ProjectAdapter.ItemListener() {
            @Override
            public void onCheckToggled(Project project) {
                refreshMenu();
            }

            @Override
            public void onVisibilityToggled(Project project) {
                refreshMenu();
            }

            @Override
            public void onItemClicked(Project project) {
                openProject(project);
            }
        });

        listView.setAdapter(projectsAdapter);
        waitView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        updateMenuItems();
    }

    /**
     * On success, asks whether to share, treating fileName as a file path; on failure, shows a
     * message with the name.
     */
    private void showExportResult(boolean success, final String fileName) {
        if (success) {
            LayoutInflater inflater = getLayoutInflater();
            View view = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

            new AlertDialog.Builder(this)
                    .setMessage("\n" + getString(R.string.label_export_all_success, fileName) + "\n")
                    .setPositiveButton(R.string.label_yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    shareExportFile(fileName);
                                }
                            })
                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(view)
                    .show();

        } else {
            String txt = getString(R.string.label_export_signs_failed, fileName);
            super.showMessage(txt);
        }
    }

    /**
     * Needs both the adapter and the menu, since either the menu or the load can come first.
     * Export shows only with a selection, and import only when the variant reports offline; both
     * are pinned to the action bar.
     */
    private void updateMenuItems() {
        if(projectsAdapter == null)
            return;
        if (menu == null) {
            return;
        }

        setMenuItemVisible(R.id.action_select_all, !projectsAdapter.allSelected(true));
        setMenuItemVisible(R.id.action_select_none, !projectsAdapter.allSelected(false));
        setMenuItemVisible(R.id.action_select_invert, projectsAdapter.getCount() > 0);
        setMenuItemVisible(R.id.action_show_all, !projectsAdapter.allVisible(true));
        setMenuItemVisible(R.id.action_show_none, !projectsAdapter.allVisible(false));
        setMenuItemVisible(R.id.action_show_invert, projectsAdapter.getCount() > 0);

        applyMenuItemVisibility(R.id.action_delete_data, projectsAdapter.hasSelected(), false);
        applyMenuItemVisibility(R.id.action_data_export, projectsAdapter.hasSelected(), true);
        applyMenuItemVisibility(R.id.action_import_data, AppBase.getInstance().getAppVariant().isOffline(), true);
    }

    private void setMenuItemVisible(int menuItemId, boolean visible) {
        applyMenuItemVisibility(menuItemId, visible, false);
    }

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

    private void refreshMenu() {
        updateMenuItems();
    }

    /**
     * Flips each project's selection, saves it, and calls onPrepareSession with the new value.
     * setAllSelected calls onSessionEnd instead.
     */
    private boolean invertSelection() {
        AppBase appBase = AppBase.getInstance();
        AppVariant appVariant = appBase.getAppVariant();
        DatabaseWrapper database = Databases.getPoiReadable();

        List<Project> projects = projectsAdapter.getProjects();
        for (Project project : projects) {
            boolean selected = !project.isSelected();
            project.setSelectedFlag(selected);
            project.saveValues(database);
            appVariant.onPrepareSession(database, project, selected);
        }

        database.close();
        projectsAdapter.notifyDataSetChanged();
        refreshMenu();
        return true;
    }
    /**
     * Flips each project's visible flag, saves it, applies it with setVisibilityOf, and passes the
     * new value to onSessionEnd.
     */
    private boolean invertVisibility() {
        AppBase appBase = AppBase.getInstance();
        AppVariant appVariant = appBase.getAppVariant();
        DatabaseWrapper database = Databases.getPoiReadable();

        List<Project> projects = projectsAdapter.getProjects();
        for (Project project : projects) {
            boolean isVisible = !project.isVisible();
            project.setVisibleFlag(isVisible);
            project.saveValues(database);
            project.setVisibilityOf(database, isVisible);
            appVariant.onSessionEnd(database, project,isVisible );
        }

        database.close();
        projectsAdapter.notifyDataSetChanged();
        refreshMenu();
        return true;
    }

    /**
     * Gives every project the same selection value, then saves it and reports it to onSessionEnd
     * before redrawing.
     */
    private boolean setAllSelected(boolean selectedValue) {
        AppBase appBase = AppBase.getInstance();
        AppVariant appVariant = appBase.getAppVariant();
        DatabaseWrapper database = Databases.getPoiReadable();
        List<Project> worksAll = projectsAdapter.getProjects();

        for (Project project : worksAll) {
            project.setSelectedFlag(selectedValue);
            project.saveValues(database);
            appVariant.onSessionEnd(database, project, selectedValue);
        }

        database.close();
        projectsAdapter.notifyDataSetChanged();
        refreshMenu();
        return true;
    }

    /**
     * Returns silently if the file no longer exists. Otherwise it sends the file through a
     * chooser, with the app name and file name as the subject and a URI from FileUtils as the
     * stream.
     */
    private void shareExportFile(String filePath) {
        File file = new File(filePath);

        if(!file.exists()) {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/html");
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, super.getString(R.string.app_name) + " - " + file.getName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, "DATABOOK " + file.getName());

        Uri uri = FileUtils.getFileUri(this, file);
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        super.startActivity(Intent.createChooser(shareIntent, super.getString(R.string.label_share_choose)));
    }

    /**
     * Hands the clicked project to the app variant; this activity does not navigate by itself.
     */
    private void openProject(final Project project) {
        AppBase appBase = AppBase.getInstance();
        AppVariant appVariant = appBase.getAppVariant();
        appVariant.onProjectsLoaded(this, project);
    }

    /**
     * Same steps as invertVisibility, but every project gets bShown.
     */
    private boolean setAllShown(boolean bShown) {

        AppBase appBase = AppBase.getInstance();
        AppVariant appVariant = appBase.getAppVariant();
        DatabaseWrapper database = Databases.getPoiReadable();
        List<Project> worksAll = projectsAdapter.getProjects();

        for (Project project : worksAll) {
            project.setVisibleFlag(bShown);
            project.saveValues(database);
            project.setVisibilityOf(database, bShown);
            appVariant.onSessionEnd(database, project,  bShown);
        }
        database.close();

        projectsAdapter.notifyDataSetChanged();
        refreshMenu();
        return true;
    }



    @Override
    protected boolean handleBackPress() {
        finishWithResult(RESULT_OK);
        return true;
    }

    @Override
    public void close() {
        super.closeActivity();
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    /**
     * Shows the wait frame and hides the list until LoadProjectsTask calls showProjects.
     */
    public void reloadProjects() {
        waitView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        new LoadProjectsTask(this).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_data);
        super.setTitle(R.string.app_name);
        super.setSubtitleFromResource(R.string.menu_projects);
        super.setHomeButtonVisible(true);

        // The views must be found before reloadProjects, which uses both.
        listView = (ListView) super.findViewById(R.id.list);
        waitView = (FrameLayout) super.findViewById(R.id.frameWait);
        reloadProjects();
        ResourceStack.push(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated here, so ids not found in the menu are skipped; the full update
        // comes in onPrepareOptionsMenu.
        this.menu = menu;
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch returns its handler's result, and each handler here returns true; unknown
        // ids go to the superclass.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            return handleBackPress();
        } else if (id == R.id.action_select_all) {
            return setAllSelected(true);
        } else if (id == R.id.action_select_none) {
            return setAllSelected(false);
        } else if (id == R.id.action_select_invert) {
            return invertSelection();
        } else if (id == R.id.action_show_all) {
            return setAllShown(true);
        } else if (id == R.id.action_show_none) {
            return setAllShown(false);
        } else if (id == R.id.action_show_invert) {
            return invertVisibility();
        } else if (id == R.id.action_data_export) {
            return exportProjects();
        } else if (id == R.id.action_delete_data) {
            return confirmDeleteProjects();
        } else if (id == R.id.action_import_data) {
            return pickImportFile();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = super.getMenuInflater();
        // The menu is inflated here instead of in onCreateOptionsMenu, so it is cleared first to
        // keep one set of items however often it is prepared.
        menu.clear();
        inflater.inflate(R.menu.data, menu);
        updateMenuItems();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * ProjectList.getAll runs on a background thread, and showProjects runs on the UI thread with
     * the result.
     */
    private class LoadProjectsTask extends AsyncTask<Void, Void, ProjectList> {
        private ActivityProjects activity;

        LoadProjectsTask(ActivityProjects activity) {
            this.activity = activity;
        }

        @Override
        protected ProjectList doInBackground(Void... params) {
            return ProjectList.getAll();
        }

        @Override
        protected void onPostExecute(ProjectList projects) {
            activity.showProjects(projects);
        }
    }

    /**
     * Imports the first URI through the app variant in the background, then dismisses the wait
     * dialog and passes the outcome to onImportResult.
     */
    private class ImportTask extends AsyncTask<Uri, Void, Outcome> {
        private ActivityProjects activity;
        private WaitDialogFragment dlg;

        ImportTask(ActivityProjects activity, WaitDialogFragment dlg) {
            this.activity = activity;
            this.dlg = dlg;
        }

        @Override
        protected Outcome doInBackground(Uri... uris) {
            return AppBase.getInstance().getAppVariant().processUri(activity, uris[0]);
        }

        @Override
        protected void onPostExecute(Outcome outcome) {
            // If the activity is finishing or destroyed, it stops here without touching the dialog
            // or the outcome.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            dlg.dismissAllowingStateLoss();
            activity.onImportResult(outcome);
        }
    }
}
