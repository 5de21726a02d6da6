/*
 * Shows paged help or info content in a ViewPager. onCreate sets up the layout and starts
 * LoadContentTask, whose background step builds a HelpPagerAdapter either from page titles and ids
 * passed in the intent or from a localized .dat file decoded by readEncodedText. The UI step then
 * attaches the adapter in showContent and, for two or more pages, builds a side drawer listing the
 * section titles and opens it. Pager callbacks launch the map, image, panorama, adventure and
 * document screens, and the selected page is saved through Preferences. The activity also
 * registers itself with ResourceStack as a removable resource whose close finishes it.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPanorama;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.navigation.NavDrawer;
import sollerix.lib.navigation.NavDrawerToggle;
import sollerix.lib.navigation.NavItem;
import sollerix.lib.navigation.NavItemAdapter;
import sollerix.lib.navigation.NavMenuItem;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.LocaleSupport;
import sollerix.lib.utils.PdfOpener;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityAppInfo extends FragmentActivity implements ResourceStack.Resource {

  /**
   * Builds "<dir>/<name>_<language>.dat" from the default locale, e.g. name "user_manual" with
   * language "de" gives ".../user_manual_de.dat". If that file is missing it returns the "_en.dat"
   * path without checking whether it exists.
   */
  public static File localizedInfoFile(String name, String infoDir) {
    Locale def = LocaleSupport.getDefaultLocale();
    String path = infoDir;
    // Adds the separator only when it is missing, so a directory with or without a trailing
    // separator gives the same path.
    if (!path.endsWith(File.separator)) {
      path += File.separator;
    }
    path = path + name + "_";
    File f = new File(path + def.getLanguage().toLowerCase(def) + ".dat");
    if (f.exists()) {
      return f;
    }
    return new File(path + "en.dat");
  }

  /**
   * Runs on the LoadContentTask background thread and returns the page to show first: 0 for
   * explicitly passed pages, the saved legend page for file-based content.
   */
  private int loadContent() {
    int idx = 0;
    Intent intent = this.getIntent();
    Bundle bundle = intent.getExtras();
    String headerVal = "";
    boolean explicitPages = false;
    boolean appHelp = false;
    // Explicit pages are used only when extras exist, argsAppInfo is not true, appHelp is false
    // and the header is non-empty; every other case loads a file.
    if (bundle != null && !bundle.getBoolean("argsAppInfo", false)) {
      explicitPages = true;
      appHelp = bundle.getBoolean("appHelp", false);
      if (appHelp) {
        explicitPages = false;
      } else {
        headerVal = bundle.getString("appInfoHeader", "");
        if (headerVal.length() == 0) {
          explicitPages = false;
        }
      }
    }

    if (explicitPages) {
      String idVal = bundle.getString("appInfoId", "");
      String folderVal = bundle.getString("appInfoFolder", "");
      // Adds a trailing slash to a non-empty folder, so page ids can be appended to it directly.
      if (folderVal.length() > 0 && !folderVal.endsWith("/")) {
        folderVal = folderVal + "/";
      }
      if (headerVal.length() > 0) {
        // Titles and ids are separated by "!!" and must pair up one to one. E.g. header "A!!B"
        // with id "7" gives 2 against 1, so no adapter is built and helpAdapter keeps its previous
        // value.
        sectionTitles = headerVal.split("!!");
        String[] idVals = idVal.split("!!");
        if (sectionTitles.length == idVals.length) {
          helpAdapter = new HelpPagerAdapter(super.getSupportFragmentManager(), this);
          helpAdapter.setPages(sectionTitles, idVals, folderVal);
          helpAdapter.setListener(new HelpPagerAdapter.PagerListener() {

            @Override
            public void onPoiClicked(Poi poi) {
              openMap(poi);
            }

            @Override
            public void onGifClicked(String gifName) {
              openImage(gifName);
            }

            @Override
            public void onPanoramaClicked(String panoramaName) {
              openPanorama(panoramaName);
            }

            @Override
            public void onPhotoClicked(CachedFile cachedFile) {
              openImageFile(cachedFile);
            }

            @Override
            public void onPathsClicked() {
              finishWithResult();
            }

            @Override
            public void onFileClicked(String documentName) {
              openUrl(documentName);
            }

            @Override
            public void onAdventureSelected(long rid) {
              openAdventure(rid);
            }

            @Override
            public void onPageSelected(int index) {
              savePage(index);
            }

          });
        }
      }
    } else {
      File file;
      String infoDir;
      // The user manual lives in the storage path; other content comes from the info directory
      // under "<active tag>_<info_size string>".
      if (appHelp) {
        infoDir = StoragePaths.getStoragePath();
        file = localizedInfoFile("user_manual", infoDir);
      } else {
        infoDir = StoragePaths.getInfoDir();
        String name = Shared.AppConfig.getActiveTag() + "_" + getString(R.string.info_size);
        file = localizedInfoFile(name, infoDir);
      }
      if (!file.exists() && !appHelp) {
        // fall back to the file without the size suffix
        file = localizedInfoFile(Shared.AppConfig.getActiveTag(), infoDir);
      }

      // A missing or unreadable file decodes to an empty string; when no sections result, no new
      // adapter is set.
      HelpSectionList sections = new HelpSectionList(readEncodedText(file));
      if (sections.size() > 0) {
        helpAdapter = new HelpPagerAdapter(super.getSupportFragmentManager(), this);
        helpAdapter.setSections(sections);
        helpAdapter.setListener(new HelpPagerAdapter.PagerListener() {

          @Override
          public void onPoiClicked(Poi poi) {
            openMap(poi);
          }

          @Override
          public void onGifClicked(String gifName) {
            openImage(gifName);
          }

          @Override
          public void onPanoramaClicked(String panoramaName) {
            openPanorama(panoramaName);
          }

          @Override
          public void onPhotoClicked(CachedFile cachedFile) {
            openImageFile(cachedFile);
          }

          @Override
          public void onPathsClicked() {
            finishWithResult();
          }

          @Override
          public void onFileClicked(String documentName) {
            openUrl(documentName);
          }

          @Override
          public void onAdventureSelected(long rid) {
            openAdventure(rid);
          }

          @Override
          public void onPageSelected(int index) {
            savePage(index);
          }

        });
        // File-based content reopens on the page saved by savePage, finishWithResult or openMap.
        idx = Preferences.getInstance().getLegendSelectedPage();
        sectionTitles = helpAdapter.getTitles();
      }
    }
    return idx;
  }

  /**
   * Written by loadContent on the background thread and read by showContent on the UI thread,
   * after the task finishes.
   */
  private HelpPagerAdapter helpAdapter;
  private ViewPager viewPager;
  private ImageView toggleButton;
  private DrawerLayout drawerLayout;
  private ListView menuList;
  private NavItemAdapter navAdapter;
  private FrameLayout mainFrame;
  private NavDrawer drawerHelper;
  /**
   * Shared with the drawer: item i of the navigation list maps to pager page i.
   */
  private String[] sectionTitles;

  public ActivityAppInfo() {
    // Applies the app locale before any resources are loaded.
    LocaleSupport.applyLocale(this);
  }

  private void initDrawer(ActionBar actionBar, String[] sectionTitles) {
    // Without an action bar the drawer fields stay null, which openDrawer and toggleDrawer check
    // for.
    if (actionBar == null) {
      return;
    }

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerLayout.setScrimColor(ColorUtils.getColor(this, R.color.nav_dim));

    mainFrame = (FrameLayout) findViewById(R.id.main_frame);

    menuList = (ListView) findViewById(R.id.list_slidermenu);
    menuList.setOnItemClickListener(new NavItemClickListener());

    // Hides the toggle button while the drawer is open, through setToggleVisibility.
    drawerHelper = new NavDrawerToggle(this, drawerLayout);
    drawerHelper.setCallback(new NavDrawer.NavDrawerCallback() {
      @Override
      public void onSlide(int slideOffset, boolean isOpen) {
        setToggleVisibility(slideOffset, isOpen);
      }

      @Override
      public void onVisibilityChanged(int slideOffset, boolean isOpen) {}
    });
    drawerHelper.disableTitles();
    drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) drawerHelper);
    populateNavigation(sectionTitles);
  }

  /**
   * Each title becomes an item whose id equals its index, so a click position is directly a page
   * number.
   */
  private void populateNavigation(String[] sectionNames) {
    if (sectionNames == null || sectionNames.length == 0) {
      return;
    }
    ArrayList<NavItem> items = new ArrayList<NavItem>();
    for (int i = 0; i < sectionNames.length; i++) {
      items.add(new NavMenuItem(i, sectionNames[i], R.layout.list_item_nav_info));
    }
    navAdapter = new NavItemAdapter(this.getApplicationContext(), items, true);
    menuList.setAdapter(navAdapter);
  }

  private void onNavItemClick(int position, long id) {
    // Closes the drawer first, then moves the pager to the page with the same index.
    drawerLayout.closeDrawer(mainFrame);
    viewPager.setCurrentItem(position);
  }

  /**
   * Same lookup as loadContent, but a path that still does not exist after the fallback gives null
   * instead of a missing file.
   */
  public static File findInfoFile(Context context, boolean appHelp, String infoFileTag) {
    File path = localizedInfoFile(
        appHelp ? "user_manual" : infoFileTag + "_" + context.getString(R.string.info_size),
        appHelp ? StoragePaths.getStoragePath() : StoragePaths.getInfoDir());

    // The fallback name is the active tag alone, without the info_size suffix.
    if (!path.exists() && !appHelp) {
      // fall back to the file without the size suffix
      path = localizedInfoFile(Shared.AppConfig.getActiveTag(), StoragePaths.getInfoDir());
    }
    if (!path.exists()) {
      return null;
    }
    return path;
  }

  /**
   * Builds the path for the current language or for English without touching the file system, so
   * the returned file may not exist.
   */
  public static File infoFileFor(Context context, boolean localized) {
    String path = StoragePaths.getInfoDir();
    if (!path.endsWith(File.separator)) {
      path += File.separator;
    }

    if (localized) {
      Locale def = LocaleSupport.getDefaultLocale();
      path = path + Shared.AppConfig.getActiveTag() + "_" + context.getString(R.string.info_size)
          + "_" + def.getLanguage().toLowerCase(def) + ".dat";
    } else {
      path = path + Shared.AppConfig.getActiveTag() + "_" + context.getString(R.string.info_size)
          + "_" + "en.dat";
    }

    return new File(path);
  }

  /**
   * Reads the whole file at once. A missing file reports length 0, so the buffer is empty when the
   * open fails and "" is returned; any read error is swallowed the same way.
   */
  public static String readEncodedText(File file) {
    byte[] buffer = null;
    try {
      buffer = new byte[(int) file.length()];
      DataInputStream ds = new DataInputStream(new FileInputStream(file));
      ds.readFully(buffer);
      ds.close();
    } catch (Exception e) {
    }
    if (buffer == null || buffer.length == 0) {
      return "";
    }
    // the first four bytes are the XOR key for the rest
    final byte key[] = new byte[4];
    for (int i = 0; i < 4; i++) {
      key[i] = buffer[i];
    }
    // The output is the payload after the four key bytes.
    byte value[] = new byte[buffer.length - 4];
    int ki = 0;
    for (int i = 0; i < value.length; i++) {
      value[i] = (byte) (buffer[i + 4] ^ key[ki]);
      // The key index cycles 0 to 3, so payload byte i is combined with key[i % 4]; byte 5 uses
      // key[1].
      ki++;
      if (ki >= 4) {
        ki = 0;
      }
    }
    try {
      // The decoded bytes are read as UTF-8.
      String str = new String(value, "UTF-8");
      return str;
    } catch (UnsupportedEncodingException e) {
    }
    return "";
  }

  private void setToggleVisibility(int slideOffset, boolean isOpen) {
    // The button is hidden while the drawer is open and shown again once it closes.
    if (isOpen) {
      toggleButton.setVisibility(View.GONE);
    } else {
      toggleButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void close() {
    this.finish();
  }

  @Override
  public boolean keepAlive() {
    return false;
  }

  /**
   * Runs loadContent off the UI thread and hands the start page to showContent on the UI thread.
   */
  private class LoadContentTask extends AsyncTask<Void, Void, Integer> {

    private ActivityAppInfo activity;

    public LoadContentTask(ActivityAppInfo appInfo) {
      this.activity = appInfo;
    }

    @Override
    protected Integer doInBackground(Void... params) {
      return activity.loadContent();
    }

    @Override
    protected void onPostExecute(Integer result) {
      activity.showContent(result);
    }
  }

  private class NavItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      onNavItemClick(position, id);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (drawerHelper != null) {
      drawerHelper.onConfigChanged(newConfig);
    }
  }

  private void showContent(int idx) {

    // The adapter is set and the pager shown even when loading produced none.
    viewPager = (ViewPager) findViewById(R.id.pager);
    viewPager.setAdapter(helpAdapter);
    viewPager.setCurrentItem(idx);
    findViewById(R.id.pager).setVisibility(View.VISIBLE);

    if (helpAdapter == null) {
      return;
    }
    // show navigation drawer
    if (helpAdapter.getCount() < 2) {
      return;
    }
    initDrawer(this.getActionBar(), sectionTitles);
    // Opens the drawer once, 250 ms after setup, as a hint that more sections exist.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            openDrawer();
          }
        });
      }
    }, 250);
    toggleButton.setVisibility(View.VISIBLE);
  }

  private void openUrl(String urlName) {
    new PdfOpener().openFile(this, urlName);
  }

  private void openDrawer() {
    if (drawerLayout == null || mainFrame == null) {
      return;
    }
    drawerLayout.openDrawer(mainFrame);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityMap.refreshOverlayOnUiThread();
    this.getActionBar().hide();
    super.setContentView(R.layout.activity_app_info);
    toggleButton = (ImageView) super.findViewById(R.id.imgToggle);
    toggleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openDrawer();
      }
    });
    toggleButton.setVisibility(View.INVISIBLE);
    // Slide-in animation; onKeyDown and finishWithResult use the matching back animations.
    super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
    new LoadContentTask(this).execute();

    ResourceStack.push(this);
  }

  /**
   * Called when the pager reports a page change; any failure is swallowed, so paging keeps
   * working.
   */
  private void savePage(int index) {
    try {
      viewPager.setCurrentItem(index);
      Preferences.getInstance().setLegendSelectedPage(index);
    } catch (Exception ex) {
    }
  }

  private void openAdventure(long rid) {
    // An id of 0 means no adventure and opens nothing.
    if (rid == 0) {
      return;
    }
    Intent myIntent = new Intent(this, ActivityAdventureDetails.class);
    myIntent.putExtra("adventure_id", rid);
    super.startActivity(myIntent);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // With no drawer set up, the lookup throws and the catch does the same finish as the
        // normal path.
        try {
          if (drawerLayout.isDrawerOpen(mainFrame)) {
            drawerLayout.closeDrawer(mainFrame);
          } else {
            this.finish();
            this.overridePendingTransition(R.anim.back_left, R.anim.back_right);
            // Leaving with back resets the saved page, so the next file-based load starts at page
            // 0.
            Preferences.getInstance().setLegendSelectedPage(0);
          }
        } catch (Exception ex) {
          this.finish();
          this.overridePendingTransition(R.anim.back_left, R.anim.back_right);
          Preferences.getInstance().setLegendSelectedPage(0);
        }
        return true;
      case KeyEvent.KEYCODE_MENU:
        // The menu key opens or closes the drawer.
        toggleDrawer();
        return true;
      default:
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void finishWithResult() {
    // Reports RESULT_OK with ADVENTURES_SHOW to the caller and saves the current page for the next
    // visit.
    final Intent myIntent = new Intent();
    myIntent.putExtra("ADVENTURES_SHOW", true);
    this.setResult(RESULT_OK, myIntent);
    super.finish();
    super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
    Preferences.getInstance().setLegendSelectedPage(viewPager.getCurrentItem());
  }

  private void openImage(String imageName) {
    // Text after the first "?" is decoded through WebClient.decode into the viewer title. A "?" at
    // index 0 is not split, so the whole string stays the file name.
    int pos = imageName.indexOf("?");
    String description = "";
    if (pos > 0) {
      description = WebClient.decode(imageName.substring(pos + 1));
      imageName = imageName.substring(0, pos);
    }

    final Intent imageIntent = new Intent(this, ActivityImageViewer.class);
    imageIntent.putExtra("image_filename", imageName);
    imageIntent.putExtra("image_title", description);
    imageIntent.putExtra("image_description", "");
    super.startActivity(imageIntent);
  }

  private void openPanorama(String panoramaName) {

    final Intent imageIntent = new Intent(this, ActivityPanorama.class);
    imageIntent.putExtra("image_panorama", panoramaName);
    super.startActivity(imageIntent);
  }

  private void openImageFile(CachedFile cachedFile) {
    // Opens nothing when the cached file is not on disk yet.
    if (!new File(cachedFile.getLocalPath()).exists()) {
      return;
    }
    Intent myIntent = new Intent(this, ActivityImageViewer.class);
    myIntent.putExtra("image_filename", cachedFile.getLocalPath());
    myIntent.putExtra("image_title", cachedFile.getFragment());
    myIntent.putExtra("image_description", "");
    super.startActivity(myIntent);
  }

  private void openMap(Poi poi) {
    if (poi == null) {
      return;
    }
    Intent myIntent = new Intent(this, ActivityMap.class);
    // A POI without an id is passed as its string arguments; otherwise only its id is sent.
    if (poi.getId() == 0) {
      myIntent.putExtra("ADVENTURES_POI_STRING", poi.getStringArgs());
    } else {
      myIntent.putExtra("ADVENTURES_POI", poi.getId());
    }
    super.startActivity(myIntent);
    // This screen finishes after the map opens, saving the current page first.
    super.finish();
    Preferences.getInstance().setLegendSelectedPage(viewPager.getCurrentItem());
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    if (drawerHelper != null && drawerHelper.onMenuItemSelected(item)) {
      return true;
    }
    return super.onMenuItemSelected(featureId, item);
  }

  private void toggleDrawer() {
    if (drawerLayout == null || mainFrame == null) {
      return;
    }
    if (drawerLayout.isDrawerOpen(mainFrame)) {
      drawerLayout.closeDrawer(mainFrame);
    } else {
      drawerLayout.openDrawer(mainFrame);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // drawerHelper is set only after the background load and only for multi-page content, so it
    // may still be null here.
    if (drawerHelper != null) {
      drawerHelper.refreshIndicator();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the intent so loadContent reads the new extras, then reloads the pages.
    setIntent(intent);
    new LoadContentTask(this).execute();
  }
}
