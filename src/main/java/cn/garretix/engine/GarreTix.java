/*
 * Stores the activity given to initialize behind a weak reference, so holding it does not keep the
 * activity alive; the reference returned may hold null.
 */
package cn.garretix.engine;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Keeps the activity that the engine was initialized with. */
public class GarreTix {

    private static WeakReference<Activity> initializeActivity = new WeakReference<>(null);

    public static void initialize(Activity activity) {
        initializeActivity = new WeakReference<>(activity);
    }

    public static WeakReference<Activity> getInitializeActivity() {
        return initializeActivity;
    }
}
