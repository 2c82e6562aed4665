/*
 * Starts SDK setup as a TaskExecutor task: it logs the device info, then initializes the
 * Authorization singleton and configures it with the app id, the given API key and the product
 * name. saveVideo depends on this singleton reporting authorized.
 */
package video.movieous.shortvideo.control;

import android.content.Context;

import video.movieous.engine.base.auth.Authorization;
import video.movieous.engine.base.task.TaskExecutor;
import video.movieous.engine.base.utils.SystemInfo;
import video.movieous.engine.base.utils.ULog;

public class SdkInitializer {
    private static final String SLS_THREAD_NAME = "";
    private static final long SLS_THREAD_PRIORITY = 100;
    private static final String SLS_THREAD_TYPE = "";
    private static final String SLS_PRODUCT_NAME = "ShortVideo";
    private static final String TAG = "ShortVideoCore";

    public static void init(final Context context, final String apiKey) {
        TaskExecutor.execute(new TaskExecutor.Task(SLS_THREAD_NAME, SLS_THREAD_PRIORITY, SLS_THREAD_TYPE) {
            @Override
            public void doWork() {
                ULog.i(TAG, SystemInfo.getDeviceInfo(context));
                // Authorization is initialized with the context before configure is called.
                Authorization.getInstance().init(context);
                Authorization.getInstance().configure(
                        SystemInfo.getAppId(context),
                        apiKey,
                        SLS_PRODUCT_NAME);
            }
        });
    }
}
