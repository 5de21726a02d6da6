/*
 * Shows one adventure's details in a view pager and lets the user step to the previous or next
 * adventure, toggle the done and favorite flags, edit notes, and open photos, points of interest,
 * routes or the adventure on the map. onCreate starts GPS tracking and builds the pager, then
 * after 750 ms runs AdventureLoader in the background. Its onPostExecute calls showAdventure,
 * which fills the pager, sets the title and buttons and, when the navigator holds no ids, runs
 * NavigatorLoader to fill them from the adventure list. Location updates are passed on to the
 * pager, or reload the adventure after a large move. Heading changes are posted to the pager on
 * the UI thread.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.gps.GpsEvent;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.details.AdventureDetailsFragment;
import sollerix.lib.maps.data.adventures.details.AdventurePagerAdapter;
import sollerix.lib.maps.data.adventures.details.AdventureDetailsFragment.PhotoInfo;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.OrientationListener;
import sollerix.lib.utils.PageNavigator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ActivityAdventureDetails extends BaseActivity implements RoutesDialog.RouteListener,
		AdventureDetailsFragment.AdventureHost, TrackerListener, OrientationListener.OrientationCallback {

	private AdventurePagerAdapter pagerAdapter;
	/**
	 * Holds the adventure ids and the current position; created from the intent's "adventure_id"
	 * extra and replaced when NavigatorLoader finishes.
	 */
	private PageNavigator navigator;
	/**
	 * Adventure on screen; null until the first load delivers or when a load returns nothing, and
	 * the action methods return early while it is null.
	 */
	private Adventure adventure;

	private FrameLayout waitFrame;
	private View previousButton;
	private View previousDisabledButton;
	private View nextButton;
	private View nextDisabledButton;
	private ImageView doneIcon;
	private ImageView favoritesIcon;

	private OrientationListener sensorMonitor;
	/**
	 * Pixel size handed to getThumbnail by AdventureLoader; derived in onCreate.
	 */
	private int thumbnailSize;

	private GpsTracker locationTracker;
	/**
	 * Last location passed to the pager; later updates closer than 10 to it are dropped.
	 */
	private TrackPoint lastPoint;
	/**
	 * Location at the last movement-triggered reload; a move of more than 100 from it reloads the
	 * adventure.
	 */
	private TrackPoint anchorPoint;

	@SuppressLint("StaticFieldLeak")
	private static ActivityAdventureDetails instance;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null to super.onCreate keeps the framework from restoring old fragments, so the
		// pager adapter builds its pages fresh.
		savedInstanceState = null;
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_adventure_details);

		locationTracker = new GpsTracker(this);
		// This activity is the TrackerListener, so location fixes arrive in onPointUpdated.
		locationTracker.startTrackingWithInterval(this, 0, 0f);
		// May be null when no fix exists yet; onPointUpdated accepts a null lastPoint.
		lastPoint = locationTracker.getTrackPoint();

		FragmentManager manager = super.getSupportFragmentManager();
		pagerAdapter = new AdventurePagerAdapter(manager, this);
		// Point-of-interest taps inside pager pages are routed to this activity's onPoiSelected.
		pagerAdapter.setPoiListener(new AdventurePagerAdapter.PoiListener() {
			@Override
			public void onPoiSelected(Poi poi) {
				ActivityAdventureDetails.this.onPoiSelected(poi);
			}
		});

		ViewPager pager = super.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		instance = this;
		// The navigator's current id is what the delayed loader below opens first.
		navigator = new PageNavigator(super.getIntent(), "adventure_id");
		super.enableHomeButton();

		// Each arrow has an enabled and a disabled view; updateNavigationButtons shows exactly one
		// of each pair.
		previousDisabledButton = super.findViewById(R.id.imgPreviousD);
		previousButton = super.findViewById(R.id.imgPrevious);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openPreviousAdventure();
			}
		});

		nextButton = super.findViewById(R.id.imgNext);
		nextDisabledButton = super.findViewById(R.id.imgNextD);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openNextAdventure();
			}
		});

		View imgDone = super.findViewById(R.id.imgDone);
		imgDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleDone();
			}
		});

		View imgFavorites = super.findViewById(R.id.imgFavorites);
		imgFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleFavorite();
			}
		});

		View imgNotes = super.findViewById(R.id.imgNotes);
		imgNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showNotesEditor();
			}
		});

		favoritesIcon = super.findViewById(R.id.imgFavoritesInner);
		doneIcon = super.findViewById(R.id.imgDoneInner);
		waitFrame = super.findViewById(R.id.frameWait);

		Resources resources = super.getResources();
		int padding = resources.getDimensionPixelSize(R.dimen.photo_thumb_margin);
		int height = resources.getDimensionPixelSize(R.dimen.photo_thumb_height);
		int width = resources.getDimensionPixelSize(R.dimen.photo_thumb_width);
		// Height wins and width is used only when the height dimension is zero; for example,
		// height 120 and margin 8 give a size of 112.
		thumbnailSize = (height != 0 ? height : width) - padding;
		// This activity is the OrientationCallback, so headings reach onOrientationChanged;
		// monitoring starts in onResume and stops in onPause.
		sensorMonitor = new OrientationListener(this, this, 5);
		// The wait overlay stays up until showAdventure hides it.
		setWaitVisible(true);

		// Load the adventure after a short delay
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The Runnable reads navigator.getCurrentId() when it fires, not when it is
				// posted.
				new AdventureLoader(ActivityAdventureDetails.this).execute(navigator.getCurrentId());
			}
		}, 750);

		// The pager opens on its second page (index 1) rather than the first.
		pager.setCurrentItem(1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.adventure_details, menu);
		// The go-to item is shown only when product navigation is enabled in the app
		// configuration.
		if (Shared.AppConfig.isProductNavigation())
			menu.findItem(R.id.actions_adventure_goto).setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
			return super.closeActivity();
		if (itemId == R.id.actions_adventure_goto)
			return showRoutesDialog();
		if (itemId == R.id.actions_adventure_show)
			return showOnMap();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean handleBackPress() {
		return false;
	}

	/**
	 * No state is restored, which matches the nulled bundle in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onDestroy() {
		// Clearing the static reference lets getInstance return null once this activity is gone.
		instance = null;
		Shared.applyAutoOrientation(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Tracking and sensors stop while paused; auto orientation is restored here and locked
		// again in onResume.
		if (locationTracker != null)
			locationTracker.stopTracking();
		sensorMonitor.stop();
		Shared.applyAutoOrientation(this);
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
	}

	@Override
	protected void onResume() {
		// The tracker restarts only when it is not already running, so the first resume after
		// onCreate does not start it twice.
		if (locationTracker != null && !locationTracker.isRunning())
			locationTracker.startTracking(ActivityAdventureDetails.this);
		sensorMonitor.start();
		Shared.lockOrientation(this);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
	}

	/**
	 * Called from NavigatorLoader once ids are loaded, so the arrows reflect the new list.
	 */
	private void setNavigator(PageNavigator navigator) {
		this.navigator = navigator;
		updateNavigationButtons();
	}

	private void updateNavigationButtons() {
		previousDisabledButton.setVisibility(!navigator.hasPrevious() ? View.VISIBLE : View.GONE);
		previousButton.setVisibility(navigator.hasPrevious() ? View.VISIBLE : View.GONE);
		nextDisabledButton.setVisibility(!navigator.hasNext() ? View.VISIBLE : View.GONE);
		nextButton.setVisibility(navigator.hasNext() ? View.VISIBLE : View.GONE);
	}

	private void setWaitVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the overlay's layout space, so hiding it does not shift
		// other views.
		waitFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void openPreviousAdventure() {
		// previous() supplies the id to load; the overlay stays up until showAdventure runs for
		// the result.
		if (!navigator.hasPrevious())
			return;
		setWaitVisible(true);
		new AdventureLoader(this).execute(navigator.previous());
	}

	private void openNextAdventure() {
		if (!navigator.hasNext())
			return;
		setWaitVisible(true);
		new AdventureLoader(this).execute(navigator.next());
	}

	/**
	 * Returns true even without an adventure, so the menu event counts as handled.
	 */
	private boolean showOnMap() {
		if (adventure == null)
			return true;

		Intent intent = new Intent(this, ActivityMap.class);
		// The map receives the adventure id, and this activity finishes, so Back does not return
		// here.
		intent.putExtra("ADVENTURES_SOURCE", adventure.getId());
		super.startActivity(intent);
		super.finish();
		return true;
	}

	private boolean showRoutesDialog() {
		if (adventure == null)
			return true;

		// This activity is a RoutesDialog.RouteListener; the chosen route comes back through
		// onRouteReady.
		RoutesDialog dialog = new RoutesDialog();
		dialog.setAdventure(adventure);
		dialog.show(super.getFragmentManager(), "Routes");
		return true;
	}

	/**
	 * A null adventure clears the current one and leaves the generic adventures label as subtitle;
	 * a non-null one also refreshes the done and favorite icons.
	 */
	private void showAdventure(Adventure adventure) {
		String title = super.getString(R.string.label_adventures);
		if (adventure != null) {
			this.adventure = adventure;
			title = adventure.getName();
			onContentLoading();
		} else
			this.adventure = null;

		super.setTitle(R.string.app_name);
		super.setSubtitleText(title);
		pagerAdapter.updateAdventure(this.adventure);
		updateNavigationButtons();
		setWaitVisible(false);
		// When the navigator has no id list yet, NavigatorLoader fills it in the background and
		// setNavigator then refreshes the arrows.
		if (navigator.isEmpty())
			new NavigatorLoader(this).execute(navigator);
	}

	private void showNotesEditor() {
		if (adventure == null)
			return;
		NotesDialog dialog = new NotesDialog();
		// The callback passes the edited text to saveNotes, which stores it and updates the pager.
		dialog.setContent(adventure.getName(), adventure.getNotes(), new NotesDialog.NotesCallback() {
			@Override
			public void onNotesEntered(String notes) {
				saveNotes(notes);
			}
		});
		dialog.show(super.getSupportFragmentManager(), "EditNodes");
	}

	private void toggleFavorite() {
		if (adventure == null)
			return;

		// Flips the flag in memory first, then writes it as 1 or 0; for example, a non-favorite
		// becomes "update adventures set favorite = 1 where _id = " plus its db id. The icon is
		// then refreshed and the adventure list is notified.
		adventure.setFavorite(!adventure.isFavorite());
		DatabaseWrapper db = Databases.getMainReadable();
		db.execSql("update adventures set favorite = " + (adventure.isFavorite() ? "1" : "0") + " where "
				+ "_id" + " = " + adventure.getDbId());
		db.close();
		onContentLoading();
		ActivityAdventures.notifyAdventureChanged(adventure);
	}

	private void toggleDone() {
		if (adventure == null)
			return;

		// Same flow as toggleFavorite, but for the is_done column and the done icon.
		adventure.setDone(!adventure.isDone());
		DatabaseWrapper db = Databases.getMainReadable();
		db.execSql("update adventures set is_done = " + (adventure.isDone() ? "1" : "0") + " where "
				+ "_id" + " = " + adventure.getDbId());
		db.close();
		onContentLoading();
		ActivityAdventures.notifyAdventureChanged(adventure);
	}

	/**
	 * Returns null before the first onCreate and after onDestroy.
	 */
	public static ActivityAdventureDetails getInstance() {
		return instance;
	}

	@Override
	public void onContentLoading() {
		// Only refreshes the two flag icons from the in-memory adventure; it does not touch the
		// pager.
		if (adventure == null)
			return;
		doneIcon.setImageResource(adventure.isDone() ? R.drawable.ic_done_on : R.drawable.ic_done_off);
		favoritesIcon.setImageResource(
				adventure.isFavorite() ? R.drawable.ic_start_favorite_on : R.drawable.ic_start_favorite_off);
	}

	@Override
	public void onPageFinished() {
	}

	@Override
	public void onPhotoSelected(int position) {
		// Requires a loaded adventure and a position within its photo list; the viewer gets the
		// photo file's absolute path, title and description.
		AdventurePhoto advPhoto = adventure.getPhotos().get(position);
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename",
				Adventure.getAdventurePhoto(advPhoto, false).getAbsolutePath());
		intent.putExtra("image_title", advPhoto.getTitle());
		intent.putExtra("image_description", advPhoto.getDescription());
		super.startActivity(intent);
	}

	@Override
	public void onPoiSelected(Poi poi) {
		if (adventure == null)
			return;
		if (poi == null)
			return;
		// Points with a site description open the linked-POI screen; the rest are shown on the
		// map.
		AdventureSite adventureSite = new AdventureSite(poi.getLatitude(), poi.getLongitude(), poi.getTnId());
		if (adventureSite.hasDescription()) {
			Intent intent = new Intent(this, ActivityLinkPoi.class);
			intent.putExtra("poi_id", adventureSite.getPoiId());
			intent.putExtra("args_lat", adventureSite.getLatitude());
			intent.putExtra("args_lng", adventureSite.getLongitude());
			super.startActivity(intent);
		} else {
			openPoiOnMap(poi);
		}
	}

	@Override
	public void onPointUpdated(GpsEvent event, TrackPoint point) {
		if (pagerAdapter == null)
			return;
		// The first fix only sets the anchor. Afterwards, a fix more than 100 from the anchor
		// moves the anchor and reloads the shown adventure; it returns before lastPoint changes.
		// For example, with the anchor 0 away, a fix 105 away reloads, while one 50 away and 20
		// from lastPoint goes to the pager.
		if (anchorPoint == null) {
			anchorPoint = point;
		} else {
			if (anchorPoint.distanceTo(point) > 100) {
				anchorPoint = point;
				new AdventureLoader(this).execute();
				return;
			}
		}
		// Small moves under 10 from the last forwarded point are ignored to limit pager updates.
		if (lastPoint != null && lastPoint.distanceTo(point) < 10)
			return;
		lastPoint = point;
		if (pagerAdapter == null)
			new AdventureLoader(this).execute();
		else
			pagerAdapter.setTrackPoint(point);
	}

	public void onTrackingStopped() {
	}

	@Override
	public void onSourceEnabled(GpsEvent event, String provider) {
	}

	@Override
	public void onSourceDisabled(GpsEvent event, String provider) {
	}

	@Override
	public void onSourceStatus(GpsEvent event, String provider, int status, Bundle extras) {
	}

	@Override
	public void onSatellitesUpdated(SatelliteList satellites) {
	}

	@Override
	public void onOrientationChanged(final float scale) {
		if (pagerAdapter == null)
			return;
		// setHeading is posted through runOnUiThread, so the pager is updated on the UI thread.
		super.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pagerAdapter.setHeading(scale);
			}
		});
	}

	/**
	 * These four methods delegate photo stepping to the pager adapter.
	 */
	public boolean hasPreviousPhoto() {
		return pagerAdapter.hasPreviousPhoto();
	}

	public boolean hasNextPhoto() {
		return pagerAdapter.hasNextPhoto();
	}

	public PhotoInfo getPreviousPhoto() {
		return pagerAdapter.getPreviousPhoto();
	}

	public PhotoInfo getNextPhoto() {
		return pagerAdapter.getNextPhoto();
	}

	public void openPoiOnMap(Poi poi) {
		if (poi == null)
			return;
		// A coordinate of exactly 0 on either axis counts as missing, and nothing opens.
		if (poi.getLatitude() == 0 || poi.getLongitude() == 0)
			return;

		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("poi_id", poi.getTnId());
		intent.putExtra("args_lat", poi.getLatitude());
		intent.putExtra("args_lng", poi.getLongitude());
		intent.putExtra("args_img", poi.getImage());
		intent.putExtra("args_name", poi.getName());
		// Finishes after starting the map, so the map replaces this screen.
		super.startActivity(intent);
		super.finish();
	}

	@Override
	public void onRouteReady(final Route route) {
		// A null route shows a message. If the tile download service is already running, the route
		// opens directly. Otherwise the user is asked whether to download the route's tiles first,
		// and either answer ends by opening the route on the map.
		if (route == null)
			super.showMessageFromResource(R.string.msg_no_routes);
		else if (AdventureTileDownloadService.isRunning())
			openRouteOnMap(route);
		else {
			View view = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher,
					super.getString(R.string.app_name));
			new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_download_tiles_from_route) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							downloadThenOpenRoute(route);
						}
					}).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							openRouteOnMap(route);
						}
					}).setCustomTitle(view).show();
		}
	}

	private void downloadThenOpenRoute(Route route) {
		// The tile service is started before openRouteOnMap finishes this activity.
		route.startTileService(this);
		openRouteOnMap(route);
	}

	private void openRouteOnMap(Route route) {
		Intent intent = new Intent(this, ActivityMap.class);
		// The map activity receives only the route id under ROUTE_COMMAND.
		intent.putExtra("ROUTE_COMMAND", route.getId());
		super.startActivity(intent);
		super.finish();
	}

	@Override
	public Resources getHostResources() {
		// Lets pager fragments reach resources through the AdventureHost interface.
		return super.getResources();
	}

	/**
	 * Loads an adventure and its photo thumbnails off the UI thread. The activity reference is
	 * dropped once the result is delivered.
	 */
	private static class AdventureLoader extends AsyncTask<Long, Void, Adventure> {

		@SuppressLint("StaticFieldLeak")
		private ActivityAdventureDetails activity;

		AdventureLoader(ActivityAdventureDetails activity) {
			this.activity = activity;
		}

		@Override
		protected Adventure doInBackground(Long... params) {
			// An explicit id wins. With execute() and no params, as in onPointUpdated, the id
			// falls back to the shown adventure's id. If it is still 0, null is returned and
			// showAdventure treats that as no adventure.
			long id = 0;
			if (params != null && params.length != 0)
				id = params[0];

			// No id: reload the adventure currently shown
			if (id == 0 && activity.adventure != null)
				id = activity.adventure.getId();
			if (id == 0)
				return null;

			Adventure adventure = new Adventure(id);
			adventure.loadInfo(false);
			// Each photo's thumbnail is built here in the background at activity.thumbnailSize, so
			// the pager only displays ready drawables.
			ArrayList<AdventurePhoto> photos = adventure.getPhotos();
			for (int i = 0; i < photos.size(); i++) {
				AdventurePhoto advPhoto = photos.get(i);
				BitmapDrawable drawable = adventure.getThumbnail(advPhoto, activity.thumbnailSize);
				advPhoto.setDrawable(drawable);
			}
			return adventure;
		}

		@Override
		protected void onPostExecute(Adventure result) {
			// The finally block drops the activity reference even when showAdventure throws.
			try {
				activity.showAdventure(result);
			} finally {
				activity = null;
			}
		}
	}

	/**
	 * Fills the given navigator with the ids of every adventure in AdventureList(true), in list
	 * order, and hands that same navigator back to setNavigator.
	 */
	private static class NavigatorLoader extends AsyncTask<PageNavigator, Void, PageNavigator> {

		@SuppressLint("StaticFieldLeak")
		private ActivityAdventureDetails activity;

		NavigatorLoader(ActivityAdventureDetails activity) {
			this.activity = activity;
		}

		@Override
		protected PageNavigator doInBackground(PageNavigator... params) {
			if (params == null || params.length == 0)
				return null;
			PageNavigator result = params[0];
			ArrayList<Adventure> adventures = new AdventureList(true);
			// The array matches the list length; an empty list yields an empty id array.
			long[] ids = new long[adventures.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = adventures.get(i).getId();
			result.setIds(ids);
			return result;
		}

		@Override
		protected void onPostExecute(PageNavigator result) {
			try {
				activity.setNavigator(result);
			} finally {
				activity = null;
			}
		}
	}

	/**
	 * Saves the edited notes with the adventure and pushes it to the pager's details page.
	 */
	private void saveNotes(String notes) {
		if (adventure == null)
			return;
		adventure.setNotes(notes);
		adventure.save();
		pagerAdapter.setDetailsAdventure(adventure);
	}
}
