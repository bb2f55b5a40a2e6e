package cn.garretix.engine;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that the engine was initialized with; null in the reference until then.
 */
public class GarreTix {

    private static WeakReference<Activity> initializeActivity = new WeakReference<Activity>(null);

    public static void initialize(Activity activity) {
        initializeActivity = new WeakReference<Activity>(activity);
    }

    public static WeakReference<Activity> getInitializeActivity() {
        return initializeActivity;
    }
}
