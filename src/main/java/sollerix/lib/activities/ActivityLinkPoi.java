/*
 * Shows the description of a point of interest or site in a web view, with photo thumbnails, a
 * title and buttons for map, near me, routes and favorite. onCreate wires the views and starts
 * LoadPoiTask. Its background step, loadContent, picks the poi or site from the intent extras,
 * fills the poi, poiId, site and photoNames fields and builds the HTML. Its UI-thread step,
 * showContent, then fills thumbnails, title, page and favorite icon. Links in the page are routed
 * by scheme to viewers or to an external app, and toggling the favorite writes the database and
 * notifies a static listener.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.help.HelpHtml;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.net.WebClient;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.sites.Site;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ActivityLinkPoi extends BaseActivity implements ResourceStack.Resource, RoutesDialog.Listener
{
    /**
     * Static, so it is shared by every instance of this screen and stays set until
     * setFavoriteListener replaces it or clearFavoriteListener resets it to null.
     */
    private static FavoriteListener favoriteListener = null;

    private ImageView favoriteIcon;
    private TextView nameView; // title from the description, used when poi has no name
    private TnWebView helpWebView;
    /**
     * Base file names of the photos; "_t" is appended for the thumbnail file and "_p" for the full
     * photo.
     */
    private ArrayList<String> photoNames;
    private LinearLayout.LayoutParams thumbLayoutParams;
    private View imagesScroll;
    private Site site;
    private Poi poi;
    /**
     * Database id of the shown poi, 0 when there is none; openPoiMap and toggleFavorite use it
     * rather than poi.getId() for this screen's own poi.
     */
    private long poiId;

    /**
     * Result of loadContent: title stays null when there is neither a site name nor a trailing
     * paragraph, and html is the full page wrapped in the help template.
     */
    private class PoiContent
    {
        public String title;
        public String html;
    }

    public interface FavoriteListener
    {
        void onFavoriteChanged(long poiId, boolean favorite);
    }

    /**
     * loadContent runs off the UI thread and showContent runs on it, so views are only touched
     * after the fields have been filled.
     */
    private class LoadPoiTask extends AsyncTask<Intent, Void, PoiContent>
    {
        private ActivityLinkPoi activity;

        public LoadPoiTask(ActivityLinkPoi activityLinkPoi)
        {
            this.activity = activityLinkPoi;
        }

        @Override
        protected PoiContent doInBackground(Intent... args)
        {
            return activity.loadContent(args[0]);
        }

        @Override
        protected void onPostExecute(PoiContent content)
        {
            this.activity.showContent(content);
        }
    }

    /**
     * A site takes precedence over a poi, and nothing happens while favoriteIcon is null.
     */
    private void updateFavoriteIcon()
    {
        // Nothing changes until a poi or a site is set.
        if (poi == null && site == null) return;

        if (favoriteIcon != null)
        {
            int iconId;
            
            if (site != null)
            {
                if (site.isFavorite())
                {
                    iconId = R.drawable.ic_start_favorite_on;
                }
                else
                {
                    iconId = R.drawable.ic_start_favorite_off;
                }
            }
            else
            {
                if (poi != null)
                {
                    if (poi.isFavorite())
                    {
                        iconId = R.drawable.ic_start_favorite_on;
                    }
                    else
                    {
                        iconId = R.drawable.ic_start_favorite_off;
                    }
                }
                else
                {
                    return;
                }
            }
            favoriteIcon.setImageResource(iconId);
        }
    }

    /**
     * Starts the tile service first, because openMapWithRoute finishes this activity.
     */
    private void openRouteWithTiles(Route r)
    {
        r.startTileService(this);
        openMapWithRoute(r);
    }

    public static void clearFavoriteListener()
    {
        favoriteListener = null;
    }

    public static void setFavoriteListener(FavoriteListener listener)
    {
        favoriteListener = listener;
    }

    /* implements ResourceStack.Resource */
    @Override
    public boolean keepAlive()
    {
        return false;
    }

    /**
     * Lets ResourceStack close this screen by finishing it; onDestroy then removes it from the
     * stack.
     */
    @Override
    public void close()
    {
        finish();
    }

    /**
     * Any parse failure yields 0, for example "12.5" gives 12.5 and "abc" gives 0; openNearMe
     * treats a 0 coordinate as unknown.
     */
    private double parseCoordinate(String s)
    {
        try
        {
            return Double.parseDouble(s);
        }
        catch(Exception x)
        {
            return 0;
        }
    }

    private void showContent(PoiContent content)
    {
        // A null result means no description was found; the screen then keeps its empty views.
        if (content == null) return;

        // Thumbnails come from photoNames, which loadContent has already filled in the background.
        loadThumbnails();
        showTitle(content.title);
        helpWebView.loadDataWithBaseURL(null, content.html, "text/html", "utf-8", null);
        updateFavoriteIcon();
    }

    /**
     * The index is the position in photoNames, not among the added views, since thumbnails that
     * fail to load are skipped.
     */
    private void openThumbnail(int index)
    {
        Intent intent = new Intent(this, ActivityImageViewer.class);

        intent.putExtra("image_filename", StoragePaths.getPhotoFile(photoNames.get(index) + "_p").getAbsolutePath());
        intent.putExtra("image_title", "");
        intent.putExtra("image_description", "");
        startActivity(intent);
    }

    private void setThumbClick(LinearLayout thumb, final int index)
    {
        thumb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openThumbnail(index);
            }
        });
    }

    /**
     * A non-empty poi name wins. Otherwise the link text of the first anchor is taken: for '<p><a
     * href="x">Old Mill</a></p>' the text before "</a>" ends in '">Old Mill', and what follows its
     * last ">" gives "Old Mill". Text without "</a>" is shown whole; null text leaves the view
     * untouched.
     */
    private void showTitle(String markdown)
    {
        int pos;

        if ((poi != null) && (poi.getName() != null) && (poi.getName().length() > 0))
        {
            nameView.setText(poi.getName());
            return;
        }
        if (markdown == null) return;
        pos = markdown.indexOf("</a>");
        if (pos < 0)
        {
            nameView.setText(markdown);
            return;
        }
        markdown = markdown.substring(0, pos);
        pos = markdown.lastIndexOf(">");
        // There is a "</a>" but no ">" before it, so no link text can be found and the name view
        // is hidden.
        if (pos < 0)
        {
            nameView.setVisibility(View.GONE);
            return;
        }
        markdown = markdown.substring(pos + 1).trim();
        nameView.setText(markdown);
    }

    private void showRoutes()
    {
        // Without a poi no dialog is shown.
        if (poi == null) return;
        RoutesDialog dlg = new RoutesDialog();

        dlg.setPoi(poi);
        dlg.show(getFragmentManager(), "Routes");
    }

    private boolean openNearMe()
    {
        // A zero latitude or longitude counts as unknown and nothing is started; true is returned
        // either way so the menu item counts as handled.
        if ((poi != null) && (poi.getLatitude() != 0) && (poi.getLongitude() != 0))
        {
            Intent intent = new Intent(this, ActivityFavorites.class);

            intent.putExtra("is_near", true);
            intent.putExtra("latitude", poi.getLatitude());
            intent.putExtra("longitude", poi.getLongitude());
            startActivity(intent);
        }
        return true;
    }

    private void openPoiMap(Poi poi)
    {
        if (poi == null) return;

        Intent i = new Intent(this, ActivityMap.class);

        // For this screen's own poi the poiId field is used, since it may have been set from a
        // string id or a parsed link.
        long id = (poi == this.poi) ? poiId : poi.getId();

        // Id 0 means the poi has no stored row, so it is passed as its string arguments instead.
        if (id == 0)
        {
            i.putExtra("ADVENTURES_POI_STRING", poi.getStringArgs());
        }
        else
        {
            i.putExtra("ADVENTURES_POI", id);
        }
        startActivity(i);
        // Both map openers finish this screen, so going back from the map does not return here.
        finish();
    }

    private void openMapWithRoute(Route r)
    {
        Intent intent = new Intent(this, ActivityMap.class);

        intent.putExtra("ROUTE_COMMAND", r.getId());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        setContentView(R.layout.activity_poi_info);
        overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
        hideActionBar();
        imagesScroll = findViewById(R.id.scrollImages);
        nameView = (TextView)findViewById(R.id.txtName);
        findViewById(R.id.imgMap).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openPoiMapFromMenu();
            }
        });
        findViewById(R.id.imgNearMe).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openNearMe();
            }
        });
        View navigationOuter = findViewById(R.id.imgNavigation);

        // Routes are only offered when navigation is enabled in the app config; otherwise the
        // button shows a disabled icon and takes no clicks.
        if (Shared.AppConfig.isProductNavigation())
        {
            navigationOuter.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showRoutes();
                }
            });
        }
        else
        {
            ((ImageView)findViewById(R.id.imgNavigationInner)).setImageResource(R.drawable.ic_start_navigation_disable);
            navigationOuter.setEnabled(false);
        }
        favoriteIcon = (ImageView)findViewById(R.id.imgFavoritesInner);
        findViewById(R.id.imgFavorites).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleFavorite();
            }
        });
        // Without an intent nothing is loaded and the rest of the setup is skipped.
        if (intent == null) return;
        if (intent.getBooleanExtra("args_hide_menu", false))
        {
            findViewById(R.id.frameMenu).setVisibility(View.GONE);
        }
        helpWebView = (TnWebView)findViewById(R.id.webViewHelp);
        WebSettings settings = helpWebView.getSettings();

        settings.setDefaultTextEncodingName("utf-8");
        helpWebView.setWebChromeClient(new WebChromeClient());
        helpWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.startsWith("photo://"))
                {
                    openPhoto(url.substring(8));
                }
                else if (url.startsWith("poi://"))
                {
                    openPoi(url.substring(6));
                }
                else if (url.startsWith("gif://"))
                {
                    openImage(url);
                }
                else if (url.startsWith("panorama://"))
                {
                    openPanorama(url.substring(11));
                }
                else
                {
                    try
                    {
                        // Any other URL goes to an external app; a failure such as no app to
                        // handle it is ignored.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        startActivity(intent);
                    }
                    catch(Exception x)
                    {
                        // nothing to do
                    }
                }
                // Returning true stops the web view from navigating itself, so the description
                // page always stays loaded.
                return true;
            }
        });
        // onPostExecute is posted to the UI thread, so it runs after onCreate returns and
        // thumbLayoutParams below is already set.
        new LoadPoiTask(this).execute(intent);

        Resources r = getResources();
        int thumbHeight = r.getDimensionPixelSize(R.dimen.photo_thumb_height);
        int thumbWidth = r.getDimensionPixelSize(R.dimen.photo_thumb_width);

        // A zero height falls back to the width, and the height is used for both sides, so
        // thumbnails are square: height 0 and width 96 give 96 by 96.
        if (thumbHeight == 0) thumbHeight = thumbWidth;
        thumbLayoutParams = new LinearLayout.LayoutParams(thumbHeight, thumbHeight);
        // Registered so ResourceStack can close this screen; onDestroy removes it again.
        ResourceStack.push(this);
    }

    @Override
    protected void onDestroy()
    {
        ResourceStack.removeByClass(this);
        super.onDestroy();
    }

    private void loadThumbnails()
    {
        LinearLayout images = (LinearLayout)findViewById(R.id.frameImages);

        // Old views are removed first so a reload does not duplicate thumbnails.
        images.removeAllViews();
        if (photoNames != null)
        {
            byte[] data;
            Bitmap bm;
            ImageView iv = null;
            long[] ids = new long[photoNames.size()];
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout thumb;

            for (int i = 0; i < photoNames.size(); i++)
            {
                ids[i] = i;
                data = CachedFile.readStrippingHeader(StoragePaths.getPhotoFile(photoNames.get(i) + "_t"));
                // A missing or empty thumbnail is skipped. Later photos are still added.
                if ((data == null) || (data.length == 0)) continue;

                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Data that cannot be decoded is skipped like a missing file.
                if (bm != null)
                {
                    BitmapDrawable bd = new BitmapDrawable(AppBase.getContext().getResources(), bm);
                    thumb = (LinearLayout)inflater.inflate(R.layout.photo_thumbnail, null);
                    thumb.setLayoutParams(thumbLayoutParams);
                    thumb.setGravity(Gravity.CENTER);
                    iv = new ImageView(this);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setImageDrawable(bd);
                    thumb.addView(iv);
                    images.addView(thumb);
                    // The click gets i, the position in photoNames, so the full photo matches even
                    // after skipped entries.
                    setThumbClick(thumb, i);
                }
            }
            // Visibility follows the number of photo names, not the number of thumbnails actually
            // added.
            if ((ids == null) || (ids.length == 0))
            {
                imagesScroll.setVisibility(View.GONE);
            }
            else
            {
                imagesScroll.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            imagesScroll.setVisibility(View.GONE);
        }
    }

    /**
     * The link is resolved through CachedFile to a local path; if that file does not exist nothing
     * opens, and the fragment becomes the image title.
     */
    protected void openPhoto(String filePath)
    {
        CachedFile file = new CachedFile(filePath);

        if (!new File(file.getLocalPath()).exists()) return;

        Intent intent = new Intent(this, ActivityImageViewer.class);

        intent.putExtra("image_filename", file.getLocalPath());
        intent.putExtra("image_title", file.getFragment());
        intent.putExtra("image_description", "");
        startActivity(intent);
    }

    private void parsePoiLink(String markdown)
    {
        int pos;

        if (markdown == null) return;
        pos = markdown.indexOf("<a href=\"poi://");
        if (pos < 0) return;
        markdown = markdown.substring(pos + 15);
        pos = markdown.indexOf(">");
        if (pos < 0) return;
        markdown = markdown.substring(0, pos);
        String[] parts = markdown.split("/");

        if (parts.length < 2) return;
        poi = new Poi(parseCoordinate(parts[1]), parseCoordinate(parts[0]));
        if (poi.getId() == 0) return;
        poiId = poi.getId();
    }

    /**
     * Runs in the background and fills poi, poiId, site and photoNames. The source is chosen by
     * the extras: "args_id" for a stored poi, else "site_id" for a site, else "poi_id" with
     * "args_lat" and "args_lng".
     */
    private PoiContent loadContent(Intent intent)
    {
        poiId = intent.getLongExtra("args_id", 0);
        String title = "", markdown;

        if (poiId != 0)
        {
            poi = new Poi(poiId);
            AdventureSite site = new AdventureSite(poi.getLatitude(), poi.getLongitude(), poi.getTnId());

            photoNames = site.getTileNames();
            markdown = site.getLocalizedDescription();
        }
        else
        {
            long siteId = intent.getLongExtra("site_id", 0);

            if (siteId > 0)
            {
                site = Site.findById(siteId);
                AdventureSite adventure = new AdventureSite(site);

                photoNames = adventure.getTileNames();
                // The site name is the title unless a trailing paragraph replaces it below.
                title = site.getName();
                markdown = adventure.getLocalizedDescription();
                double latitude = site.getLatitude();
                double longitude = site.getLongitude();

                // With no site description, the poi given by "poi_id" at the site's coordinates is
                // tried; the photos stay those of the site.
                if ((markdown == null) || (markdown.length() == 0))
                {
                    // This local shadows the poiId field, which is why the field is written
                    // through this.
                    String poiId = intent.getStringExtra("poi_id");

                    adventure = new AdventureSite(latitude, longitude, poiId);
                    markdown = adventure.getLocalizedDescription();
                    // configure Poi object for nearMe and openPoiMap functions
                    if ((poiId != null) && (poiId.length() > 0))
                    {
                        poi = new Poi(poiId);
                        this.poiId = poi.getId();
                    }
                }
                else
                {
                    // A site with its own description gets a plain poi at its coordinates, so the
                    // map and near-me buttons still work.
                    this.poi = new Poi(latitude, longitude);
                    this.poi.setLevel(14);
                }
            }
            else
            {
                String poiId = intent.getStringExtra("poi_id");
                double latitude = intent.getDoubleExtra("args_lat", 0);
                double longitude = intent.getDoubleExtra("args_lng", 0);
                AdventureSite site = new AdventureSite(latitude, longitude, poiId);

                photoNames = site.getTileNames();
                markdown = site.getLocalizedDescription();
                if ((poiId != null) && (poiId.length() > 0))
                {
                    poi = new Poi(poiId);
                    this.poiId = poi.getId();
                }
            }
        }
        // An empty description makes the whole load return null, and showContent then shows
        // nothing.
        if ((markdown == null) || (markdown.length() == 0))
        {
            return null;
        }
        markdown = markdown.replace("{cr}", "<br/>");
        PoiContent content = new PoiContent();

        if ((title != null) && (title.length() > 0))
        {
            content.title = title;
        }
        // The last paragraph tag is split off behind a rule and becomes the title source for
        // showTitle. Position 0 means the text is one paragraph and is left unsplit.
        int pos = markdown.lastIndexOf("<p ");

        if (pos > 0)
        {
            String prefix = markdown.substring(0, pos).trim();
            String suffix = markdown.substring(pos).trim();

            markdown = prefix + "<br/><hr/><br/>" + suffix;
            content.title = suffix;
            // Only when no poi id is known yet is one looked for in the link of that last
            // paragraph.
            if (this.poiId == 0)
            {
                parsePoiLink(suffix);
            }
        }
        // The description is placed into the help_poi.htm asset template.
        content.html = HelpHtml.wrapBody(HelpHtml.readAssetText(getAssets(), "help_poi.htm"), markdown);
        return content;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Finishes first, then sets the reverse animation, which applies to leaving this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.back_left, R.anim.back_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean handleBackPress()
    {
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        int item_id = item.getItemId();

        if (item_id == android.R.id.home)
        {
            // Home finishes with RESULT_OK; the other items reuse the handlers of the on-screen
            // buttons.
            return finishWithResult(Activity.RESULT_OK);
        }
        if ((item_id == R.id.action_favorites_add) || (item_id == R.id.action_favorites_remove))
        {
            return toggleFavorite();
        }
        else if (item_id == R.id.actions_poi_show)
        {
            return openPoiMapFromMenu();
        }
        else if (item_id == R.id.action_nearme)
        {
            return openNearMe();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected boolean finishWithResult(int resultCode)
    {
        setResult(resultCode);
        finish();
        return true;
    }

    private boolean openPoiMapFromMenu()
    {
        openPoiMap(poi);
        return true;
    }

    protected void openPoi(String urlParams)
    {
        openPoiMap(new Poi(urlParams));
    }

    private void openImage(String url)
    {
        String title = "";
        int pos = url.indexOf("?");

        if (pos > 0)
        {
            title = WebClient.decode(url.substring(pos + 1));
            url = url.substring(0, pos);
        }
        Intent intent = new Intent(this, ActivityImageViewer.class);

        intent.putExtra("image_filename", url);
        intent.putExtra("image_title", title);
        intent.putExtra("image_description", "");
        startActivity(intent);
    }

    private void openPanorama(String url)
    {
        Intent intent = new Intent(this, ActivityPanorama.class);

        intent.putExtra("image_panorama", url);
        startActivity(intent);
    }

    private boolean toggleFavorite()
    {
        // A poi can only be toggled with a non-zero poiId, since its row is updated by id; a site
        // takes precedence over a poi.
        if ((site == null) && ((poi == null) || (poiId == 0)))
        {
            return true;
        }
        boolean doDelete;

        if (site != null)
        {
            doDelete = site.isFavorite();
        }
        else
        {
            doDelete = poi.isFavorite();
        }
        String favoriteColumnValue;

        // The new value is the inverse of the current flag: a favorite is stored as "1", so it is
        // written as "0".
        if (doDelete)
        {
            favoriteColumnValue = "0";
        }
        else
        {
            favoriteColumnValue = "1";
        }
        long id;
        DatabaseWrapper db;

        if (site != null)
        {
            id = site.getDbId();
            db = Databases.getSitesReadable();
            // The statement is built only from the "0" or "1" value and a numeric id.
            db.execSql("update sites set favorite = " + favoriteColumnValue + " where _id = " + id);
            // The in-memory flag is updated as well, so updateFavoriteIcon shows the new state
            // without reading the database.
            site.setFavorite(!doDelete);
        }
        else
        {
            id = poiId;
            db = Databases.getMainReadable();
            db.execSql("update pois set favorite = " + favoriteColumnValue + " where _id = " + id);
            poi.setFavorite(!doDelete);
        }
        db.close();
        updateFavoriteIcon();
        // For a site the listener receives the site's database id, not a poi id.
        notifyFavoriteChanged(id, !doDelete);
        return true;
    }

    private static void notifyFavoriteChanged(long poiId, boolean isFavorite)
    {
        // Copied to a local so a concurrent clear cannot null it between the check and the call;
        // exceptions from the listener are swallowed so the toggle still completes.
        FavoriteListener listener = favoriteListener;

        if (listener == null) return;
        try
        {
            listener.onFavoriteChanged(poiId, isFavorite);
        }
        catch(Exception x)
        {
            // nothing to do
        }
    }

    @Override
    public void onRoutesCancelled()
    {

    }

    /**
     * A null route shows a message. If the tile download service is already running the map opens
     * at once; otherwise the user chooses whether to download tiles along the route, and either
     * answer opens the map and finishes this screen.
     */
    @Override
    public void onRouteSelected(final Route route)
    {
        if (route == null)
        {
            showMessageFromResource(R.string.msg_no_routes);
        }
        else if (AdventureTileDownloadService.isRunning())
        {
            openMapWithRoute(route);
        }
        else
        {
            // ask whether tiles along the route should be downloaded
            View titleView = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));

            new AlertDialog.Builder(this)
                .setMessage("\n" + getString(R.string.msg_download_tiles_from_route) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        openRouteWithTiles(route);
                    }
                })
                .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        openMapWithRoute(route);
                    }
                })
                .setCustomTitle(titleView)
                .show();
        }
    }
}
