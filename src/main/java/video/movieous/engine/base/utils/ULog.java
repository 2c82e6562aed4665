/*
 * A single process-wide logger: the static v/d/i/w/e calls go to one instance, whose volatile
 * flags are read without locking. initialize and write share the object's lock, so the file is
 * never swapped in the middle of an append. Configure it with setLogPath, setOpen and setSave,
 * then call initialize. A file is chosen only in initialize, so a later change to save or to the
 * path needs another initialize before it takes effect.
 */
package video.movieous.engine.base.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK logging: logcat, filtered by an on/off flag and a level, and (once initialize() succeeds with saving on)
 * appended to a file in the log directory.
 */
public final class ULog {
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;

    private static final String DEFAULT_TAG = "Movieous";
    private static final ULog INSTANCE = new ULog();

    private volatile boolean open = true;
    private volatile boolean save;
    private volatile int level = VERBOSE;
    private String logPath;
    private File logFile;
    // used only inside the synchronized write
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private ULog() {
    }

    public static ULog getInstance() {
        return INSTANCE;
    }

    public ULog setLogPath(String logPath) {
        this.logPath = logPath;
        return this;
    }

    public ULog setOpen(boolean open) {
        this.open = open;
        return this;
    }

    public ULog setSave(boolean save) {
        this.save = save;
        return this;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Prepares the log file when saving is on; without a writable directory only logcat is used.
     */
    public synchronized void initialize() {
        // Cleared first, so a disabled or failed setup stops file writes left over from an earlier
        // initialize.
        logFile = null;
        if (!save || logPath == null) {
            return;
        }
        File dir = new File(logPath);
        if (dir.isDirectory() || dir.mkdirs()) {
            // The name holds the day initialize ran, so a session keeps writing to that one file
            // past midnight.
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            logFile = new File(dir, "movieous_" + day + ".log");
        }
    }

    public static void v(String tag, String msg) {
        INSTANCE.log(VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        INSTANCE.log(DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        INSTANCE.log(INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        INSTANCE.log(WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        INSTANCE.log(ERROR, tag, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    private void log(int priority, String tag, String msg) {
        // Priorities follow android.util.Log, from VERBOSE 2 to ERROR 6; with level WARN, d and i
        // calls are dropped before they reach logcat or the file.
        if (!open || priority < level) {
            return;
        }
        // valueOf turns a null message into "null" instead of passing null to println.
        String text = String.valueOf(msg);
        Log.println(priority, tag, text);
        // save can be on while logFile is null, before initialize or after mkdirs fails; write
        // then returns without output.
        if (save) {
            write(priority, tag, text);
        }
    }

    private synchronized void write(int priority, String tag, String msg) {
        if (logFile == null) {
            return;
        }
        String time = timeFormat.format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // The index priority - VERBOSE maps 2..7 to V, D, I, W, E, A; for example, WARN 5
            // gives index 3, 'W'. The file is opened in append mode for each line.
            writer.write(time + " " + "VDIWEA".charAt(Math.max(0, priority - VERBOSE)) + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // no storage access: logcat only
        }
    }
}
