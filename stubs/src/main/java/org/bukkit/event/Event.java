package org.bukkit.event;

/** Stand-in for Bukkit's Event: something that happened, passed to the registered handlers. */
public abstract class Event {

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
