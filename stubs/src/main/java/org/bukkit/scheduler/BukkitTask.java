package org.bukkit.scheduler;

import java.util.concurrent.Future;

/** Stand-in for Bukkit's BukkitTask: a scheduled task with its id. */
public class BukkitTask {
    private final int taskId;
    Future<?> future;

    BukkitTask(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    public void cancel() {
        future.cancel(false);
    }
}
