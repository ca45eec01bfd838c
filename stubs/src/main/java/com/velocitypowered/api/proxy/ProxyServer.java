package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;

/** Stand-in for Velocity's ProxyServer, as injected into a plug-in. */
public interface ProxyServer {
    EventManager getEventManager();

    Scheduler getScheduler();
}
