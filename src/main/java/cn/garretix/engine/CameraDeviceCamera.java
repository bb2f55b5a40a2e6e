/*
 * Drives a camera through the old android.hardware.Camera API and forwards each preview frame to
 * CameraDevice.onPreviewFrame. open picks a camera by facing and caches its preview size,
 * supported sizes and frame-rate ranges. start attaches a SurfaceTexture and the frame callback,
 * and stopAndClose releases both. The setters change Camera.Parameters and push them through
 * apply, which turns a rejected set into false. Before open, calls return false or report empty
 * lists, and start may be called again to restart the preview.
 */
package cn.garretix.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import java.util.ArrayList;
import java.util.List;

/** Camera1 implementation: NV21 preview frames go to native code. Frame rates come times 1000. */
class CameraDeviceCamera implements CameraDeviceI {

    private Camera mCamera;
    private SurfaceTexture mTexture;
    /**
     * Passed back with every frame; frames are forwarded only when open set mIsRawPointer.
     */
    private long mRawPointer;
    private boolean mIsRawPointer;
    private boolean mFrontFacing;
    private int mOrientation;
    private int mWidth;
    private int mHeight;
    private List<Camera.Size> mSizes = new ArrayList<>();
    private List<int[]> mRanges = new ArrayList<>();
    /**
     * Index into mRanges of the chosen frame-rate range, or -1 while none has been set since the
     * last open.
     */
    private int mRange = -1;

    public void setCameraDeviceRawPointer(long rawPointer) { mRawPointer = rawPointer; }
    public boolean isCamera2() { return false; }

    public boolean open(Context context, int whichCamera, boolean isRawPointer) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Default takes the first camera; otherwise a camera is skipped when its facing
            // differs from the one asked for, e.g. a back camera when Front is wanted.
            if (whichCamera != CameraDevice.Device.Default && front != (whichCamera == CameraDevice.Device.Front)) { continue; }
            try {
                // A camera that fails to open ends the search with false; later matching cameras
                // are not tried.
                mCamera = Camera.open(i);
            } catch (RuntimeException e) { return false; }
            mFrontFacing = front;
            mOrientation = info.orientation;
            mIsRawPointer = isRawPointer;
            Parameters parameters = mCamera.getParameters();
            mWidth = parameters.getPreviewSize().width;
            mHeight = parameters.getPreviewSize().height;
            mSizes = parameters.getSupportedPreviewSizes();
            mRanges = parameters.getSupportedPreviewFpsRange();
            mRange = -1;
            return true;
        }
        return false;
    }

    public boolean start() {
        if (mCamera == null) { return false; }
        try {
            // On a restart the running preview is stopped and its old texture released before a
            // new one is made.
            if (mTexture != null) {
                mCamera.stopPreview();
                mTexture.release();
            }
            mTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mTexture);
            // The callback reads mWidth and mHeight as each frame arrives, so a later setSize is
            // reflected without replacing it.
            mCamera.setPreviewCallback((data, camera) -> {
                if (mIsRawPointer) {
                    CameraDevice.onPreviewFrame(mRawPointer, data, mWidth, mHeight);
                }
            });
            mCamera.startPreview();
            return true;
        } catch (Exception e) { return false; }
    }

    public boolean stopAndClose() {
        if (mCamera == null) { return false; }
        mCamera.release();
        mCamera = null;
        if (mTexture != null) {
            mTexture.release();
            mTexture = null;
        }
        return true;
    }

    public boolean isFrontFacing() { return mFrontFacing; }
    public int getCameraOrientation() { return mOrientation; }
    public int getSizeWidth() { return mWidth; }
    public int getSizeHeight() { return mHeight; }
    public int getNumSupportedSize() { return mSizes.size(); }
    public int getSupportedSizeWidth(int idx) { return mSizes.get(idx).width; }
    public int getSupportedSizeHeight(int idx) { return mSizes.get(idx).height; }

    public boolean setSize(int width, int height) {
        // Camera.Size compares width and height, so only an exact supported pair passes; e.g.
        // 100x100 is refused when the camera lacks it.
        if (mCamera == null || !mSizes.contains(mCamera.new Size(width, height))) { return false; }
        Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(width, height);
        // The preview is stopped while the size changes and restarted only if start has run,
        // whether or not the new size was accepted.
        mCamera.stopPreview();
        boolean applied = apply(parameters);
        if (mTexture != null) {
            mCamera.startPreview();
        }
        if (applied) {
            mWidth = width;
            mHeight = height;
        }
        return applied;
    }

    public int getNumSupportedFrameRateRange() { return mRanges.size(); }
    /**
     * Camera1 reports rates times 1000, so a range of 15000 to 30000 reads as 15.0 to 30.0.
     */
    public float getSupportedFrameRateRangeLower(int idx) { return mRanges.get(idx)[0] / 1000.0f; }
    public float getSupportedFrameRateRangeUpper(int idx) { return mRanges.get(idx)[1] / 1000.0f; }
    public int getFrameRateRange() { return mRange; }

    public boolean setFrameRateRange(int idx) {
        if (mCamera == null || idx < 0 || idx >= mRanges.size()) { return false; }
        Parameters parameters = mCamera.getParameters();
        parameters.setPreviewFpsRange(mRanges.get(idx)[0], mRanges.get(idx)[1]);
        if (!apply(parameters)) { return false; }
        mRange = idx;
        return true;
    }

    public boolean setFlashTorchMode(boolean on) {
        String mode = on ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF;
        Parameters parameters = mCamera == null ? null : mCamera.getParameters();
        // Camera1 gives null flash modes when flash is not supported, so that check comes before
        // contains.
        if (parameters == null || parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains(mode)) { return false; }
        parameters.setFlashMode(mode);
        return apply(parameters);
    }

    public boolean setFocusMode(int mode) {
        // The mode number indexes this array; out-of-range numbers and modes the camera does not
        // list return false.
        String[] modes = {Parameters.FOCUS_MODE_AUTO, null, Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Parameters.FOCUS_MODE_INFINITY, Parameters.FOCUS_MODE_MACRO, Parameters.FOCUS_MODE_EDOF};
        Parameters parameters = mCamera == null ? null : mCamera.getParameters();
        if (parameters == null || mode < 0 || mode >= modes.length || !parameters.getSupportedFocusModes().contains(modes[mode])) { return false; }
        parameters.setFocusMode(modes[mode]);
        return apply(parameters);
    }

    public boolean autoFocus() {
        // A texture exists only between start and stopAndClose, so focusing needs a started
        // preview; no callback is passed, so completion is not reported.
        if (mTexture == null) { return false; }
        try {
            mCamera.autoFocus(null);
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Camera.setParameters throws a RuntimeException when the camera rejects the values; that
     * becomes false, and callers then leave their cached fields unchanged.
     */
    private boolean apply(Parameters parameters) {
        try {
            mCamera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) { return false; }
    }
}
