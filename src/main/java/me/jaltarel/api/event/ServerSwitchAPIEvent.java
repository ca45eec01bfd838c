package me.jaltarel.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Base event class for ServerSwitchPro API events.
 * All ServerSwitchPro events should extend this class.
 */
public abstract class ServerSwitchAPIEvent extends Event {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    protected ServerSwitchAPIEvent() {
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
