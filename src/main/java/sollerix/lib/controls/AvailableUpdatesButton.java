/*
 * Button that appears when data updates are available and opens an UpdateDialog. A Context
 * implementing Host supplies the activity and receives the chosen updates. refreshAvailable hides
 * the button and starts a version check. onVersionChecked shows or hides the button after 250 ms;
 * when nothing is shown, it may start an AppDataSync whose app-list result goes to
 * host.onVersionChanged. With the Api provider, construction does nothing further.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.LoginSession;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppList;
import sollerix.lib.download.AppDataSync;
import sollerix.lib.download.DataVersionChecker;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.download.UpdateDialog;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.utils.SoundPlayer;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public class AvailableUpdatesButton extends FrameLayout implements DataVersionChecker.VersionListener, AppDataSync.AppsMergeListener {
	
	public interface Host {
		void onUpdatesSelected(DataVersionChecker selection);
		FragmentActivity getHostActivity();
		boolean isHostActive();
		void onVersionChanged(AppList oldApps, AppList newApps);
	}
	
	/**
	 * Package-private so DelayedVisibility can reach the host activity; null when the context is
	 * not a Host.
	 */
	Host host;
	/**
	 * Result of the last version check; cleared once the dialog is shown, so the next dialog takes
	 * the shared instance.
	 */
	private DataVersionChecker pendingUpdates;
	private FragmentActivity activity;
	
	public AvailableUpdatesButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AvailableUpdatesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	
	private void refreshIfNeeded(boolean pending) {
		if (pending) showButton();			
	}

	private void hideButton() {
		setVisibilityDelayed(this, false);
	}

	private void init(Context context) {
        // With the Api provider no layout is inflated and host stays null.
        if (Shared.AppConfig.getProvider() == Shared.ProviderType.Api) return;
		if (context instanceof Host) host = (Host)context; 
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_available_updates, this);
        
        if (host != null) activity = host.getHostActivity();
        if (host != null && host.isHostActive())
        	refresh();
	}

	private void setVisibilityDelayed(AvailableUpdatesButton view, boolean visible)
	{
		// new Handler() binds to the calling thread's Looper; the visibility change runs 250 ms
		// later.
		new Handler().postDelayed(new DelayedVisibility(this, view, visible), 250);
	}

	
	private void showButton() {
		setVisibilityDelayed(this, true);
	}
	
	private void showUpdateDialog(boolean forced) {
		if (pendingUpdates == null)
			pendingUpdates = DataVersionChecker.getInstance();
		// Captured before the dialog opens; cancelling shows the button again only when local
		// versions were unset.
		final boolean pending = pendingUpdates.getLocalVersions().isUnset();
		pendingUpdates.setForced(forced);
		
        final UpdateDialog dlg = new UpdateDialog();
        dlg.setCallbacks(pendingUpdates, new UpdateDialog.UpdateListener() {
			@Override
			public void onCancel() {
				refreshIfNeeded(pending);
			}
			@Override
			public void onConfirm(DataVersionChecker selection) {
				notifyUpdateSelected(selection);
			}
		});
        
        dlg.show(activity.getSupportFragmentManager(), "SelectUpdates");
        // The button hides once the dialog is up; cancelling may show it again.
        hideButton();
		
        pendingUpdates = null;
	}
	
	private void notifyUpdateSelected(DataVersionChecker selection) {
		if (host == null) return;
		host.onUpdatesSelected(selection);
	}
	
	
	/* DataVersionChecker handlers */

	@Override
	public void onVersionChecked(DataVersionChecker versions) {
		LoginSession session = LoginSession.loadFromPrefs();
		// Results are ignored unless the saved session is authorized.
		if (!session.isAuthorized()) return;

		pendingUpdates = versions;
		// Shown only when outdated and no download dialog, adventure service or tile download
		// service is active.
		boolean availableVisible = !DownloadDialog.isShowing()
				&& !AdventureService.isRunning() && !TileDownloadService.isRunning()
				&& versions.isOutdated();

		if (availableVisible) {
			showButton();
	        Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(new long[] { 0, 250 }, -1);
			SoundPlayer.playSound(activity, SoundPlayer.RawType.Arpeggio);

			// With unset local versions, the dialog opens by itself in addition to the button.
			if (versions.getLocalVersions().isUnset())
				showUpdateDialog(false);
		}
		else {
			hideButton();

			// For region-capable configs whose variant name differs from the application tag, the
			// apps are synced one second later.
			if (Shared.AppConfig.isSupportsRegion() && !AppBase.getInstance().getVariantName().equalsIgnoreCase(Shared.AppConfig.getApplicationTag())) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						new AppDataSync(Shared.AppConfig.getApplicationTag(), AvailableUpdatesButton.this).start();
					}
				}, 1000);
			}
		}
	}
	
	@Override
	public void onAppsChanged(AppList oldApps, AppList newApps) {
		if (host == null) return;
		// Exceptions from the host are swallowed so the sync callback does not fail.
		try { host.onVersionChanged(oldApps, newApps); }
		catch (Exception ex) { }
	}	
	
	/* Public methods */
	
	public void refresh() {
		refreshAvailable(false);
	}

	public void refreshAvailable(boolean force) {
		// A forced refresh tags the pending check with the variant name and skips the host-active
		// check; otherwise an inactive host stops it, and host must be non-null here.
		if (force) { if (pendingUpdates != null) pendingUpdates.setTag(AppBase.getInstance().getVariantName()); }
		else if (!host.isHostActive()) return;
		
		hideButton();

		// The first check goes through getInstance with this button as argument; later ones rerun
		// the stored checker.
		if (pendingUpdates == null)
			DataVersionChecker.getInstance(this);
		else
			pendingUpdates.check(true);
		
	    // The click listener is installed on each refresh, not at construction.
	    super.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
                showUpdateDialog(false);
	        }
		});
	}
	
	public void showUpdateDialogNow() { showUpdateDialog(true); }
}
