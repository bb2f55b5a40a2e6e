package cn.garretix.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the native AR engine under Robolectric: records the native calls of CameraDevice.
 */
@Implements(CameraDevice.class)
public class NativeEngineShadow {

    public static final List<String> calls = new ArrayList<String>();

    @Implementation
    protected static void onPermissionCallback(long rawPointer, int status, String msg) {
        calls.add("permission " + rawPointer + " " + status + " " + msg);
    }

    @Implementation
    protected static void onPreviewFrame(long rawPointer, byte[] data, int width, int height) {
        calls.add("frame " + rawPointer + " " + data.length + " " + width + "x" + height);
    }
}
