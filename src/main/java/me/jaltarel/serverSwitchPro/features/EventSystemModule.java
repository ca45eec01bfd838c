package me.jaltarel.serverSwitchPro.features;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;

/**
 * Event System Module for ServerSwitch Pro
 * Provides a flexible event system for plugin integrations and custom
 * listeners.
 */
public class EventSystemModule implements FeatureModule {

    private final Main plugin;
    /**
     * Keyed by the enum constant's name. Each list keeps registration order and may hold the same
     * listener more than once.
     */
    private final Map<String, List<EventListener>> eventListeners;

    public enum ServerSwitchEvent {
        BEFORE_SWITCH,
        AFTER_SWITCH,
        SWITCH_DENIED,
        ANOMALY_DETECTED,
        RATE_LIMIT_EXCEEDED,
        DISCONNECT_DETECTED,
        DATABASE_ERROR
    }

    public static class ServerSwitchEventData {
        public ServerSwitchEvent eventType;
        public String playerName;
        public String fromServer;
        public String toServer;
        public String reason;
        public Map<String, Object> extra;

        public ServerSwitchEventData(ServerSwitchEvent type, String player) {
            this.eventType = type;
            this.playerName = player;
            this.extra = new HashMap<>();
        }
    }

    @FunctionalInterface
    public interface EventListener {
        /**
         * Handle the server switch event.
         *
         * @param data the event data
         */
        void onEvent(ServerSwitchEventData data);
    }

    public EventSystemModule(Main plugin) {
        this.plugin = plugin;
        this.eventListeners = new HashMap<>();

        // Initialize event lists
        for (ServerSwitchEvent event : ServerSwitchEvent.values()) {
            eventListeners.put(event.name(), new ArrayList<>());
        }
    }

    @Override
    public void initialize() {
        plugin.getLogger().info("Event System initialized");
    }

    @Override
    public void disable() {
        // After this the map is empty, so fireEvent does nothing and getListenerCount returns 0
        // for every type.
        eventListeners.clear();
    }

    @Override
    public String getName() {
        return "Event System";
    }

    /**
     * Register a listener for a specific event.
     *
     * @param eventType the type of event
     * @param listener the listener to register
     */
    public void registerListener(ServerSwitchEvent eventType, EventListener listener) {
        eventListeners.get(eventType.name()).add(listener);
    }

    /**
     * Unregister a listener for a specific event.
     *
     * @param eventType the type of event
     * @param listener the listener to unregister
     */
    public void unregisterListener(ServerSwitchEvent eventType, EventListener listener) {
        // List.remove drops only the first matching registration of this listener.
        eventListeners.get(eventType.name()).remove(listener);
    }

    /**
     * Fire an event and notify all registered listeners.
     *
     * @param eventData the event data
     */
    public void fireEvent(ServerSwitchEventData eventData) {
        List<EventListener> listeners = eventListeners.get(eventData.eventType.name());
        // The list is null only after disable() has cleared the map.
        if (listeners == null) {
            return;
        }

        for (EventListener listener : listeners) {
            // Each listener is isolated: an exception is logged and the remaining listeners still
            // run in order.
            try {
                listener.onEvent(eventData);
            } catch (Exception e) {
                plugin.getLogger().warning("Error in event listener: " + e.getMessage());
            }
        }
    }

    /**
     * Fire an event with minimal data.
     *
     * @param eventType the type of event
     * @param playerName the name of the player
     * @param reason the reason for the event
     */
    public void fireEvent(ServerSwitchEvent eventType, String playerName, String reason) {
        // fromServer and toServer stay null, and extra starts as an empty map.
        ServerSwitchEventData data = new ServerSwitchEventData(eventType, playerName);
        data.reason = reason;
        fireEvent(data);
    }

    /**
     * Fire an event with server switch information.
     *
     * @param eventType the type of event
     * @param playerName the name of the player
     * @param fromServer the source server
     * @param toServer the target server
     */
    public void fireServerSwitchEvent(ServerSwitchEvent eventType, String playerName,
            String fromServer, String toServer) {
        ServerSwitchEventData data = new ServerSwitchEventData(eventType, playerName);
        data.fromServer = fromServer;
        data.toServer = toServer;
        fireEvent(data);
    }

    /**
     * Get the number of listeners for a specific event.
     *
     * @param eventType the type of event
     * @return the number of registered listeners
     */
    public int getListenerCount(ServerSwitchEvent eventType) {
        List<EventListener> listeners = eventListeners.get(eventType.name());
        return listeners != null ? listeners.size() : 0;
    }
}
