package sollerix.lib;

/**
 * Ο χειριστής για τις ειδοποιήσεις της εφαρμογής
 */
public class NotificationHelper {
}
