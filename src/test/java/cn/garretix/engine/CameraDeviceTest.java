package cn.garretix.engine;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.*;
import android.os.Looper;
import android.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CameraDevice device = new CameraDevice();

    /** One back camera for each API. */
    @Before
    public void addBackCameras() {
        NativeEngineShadow.calls.clear();
        GarreTix.initialize(activity);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(LENS_FACING, LENS_FACING_BACK);
        shadow.set(SENSOR_ORIENTATION, 90);
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadow.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<Integer>(15, 30)});
        shadow.set(CONTROL_AF_AVAILABLE_MODES, new int[] {CONTROL_AF_MODE_AUTO});
        shadow.set(FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** Asks for pointer 7 and answers as the system does. */
    private void askPermission(int result) {
        CameraDevice.requestPermissions(7);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void permissionAnswerReachesTheEngine() {
        askPermission(PackageManager.PERMISSION_GRANTED);
        askPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("[permission 7 0 , permission 7 1 PermissionDenied]", NativeEngineShadow.calls.toString());
    }

    @Test
    public void permissionIsAnsweredAtOnceWithoutActivityOrWhenGranted() {
        GarreTix.initialize(null);
        CameraDevice.requestPermissions(7);
        GarreTix.initialize(activity);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CameraDevice.requestPermissions(8);
        assertEquals("[permission 7 2 ContextMiss, permission 8 0 ]", NativeEngineShadow.calls.toString());
    }

    private Camera camera1() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mCamera"), "mCamera");
    }

    @Test
    public void camera1StreamsFramesToTheEngine() {
        assertTrue(device.open(activity, CameraDevice.Device.Back, true, 0));
        ReflectionHelpers.callInstanceMethod(device, "setCameraDeviceRawPointer", ReflectionHelpers.ClassParameter.from(long.class, 42L));
        assertEquals(90, device.getCameraOrientation());
        assertTrue(device.setSize(device.getSupportedSizeWidth(0), device.getSupportedSizeHeight(0)));
        assertEquals(15.0f, device.getSupportedFrameRateRangeLower(0), 0);
        assertTrue(device.setFrameRateRange(1));
        assertEquals(1, device.getFrameRateRange());
        assertTrue(device.start());
        shadowOf(camera1()).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertEquals("[frame 42 115200 320x240]", NativeEngineShadow.calls.toString());
        assertTrue(device.stopAndClose());
    }

    @Test
    public void camera2OpensStartsAndStops() {
        assertTrue(device.open(activity, CameraDevice.Device.Back, true, 1));
        assertFalse(device.isFrontFacing());
        assertEquals(90, device.getCameraOrientation());
        assertTrue(device.setSize(device.getSupportedSizeWidth(1), device.getSupportedSizeHeight(1)));
        assertEquals(720, device.getSizeHeight());
        assertEquals(30.0f, device.getSupportedFrameRateRangeUpper(0), 0);
        assertTrue(device.start());
        assertTrue(device.setFlashTorchMode(true));
        assertTrue(device.autoFocus());
        assertTrue(device.stopAndClose());
    }

    @Test
    public void torchAndFocusAskedBeforeOpenApplyAtStart() {
        device.setFlashTorchMode(true);
        device.setFocusMode(CameraDevice.FocusMode.Macro);
        assertTrue(device.open(activity, CameraDevice.Device.Default, false, 0));
        Camera.Parameters parameters = camera1().getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_MACRO);
        assertTrue(device.start());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, parameters.getFocusMode());
    }

    @Test
    public void whatTheCameraLacksIsRefused() {
        for (int cameraType = 0; cameraType < 2; cameraType++) {
            assertFalse(device.open(activity, CameraDevice.Device.Front, false, cameraType));
            assertTrue(device.open(activity, CameraDevice.Device.Back, false, cameraType));
            assertFalse(device.setSize(100, 100));
            assertFalse(device.setFocusMode(CameraDevice.FocusMode.Infinity));
        }
    }
}
