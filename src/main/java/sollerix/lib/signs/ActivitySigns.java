/*
 * Shows every sign grouped in an expandable list, loaded by a background task that builds a
 * SignExpandableAdapter and then hands it to showSigns on the UI thread. Tapping a child opens the
 * sign list for that group type and item, and a RESULT_OK return reloads the whole list while
 * keeping the last tapped position. The options menu offers select, show and export actions, and
 * updateMenuState hides whichever of them would have no effect for the current adapter state.
 * Export runs in a dialog and can end in a share prompt. The activity registers itself with
 * ResourceStack so it can be closed from outside.
 */
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import java.io.File;

public class ActivitySigns extends BaseActivity implements ResourceStack.Resource
{
    /**
     * Request code for the sign list screen; onActivityResult compares against this field, not the
     * parameter of the same name.
     */
    private final int requestCode = 1001;
    private ExpandableListView listView;
    private FrameLayout waitView;
    private SignExpandableAdapter adapter;
    /**
     * Last tapped group and child, used to select the same row again after a reload; -1 means
     * nothing has been tapped yet.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;
    /**
     * Menu items stay null until onCreateOptionsMenu runs; setItemVisible skips null items, so
     * updateMenuState may run before the menu exists.
     */
    private MenuItem exportItem;
    private MenuItem showAllItem;
    private MenuItem showNoneItem;
    private MenuItem showInvertItem;
    private MenuItem selectAllItem;
    private MenuItem selectNoneItem;
    private MenuItem selectInvertItem;

    /**
     * The dialog gets the whole adapter, so it works from the current selection; only the finished
     * callback is handled, and cancelling does nothing.
     */
    private boolean exportSigns()
    {
        ExportSignsDialog dialog = new ExportSignsDialog();
        dialog.setExportData(adapter, new ExportSignsDialog.ExportCallback()
        {
            @Override
            public void onFinished(boolean success, String path)
            {
                showExportResult(success, path);
            }

            @Override
            public void onCancelled()
            {
            }
        });
        dialog.show(getSupportFragmentManager(), "EXPORTSIGNS");

        return true;
    }

    /**
     * On success the user is asked whether to share the exported file; on failure the path is
     * shown in the error message.
     */
    private void showExportResult(boolean success, final String path)
    {
        if (success)
        {
            View title = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
            new AlertDialog.Builder(this)
                    .setMessage("\n" + getString(R.string.label_export_signs_success, path) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            shareFile(path);
                        }
                    })
                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(title)
                    .show();
        }
        else
        {
            showMessage(getString(R.string.label_export_signs_failed, path));
        }
    }

    /**
     * Does nothing when the exported file no longer exists. Otherwise it sends the file as an HTML
     * stream through a chooser, with an empty recipient list and the app name plus file name as
     * subject.
     */
    private void shareFile(String path)
    {
        File file = new File(path);
        if (!file.exists())
        {
            return;
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/html");
        shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + file.getName());
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "DATABOOK " + file.getName());
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileUtils.getFileUri(this, file));

        startActivity(Intent.createChooser(shareIntent, getString(R.string.label_share_choose)));
    }

    private void setItemVisible(MenuItem item, boolean visible)
    {
        if (item == null)
        {
            return;
        }

        item.setVisible(visible);
    }

    /**
     * Only a RESULT_OK return from the sign list reloads the data; everything else goes to the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == this.requestCode && resultCode == RESULT_OK)
        {
            loadSigns();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pois);

        setTitle(R.string.app_name);
        setSubtitleFromResource(R.string.action_signs);
        setHomeButtonVisible(true);

        listView = findViewById(R.id.list);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // Consumes the click, so the list does no further default handling.
                openSignsList(groupPosition, childPosition);

                return true;
            }
        });
        waitView = findViewById(R.id.frameWait);
        loadSigns();

        ResourceStack.push(this);
    }

    /**
     * The position is saved before the adapter check, so a tap while loading is still remembered
     * for reselection.
     */
    private void openSignsList(int groupPosition, int childPosition)
    {
        selectedGroup = groupPosition;
        selectedChild = childPosition;
        if (adapter == null)
        {
            return;
        }

        SignContainer container = (SignContainer) adapter.getGroup(groupPosition);
        SignItem item = (SignItem) adapter.getChild(groupPosition, childPosition);

        Intent intent = new Intent(this, ActivitySignsList.class);
        intent.putExtra("args_type", container.getType().getId());
        intent.putExtra("args_id", item.getId());

        startActivityForResult(intent, requestCode);
    }

    /**
     * Shows the wait view instead of the list until the background task delivers a new adapter.
     */
    private void loadSigns()
    {
        waitView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        new SignsLoader(this).execute();
    }

    /**
     * Replaces the adapter, attaches the listener so selection and visibility changes refresh the
     * menu, expands every group, and reselects the last tapped child.
     */
    private void showSigns(SignExpandableAdapter adapter)
    {
        this.adapter = adapter;
        this.adapter.setListener(new SignExpandableAdapter.Listener()
        {
            @Override
            public void onSelectionChanged()
            {
                updateMenuState();
            }

            @Override
            public void onVisibilityChanged()
            {
                updateMenuState();
            }
        });

        listView.setAdapter(adapter);
        for (int i = 0; i < this.adapter.getGroupCount(); i++)
        {
            listView.expandGroup(i);
        }
        // Both values are set together in openSignsList, so after the first tap both are
        // non-negative.
        if (selectedGroup >= 0 || selectedChild >= 0)
        {
            listView.setSelectedChild(selectedGroup, selectedChild, true);
        }
        waitView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        updateMenuState();
    }

    private boolean selectAll()
    {
        if (adapter != null)
        {
            adapter.selectAll();
        }

        updateMenuState();

        return true;
    }

    private boolean selectNone()
    {
        if (adapter != null)
        {
            adapter.deselectAll();
        }

        updateMenuState();

        return true;
    }

    private boolean selectInvert()
    {
        if (adapter != null)
        {
            adapter.invertSelection();
        }

        updateMenuState();

        return true;
    }

    /**
     * Unlike the select actions, the show actions do not call updateMenuState themselves; the menu
     * is refreshed through the adapter's visibility callback or onPrepareOptionsMenu.
     */
    private boolean showAll()
    {
        if (adapter != null)
        {
            adapter.showAll();
        }

        return true;
    }

    private boolean showNone()
    {
        if (adapter != null)
        {
            adapter.hideAll();
        }

        return true;
    }

    private boolean showInvert()
    {
        if (adapter != null)
        {
            adapter.invertVisibility();
        }

        return true;
    }

    /**
     * Without an adapter every action is hidden. Otherwise each action is shown only when it would
     * change something. Example: 3 of 5 signs selected shows export, select all, select none and
     * invert; with all 5 selected, select all and invert are hidden, and with none selected,
     * export is hidden as well.
     */
    private void updateMenuState()
    {
        if (adapter == null)
        {
            setItemVisible(exportItem, false);
            setItemVisible(selectNoneItem, false);
            setItemVisible(showNoneItem, false);
            setItemVisible(showInvertItem, false);
            setItemVisible(selectAllItem, false);
            setItemVisible(selectInvertItem, false);
            setItemVisible(showAllItem, false);
        }
        else
        {
            boolean selectionAll = adapter.allSelected();
            boolean selectionNone = adapter.noneSelected();
            setItemVisible(exportItem, !selectionNone);
            setItemVisible(selectAllItem, !selectionAll);
            setItemVisible(selectNoneItem, !selectionNone);
            setItemVisible(selectInvertItem, !selectionAll && !selectionNone);

            boolean showingAll = adapter.allVisible();
            boolean showingNone = adapter.noneVisible();
            setItemVisible(showAllItem, !showingAll);
            setItemVisible(showNoneItem, !showingNone);
            setItemVisible(showInvertItem, !showingAll && !showingNone);
        }
    }

    /**
     * Only stores the item references; their visibility is set by updateMenuState, which
     * onPrepareOptionsMenu calls.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.signs, menu);

        exportItem = menu.findItem(R.id.action_data_export);

        showAllItem = menu.findItem(R.id.action_show_all);
        showNoneItem = menu.findItem(R.id.action_show_none);
        showInvertItem = menu.findItem(R.id.action_show_invert);

        selectAllItem = menu.findItem(R.id.action_select_all);
        selectNoneItem = menu.findItem(R.id.action_select_none);
        selectInvertItem = menu.findItem(R.id.action_select_invert);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            return finishWithResult(RESULT_OK);
        }
        else if (id == R.id.action_data_export)
        {
            return exportSigns();
        }
        else if (id == R.id.action_select_all)
        {
            return selectAll();
        }
        else if (id == R.id.action_select_none)
        {
            return selectNone();
        }
        else if (id == R.id.action_select_invert)
        {
            return selectInvert();
        }
        else if (id == R.id.action_show_all)
        {
            return showAll();
        }
        else if (id == R.id.action_show_none)
        {
            return showNone();
        }
        else if (id == R.id.action_show_invert)
        {
            return showInvert();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        updateMenuState();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back always finishes with RESULT_OK.
     */
    @Override
    protected boolean handleBackPress()
    {
        finishWithResult(RESULT_OK);
        return true;
    }

    @Override
    public void close()
    {
        closeActivity();
    }

    /**
     * Returning false together with close() lets ResourceStack close this screen.
     */
    @Override
    public boolean keepAlive()
    {
        return false;
    }

    /**
     * Builds the adapter off the UI thread and passes it to showSigns once it is done; the
     * activity reference is given to the constructor explicitly.
     */
    private class SignsLoader extends AsyncTask<Void, Void, SignExpandableAdapter>
    {
        private ActivitySigns activity;

        private SignsLoader(ActivitySigns activity)
        {
            this.activity = activity;
        }

        @Override
        protected SignExpandableAdapter doInBackground(Void... items)
        {
            return new SignExpandableAdapter(this.activity);
        }

        @Override
        protected void onPostExecute(SignExpandableAdapter result)
        {
            activity.showSigns(result);
        }
    }
}
