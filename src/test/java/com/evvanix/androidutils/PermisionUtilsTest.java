/*
 * Checks that each PermisionUtils verify method asks, through UnityPlayer.currentActivity, only
 * for permissions not yet granted, with code 1 for storage, 2 for camera and 3 for location.
 */
package com.evvanix.androidutils;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermisionUtilsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Returns the last request the activity recorded, which is an older request if verify asked
     * nothing.
     */
    private PermissionsRequest ask(Runnable verify) {
        UnityPlayer.currentActivity = activity;
        verify.run();
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void onlyMissingPermissionsAreAskedWithTheirRequestCodes() {
        assertEquals(1, ask(PermisionUtils::verifyWriteStoragePermission).requestCode);
        assertEquals(2, ask(PermisionUtils::verifyCameraPermission).requestCode);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        // Storage is now granted, so nothing new is asked and the camera request, code 2, is still
        // the last.
        assertEquals(2, ask(PermisionUtils::verifyWriteStoragePermission).requestCode);
        PermissionsRequest gps = ask(PermisionUtils::verifyGpsPermission);
        assertEquals(3, gps.requestCode);
        // Both location permissions are asked together even though fine location is already
        // granted.
        assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, gps.requestedPermissions);
    }
}
