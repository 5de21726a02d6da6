package sollerix.lib.settings;

public class Preferences {
  public static Preferences getInstance() { return null; }
}
