/*
 * Encodes a list of bitmaps into an animated GIF on a background thread and writes it to a file,
 * reporting progress, success, failure or cancellation through a listener. generate checks
 * authorization and that the list has frames, then starts a GifThread that encodes every frame
 * into an in-memory stream before writing the whole byte array to the output path. cancel sets a
 * volatile flag that the thread checks before each frame, before the write and after it. Progress
 * is reported on the worker thread, while success, failure and cancel callbacks are posted to the
 * main looper.
 */
package video.movieous.shortvideo.gif;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.auth.Authorization;
import video.movieous.engine.base.utils.ULog;

public class GifGenerator {
    private GifThread gifThread;

    public void generate(List<Bitmap> bitmapList, int delayMS, boolean repeatFlag, String filePath,
                         UVideoSaveListener listener) {
        // Failed authorization reports code 20008 and starts no thread; an empty or null list
        // returns with no callback at all.
        if (!Authorization.getInstance().verify(null, null)) {
            ULog.e("unauthorized !");
            if (listener != null) {
                listener.onVideoSaveFail(20008);
            }
            return;
        }
        if (bitmapList == null || bitmapList.size() == 0) {
            ULog.e("GifGenerator", "Error, bitmap list is empty");
            return;
        }

        // Only the newest thread is kept, so after a second generate call cancel reaches just that
        // one.
        gifThread = new GifThread(bitmapList, delayMS, repeatFlag, filePath, listener);
        // Encoding and file writing run on the thread, so cancel() can stop them.
        gifThread.start();
    }

    /**
     * The reference is cleared after cancelling, so a second cancel only logs a warning.
     */
    public void cancel() {
        if (gifThread != null) {
            gifThread.cancel();
            gifThread = null;
        } else {
            ULog.w("GifGenerator", "gif thread is null");
        }
    }

    private class GifThread extends Thread {
        /**
         * Volatile because cancel() writes it from the caller's thread while run() reads it on the
         * worker.
         */
        private volatile boolean cancelled = false;
        private List<Bitmap> bitmaps;
        private int delay;
        private boolean loop;
        private String outputPath;
        private UVideoSaveListener listener;

        public GifThread(List<Bitmap> bitmapList, int delayMS, boolean repeatFlag, String filePath,
                         UVideoSaveListener listener) {
            this.bitmaps = bitmapList;
            this.delay = delayMS;
            this.loop = repeatFlag;
            this.outputPath = filePath;
            this.listener = listener;
        }

        @Override
        public void run() {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            GifEncoder gifEncoder = new GifEncoder();
            gifEncoder.setDelay(delay);
            gifEncoder.setRepeat(loop);
            gifEncoder.start(outputStream);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            for (int i = 0; i < bitmaps.size(); i++) {
                if (isCancelled()) {
                    return;
                }
                if (listener != null) {
                    // The first frame reports 0.01 instead of 0, later frames i/size; with 4
                    // frames this gives 0.01, 0.25, 0.5, 0.75, and completion is signalled by the
                    // success callback instead.
                    float progress = (i == 0) ? 0.01f : (1.0f * i / bitmaps.size());
                    listener.onVideoSaveProgress(progress);
                }
                gifEncoder.addFrame(bitmaps.get(i));
            }
            // The GIF is completed in memory first, so a cancel during encoding returns before any
            // file is created.
            gifEncoder.finish();
            try {
                if (isCancelled()) {
                    return;
                }
                // try-with-resources closes the file even when the write throws; the IOException
                // is then logged and reported as code 20101 on the main thread.
                try (FileOutputStream fileOutputStream = new FileOutputStream(new File(outputPath))) {
                    fileOutputStream.write(outputStream.toByteArray());
                }
            } catch (IOException e) {
                ULog.e("GifGenerator", Log.getStackTraceString(e));
                if (listener != null) {
                    mainHandler.post(this::notifyFail);
                }
                return;
            }
            if (listener != null) {
                // A cancel that arrives after the write deletes the finished file and skips the
                // success callback; this check runs only when a listener is set.
                if (isCancelled()) {
                    new File(outputPath).delete();
                    return;
                }
                mainHandler.post(this::notifySuccess);
            }
        }

        private void notifyFail() {
            listener.onVideoSaveFail(20101);
        }


        private void notifySuccess() {
            listener.onVideoSaveSuccess(outputPath);
        }

        void cancel() {
            cancelled = true;
        }

        /**
         * Has a side effect: each call that sees the flag set posts onVideoSaveCancel, and every
         * caller returns right after a true result.
         */
        boolean isCancelled() {
            if (cancelled && listener != null) {
                new Handler(Looper.getMainLooper()).post(this::notifyCancel);
            }
            return cancelled;
        }

        private void notifyCancel() {
            listener.onVideoSaveCancel();
        }
    }
}
