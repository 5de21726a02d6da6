package sollerix.lib;

/**
 * Ο χειριστής για τις ειδοποιήσεις της εφαρμογής
 * (the help/app-info features that AppBase hands to the screens; AppInfoFeature is the default)
 */
public abstract class NotificationHelper implements HelpFeature {
}
