/*
 * Holds the application Resources in a process-wide singleton, so code without a Context can read
 * resources and screen density. setResources must be called first, or both getters throw.
 */
package video.movieous.engine.image.util;

import android.content.res.Resources;

public class ApplicationResource {

    private Resources resources;

    private ApplicationResource() {

    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public Resources getResources() {
        if (resources == null) {
            throw new RuntimeException("ApplicationResource never inited.");
        }
        return resources;
    }

    public float getDensity() {
        if (resources == null) {
            throw new RuntimeException("ApplicationResource never inited.");
        }
        return resources.getDisplayMetrics().density;
    }

    public static ApplicationResource getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        private static ApplicationResource instance = new ApplicationResource();
    }

}
