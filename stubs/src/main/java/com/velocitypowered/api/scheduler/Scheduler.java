package com.velocitypowered.api.scheduler;

/** Stand-in for Velocity's Scheduler: tasks a plug-in hands the proxy to run off the caller's thread. */
public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    /** A task about to be scheduled. */
    interface TaskBuilder {
        void schedule();
    }
}
