/*
 * Decodes an image from a drawable resource id, a file path, an http address or, for any other
 * string, through ImageDecoder, and reports through Callback. load uses the current state and
 * requested level to choose among three outcomes: start a decode on the shared pool, answer at
 * once on the calling thread, or do nothing. Nothing happens, for example, at state 3 while a
 * decode runs. The worker writes state and bitmap, then posts callbacks to the main thread through
 * mainHandler.
 */
package video.movieous.engine.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import video.movieous.engine.image.util.ImageDecoder;

public class UriImageTask extends ImageTask {
    // One pool for all tasks, so threads do not pile up with the tasks.
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private Context context;
    /**
     * Tied to the main looper, so callbacks posted from a decode run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public UriImageTask(Context context, String uri, int initState) {
        super(uri, initState);
        // Keeps the application context rather than the caller's, which may be shorter-lived; it
        // is used only to reach resources.
        this.context = context.getApplicationContext();
    }

    @Override
    public void load(int requestLevel, final Callback callback) {
        this.requestLevel = requestLevel;
        // state: 解码中为 3，解码成功后按请求级别变为 2 或 4，失败为 -1
        switch (state) {
            // States 0 and -1 have nothing decoded yet, so they decode at either level, as state 2
            // does for level 4.
            case 0:
            case -1:
            case 2:
                if (requestLevel == 4 || state != 2) {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            state = 3;
                            bitmap = decodeUri(getUri());
                            // A null bitmap sets state -1, so a later load decodes again; onFailed
                            // receives a null error.
                            if (bitmap == null) {
                                state = -1;
                                if (callback != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(UriImageTask.this, null);
                                        }
                                    });
                                }
                            } else {
                                // Reads the field, not the parameter, so a load call made during
                                // the decode decides the final state. A level other than 2 or 4
                                // leaves state at 3, which load then ignores, and fires no
                                // callback.
                                if (UriImageTask.this.requestLevel == 2) {
                                    state = 2;
                                } else if (UriImageTask.this.requestLevel == 4) {
                                    state = 4;
                                }
                                if (callback != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Level 4 gets onReady and then onLoaded from the same
                                            // posted runnable.
                                            if (UriImageTask.this.requestLevel >= 2) {
                                                callback.onReady(UriImageTask.this);
                                            }
                                            if (UriImageTask.this.requestLevel == 4) {
                                                callback.onLoaded(UriImageTask.this, bitmap);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else if (requestLevel == 2 && callback != null) {
                    // Already decoded and asked only for level 2, so onReady runs straight away on
                    // the calling thread.
                    callback.onReady(this);
                }
                break;
            // Fully loaded: answers on the calling thread without decoding, and unlike the decode
            // path, level 4 gets only onLoaded here.
            case 4:
                if (requestLevel == 4) {
                    if (callback != null) {
                        callback.onLoaded(this, getBitmap());
                    }
                } else if (requestLevel == 2) {
                    if (callback != null) {
                        callback.onReady(this);
                    }
                }
                break;
        }
    }

    private Bitmap decodeUri(String uri) {
        Bitmap bitmap = null;
        if (uri.startsWith("drawable://")) {
            int id = Integer.parseInt(uri.substring("drawable://".length()));
            bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        } else if (uri.startsWith("file://")) {
            bitmap = BitmapFactory.decodeFile(uri.substring("file://".length()));
        } else if (uri.startsWith("http")) {
            // The prefix also matches https. Any exception leaves bitmap null, which load reports
            // as a failure, and the stream is closed in finally.
            InputStream is = null;
            try {
                URL url = new URL(uri);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            bitmap = ImageDecoder.decodeBitmap(uri, true);
        }
        return bitmap;
    }
}
