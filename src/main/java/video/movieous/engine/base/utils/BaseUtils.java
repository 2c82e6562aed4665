/*
 * Keeps a weak reference to a Context set by init(), which must run before getContext() or that
 * call throws IllegalArgumentException.
 */
package video.movieous.engine.base.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

public class BaseUtils {

    private static WeakReference<Context> contextRef;

    public static void init(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static Context getContext() {
        if (contextRef != null) {
            // Returns the application context derived from the stored one, not the context passed
            // to init().
            return contextRef.get().getApplicationContext();
        } else {
            throw new IllegalArgumentException("Initialize BaseUtils with invoke init()");
        }
    }
}
