/*
 * Runs one pass through the hosts: Unity's GPS permission check, the engine's camera permission
 * with CAMERA already granted, a Camera1 open and stop, and a WeChat pay response delivered to a
 * WXPayEntryActivityTest acting as Unity. Each outcome is printed.
 */
package cn.garretix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.drabeto.mob.weixin.ApiWrapper;
import com.evvanix.androidutils.PermisionUtils;
import com.landevan.mofabaike.wxapi.*;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowCamera;

/** The start: plays the hosts (Unity, the native engine, WeChat) and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PermisionUtils asks through this activity, so it must be set before the check.
        UnityPlayer.currentActivity = activity;
        PermisionUtils.verifyGpsPermission();
        System.out.println("Unity verifyGpsPermission asked with code " + shadowOf(activity).getLastRequestedPermission().requestCode);
        GarreTix.initialize(activity);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CameraDevice.requestPermissions(1);
        System.out.println("Engine requestPermissions(1), CAMERA granted: " + CameraDeviceTest.NativeEngine.calls);
        // A default CameraInfo describes a back camera, which Default accepts.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraDevice device = new CameraDevice();
        // The string is built left to right, so open, start, the size reads and stopAndClose run
        // in that order.
        System.out.println("Engine open " + device.open(activity, CameraDevice.Device.Default, true, 0) + ", start " + device.start()
                + ", size " + device.getSizeWidth() + "x" + device.getSizeHeight() + ", stopAndClose " + device.stopAndClose());
        WXPayEntryActivityTest unity = new WXPayEntryActivityTest();
        ApiWrapper.unityCallbacks = unity;
        // Creating the activity hands the response to unity, which records it as in
        // WXPayEntryActivityTest.
        Robolectric.buildActivity(WXPayEntryActivity.class, WXPayEntryActivityTest.payResponse(0)).create();
        System.out.println("WeChat pay response: " + unity.unity);
    }
}
