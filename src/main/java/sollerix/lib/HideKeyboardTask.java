package sollerix.lib;

//##################################################################################################
/**
 * Εκτελεί την εντολή κλεισίματος εφ οσον είναι ακόμα εμφανές
 */

/* package */class HideKeyboardTask implements Runnable {
//==================================================================================================

  // Ο KeyboardHider
  private final KeyboardHider outer;

  /* package */ HideKeyboardTask(KeyboardHider keyboard) {
    // Αποθηκεύει τον KeyboardHider
    outer = keyboard;
  }

  /**
   * Runs on the UI thread after the delay. isActive skips views that lost the keyboard in the
   * meantime.
   */
  @Override
  public void run() {
    // Εφ ὀσον είναι ακόμα εμφανές κρύβει το πληκτρολόγιο
    if (outer.manager.isActive(outer.view)) {
      // Κλείνει το πληκτρολόγιο
      outer.manager.hideSoftInputFromWindow(outer.view.getWindowToken(), 0);
    }
  }
}
//##################################################################################################
