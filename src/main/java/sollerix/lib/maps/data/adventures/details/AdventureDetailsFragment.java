package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.utils.PageNavigator;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AdventureDetailsFragment extends BaseAdventureFragment {

	/**
	 * Plain value holder returned by the previous/next photo getters: the title, the description
	 * and the absolute file path of one photo.
	 */
	public class PhotoInfo {
		private String description;
		private String path;
		private String title;

		public PhotoInfo(String title, String description, String path) {
			this.title = title;
			this.description = description;
			this.path = path;
		}

		public String getDescription() {
			return description;
		}

		public String getPath() {
			return path;
		}

		public String getTitle() {
			return title;
		}
	}
	
	public interface PoiSelectionListener {
		void onPoiSelected(Poi poi);
	}
	
	private Adventure adventure;
	private Activity activity;
	/**
	 * Base URL passed to loadDataWithBaseURL; relative links in the detail HTML resolve against
	 * it.
	 */
	private final String baseUrl = "app:adventureDetails";
	private PoiSelectionListener listener;
	private LayoutInflater inflater;
	/**
	 * One instance is shared by every thumbnail and is built once in onCreateView from the
	 * thumbnail dimensions.
	 */
	private LinearLayout.LayoutParams photoLayoutParams;
	private View photoScrollView;
	private View rootView;
	private WebView webView;
	/**
	 * Cursor over photo positions: setAdventure fills it, and both the thumbnail clicks and the
	 * previous/next getters move it.
	 */
	private PageNavigator photoSelection = new PageNavigator();;
	
	private void dispatchPoiLink(String link) {
		if (listener == null) return;
		
		listener.onPoiSelected(new Poi(link));
	}
	
	/**
	 * index is the photo's position in getPhotos(), so a click maps back to the right photo even
	 * when earlier photos had no drawable and got no thumbnail.
	 */
	private void bindPhotoClick(LinearLayout photoFrame, final int index) {
		photoFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPhotoThumbClicked(index);
			}
		});
	}

	/**
	 * Reports the finished page to the host 250 ms after the WebView's own callback, posting on a
	 * Handler bound to the calling thread's looper.
	 */
	private void schedulePageFinished() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				notifyPageFinished();
			}
		}, 250);
	}
	
	/**
	 * The shared cursor moves to the clicked photo before the host is told, so the next
	 * previous/next request steps from that photo.
	 */
	private void onPhotoThumbClicked(int index) {
		photoSelection.setIndex(index);
		super.notifyPhotoClicked(index);
	}

	@Override
	public int getTitleRes() {
		return R.string.nav_adventure_text;
	}
	
	@Override
	public void setAdventure(Adventure adventure) {
		this.adventure = adventure;
		if (adventure == null) return;
		
		Resources r = super.getAdventureHost().getHostResources();
		String adv_details = this.adventure.getDetail(r);
		// The host hears that content is loading before the HTML reaches the WebView;
		// onPageFinished later triggers the matching finish event.
		notifyContentLoading();
		webView.loadDataWithBaseURL(baseUrl, adv_details, "text/html", "utf-8", null);

		long[] photoIds;
		if (this.adventure == null) {
			photoIds = new long[0];
			photoScrollView.setVisibility(View.GONE);
		}
		else {
			LinearLayout imagePanel = (LinearLayout)rootView.findViewById(R.id.frameImages);
			// Clears the thumbnails of any earlier adventure, so repeated calls do not stack
			// strips.
			imagePanel.removeAllViews();
			ArrayList<AdventurePhoto> photos = this.adventure.getPhotos();
			photoIds = new long[photos.size()];
			for (int i = 0; i < photos.size(); i++) {
				// Ids are plain list positions, e.g. three photos give ids 0, 1 and 2, which the
				// getters cast back to int to index getPhotos().
				photoIds[i] = i;
				AdventurePhoto photo = photos.get(i);
				BitmapDrawable image = photo.getDrawable();
				// A photo without a loaded drawable keeps its id, so it is still reachable through
				// the getters but gets no thumbnail.
				if (image == null) continue;

				LinearLayout thumb = (LinearLayout)inflater.inflate(R.layout.photo_thumbnail, null);
				thumb.setLayoutParams(photoLayoutParams);
				ImageView imgView = new ImageView(activity);
				thumb.setGravity(Gravity.CENTER);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgView.setImageDrawable(image);
				thumb.addView(imgView);
				imagePanel.addView(thumb);
				bindPhotoClick(thumb, i);
			}
			// The strip is hidden only when the list is empty; if every photo lacks a drawable,
			// the strip stays visible but holds no thumbnails.
			if (photos.size() == 0) {
				photoScrollView.setVisibility(View.GONE);
			}
			else {
				photoScrollView.setVisibility(View.VISIBLE);
			}
		}
		photoSelection.setIds(photoIds);
	}
	
	public boolean hasPreviousPhoto() {
		return photoSelection.hasNext();
	}
	
	public boolean hasNextPhoto() {
		return photoSelection.hasPrevious();
	}
	
	public PhotoInfo getPreviousPhotoInfo() {
		if (!photoSelection.hasNext()) return null;
		
		// Moving the cursor and reading the photo happen in one step; the file path comes from
		// Adventure.getAdventurePhoto with false as its second argument.
		AdventurePhoto photo = adventure.getPhotos().get((int)photoSelection.next());
		return new PhotoInfo(photo.getTitle(), photo.getDescription(), Adventure.getAdventurePhoto(photo, false).getAbsolutePath());
	}

	public PhotoInfo getNextPhotoInfo() {
		if (!photoSelection.hasPrevious()) return null;
		
		AdventurePhoto photo = adventure.getPhotos().get((int)photoSelection.previous());
		return new PhotoInfo(photo.getTitle(), photo.getDescription(), Adventure.getAdventurePhoto(photo, false).getAbsolutePath());
	}
	
	public void setListener(PoiSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity and the inflater are kept for setAdventure, which builds ImageViews and
		// inflates thumbnail frames later.
		activity = super.getActivity(); 
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_adventure_main, container, false);
		webView = (WebView)rootView.findViewById(R.id.webView);
		photoScrollView = rootView.findViewById(R.id.scrollImages);

		webView.getSettings().setSupportZoom(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				AdventureDetailsFragment.this.schedulePageFinished();
			}
        
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				if (url.startsWith("poi://")) {
					AdventureDetailsFragment.this.dispatchPoiLink(url.substring(6));
				}
				else if (url.startsWith("http://") || url.startsWith("https://")) {
					Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browseIntent);
				}
				// Returning true for every URL keeps the WebView from navigating away from the
				// detail page.
				return true;
			}
		});
		
		Resources res = super.getResources();
		int height = res.getDimensionPixelSize(R.dimen.photo_thumb_height);
		int width = res.getDimensionPixelSize(R.dimen.photo_thumb_width);
		// A zero dimension falls back to the other one, e.g. height 0 and width 96 px give a 96 by
		// 96 square; if both are zero the result is 0 by 0.
		if (height == 0) height = width;
		photoLayoutParams = new LinearLayout.LayoutParams(width == 0 ? height : width, height);
		
		// Rebuilds the page and the thumbnails for the adventure that was stored before these
		// views existed.
		setAdventure(adventure);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The retained instance keeps the adventure, the listener and the host across
	    // configuration changes, while onCreateView rebuilds the views.
	    super.setRetainInstance(true);
	}
}
