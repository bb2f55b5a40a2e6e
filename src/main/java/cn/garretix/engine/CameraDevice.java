/*
 * Acts as one facade over a camera backend that is chosen when the camera is opened, for use by a
 * native engine. cameraType 1 builds CameraDeviceCamera2, and any other value builds
 * CameraDeviceCamera. Each query or setting is forwarded to that backend, mCamera. If no backend
 * exists, the call returns a neutral value: false, 0, 0.0f, or -1 for the frame rate range. Torch
 * and focus requests made before the first open are stored and applied after a later successful
 * start. Camera permission is checked on the activity from GarreTix, and the outcome is reported
 * to native code through onPermissionCallback.
 */
package cn.garretix.engine;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class CameraDevice {

    /**
     * Integer constants for choosing a camera. Because this is an inner class, they are used as
     * compile-time constants such as Device.Back.
     */
    public class Device {
        public static final int Default = 0;
        public static final int Back = 1;
        public static final int Front = 2;
    }

    /**
     * Focus mode values, which setFocusMode passes to the backend unchanged. No constant is
     * defined for the value 1.
     */
    public class FocusMode {
        public static final int None = -1;
        public static final int Normal = 0;
        public static final int Continousauto = 2;
        public static final int Infinity = 3;
        public static final int Macro = 4;
        public static final int Medium = 5;
    }

    private static final String TAG = "GarreTix";

    /**
     * Stays null until the first open. After that it is never reset to null, so later calls always
     * reach a backend, even one that has been stopped.
     */
    private CameraDeviceI mCamera = null;
    /**
     * Pending torch request, recorded only while no backend exists and cleared once start applies
     * it.
     */
    private boolean setTorchOnWhenStart = false;
    private boolean setFocusWhenStart = false;
    /**
     * Holds the last focus mode requested before a backend existed. It is meaningful only while
     * setFocusWhenStart is true.
     */
    private int setFocusValue;

    CameraDevice() {}

    /**
     * Passes the native pointer to the current backend. The call is dropped if open has not yet
     * created one.
     */
    private void setCameraDeviceRawPointer(long rawPointer) {
        if (this.mCamera != null) { this.mCamera.setCameraDeviceRawPointer(rawPointer); }
    }

    /**
     * Status 0 means the permission is already granted, and status 2 means no activity was
     * available. On the fragment path, the status and message come from PermissionFragment.
     */
    private static native void onPermissionCallback(long rawPointer, int status, String msg);

    /** Hands one NV21 frame to the native engine behind rawPointer. */
    static native void onPreviewFrame(long rawPointer, byte[] data, int width, int height);

    /**
     * Any open backend is stopped and closed first, and a new backend is built only when the
     * requested type differs. For example, with cameraType 1 after a Camera1 session, the old
     * backend is closed, isCamera2() returns false, and a CameraDeviceCamera2 replaces it. The
     * same type reuses the existing instance.
     */
    public boolean open(Context context, int whichCamera, boolean isRawPointer, int cameraType) {
        if (this.mCamera != null) {
            this.mCamera.stopAndClose();
        }
        if (cameraType != 1) {
            Log.d(TAG, "Camera1 selected");
            if (this.mCamera == null || this.mCamera.isCamera2()) {
                this.mCamera = new CameraDeviceCamera();
            }
        } else {
            Log.d(TAG, "Camera2 selected");
            if (this.mCamera == null || !this.mCamera.isCamera2()) {
                this.mCamera = new CameraDeviceCamera2();
            }
        }
        // whichCamera and isRawPointer are passed to the backend unchanged, and its result is
        // returned as is.
        return this.mCamera.open(context, whichCamera, isRawPointer);
    }

    /**
     * Pending focus, then pending torch, are applied only when the backend reports a successful
     * start. Each flag is cleared after use, so later starts do not apply it again. If start
     * fails, the flags stay set for the next attempt.
     */
    public boolean start() {
        if (this.mCamera != null) {
            boolean isStarted = this.mCamera.start();
            if(isStarted) {
                if(setFocusWhenStart) {
                    // The results of these deferred calls are ignored. start reports only whether
                    // the camera itself started.
                    this.mCamera.setFocusMode(setFocusValue);
                    setFocusWhenStart = false;
                }
                if(setTorchOnWhenStart) {
                    this.mCamera.setFlashTorchMode(true);
                    setTorchOnWhenStart = false;
                }
            }
            return isStarted;
        }
        else {
            return false;
        }
    }

    /**
     * The backend object is kept after closing, so a later open of the same type reuses it.
     */
    public boolean stopAndClose() {
        if (this.mCamera != null) {
            return this.mCamera.stopAndClose();
        }
        else {
            return false;
        }
    }

    public boolean isFrontFacing() {
        if (this.mCamera != null) {
            return this.mCamera.isFrontFacing();
        }
        else {
            return false;
        }
    }

    public int getCameraOrientation() {
        if (this.mCamera != null) {
            return this.mCamera.getCameraOrientation();
        }
        else {
            return 0;
        }
    }

    public int getSizeWidth() {
        if (this.mCamera != null) {
            return this.mCamera.getSizeWidth();
        }
        else {
            return 0;
        }
    }

    public int getSizeHeight() {
        if (this.mCamera != null) {
            return this.mCamera.getSizeHeight();
        }
        else {
            return 0;
        }
    }

    public int getNumSupportedSize() {
        if (this.mCamera != null) {
            return this.mCamera.getNumSupportedSize();
        }
        else {
            return 0;
        }
    }

    public int getSupportedSizeWidth(int idx) {
        if (this.mCamera != null) {
            return this.mCamera.getSupportedSizeWidth(idx);
        }
        else {
            return 0;
        }
    }

    public int getSupportedSizeHeight(int idx) {
        if (this.mCamera != null) {
            return this.mCamera.getSupportedSizeHeight(idx);
        }
        else {
            return 0;
        }
    }

    public boolean setSize(int width, int height) {
        if (this.mCamera != null) {
            return this.mCamera.setSize(width, height);
        }
        else {
            return false;
        }
    }

    public int getNumSupportedFrameRateRange() {
        if (this.mCamera != null) {
            return this.mCamera.getNumSupportedFrameRateRange();
        }
        else {
            return 0;
        }
    }

    public float getSupportedFrameRateRangeLower(int idx) {
        if (this.mCamera != null) {
            return this.mCamera.getSupportedFrameRateRangeLower(idx);
        }
        else {
            return 0.0f;
        }
    }

    public float getSupportedFrameRateRangeUpper(int idx) {
        if (this.mCamera != null) {
            return this.mCamera.getSupportedFrameRateRangeUpper(idx);
        }
        else {
            return 0.0f;
        }
    }

    /**
     * Returns -1 without a backend, so that value cannot be mistaken for the valid index 0.
     */
    public int getFrameRateRange() {
        if (this.mCamera != null) {
            return this.mCamera.getFrameRateRange();
        }
        else {
            return -1;
        }
    }

    public boolean setFrameRateRange(int idx) {
        if (this.mCamera != null) {
            return this.mCamera.setFrameRateRange(idx);
        }
        else {
            return false;
        }
    }

    /**
     * Without a backend, this records the request and returns false. Calling it with false clears
     * an earlier pending request.
     */
    public boolean setFlashTorchMode(boolean on) {
        if (this.mCamera != null) {
            return this.mCamera.setFlashTorchMode(on);
        }
        else {
            this.setTorchOnWhenStart = on;
            return false; }
    }

    /**
     * Without a backend, the last requested mode wins, and false is returned until start applies
     * it.
     */
    public boolean setFocusMode(int mode) {
        if (this.mCamera != null) {
            return this.mCamera.setFocusMode(mode);
        }
        else {
            this.setFocusWhenStart = true;
            this.setFocusValue = mode;
            return false;
        }
    }

    public boolean autoFocus() {
        if (this.mCamera != null) {
            return this.mCamera.autoFocus(); }
        else {
            return false;
        }
    }

    /**
     * Checks only the CAMERA permission. When it is already granted, 0 is reported at once.
     * Otherwise a PermissionFragment is added to the activity, and it later reports through the
     * same native callback.
     */
    public static void requestPermissions(final long deviceptr) {
        final Activity activity = GarreTix.getInitializeActivity().get();
        // No activity means no permission check is possible, so native code is told at once with
        // status 2.
        if (activity == null) {
            onPermissionCallback(deviceptr, 2, "ContextMiss");
        } else {
            List<String> permissions = new ArrayList<String>();
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            // The list holds zero or one entry, so an empty list means CAMERA is already granted.
            if (permissions.size() == 0) {
                onPermissionCallback(deviceptr, 0, "");
            } else {
                String[] permarray = new String[permissions.size()];
                permissions.toArray(permarray);
                FragmentManager fragmentManager = activity.getFragmentManager();
                // The fragment carries deviceptr and returns it as itemptr, so the native callback
                // reaches the same device that made the request.
                PermissionFragment fragment = PermissionFragment.newInstance(deviceptr, permarray, new PermissionFragment.PermissionCallback() {
                    @Override
                    public void callback(long itemptr, int status, String msg) {
                        onPermissionCallback(itemptr, status, msg);
                    }
                }, fragmentManager);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Container id 0 adds the fragment without attaching it to any view container.
                fragmentTransaction.add(0, fragment);
                fragmentTransaction.commit();
            }
        }
    }
}
