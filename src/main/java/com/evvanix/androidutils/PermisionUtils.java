/*
 * Static helpers that check permissions against UnityPlayer.currentActivity and ask for them
 * through ActivityCompat only when they are not granted. Each group has its own request code: 1
 * for storage, 2 for camera and 3 for location. The methods return nothing, so the grant result
 * goes to the activity's permission result handler.
 */
package com.evvanix.androidutils;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class PermisionUtils {

    /**
     * Distinct request codes let the result handler tell which group a reply belongs to.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_WRITE_STORAGE = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    
    private static final int REQUEST_CAMERA = 2;
    private static String[] PERMISSIONS_CAMERA = new String[] {Manifest.permission.CAMERA};

    private static final int REQUEST_GPS = 3;
    private static String[] PERMISSIONS_GPS = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Does nothing when storage write access is already granted. Otherwise the system dialog shows
     * and the reply carries request code 1.
     */
    public static void verifyWriteStoragePermission()
    {
        int permission = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                PERMISSIONS_WRITE_STORAGE,
                REQUEST_EXTERNAL_STORAGE);
        }
    }

    public static void verifyCameraPermission()
    {
        int permission = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,
                Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                PERMISSIONS_CAMERA,
                REQUEST_CAMERA);
        }
    }

    public static void verifyGpsPermission()
    {
        int coarse = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int fine = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,
                Manifest.permission.ACCESS_FINE_LOCATION);
    
        // If either location permission is missing, both are requested together. For example, if
        // coarse is granted but fine is not, the request still lists both under code 3.
        if (coarse != PackageManager.PERMISSION_GRANTED || fine != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                PERMISSIONS_GPS,
                REQUEST_GPS);
        }
    }
    
}
