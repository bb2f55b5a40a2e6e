/*
 * Operations both camera implementations share: open once, then start and stopAndClose, with sizes
 * and frame-rate ranges read by index.
 */
package cn.garretix.engine;

import android.content.Context;

/** One camera implementation behind CameraDevice: Camera1 or Camera2. */
interface CameraDeviceI {
    void setCameraDeviceRawPointer(long rawPointer);
    boolean isCamera2();
    boolean open(Context context, int whichCamera, boolean isRawPointer);
    boolean start();
    boolean stopAndClose();
    boolean isFrontFacing();
    int getCameraOrientation();
    int getSizeWidth();
    int getSizeHeight();
    int getNumSupportedSize();
    int getSupportedSizeWidth(int idx);
    int getSupportedSizeHeight(int idx);
    boolean setSize(int width, int height);
    int getNumSupportedFrameRateRange();
    float getSupportedFrameRateRangeLower(int idx);
    float getSupportedFrameRateRangeUpper(int idx);
    /**
     * Index of the chosen frame-rate range; both implementations return -1 until one is set after
     * open.
     */
    int getFrameRateRange();
    boolean setFrameRateRange(int idx);
    boolean setFlashTorchMode(boolean on);
    boolean setFocusMode(int mode);
    boolean autoFocus();
}
