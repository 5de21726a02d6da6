package sollerix.lib;

//##################################################################################################
/**
 * Εκτελεί την εντολή κλεισίματος εφ οσον είναι ακόμα εμφανές
 */

/* package */class HideKeyboardTask implements Runnable {
//==================================================================================================

  // Ο KeyboardHider
  private final KeyboardHider hider;

  /* package */ HideKeyboardTask(KeyboardHider keyboard) {
    // Αποθηκεύει τον KeyboardHider
    hider = keyboard;
  }

  /**
   * Runs on the UI thread after the delay. isActive skips views that lost the keyboard in the
   * meantime.
   */
  @Override
  public void run() {
    // Εφ ὀσον είναι ακόμα εμφανές κρύβει το πληκτρολόγιο
    if (hider.manager.isActive(hider.view)) {
      // Κλείνει το πληκτρολόγιο
      hider.manager.hideSoftInputFromWindow(hider.view.getWindowToken(), 0);
    }
  }
}
//##################################################################################################
