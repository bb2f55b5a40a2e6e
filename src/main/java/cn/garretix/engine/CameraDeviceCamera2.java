/*
 * Drives a camera through android.hardware.camera2 and forwards each frame, converted to NV21, to
 * CameraDevice.onPreviewFrame. open reads the camera's sizes, frame-rate ranges, focus modes and
 * flash, starts a handler thread for all camera callbacks, and blocks until the device opens or
 * fails. start likewise blocks until a capture session over an ImageReader is configured. Torch,
 * focus and frame-rate settings collect in the one request builder mRequest and are sent at once
 * while a session runs, otherwise by the next start.
 */
package cn.garretix.engine;

import static android.hardware.camera2.CameraCharacteristics.*;
import static android.hardware.camera2.CaptureRequest.*;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Camera2 implementation: YUV_420_888 frames go to native code as NV21. Callbacks arrive on a
 * background thread; open and start wait for the camera's answer.
 */
class CameraDeviceCamera2 implements CameraDeviceI {

    private android.hardware.camera2.CameraDevice mDevice;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mRequest;
    private ImageReader mReader;
    private Handler mHandler;
    /**
     * The calling thread waits on this latch in open and in start; each wait gets a new latch,
     * which the handler thread counts down.
     */
    private CountDownLatch mAnswered;
    private long mRawPointer;
    private boolean mIsRawPointer;
    private boolean mFrontFacing;
    private boolean mHasFlash;
    private int mOrientation;
    private int[] mFocusModes;
    private Size[] mSizes = new Size[0];
    private Range<Integer>[] mRanges = new Range[0];
    private Size mSize;
    private int mRange = -1;

    public void setCameraDeviceRawPointer(long rawPointer) { mRawPointer = rawPointer; }
    public boolean isCamera2() { return true; }

    public boolean open(Context context, int whichCamera, boolean isRawPointer) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // LENS_FACING comes back boxed and is unboxed for the comparison; a camera without
                // it throws, and the catch below turns that into false.
                boolean front = characteristics.get(LENS_FACING) == LENS_FACING_FRONT;
                if (whichCamera == CameraDevice.Device.Default || front == (whichCamera == CameraDevice.Device.Front)) {
                    mFrontFacing = front;
                    mIsRawPointer = isRawPointer;
                    // The first camera with the wanted facing decides the result; if it fails to
                    // open, no other camera is tried.
                    return open(manager, id, characteristics);
                }
            }
        } catch (Exception e) {
            if (mDevice == null && mHandler != null) { mHandler.getLooper().quitSafely(); }
        }
        return false;
    }

    private boolean open(CameraManager manager, String id, CameraCharacteristics characteristics) throws Exception {
        mOrientation = characteristics.get(SENSOR_ORIENTATION);
        mSizes = characteristics.get(SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
        // The first YUV_420_888 output size is the default until setSize; an empty list throws
        // here and open returns false.
        mSize = mSizes[0];
        mRanges = characteristics.get(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        mFocusModes = characteristics.get(CONTROL_AF_AVAILABLE_MODES);
        mHasFlash = characteristics.get(FLASH_INFO_AVAILABLE);
        HandlerThread thread = new HandlerThread("GarreTixCamera2");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mAnswered = new CountDownLatch(1);
        manager.openCamera(id, new android.hardware.camera2.CameraDevice.StateCallback() {
            @Override
            public void onOpened(android.hardware.camera2.CameraDevice camera) {
                mDevice = camera;
                mAnswered.countDown();
            }

            @Override
            public void onDisconnected(android.hardware.camera2.CameraDevice camera) {
                onError(camera, ERROR_CAMERA_DEVICE);
            }

            @Override
            public void onError(android.hardware.camera2.CameraDevice camera, int error) {
                camera.close();
                mAnswered.countDown();
            }
        }, mHandler);
        // Blocks the caller until onOpened or onError has run on the handler thread; a disconnect
        // is handled as an error, which closes the camera and leaves mDevice null.
        mAnswered.await();
        if (mDevice == null) {
            thread.quitSafely();
            return false;
        }
        mRequest = mDevice.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
        mRange = -1;
        return true;
    }

    public boolean start() {
        if (mDevice == null) { return false; }
        // Tearing down any running session first lets start be called again, which setSize does to
        // change the stream size.
        stopStream();
        // The reader buffers two images; acquireLatestImage drops older frames, and each image is
        // closed after use so the reader can hand out more.
        mReader = ImageReader.newInstance(mSize.getWidth(), mSize.getHeight(), ImageFormat.YUV_420_888, 2);
        mReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireLatestImage();
            if (image == null) { return; }
            if (mIsRawPointer) {
                CameraDevice.onPreviewFrame(mRawPointer, toNV21(image), image.getWidth(), image.getHeight());
            }
            image.close();
        }, mHandler);
        mRequest.addTarget(mReader.getSurface());
        mAnswered = new CountDownLatch(1);
        try {
            mDevice.createCaptureSession(Arrays.asList(mReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    mAnswered.countDown();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    mAnswered.countDown();
                }
            }, mHandler);
            mAnswered.await();
        } catch (Exception e) { return false; }
        // A failed configuration leaves mSession null and returns false; otherwise the repeating
        // request starts the stream with every setting stored in mRequest.
        return mSession != null && send(true);
    }

    public boolean stopAndClose() {
        if (mDevice == null) { return false; }
        stopStream();
        mDevice.close();
        mDevice = null;
        mHandler.getLooper().quitSafely();
        return true;
    }

    private void stopStream() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mReader != null) {
            // The old reader's surface is removed from the request before the reader closes, so
            // later builds do not target a closed surface.
            mRequest.removeTarget(mReader.getSurface());
            mReader.close();
            mReader = null;
        }
    }

    public boolean isFrontFacing() { return mFrontFacing; }
    public int getCameraOrientation() { return mOrientation; }
    public int getSizeWidth() { return mSize == null ? 0 : mSize.getWidth(); }
    public int getSizeHeight() { return mSize == null ? 0 : mSize.getHeight(); }
    public int getNumSupportedSize() { return mSizes.length; }
    public int getSupportedSizeWidth(int idx) { return mSizes[idx].getWidth(); }
    public int getSupportedSizeHeight(int idx) { return mSizes[idx].getHeight(); }

    public boolean setSize(int width, int height) {
        Size size = new Size(width, height);
        if (!Arrays.asList(mSizes).contains(size)) { return false; }
        mSize = size;
        // With no session the new size only waits for the next start; with one, start rebuilds the
        // reader and session at the new size.
        return mSession == null || start();
    }

    public int getNumSupportedFrameRateRange() { return mRanges.length; }
    /**
     * Camera2 reports plain frames per second, unlike Camera1's times-1000 values, so Range(15,
     * 30) reads as 15.0 to 30.0.
     */
    public float getSupportedFrameRateRangeLower(int idx) { return mRanges[idx].getLower(); }
    public float getSupportedFrameRateRangeUpper(int idx) { return mRanges[idx].getUpper(); }
    public int getFrameRateRange() { return mRange; }

    public boolean setFrameRateRange(int idx) {
        if (mRequest == null || idx < 0 || idx >= mRanges.length) { return false; }
        mRequest.set(CONTROL_AE_TARGET_FPS_RANGE, mRanges[idx]);
        mRange = idx;
        return send(true);
    }

    public boolean setFlashTorchMode(boolean on) {
        if (mRequest == null || !mHasFlash) { return false; }
        mRequest.set(FLASH_MODE, on ? FLASH_MODE_TORCH : FLASH_MODE_OFF);
        return send(true);
    }

    public boolean setFocusMode(int mode) {
        // The mode number indexes this array; slot 1 holds -1, which equals no CONTROL_AF_MODE
        // value, and slot 3 turns autofocus off.
        int[] modes = {CONTROL_AF_MODE_AUTO, -1, CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_MACRO, CONTROL_AF_MODE_EDOF};
        if (mRequest == null || mode < 0 || mode >= modes.length) { return false; }
        for (int available : mFocusModes) {
            if (available == modes[mode]) {
                mRequest.set(CONTROL_AF_MODE, available);
                // A focus distance of 0 diopters means infinity; the lens uses it only while
                // autofocus is off, as in slot 3.
                mRequest.set(LENS_FOCUS_DISTANCE, 0.0f);
                return send(true);
            }
        }
        return false;
    }

    public boolean autoFocus() {
        if (mSession == null) { return false; }
        // The start trigger goes out in one capture, then the builder returns to IDLE so the
        // repeating request sent later does not trigger again.
        mRequest.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_START);
        boolean sent = send(false);
        mRequest.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_IDLE);
        return sent;
    }

    /** Without a running stream, the request waits for start. */
    private boolean send(boolean repeating) {
        try {
            // A repeating request replaces the one already running; a single capture carries
            // one-shot triggers.
            if (mSession != null && repeating) {
                mSession.setRepeatingRequest(mRequest.build(), null, mHandler);
            } else if (mSession != null) {
                mSession.capture(mRequest.build(), null, mHandler);
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /** Copies a YUV_420_888 image into NV21: the Y plane, then V and U interleaved. */
    private static byte[] toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Full-size luma plus quarter-size V and U: 640x480 gives 307200 + 2 x 76800 = 460800
        // bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, nv21, 0, 1);
        // NV21 puts V first, so plane 2 (V) fills the even bytes after the Y block and plane 1 (U)
        // fills the odd ones.
        copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
        copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
        return nv21;
    }

    /** Writes a width x height plane into out from offset, one byte every step. */
    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Absolute reads use the plane's strides, skipping row padding and interleaved
                // bytes without moving the buffer position; e.g. with row stride 640 and pixel
                // stride 2, the sample at x=3, y=1 is read from 646 and, for a 320-wide chroma
                // plane with step 2, written at offset + 646.
                out[offset + (y * width + x) * step] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
    }
}
