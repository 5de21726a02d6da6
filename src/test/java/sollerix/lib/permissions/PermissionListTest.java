/*
 * Checks PermissionList, which treats fine location as required and notification posting as
 * optional. The first test shows that once the user has answered, a refused optional permission no
 * longer counts as missing, also for a new PermissionList created later. The second shows that a
 * refused location stays the only denied name and keeps isRequiredGranted false.
 */
package sollerix.lib.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionListTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;

    @Test
    public void theStartAsksUntilLocationIsGrantedAndNotificationsOnce() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionList list = new PermissionList(app);
        assertFalse(list.isAllGranted());
        // Before any answer both permissions are reported denied, location first.
        assertArrayEquals(new String[]{FINE, NOTIFY}, list.getDeniedNames());

        // The user allows the location and refuses notifications.
        list.onPermissionsResult(new String[]{FINE, NOTIFY},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, true);
        assertTrue(list.isRequiredGranted());
        // isAllGranted becomes true although notifications were refused, so an answered optional
        // permission is no longer waited for.
        assertTrue(list.isAllGranted());

        // The refused optional permission is not asked for again on the next start.
        shadowOf(app).grantPermissions(FINE);
        assertTrue(new PermissionList(app).isAllGranted());
    }

    @Test
    public void aRefusedLocationKeepsTheRequiredPermissionMissing() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionList list = new PermissionList(app);
        list.onPermissionsResult(new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED}, true);
        assertFalse(list.isRequiredGranted());
        assertArrayEquals(new String[]{FINE}, list.getDeniedNames());
    }
}
