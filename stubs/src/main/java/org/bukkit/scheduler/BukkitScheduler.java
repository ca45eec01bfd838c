/*
 * Sync tasks and callables run on one daemon "Server thread" and async tasks on four pooled daemon
 * threads; a tick is 50 ms of wall-clock time, with no game loop.
 */
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's scheduler: sync tasks run on the one server thread (where the host also runs
 * console lines), async tasks on a pool of other threads; a tick is 50 ms.
 */
public class BukkitScheduler {
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> thread(r, "Craft Scheduler Thread"));
    private final Map<Integer, Map.Entry<Plugin, BukkitTask>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private static Thread thread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(main, plugin, task, 0, -1);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(async, plugin, task, 0, -1);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(async, plugin, task, delay, Math.max(1, period));
    }

    /** Runs the callable on the server thread. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        // Unlike Bukkit, which checks the plugin, this ignores it and keeps no task id, so
        // cancelTasks cannot stop the callable.
        return main.submit(task);
    }

    public void cancelTask(int taskId) {
        Map.Entry<Plugin, BukkitTask> entry = tasks.remove(taskId);
        if (entry != null) {
            entry.getValue().cancel();
        }
    }

    public void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(entry -> entry.getKey() == plugin).forEach(entry -> cancelTask(entry.getValue().getTaskId()));
    }

    /** Host side: stops both the server thread and the pool. */
    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    /** A period of -1 runs the task once; delay and period are in ticks. */
    private BukkitTask schedule(ScheduledExecutorService executor, Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask bukkitTask = new BukkitTask(ids.incrementAndGet());
        Runnable run = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName()
                        + " generated an exception while executing task " + bukkitTask.getTaskId(), t);
            } finally {
                if (period < 0) {
                    tasks.remove(bukkitTask.getTaskId());
                }
            }
        };
        tasks.put(bukkitTask.getTaskId(), Map.entry(plugin, bukkitTask));
        bukkitTask.future = period < 0 ? executor.schedule(run, delay * 50, TimeUnit.MILLISECONDS)
                : executor.scheduleAtFixedRate(run, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return bukkitTask;
    }
}
