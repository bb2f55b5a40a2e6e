package cn.garretix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.drabeto.mob.weixin.ApiWrapper;
import com.evvanix.androidutils.PermisionUtils;
import com.landevan.mofabaike.wxapi.WXPayEntryActivity;
import com.landevan.mofabaike.wxapi.WXPayEntryActivityTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start: does the hosts' part (Unity, the native engine, the WeChat app) under Robolectric and
 * prints what comes back.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class HostExample implements ApiWrapper.UnityCallbacks {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        PermisionUtils.verifyGpsPermission();
        System.out.println("Unity verifyGpsPermission: request code " + shadowOf(activity).getLastRequestedPermission().requestCode);
        GarreTix.initialize(activity);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CameraDevice.requestPermissions(1);
        System.out.println("Engine requestPermissions(1), CAMERA granted: " + NativeEngineShadow.calls);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraDevice device = new CameraDevice();
        System.out.println("Engine open " + device.open(activity, CameraDevice.Device.Default, true, 0) + ", start " + device.start()
                + ", size " + device.getSizeWidth() + "x" + device.getSizeHeight() + ", stopAndClose " + device.stopAndClose());
        ApiWrapper.unityCallbacks = this;
        Robolectric.buildActivity(WXPayEntryActivity.class, WXPayEntryActivityTest.payResponse(0)).create();
    }

    public void onWeixinReq(int type) { System.out.println("Unity onWeixinReq " + type); }

    public void onWeixinResp(int type, int errCode) { System.out.println("Unity onWeixinResp " + type + " " + errCode); }
}
