/*
 * Uses SportProfile as a permission helper on a set-up Activity. Permissions are added,
 * checkPermissions counts the missing ones and requests them, and handleResult reads the answer. A
 * denial shows a toast built from the app name given to the constructor and the message passed in.
 */
package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The permission helper as sTracksActivity uses it (that class does not compile yet). */
@RunWith(RobolectricTestRunner.class)
public class SportProfileTest {
    static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void requestsMissingPermissionAndReadsTheAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SportProfile permissions = new SportProfile(activity, "sTracks") {};
        permissions.setLanguage("English");
        permissions.addPermission(FINE[0]);

        // One permission is missing, so the count is 1 and the request names just that permission.
        assertEquals(1, permissions.checkPermissions());
        assertArrayEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        assertFalse(permissions.handleResult("needs permission to access your location.", FINE,
                new int[] {PackageManager.PERMISSION_DENIED}));
        // The toast starts with the "sTracks" name from the constructor, followed by the message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("sTracks needs permission"));
        // An empty result array, as Android returns for an interrupted request, counts as not
        // granted.
        assertFalse(permissions.handleResult("x", FINE, new int[0]));
        assertTrue(permissions.handleResult("x", FINE, new int[] {PackageManager.PERMISSION_GRANTED}));

        shadowOf(activity.getApplication()).grantPermissions(FINE);
        // Once the permission is granted nothing is missing, and the count drops to 0.
        assertEquals(0, permissions.checkPermissions());
    }
}
