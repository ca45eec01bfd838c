package me.jaltarel.api.util;

import java.util.function.Consumer;

import me.jaltarel.api.ServerSwitchProAPI;
import me.jaltarel.api.core.FeatureControlAPI;
import me.jaltarel.api.core.ServerSwitchAPI;
import me.jaltarel.api.core.StatisticsAPI;

/**
 * Simplified helper class for common ServerSwitchPro API operations
 * 
 * <p>This class provides a facade around the main API for developers
 * who want simpler access to common functionality.
 */
public class ServerSwitchProAPIHelper {
    
    private ServerSwitchProAPI api;
    private boolean initialized = false;
    
    /**
     * Private constructor - use getInstance() instead
     */
    private ServerSwitchProAPIHelper() {
    }
    
    /**
     * Gets a new helper instance
     * Call init() before use
     * 
     * @return ServerSwitchProAPIHelper instance
     */
    public static ServerSwitchProAPIHelper getInstance() {
        // Each call returns a fresh, uninitialized helper with no shared state, so every instance
        // needs its own init() call.
        return new ServerSwitchProAPIHelper();
    }
    
    /**
     * Safely initializes the API reference
     * 
     * @return This helper instance for chaining
     * @throws IllegalStateException if API is not available
     */
    public ServerSwitchProAPIHelper init() throws IllegalStateException {
        // The field is assigned before the check, so a failed init leaves api set but initialized
        // false.
        this.api = ServerSwitchProAPI.getInstance();
        if (api == null || !api.isEnabled()) {
            throw new IllegalStateException("ServerSwitchPro API is not available!");
        }
        // This is set only after the null and enabled checks pass. getAPI and isAvailable both
        // depend on it.
        this.initialized = true;
        return this;
    }
    
    /**
     * Gets the underlying API instance
     * May be null if not initialized
     * 
     * @return ServerSwitchProAPI instance or null
     */
    public ServerSwitchProAPI getAPI() {
        // Returns null until init() has succeeded, even if a failed init already stored a disabled
        // API.
        return initialized ? api : null;
    }
    
    /**
     * Checks if the helper has been initialized with a valid API
     * 
     * @return true if API is available
     */
    public boolean isAvailable() {
        // isEnabled is checked again on every call, so every wrapper becomes a no-op once the API
        // is disabled after init.
        return initialized && api != null && api.isEnabled();
    }
    
    /**
     * Safely executes an operation with the API if available
     * 
     * @param operation The operation to execute if API is available
     */
    public void withFeatures(Consumer<FeatureControlAPI> operation) {
        // When the API is unavailable, the operation is never invoked and the caller gets no
        // signal.
        if (!isAvailable()) return;
        
        try {
            // Exceptions thrown by the caller's operation are also caught here and only printed;
            // they never reach the caller.
            operation.accept(api.getFeatureControl());
        } catch (Exception e) {
            handleError("FeatureControlAPI operation failed", e);
        }
    }
    
    /**
     * Safely executes an operation with server switch API
     * 
     * @param operation The operation to execute
     */
    public void withServerSwitch(Consumer<ServerSwitchAPI> operation) {
        if (!isAvailable()) return;
        
        try {
            operation.accept(api.getServerSwitch());
        } catch (Exception e) {
            handleError("ServerSwitchAPI operation failed", e);
        }
    }
    
    /**
     * Safely executes an operation with statistics API
     * 
     * @param operation The operation to execute
     */
    public void withStatistics(Consumer<StatisticsAPI> operation) {
        if (!isAvailable()) return;
        
        try {
            operation.accept(api.getStatistics());
        } catch (Exception e) {
            handleError("StatisticsAPI operation failed", e);
        }
    }
    
    /**
     * Safe way to check if a feature is enabled without needing to handle API state
     * 
     * @param featureName Canonical feature name
     * @return true if feature is enabled, false otherwise
     */
    public boolean isFeatureAvailable(String featureName) {
        if (!isAvailable()) return false;
        // This call has no try/catch, so an exception from isFeatureEnabled reaches the caller.
        return api.getFeatureControl().isFeatureEnabled(featureName);
    }
    
    /**
     * Safe way to suspend a feature
     * 
     * @param featureName Canonical feature name
     * @return true if operation was successful
     */
    public boolean suspendFeatureSafely(String featureName) {
        if (!isAvailable()) return false;
        
        try {
            api.getFeatureControl().suspendFeature(featureName);
            // true only means suspendFeature returned without throwing.
            return true;
        } catch (Exception e) {
            handleError("Failed to suspend feature: " + featureName, e);
            return false;
        }
    }
    
    /**
     * Safe way to resume a feature
     * 
     * @param featureName Canonical feature name
     * @return true if operation was successful
     */
    public boolean resumeFeatureSafely(String featureName) {
        if (!isAvailable()) return false;
        
        try {
            api.getFeatureControl().resumeFeature(featureName);
            return true;
        } catch (Exception e) {
            handleError("Failed to resume feature: " + featureName, e);
            return false;
        }
    }
    
    /**
     * Safe way to switch a player
     * 
     * @param playerName Player name
     * @param serverName Target server name
     * @return true if switch was initiated
     */
    public boolean switchPlayerSafely(String playerName, String serverName) {
        if (!isAvailable()) return false;
        
        try {
            // Every switch made through this helper passes the fixed third argument "API Helper".
            api.getServerSwitch().switchPlayer(playerName, serverName, "API Helper");
            return true;
        } catch (Exception e) {
            handleError("Failed to switch player: " + playerName, e);
            return false;
        }
    }
    
    /**
     * Safe way to check server status
     * 
     * @param serverName Server to check
     * @return true if server appears online, false otherwise
     */
    public boolean isServerOnlineSafely(String serverName) {
        if (!isAvailable()) return false;
        
        try {
            return api.getServerSwitch().isServerOnline(serverName);
        } catch (Exception e) {
            handleError("Failed to check server status: " + serverName, e);
            // false covers three cases: offline, API unavailable, and a failed check.
            return false;
        }
    }
    
    /**
     * Safe way to get today's total switch count
     * 
     * @return Total switches today, or 0 if unavailable
     */
    public long getTodaySwitchCount() {
        // 0 is returned when unavailable or on failure, which looks the same as a real zero count.
        if (!isAvailable()) return 0;
        
        try {
            return api.getStatistics().getTodayStatistics().getTotalSwitches();
        } catch (Exception e) {
            handleError("Failed to get statistics", e);
            return 0;
        }
    }
    
    /**
     * Internal error handler
     * 
     * @param message Error message
     * @param e Exception that occurred
     */
    private void handleError(String message, Exception e) {
        // Errors go to stderr, not to a plugin logger. A null exception prints only the message.
        System.err.println("[ServerSwitchPro API] " + message);
        if (e != null) {
            e.printStackTrace();
        }
    }
    
    /**
     * Gets the configured pipeline to chain multiple API operations
     * 
     * @return OperationBuilder for chaining
     */
    public OperationBuilder begin() {
        // initialized is not checked here. Before init the builder gets null and silently skips
        // every step.
        return new OperationBuilder(api);
    }
    
    /**
     * Builder for chaining multiple API operations
     */
    public static class OperationBuilder {
        private final ServerSwitchProAPI api;
        /**
         * Each failure adds one newline-terminated line, in the order the steps ran.
         */
        private StringBuilder errors = new StringBuilder();
        
        public OperationBuilder(ServerSwitchProAPI api) {
            this.api = api;
        }
        
        /**
         * Suspends a feature as part of the pipeline
         */
        public OperationBuilder suspendFeature(String featureName) {
            try {
                // With a null or disabled API the step is skipped and records no error, so
                // hasErrors stays false.
                if (api != null && api.isEnabled()) {
                    api.getFeatureControl().suspendFeature(featureName);
                }
            } catch (Exception e) {
                // A null exception message is appended as the text "null".
                errors.append("Failed to suspend ").append(featureName).append(": ")
                      .append(e.getMessage()).append("\n");
            }
            return this;
        }
        
        /**
         * Resumes a feature as part of the pipeline
         */
        public OperationBuilder resumeFeature(String featureName) {
            try {
                if (api != null && api.isEnabled()) {
                    api.getFeatureControl().resumeFeature(featureName);
                }
            } catch (Exception e) {
                errors.append("Failed to resume ").append(featureName).append(": ")
                      .append(e.getMessage()).append("\n");
            }
            return this;
        }
        
        /**
         * Gets any errors that occurred
         */
        public String getErrors() {
            return errors.toString();
        }
        
        /**
         * Checks if any operation failed
         */
        public boolean hasErrors() {
            // This is true only if at least one step threw. Skipped steps do not count.
            return errors.length() > 0;
        }
    }
}
