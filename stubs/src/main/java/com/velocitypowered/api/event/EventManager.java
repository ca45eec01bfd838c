package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

/** Stand-in for Velocity's EventManager: listeners registered by plug-ins, and events fired to them. */
public interface EventManager {
    void register(Object plugin, Object listener);

    <E> CompletableFuture<E> fire(E event);
}
