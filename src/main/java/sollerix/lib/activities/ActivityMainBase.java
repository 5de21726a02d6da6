/*
 * Decides where the app goes at launch and then finishes itself. onCreate first shows
 * PermissionsDialog when any permission is missing. The dialog's callbacks, or the runtime
 * permission result, lead to initialize, which readies the app and stops installs that did not
 * come from the store. continueStartup then needs the license flag and a map folder, picked from
 * storage or chosen in MapPathDialog, before it starts either the map activity given by
 * getNextActivityClass or ActivityStart. A subclass supplies only that next activity class, and
 * contentSet keeps the main layout from being set twice.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.SplashScreen;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.permissions.PermissionList;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StorageTarget;
import sollerix.lib.storage.StorageVolume;
import sollerix.lib.storage.VolumeList;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleSupport;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

public abstract class ActivityMainBase extends FragmentActivity implements PermissionsDialog.PermissionsListener {

    //Activity Results
    private final int PERMISSION_REQUEST = 10001;
    /**
     * Request code for ActivityLicense; its result makes onActivityResult run continueStartup
     * again.
     */
    private final int ACTIVITY_LICENSE = 5001;
    /**
     * Set once setContentView has run, so showMainLayoutDelayed inflates activity_main only when
     * no earlier step already has.
     */
    private boolean contentSet;

    /**
     * Built in onCreate, then read again by onAccepted for the denied names and by
     * onRequestPermissionsResult to record the answers.
     */
    private PermissionList permissions;

    public ActivityMainBase() {
        // Applies the saved locale at construction, before onCreate inflates any layout.
        LocaleSupport.applyLocale(ActivityMainBase.this);
    }

    @SuppressLint("NewApi")
    private void showOverlayDialog() {
        LayoutInflater inflater = super.getLayoutInflater();
        View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));

        AlertDialog dialog = new AlertDialog.Builder(ActivityMainBase.this)
                .setMessage("\n" + super.getString(R.string.msg_request_system_alerts) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestOverlayPermission();
                    }
                })
                .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOverlayDeclined();
                    }
                })
                .setCustomTitle(titleView)
                .create();

        // Neither Back nor a tap outside closes the dialog, so the user has to answer Yes or No.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    @SuppressLint("NewApi")
    private boolean checkOverlayPermission() {
        return true;
    }

    private void onOverlayDeclined() {
        // Declining stores the setAskForSystemAlerts flag and still runs continueStartup before
        // the activity closes.
        Preferences.getInstance().setAskForSystemAlerts(true);

        continueStartup();
        super.finish();
    }

    /**
     * Returns true only for an ACTION_VIEW intent with the file scheme, after opening that file in
     * ActivityMap; a null intent, a missing action or any other intent returns false.
     */
    private boolean handleViewIntent(Intent intent) {
        if (intent == null)
            return false;

        String action = intent.getAction();
        if (action == null)
            return false;

        if (Intent.ACTION_VIEW.equals(action)) {
            if (intent.getScheme().compareTo("file") == 0) {
                openFileInMap(intent.getData());
                return true;
            }
        }

        return false;
    }

    private void openFileInMap(Uri fileUri) {
        Intent mapIntent = new Intent(ActivityMainBase.this, ActivityMap.class);
        // The plain path, not the Uri, goes in the FILE_OPEN extra.
        mapIntent.putExtra("FILE_OPEN", fileUri.getPath());
        super.startActivity(mapIntent);
    }

    private void requestPermissionsFor(String[] names) {
        // The answers come back in onRequestPermissionsResult under PERMISSION_REQUEST.
        super.requestPermissions(names, PERMISSION_REQUEST);
    }

    @SuppressLint("NewApi")
    private void requestOverlayPermission() {
        // Opens the system overlay settings page for this package only while the permission is
        // missing; the return arrives in the default branch of onActivityResult with
        // PERMISSION_REQUEST.
        if (!Settings.canDrawOverlays(ActivityMainBase.this)) {
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            super.startActivityForResult(settingsIntent, PERMISSION_REQUEST);
        }
    }

    private void initialize() {
        AppBase app = AppBase.getInstance();

        app.initializeApp();
        // Clears the shared resource stack and ActivityMap's static adventure UI state, so this
        // start begins with both reset.
        ResourceStack.clear();
        ActivityMap.resetAdventureUiStatic();

        // Installs not from the store stop here on a message screen; the activity stays open and
        // no next screen is started.
        if (!app.isInstalledFromStore()) {
            super.setContentView(R.layout.activity_no_play);
            contentSet = true;

            TextView txtMsg = (TextView) super.findViewById(R.id.txtMsg);

            String msg = super.getString(R.string.msg_no_google_play, Shared.AppConfig.getProvider());
            // The Html.fromHtml form that takes a mode flag exists from Android N on; older
            // versions use the one-argument form.
            Spanned html = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                    Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT) :
                    Html.fromHtml(msg);

            txtMsg.setText(html);
            // LinkMovementMethod makes the links in the message tappable.
            txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }


        if (!checkOverlayPermission()) {
            //Create the content, but do not launch it while the dialog runs
            super.setContentView(R.layout.activity_main);
            contentSet = true;

            showOverlayDialog();
            return;
        }

        // continueStartup returns false while it waits on the license screen or the map folder
        // dialog, and the activity must stay open for their results, so it finishes only on true.
        if (!continueStartup())
            return;

        super.finish();
    }

    /**
     * Shows activity_main if no step has set it yet, then opens the map folder dialog 500 ms later
     * on the UI thread.
     */
    private void showMainLayoutDelayed() {
        if (!contentSet) {
            super.setContentView(R.layout.activity_main);
            contentSet = true;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMainBase.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMapPathDialog();
                    }
                });
            }
        }, 500);
    }

    private void showMapPathDialog() {
        MapPathDialog dlg = new MapPathDialog();
        // The chosen path goes to onMapPathChosen, which also accepts null.
        dlg.setListener(new MapPathDialog.PathSelectListener() {
            @Override
            public void onPathSelected(String path) {
                onMapPathChosen(path);
            }
        });

        dlg.show(super.getSupportFragmentManager(), "MapPath");
    }

    /**
     * Returns true once a next activity has been started, so the caller may finish, and false
     * while waiting on ActivityLicense or the map folder dialog. Startup goes on only while
     * isShowLicenseAgreement is set; otherwise the license screen is started for ACTIVITY_LICENSE.
     */
    private boolean continueStartup() {
        if (Preferences.getInstance().isShowLicenseAgreement()) {
            AppBase.getInstance().prepareStart();

            String mapPath = Preferences.getCurrentMapPath();
            Preferences.getInstance().setAdventuresVisible(true);

            boolean goMap;
            // With no stored map folder, one is picked here only when every storage volume is
            // emulated; any non-emulated volume leaves the choice to the user.
            if (TextUtils.isEmpty(mapPath)) {
                VolumeList volumes = new VolumeList(mapPath);
                boolean hasExternal = false;

                for (StorageVolume vol : volumes) {
                    if (!vol.isEmulated()) {
                        hasExternal = true;
                        break;
                    }
                }

                boolean set = false;
                if (!hasExternal) {
                    // The first volume's targets supply the folder, and media-flagged targets are
                    // skipped in this first pass.
                    StorageVolume preferredVolume = volumes.get(0);
                    ArrayList<StorageTarget> targets = preferredVolume.getTargets();

                    for (StorageTarget target : targets) {
                        if (target.getMediaFlag())
                            continue;

                        mapPath = target.getDirectory().getAbsolutePath();

                        String sep = File.separator;
                        if (!mapPath.endsWith(sep)) {
                            mapPath += sep;
                            break;
                        }
                    }

                    // Fallback: the first target of any kind is used, with a separator added when
                    // missing, so a directory "maps" becomes "maps/".
                    if (mapPath == null || mapPath.length() == 0) {
                        if (targets.size() > 0) {
                            String path = targets.get(0).getDirectory().getAbsolutePath();

                            String sep = File.separator;
                            if (!path.endsWith(sep))
                                path += sep;

                            mapPath = path;
                        }
                    }

                    if (!TextUtils.isEmpty(mapPath)) {
                        Preferences.setCurrentMapPath(mapPath);
                        // the vector maps were looked for at app start, before there was a map folder
                        VectorMapSource.initialize();
                        set = true;
                    }
                }

                // No folder could be picked, so the layout and the folder dialog take over, and
                // onMapPathChosen runs this method again.
                if (!set) {
                    showMainLayoutDelayed();
                    return false;
                }
            }

            Intent intent = super.getIntent();
            // A file view intent opens that file in the map and counts as a finished start.
            if (handleViewIntent(intent))
                return true;

            // useDefaultPref stays true only when a running recording forces the map; the config
            // and preference cases also mark the app as not in the foreground before the map
            // starts.
            boolean useDefaultPref = true;
            if (Shared.AppConfig.isGoToMap()) {
                goMap = true;
                useDefaultPref = false;
            } else {
                if (Tracker.isInstanceRecording()) {
                    goMap = true;
                } else {
                    // Otherwise the user's go-to-map preference chooses between the map and
                    // ActivityStart.
                    goMap = Preferences.getInstance().isGotoMap();
                    useDefaultPref = false;
                }
            }

            if (goMap) {
                if (!useDefaultPref)
                    AppBase.setInForeground(false);
                // The splash overlay covers the map's set-up; ActivityMap stops it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ActivityMainBase.this))
                    super.startService(new Intent(ActivityMainBase.this, SplashScreen.class));

                // The subclass decides which map activity is started.
                Class<?> newActivity = getNextActivityClass();
                super.startActivity(new Intent(ActivityMainBase.this, newActivity));
            } else {
                AppBase.setInForeground(true);

                super.startActivity(new Intent(ActivityMainBase.this, ActivityStart.class));
            }
            return true;
        }

        // Reached when the license flag is not set; onActivityResult tries again after
        // ActivityLicense returns.
        super.startActivityForResult(new Intent(ActivityMainBase.this, ActivityLicense.class), ACTIVITY_LICENSE);
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onAccepted() {
        // Requests every permission that is still denied. When fine location is among them, a
        // message dialog explains it first and its OK button sends the request.
        final String[] requested = permissions.getDeniedNames();
        boolean hasGpsPermission = false;

        for (String name : requested) {
            if (name.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                hasGpsPermission = true;
                break;
            }
        }

        if (hasGpsPermission) {
            MessageDialog dlg = new MessageDialog();
            dlg.setMessage(super.getString(R.string.msg_location_permission_next), R.string.label_ok);
            dlg.setListener(new MessageDialog.MessageListener() {
                @Override
                public void onPositive() {
                    requestPermissionsFor(requested);
                }

                @Override
                public void onShowAgainChanged(boolean checked) {
                    //Ignore
                }

                @Override
                public void onNegative() {
                    //Ignore
                }

                @Override
                public void onNeutral() {
                    //Ignore
                }
            });

            dlg.show(super.getFragmentManager(), "LocationPermission");
        }
        else {
            requestPermissionsFor(requested);
        }
    }

    /**
     * Each app supplies the activity that startup opens when it goes to the map.
     */
    public abstract Class<?> getNextActivityClass();

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // If the license flag is now set, startup is tried again and the activity stays open
            // while that call still waits; if the flag is still unset, the activity just finishes.
            case ACTIVITY_LICENSE:
                if (Preferences.getInstance().isShowLicenseAgreement() && !continueStartup())
                    return;
                break;

            default:
                // Overlay settings exist only from Android M on, so earlier versions ignore other
                // results here; only PERMISSION_REQUEST, the overlay settings return, goes on with
                // startup.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                    return;

                if (requestCode != PERMISSION_REQUEST)
                    return;

                Settings.canDrawOverlays(ActivityMainBase.this);
                if (!continueStartup())
                    return;
                break;
        }

        super.finish();
    }

    private void onMapPathChosen(String path) {
        // A null path starts nothing, and either way the activity finishes afterwards.
        if (path != null) {
            Preferences.setCurrentMapPath(path);
            // Vector maps are looked up again for the newly set folder.
            VectorMapSource.initialize();
            continueStartup();
        }

        super.finish();
    }

    //region Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are reloaded before any startup decision reads them.
        AppBase.getInstance().reloadPreferences();

        permissions = new PermissionList(ActivityMainBase.this);

        // When permissions are missing, the main layout is shown behind PermissionsDialog, and
        // startup resumes from onAccepted or onPermissionsChanged.
        if (!permissions.isAllGranted()) {
            super.setContentView(R.layout.activity_main);
            contentSet = true;

            PermissionsDialog dlg = new PermissionsDialog();
            dlg.setPermissions(permissions);

            dlg.show(super.getSupportFragmentManager(), "Permissions");
            return;
        }

        initialize();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            super.onNewIntent(intent);
            return;
        }

        // Only file view intents act here; any other new intent is ignored.
        handleViewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST:
                // Records the answers. A missing required permission ends the activity; otherwise
                // startup continues through initialize.
                this.permissions.onPermissionsResult(permissions, grantResults, true);
                if (!this.permissions.isRequiredGranted()) {
                    super.finish();
                    return;
                }

                initialize();
                break;
        }
    }

    //endregion

    @Override
    public void onPermissionsChanged(boolean requiredMissing) {
        // With the required permissions granted the start goes on through initialize, which also
        // runs the store check.
        if (!requiredMissing) {
            initialize();
            return;
        }

        // A required permission that is still missing ends the activity.
        super.finish();
    }
}
