// Stand-in for Paper's scheduler: 20 ticks a second on the main thread, async tasks on other threads.
package stubs.server;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Bukkit rejects a null plugin with IllegalArgumentException and a disabled one with
 * IllegalPluginAccessException, while this stub throws IllegalStateException for both and never
 * checks for a null runnable.
 */
public final class StubScheduler implements BukkitScheduler {
    private final StubServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stub Scheduler Async");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger running = new AtomicInteger();
    private int nextId = 1;
    private long currentTick;

    StubScheduler(StubServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            this.id = nextId++; this.owner = owner; this.runnable = runnable; this.sync = sync; this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }

        @Override public void cancel() { cancelTask(id); }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable r, boolean sync, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, r, sync, delay, period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, true, 0, -1); }

    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, Math.max(1, period)); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        Task t;
        synchronized (this) {
            if (p == null || !p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            t = new Task(p, r, false, 0, -1);
        }
        // Bukkit starts an async task on the next tick, but this stub hands it to the thread pool
        // at once and never adds it to the task list, so cancel() and cancelTasks do not reach it.
        submit(t);
        return t;
    }

    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) {
        return add(p, r, false, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task t : tasks) if (t.id == taskId) t.cancelled = true;
        tasks.removeIf(t -> t.id == taskId);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancelled = true;
        tasks.removeIf(t -> t.owner == plugin);
    }

    private void submit(Task t) {
        running.incrementAndGet();
        async.execute(() -> {
            try {
                if (!t.cancelled) t.run();
            } finally {
                running.decrementAndGet();
            }
        });
    }

    /** One server tick: runs the sync tasks that are due on the calling (main) thread and starts the due async ones. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : tasks) if (t.nextRun <= currentTick) due.add(t);
            due.sort(Comparator.comparingInt(t -> t.id));
            for (Task t : due) {
                if (t.period > 0) t.nextRun = currentTick + t.period; else tasks.remove(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.run(); else submit(t);
        }
    }

    public synchronized long getCurrentTick() { return currentTick; }

    /** True while a one-shot task is queued or an async task is running. */
    public synchronized boolean hasPendingWork() {
        return running.get() > 0 || tasks.stream().anyMatch(t -> t.period <= 0);
    }

    /** Waits (at most the given milliseconds) until no async task is running. */
    public void awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (running.get() > 0 && System.currentTimeMillis() < end) {
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    void shutdown() { async.shutdownNow(); }
}
