/*
 * Runs tasks on a shared pool, letting at most one task per tag be scheduled while later ones with
 * that tag wait. execute schedules a task unless its tag is already scheduled, and records each
 * named or tagged task in pendingTasks. When such a task finishes, onFinished drops it and starts
 * the earliest waiting task with its tag, cutting that task's delay by the time already waited.
 * pendingTasks is only changed under the class lock that execute and onFinished share.
 */
package video.movieous.engine.base.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskExecutor {
    /**
     * Twice the processor count; as a ScheduledExecutorService it serves both delayed and
     * immediate tasks.
     */
    public static final Executor executor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    /**
     * A delayed task needs this to be a ScheduledExecutorService.
     */
    private static Executor currentExecutor = executor;

    private static final List<Task> pendingTasks = new ArrayList<>();
    /**
     * The running task's tag on its worker thread; onFinished clears it for named or tagged tasks.
     */
    private static final ThreadLocal<String> taskTag = new ThreadLocal<>();

    private TaskExecutor() {
    }

    /**
     * A positive delay without scheduling support throws IllegalArgumentException; zero or less
     * runs at once, returning null only for a plain Executor.
     */
    private static Future<?> schedule(Runnable runnable, long delay) {
        if (delay > 0) {
            if (currentExecutor instanceof ScheduledExecutorService) {
                return ((ScheduledExecutorService) currentExecutor).schedule(runnable, delay, TimeUnit.MILLISECONDS);
            } else {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
        } else {
            if (currentExecutor instanceof ExecutorService) {
                return ((ExecutorService) currentExecutor).submit(runnable);
            } else {
                currentExecutor.execute(runnable);
                return null;
            }
        }
    }

    public synchronized static void execute(Task task) {
        Future<?> result = null;
        // Read before scheduling, so a task that starts on a pool thread before it is recorded
        // below is still recorded; its onFinished waits for this lock.
        boolean started = task.started.get();
        // A task held back by its tag is recorded with scheduled false and a null future, so
        // isTagRunning ignores it and onFinished can start it later.
        if (task.tag == null || !isTagRunning(task.tag)) {
            task.scheduled = true;
            result = schedule(task, task.delay);
        }
        if (task.name != null || task.tag != null) {
            if (!started) {
                task.future = result;
                pendingTasks.add(task);
            }
        }
    }

    /**
     * Only scheduled entries count, so waiting tasks never block one another.
     */
    private static boolean isTagRunning(String tag) {
        for (final Task t : pendingTasks) {
            if (t.scheduled && tag.equals(t.tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the earliest-added entry with this tag, keeping same-tag tasks in submission order.
     */
    private static Task removeTaskByTag(String tag) {
        int i, n = pendingTasks.size();
        for (i = 0; i < n; i++) {
            if (tag.equals(pendingTasks.get(i).tag)) {
                return pendingTasks.remove(i);
            }
        }
        return null;
    }

    public static abstract class Task implements Runnable {
        private String name;
        private String tag;
        private long delay;
        private long deadline;
        private boolean scheduled;
        private AtomicBoolean started = new AtomicBoolean();
        private Future<?> future;

        /**
         * Empty name or tag becomes null; a non-positive delay leaves delay and deadline at 0,
         * while a positive one fixes the wall-clock start deadline.
         */
        public Task(String name, long delay, String tag) {
            if (!"".equals(name)) {
                this.name = name;
            }
            if (delay > 0) {
                this.delay = delay;
                this.deadline = System.currentTimeMillis() + delay;
            }
            if (!"".equals(tag)) {
                this.tag = tag;
            }
        }

        @Override
        public void run() {
            // getAndSet makes any second run of the same task return at once.
            if (started.getAndSet(true)) {
                return;
            }
            try {
                taskTag.set(tag);
                doWork();
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                onFinished();
            }
        }

        public abstract void doWork();

        private void onFinished() {
            if (name == null && tag == null) {
                return;
            }

            taskTag.set(null);
            synchronized (TaskExecutor.class) {
                pendingTasks.remove(this);
                if (tag != null) {
                    Task next = removeTaskByTag(tag);
                    if (next != null) {
                        // A task with delay 500 that waited 800 ms gets max(0, -300) = 0 and runs
                        // at once; a zero delay stays zero.
                        if (next.delay != 0) {
                            next.delay = Math.max(0, next.deadline - System.currentTimeMillis());
                        }
                        // Re-entering execute is allowed since the class lock is reentrant; it
                        // schedules next unless another scheduled entry with this tag remains.
                        execute(next);
                    }
                }
            }
        }
    }
}
