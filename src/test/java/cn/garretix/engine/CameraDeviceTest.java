/*
 * Checks CameraDevice under Robolectric. A shadow class records the native calls, and each test
 * starts with one back camera registered for both camera APIs. The tests cover permission answers,
 * Camera1 and Camera2 streaming, and settings given before open.
 */
package cn.garretix.engine;

import static android.content.pm.PackageManager.*;
import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.Activity;
import android.content.*;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.*;
import android.os.Looper;
import android.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    /** Plays the native AR engine: records CameraDevice's native calls. */
    @Implements(CameraDevice.class)
    public static class NativeEngine {
        /**
         * Static, so addBackCameras clears it before each test; each native call appends one entry
         * ending in a semicolon.
         */
        public static String calls = "";

        @Implementation
        protected static void onPermissionCallback(long rawPointer, int status, String msg) {
            calls += "permission " + rawPointer + " " + status + " " + msg + ";";
        }

        @Implementation
        protected static void onPreviewFrame(long rawPointer, byte[] data, int width, int height) {
            calls += "frame " + rawPointer + " " + data.length + " " + width + "x" + height + ";";
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CameraDevice device = new CameraDevice();

    @Before
    public void addBackCameras() {
        NativeEngine.calls = "";
        GarreTix.initialize(activity);
        // Camera1 camera 0 keeps CameraInfo's default facing, which is back, and gets orientation
        // 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The Camera2 camera offers two YUV sizes, 640x480 then 1280x720, one range of 15 to 30
        // fps, only AUTO focus, and a flash.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(LENS_FACING, LENS_FACING_BACK);
        shadow.set(SENSOR_ORIENTATION, 90);
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadow.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        shadow.set(CONTROL_AF_AVAILABLE_MODES, new int[] {CONTROL_AF_MODE_AUTO});
        shadow.set(FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** Asks for pointer 7 and answers as the system does. */
    private void askPermission(int result) {
        // Idling runs the pending fragment work; the permission request shows up as a started
        // activity, and its answer is fed back with the given result.
        CameraDevice.requestPermissions(7);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        shadowOf(Looper.getMainLooper()).idle();
        // No fragment may be left once the answer is handled.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void permissionAnswerReachesTheEngine() {
        askPermission(PERMISSION_GRANTED);
        askPermission(PERMISSION_DENIED);
        // Granted gives status 0 with an empty message; denied gives status 1 with
        // PermissionDenied.
        assertEquals("permission 7 0 ;permission 7 1 PermissionDenied;", NativeEngine.calls);
    }

    @Test
    public void permissionIsAnsweredAtOnceWithoutActivityOrWhenGranted() {
        // With no activity the answer is status 2, ContextMiss; with CAMERA already granted it is
        // status 0 without asking, as the expected string shows.
        GarreTix.initialize(null);
        CameraDevice.requestPermissions(7);
        GarreTix.initialize(activity);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CameraDevice.requestPermissions(8);
        assertEquals("permission 7 2 ContextMiss;permission 8 0 ;", NativeEngine.calls);
    }

    private Camera camera1() {
        // Reads CameraDevice's mCamera and then that object's android Camera, so this works only
        // after a Camera1 open.
        return getField(getField(device, "mCamera"), "mCamera");
    }

    /** Opens the back camera; a front one, 100x100 and Infinity focus are lacking. */
    private void openBack(int cameraType) {
        // Only a back camera exists, so Front fails and Back succeeds.
        assertFalse(device.open(activity, CameraDevice.Device.Front, true, cameraType));
        assertTrue(device.open(activity, CameraDevice.Device.Back, true, cameraType));
        assertFalse(device.setSize(100, 100));
        assertFalse(device.setFocusMode(CameraDevice.FocusMode.Infinity));
    }

    @Test
    public void camera1StreamsFramesToTheEngine() {
        openBack(0);
        // The pointer is set reflectively and comes back as 42 in the recorded frame.
        callInstanceMethod(device, "setCameraDeviceRawPointer", ClassParameter.from(long.class, 42L));
        assertEquals(90, device.getCameraOrientation());
        // Picks the first supported size; the frame below shows that it is 320x240.
        assertTrue(device.setSize(device.getSupportedSizeWidth(0), device.getSupportedSizeHeight(0)));
        assertEquals(15.0f, device.getSupportedFrameRateRangeLower(0), 0);
        assertTrue(device.setFrameRateRange(1));
        assertEquals(1, device.getFrameRateRange());
        assertTrue(device.start());
        // 320 * 240 * 3 / 2 = 115200 bytes, the NV21 size of a 320x240 frame.
        shadowOf(camera1()).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertEquals("frame 42 115200 320x240;", NativeEngine.calls);
        assertTrue(device.stopAndClose());
    }

    @Test
    public void camera2OpensStartsAndStops() {
        openBack(1);
        assertEquals(90, device.getCameraOrientation());
        // Index 1 is 1280x720, so the height reads 720.
        assertTrue(device.setSize(device.getSupportedSizeWidth(1), device.getSupportedSizeHeight(1)));
        assertEquals(720, device.getSizeHeight());
        assertTrue(device.start());
        assertTrue(device.setFlashTorchMode(true));
        assertTrue(device.autoFocus());
        assertTrue(device.stopAndClose());
    }

    @Test
    public void torchAndFocusAskedBeforeOpenApplyAtStart() {
        // Before open these calls have no camera to change; the test expects start to apply them.
        device.setFlashTorchMode(true);
        device.setFocusMode(CameraDevice.FocusMode.Macro);
        assertTrue(device.open(activity, CameraDevice.Device.Default, false, 0));
        Parameters parameters = camera1().getParameters();
        // The supported modes are added to the parameters after open, so only start can find them
        // supported.
        shadowOf(parameters).setSupportedFlashModes(Parameters.FLASH_MODE_TORCH);
        shadowOf(parameters).setSupportedFocusModes(Parameters.FOCUS_MODE_MACRO);
        assertTrue(device.start());
        assertEquals(Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertEquals(Parameters.FOCUS_MODE_MACRO, parameters.getFocusMode());
    }
}
