package sollerix.lib;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleSupport;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;

//##################################################################################################
/**
 * Η βασική κλάση αυτή της εφαρμογής (Activity) ορίζει μεθόδους που χρησιμοποιούν όλα τα
 * Activities ώστε να εκμεταλλεύονται αποτελεσματικότερα τα μέσα που τους προσφέρονται
 * Κληρονομεί από την FragmentActivity.
 */
public abstract class BaseActivity extends FragmentActivity {
//==================================================================================================

  // Αν ξεκίνησε με το extra "start_from_start"
  private boolean startedFromStart;
  // Αν τρέχει χωρίς Animation
  private boolean noAnimation = false;

  /**
   * Runs at construction, earlier than any lifecycle callback of the activity.
   */
  public BaseActivity() {
    // Εφαρμογή του Locale
    LocaleSupport.applyLocale(this);
  }

  private void disablePermanentMenuKey() {
    // Θέτει μέσω reflection ότι δεν υπάρχει μόνιμο πλήκτρο μενού
    try {
      ViewConfiguration vc = ViewConfiguration.get(this);
      // Setting this hidden field to false makes the overflow menu show in the action bar even
      // with a hardware menu key. getDeclaredField throws rather than returning null, so a missing
      // or blocked field ends in the swallowed exception and nothing changes.
      Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if (field != null) {
        field.setAccessible(true);
        field.setBoolean(vc, false);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Κρύβει το πληκτρολόγιο αφού πρώτα μετά από κάποιο διάστημα κλείσει το παράθυρο εισόδου
   *
   * @param delay Το χρονικό διάστημα κλεισίματος του πληκτρολογίου
   */

  protected void hideKeyboardDelayed(int delay) {
    // Nothing to hide when no view has focus. The focused view is captured now, not when the delay
    // ends.
    View view = this.getCurrentFocus();
    if (view == null)
      return;
    // Το κλειδί
    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (manager != null) {
      // Μετά από χρόνο θα το κλείσει
      Runnable runnable = new KeyboardHider(this, manager, view);
      // new Handler() uses the calling thread's looper, so the caller needs one; KeyboardHider
      // then moves the work to the UI thread.
      new Handler().postDelayed(runnable, delay);
    }
  }

  public boolean isStartedFromStart() {
    // Αν ξεκίνησε σαν εφαρμογή
    return startedFromStart;
  }

  protected abstract boolean handleBackPress();

  /**
   * Επιτρέπει την χρήση του κουμπιού στο πάνω αριστερά.
   */

  protected void enableHomeButton() {
    setHomeButtonVisible(true);
  }

  /**
   * Εμφανίζει ή όχι το κουμπί του ActionBar αριστερά πάνω.
   *
   * @param value true για εμφάνιση
   */

  protected void setHomeButtonVisible(boolean value) {
    ActionBar bar = super.getActionBar();
    // Ενεργοποίηση του Home ActionBar

    if (bar == null)
      return;

    bar.setHomeButtonEnabled(value);
    bar.setDisplayHomeAsUpEnabled(value);
  }

  /**
   * Εμφανίζει στο πάνω μέρος τον υπότιτλο
   *
   * @param resourceId Το αναγνωριστικό του κειμένου που θέλουμε να εμφανίσουμε
   */

  public void setSubtitleFromResource(int resourceId) {
    String subtitle = super.getString(resourceId);
    // Καλεί την κανονική μέθοδο
    setSubtitleText(subtitle);
  }

  /**
   * Εμφανίζει στη γραμμή υπότιτλου το κείμενο που δίνεται ως παράμετρος
   */

  protected void setSubtitleText(String subtitle) {
    ActionBar bar = super.getActionBar();
    // Ενεργοποίηση του υπότιτλου της γραμμής εργαλείων
    // (δηλαδή αυτό που φαίνεται πάνω στο πλαίσιο του ActionBar)

    if (bar == null)
      return;

    // Ενεργοποίηση

    bar.setSubtitle(subtitle);
  }

  /**
   * Εμφανίζει τον τίτλο στο ActionBar
   */

  protected void setTitleText(String text) {
    ActionBar bar = super.getActionBar();

    if (bar == null)
      return;

    // Κείμενο

    bar.setTitle(text);
  }

  /**
   * Εμφανίζει το αντίστοιχο μήνυμα από τους πόρους της εφαρμογής.
   *
   * @param resourceId Το ID του μηνύματος
   */

  protected void showMessageFromResource(int resourceId) {
    // Εμφανίζει το μήνυμα που βρίσκεται στους πόρους
    // της εφαρμογής με αντίστοιχο αναγνωριστικό
    showMessage(getString(resourceId));
  }

  /**
   * Εμφανίζει το μήνυμα στον χρήστη. Αν χρειαστεί ενημερώνει το UI Thread
   * χρησιμοποιώντας την runOnUiThread
   *
   * @param message το μήνυμα να εμφανιστεί
   */

  protected void showMessage(final String message) {
    // Dialogs must be built on the main thread. Other threads repost this same call there, so the
    // message still shows once, only later.
    boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();

    if (isUiThread) {
      LayoutInflater inflater = super.getLayoutInflater();
      View title = DialogTitles.createTitleView(inflater,
          R.drawable.ic_launcher, super.getString(R.string.app_name));
      // Απλό μήνυμα
      new AlertDialog.Builder(this)
          .setMessage("\n" + message + "\n")
          .setPositiveButton(R.string.label_ok, null)
          .setCustomTitle(title)
          .show();
    } else {
      super.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showMessage(message);
        }
      });
    }
  }

  public void startServiceCompat(Intent intent, boolean foreground) {
    // startForegroundService exists only from API 26 (O); below that, foreground requests fall
    // back to a plain start.
    if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      super.startForegroundService(intent);
    } else {
      super.startService(intent);
    }
  }

  @Override
  public void onBackPressed() {
    // First check if the subclass handles the back press
    if (handleBackPress())
      return;
    // A true return from handleBackPress keeps the activity open. Otherwise closeActivity runs
    // first, so its animation and ResourceStack removal happen before the system default.
    closeActivity();
    // Allow system to handle
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Η αρχικοποίηση
    super.onCreate(savedInstanceState);
    Intent intent = super.getIntent();
    if (intent != null) {
      // Both extras default to false when absent, and stay false when there is no intent.
      startedFromStart = intent.getBooleanExtra("start_from_start", false);
      noAnimation = intent.getBooleanExtra("no_anim", false);
    }

    ActivityMap.refreshOverlayOnUiThread();

    // Disable the permanent menu key

    disablePermanentMenuKey();

    // no_anim skips this opening animation, and closeActivity checks the same flag for the closing
    // one.
    if (!noAnimation)
      super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
  }

  @Override
  protected void onPause() {
    // Καθαρίζουμε το τρέχον Activity
    AppBase.setCurrentActivity(null);
    super.onPause();
  }

  @Override
  protected void onResume() {
    // Καταχώρησε ως τρέχον Activity
    super.onResume();
    // Set after super.onResume, so getCurrentActivity returns this only once the resume has
    // completed.
    AppBase.setCurrentActivity(this);
  }

  @Override
  public void setTitle(int resourceId) {
    // Ανακτά το κείμενο που αντιστοιχεί
    String text = super.getString(resourceId);
    // Την εμφανίζει
    setTitleText(text);
  }

  /**
   * overridePendingTransition must follow finish to apply to the closing transition. An activity
   * that implements ResourceStack.Resource is dropped from the stack here. This always returns
   * true, and the finishWithResult variants pass that on.
   */
  protected boolean closeActivity() {
    // Η προεπιλογή είναι να κλείνει το Activity
    super.finish();
    // Τι θα φαίνεται στο back του
    if (!noAnimation)
      super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
    // Αφαίρεση από τους πόρους
    if (this instanceof ResourceStack.Resource)
      ResourceStack.removeByClass((ResourceStack.Resource) this);
    return true;
  }

  protected boolean finishWithResult(int resultCode) {
    // The result is set before finish, as it must be for the calling activity to receive it.
    super.setResult(resultCode);
    return closeActivity();
  }

  protected boolean finishWithResultIntent(int resultCode, Intent data) {
    // Τι θα επιστρέψει το Activity αυτό
    super.setResult(resultCode, data);
    return closeActivity();
  }

  /**
   * Κρύβει την γραμμή του ActionBar
   */

  protected void hideActionBar() {
    ActionBar bar = super.getActionBar();
    // Κρύβει το ActionBar

    if (bar == null)
      return;

    bar.hide();
  }

  protected void hideKeyboard() {
    // Κρύβει το πληκτρολόγιο σε 10 ms
    hideKeyboardDelayed(10);
  }
}
//##################################################################################################
