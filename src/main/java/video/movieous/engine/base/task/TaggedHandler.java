/*
 * Posts runnables to the main thread and counts, per tag, how many tagged posts are still queued.
 * Each tagged post carries the TagRef from acquire as its message obj; dispatchMessage runs the
 * callback, then releases that TagRef and drops the map entry when its count reaches zero.
 * Untagged posts carry no obj and dispatch normally.
 */
package video.movieous.engine.base.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class TaggedHandler {
    private static final Map<String, TagRef> tagCounters = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        // A message with a callback never reaches handleMessage, so the tag is released here.
        @Override
        public void dispatchMessage(Message msg) {
            Runnable cb = msg.getCallback();
            if (cb != null && msg.obj != null) {
                cb.run();
                release((TagRef) msg.obj);
            } else {
                super.dispatchMessage(msg);
            }
        }
    };

    private static final class TagRef {
        final String tag;
        int refCount = 0;

        private TagRef(String tag) {
            this.tag = tag;
        }
    }

    /**
     * An empty tag posts without counting; the uptime-based end time matches the clock postDelayed
     * uses.
     */
    public static void postDelayed(String tag, Runnable task, long delay) {
        if ("".equals(tag)) {
            handler.postDelayed(task, delay);
        } else {
            long end = SystemClock.uptimeMillis() + delay;
            handler.postAtTime(task, acquire(tag), end);
        }
    }

    /**
     * All queued posts under one tag share one TagRef, so two posts under "x" leave refCount 2.
     */
    private static TagRef acquire(String tag) {
        synchronized (tagCounters) {
            TagRef ref = tagCounters.get(tag);
            if (ref == null) {
                ref = new TagRef(tag);
                tagCounters.put(tag, ref);
            }
            ref.refCount++;
            return ref;
        }
    }

    private static void release(TagRef ref) {
        // The map is locked here and in acquire because posting and dispatch may run on different
        // threads.
        synchronized (tagCounters) {
            ref.refCount--;
            if (ref.refCount == 0) {
                String tag = ref.tag;
                TagRef removed = tagCounters.remove(tag);
                // a newer entry under the same tag is put back
                if (removed != ref) {
                    tagCounters.put(tag, removed);
                }
            }
        }
    }
}
