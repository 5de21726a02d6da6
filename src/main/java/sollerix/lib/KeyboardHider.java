package sollerix.lib;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

//##################################################################################################
/**
 * Περιγράφει την δοκιμή για να κρύψει το πληκτρολόγιο
 * Αυτό γίνεται πρώτα ελέγχοντας αν εκείνη την στιγμή είναι ενεργό
 */

/* package */class KeyboardHider implements Runnable {
//==================================================================================================

  // Τα αντικείμενα View και InputMethodManager
  /* package */ final InputMethodManager manager;
  /* package */ final View view;
  // Το BaseActivity
  /* package */ final BaseActivity activity;

  /* package */ KeyboardHider(BaseActivity activity, InputMethodManager manager, View view) {
    // Η αρχικοποίηση
    this.activity = activity;
    // All three are fixed when the hide is scheduled; a focus change during the delay is not
    // picked up.
    this.manager = manager;
    this.view = view;
  }

  @Override
  public void run() {
    // The Handler fires this on the scheduling thread, so the hide is reposted to the activity's
    // UI thread whichever thread scheduled it.
    this.activity.runOnUiThread(new HideKeyboardTask(this));
  }
}
//##################################################################################################
