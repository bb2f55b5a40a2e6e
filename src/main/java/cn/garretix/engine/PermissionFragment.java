/*
 * Runs one runtime-permission request for the given pointer: onCreate asks for the permissions,
 * and onRequestPermissionsResult reports the system's answer through the callback, then removes
 * the fragment with the manager given to newInstance.
 */
package cn.garretix.engine;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Asks for the permissions once added, reports 0 (all granted) or 1 for its pointer, and leaves. */
public class PermissionFragment extends Fragment {

    public interface PermissionCallback {
        void callback(long itemptr, int status, String msg);
    }

    private long mPtr;
    private String[] mPermissions;
    private PermissionCallback mCallback;
    private FragmentManager mFragmentManager;

    public static PermissionFragment newInstance(long ptr, String[] permissions, PermissionCallback callback, FragmentManager fragmentManager) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.mPtr = ptr;
        fragment.mPermissions = permissions;
        fragment.mCallback = callback;
        fragment.mFragmentManager = fragmentManager;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 1 is fixed, and the answer is not checked against it.
        requestPermissions(mPermissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as denied; {GRANTED, DENIED}
        // also gives status 1 with PermissionDenied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        mCallback.callback(mPtr, granted ? 0 : 1, granted ? "" : "PermissionDenied");
        mFragmentManager.beginTransaction().remove(this).commit();
    }
}
