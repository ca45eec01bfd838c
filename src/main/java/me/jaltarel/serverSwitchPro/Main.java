/*
 * Runs a Bukkit plugin that only lets a player log in to this backend if their name has a row for
 * this server in a MySQL switch table. Logins that come from bypass addresses, or that arrive
 * while the proxy check is off, skip that table lookup. onEnable merges the config, validates it,
 * connects to the database, builds the feature manager and public API, checks the license key to
 * set premium mode, and registers listeners, commands and schedulers. A premium whitelist and
 * blacklist and a free-mode daily login limit run before the proxy check, and a join deletes the
 * player's rows. A Timer thread checks the shared connection every 10 seconds and reconnects,
 * while the free-mode counter is saved with its date and reset when the day changes.
 */
package me.jaltarel.serverSwitchPro;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.module.ModuleDescriptor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import me.jaltarel.api.ServerSwitchProAPI;
import me.jaltarel.api.core.impl.FeatureControlAPIImpl;
import me.jaltarel.api.core.impl.ServerSwitchAPIImpl;
import me.jaltarel.api.core.impl.StatisticsAPIImpl;
import me.jaltarel.serverSwitchPro.commands.AdminCommandHandler;
import me.jaltarel.serverSwitchPro.commands.V21PlayerCommandHandler;
import me.jaltarel.serverSwitchPro.config.ConfigMergeHelper;
import me.jaltarel.serverSwitchPro.config.ConfigValidator;
import me.jaltarel.serverSwitchPro.features.AnomalyDetectionModule;
import me.jaltarel.serverSwitchPro.features.AuditLogModule;
import me.jaltarel.serverSwitchPro.features.DirectJoinBypassModule;
import me.jaltarel.serverSwitchPro.features.FeatureManager;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.features.StatisticsModule;
import me.jaltarel.serverSwitchPro.listeners.SpigotEventListener;
import me.jaltarel.serverSwitchPro.scheduler.FeatureScheduler;
import me.jaltarel.serverSwitchPro.utils.GsonCompat;
import me.jaltarel.serverSwitchPro.utils.MessageUtils;
import me.jaltarel.serverSwitchPro.utils.MetricsReporter;
import me.jaltarel.serverSwitchPro.utils.PerformanceMonitor;
import me.jaltarel.serverSwitchPro.utils.UsageCounterStorage;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin implements Listener {

    /**
     * Read by event handlers on the server thread and replaced by reconnects on the Timer thread;
     * volatile makes a new connection visible to readers without locking.
     */
    private volatile Connection connection;
    /**
     * Created in startDatabaseConnectionChecker and cancelled in onDisable; Timer's thread is not
     * a daemon, so without the cancel it keeps running after disable.
     */
    private Timer timer;

    /**
     * Filled only by loadLists during onEnable; matched against login names with List.contains, so
     * matching is exact and case-sensitive.
     */
    private List<String> blacklist;
    private List<String> whitelist;
    // --- Whitelist state ---
    private boolean whitelistMode = false;

    /**
     * Stays false until validateApiKey returns, and stays false on any validation failure; it
     * gates the access lists, the table name and the daily counter.
     */
    private boolean isPremium = false;
    /**
     * The only table name in free mode, and the fallback when premium config gives no
     * database.tablename.
     */
    private final String DEFAULT_TABLE_NAME = "server_switches";

    // Daily counter for server switches (VERSION FREE ONLY)
    private final AtomicInteger dailyUsageCounter = new AtomicInteger(0);
    /**
     * The day that dailyUsageCounter belongs to; replaced by the stored date at enable and by each
     * daily reset.
     */
    private LocalDate currentDate = LocalDate.now();
    
    // Feature manager, command handler and supporting services
    private FeatureManager featureManager;
    private AdminCommandHandler commandHandler;
    private SpigotEventListener eventListener;
    private FeatureScheduler scheduler;
    private ConfigValidator configValidator;
    private MessageUtils messageUtils;
    private PerformanceMonitor performanceMonitor;
    private MetricsReporter metricsReporter;
    /**
     * Persists the counter together with its date, so a restart on the same day keeps the count.
     */
    private UsageCounterStorage usageCounterStorage;
    
    // Free version limits
    private static final int FREE_VERSION_DAILY_LIMIT = 50000;

    /**
     * Order matters: config defaults are written and merged before loadLists reads them, and every
     * early return disables the plugin before listeners or commands are registered.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();

        loadLists();

        // Initialize utilities
        messageUtils = new MessageUtils(this);
        
        // Initialize configuration validator
        configValidator = new ConfigValidator(this);
        
        // Initialize performance monitor
        performanceMonitor = new PerformanceMonitor(this);
        
        // Initialize usage counter storage
        usageCounterStorage = new UsageCounterStorage(this);

        // Validate configuration
        if (!configValidator.validateConfiguration()) {
            // Returning here leaves featureManager null and the timer unset; onDisable checks for
            // both.
            getLogger().severe("Configuration validation failed!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Start database connection checker
        startDatabaseConnectionChecker();

        // Also creates the switch table; a table error is only logged and still counts as
        // connected.
        if (!connectToDatabase()) {
            getLogger().severe("Error while connecting to the database. Please check your config file. Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize feature manager
        featureManager = new FeatureManager(this);
        
        // --- Initialize Public API ---
        FeatureControlAPIImpl featureControl = new FeatureControlAPIImpl(this, featureManager);
        ServerSwitchAPIImpl serverSwitch = new ServerSwitchAPIImpl(this);
        
        // Get references to feature modules
        StatisticsModule statisticsModule = 
            (StatisticsModule) featureManager.getFeature("statistics");
        AuditLogModule auditLogModule = 
            (AuditLogModule) featureManager.getFeature("audit-logs");
        AnomalyDetectionModule anomalyDetectionModule = 
            (AnomalyDetectionModule) featureManager.getFeature("anomaly-detection");
        
        StatisticsAPIImpl statistics = new StatisticsAPIImpl(this, statisticsModule, auditLogModule, anomalyDetectionModule);
        
        // The API is published before validateApiKey runs, so isPremium() reads false for any
        // caller until that call finishes.
        ServerSwitchProAPI.initialize(this, featureControl, serverSwitch, statistics);
        getLogger().info("✓ ServerSwitch Pro API initialized and ready for external plugins");
        
        commandHandler = new AdminCommandHandler(this, featureManager);
        eventListener = new SpigotEventListener(this, featureManager);
        scheduler = new FeatureScheduler(this, featureManager);
        
        // Initialize metrics reporter
        metricsReporter = new MetricsReporter(this, featureManager);

        // The key is passed as read, and validateApiKey blocks onEnable until its HTTP request
        // returns or fails.
        String apiKey = getConfig().getString("api.key");

        // Validate API key
        isPremium = validateApiKey(apiKey);

        // Register event listeners
        getServer().getPluginManager().registerEvents(eventListener, this);
        // Registers this class so its login, join and quit handlers run alongside the feature
        // listener.
        getServer().getPluginManager().registerEvents(this, this);

        // Register admin command
        getCommand("serverswitch").setExecutor(commandHandler);
        getCommand("serverswitch").setTabCompleter(commandHandler);
        
        // Register player commands
        V21PlayerCommandHandler playerCommands = new V21PlayerCommandHandler(this, featureManager);
        // Bukkit's getCommand returns null for a command the plugin descriptor does not declare,
        // so these two are bound only when declared.
        if (getCommand("servergui") != null) {
            getCommand("servergui").setExecutor(playerCommands);
        }
        if (getCommand("party") != null) {
            getCommand("party").setExecutor(playerCommands);
        }

        // Start feature schedulers
        scheduler.startSchedulers();

        // Plugin activated message
        getLogger().info("\n" +
                "===== ServerSwitch Pro v2.1 Activated! =====\n" +
                "Version: " + getDescription().getVersion() + "\n" +
                "Pro version: " + (isPremium ? "Yes" : "No (Free)") + "\n" +
                "Developed by: Alex Example\n" +
                "Active Features: " + countActiveFeatures() + "/" + (featureManager != null ? featureManager.getFeatureNames().size() : 0) + "\n" +
                (isPremium ? "Thank you for supporting!\n" : "") +
                "=========================================\n");

        // Check for updates if enabled
        if (getConfig().getBoolean("settings.auto-update", true)) {
            // Runs the update check off the server thread so its HTTP calls and download do not
            // stall ticks.
            Bukkit.getScheduler().runTaskAsynchronously(this, this::checkForUpdates);
        }

        // Schedule a daily reset for the counter (VERSION FREE ONLY)
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::checkAndResetDailyCounter, 20 * 60, 20 * 60); // Checks every minute

        // Load the counter from storage; a count stored on an earlier day starts again at 0
        if (!isPremium) {
            // A count stored on an earlier day is dropped by the reset call below; for example, a
            // stored 120 from yesterday becomes 0 saved under today's date.
            UsageCounterStorage.LoadedCounter loaded = usageCounterStorage.load();
            dailyUsageCounter.set(loaded.getValue());
            currentDate = loaded.getDate();
            checkAndResetDailyCounter();
        }

    }

    // Daily reset logic for counter (VERSION FREE ONLY)
    private void checkAndResetDailyCounter() {
        // Runs every 1200 ticks (one minute at 20 ticks per second) on an async thread and once at
        // enable; it acts only when the calendar day differs from currentDate.
        LocalDate now = LocalDate.now();
        if (!now.equals(currentDate)) {
            dailyUsageCounter.set(0);
            currentDate = now;
            // Saving 0 right away means a restart later that day loads 0 rather than the previous
            // day's value.
            usageCounterStorage.save(dailyUsageCounter.get(), currentDate);
            getLogger().info("Daily usage counter reset to 0");
        }
    }

    // Saves the default configuration and merges missing defaults
    @Override
    public void saveDefaultConfig() {
        // Overrides JavaPlugin's version: the bundled config is copied only when no file exists,
        // and then missing nodes from the bundled copy are merged into the existing file.
        File configFile = new File(getDataFolder(), "config.yml");

        // Save default config if it doesn't exist
        if (!configFile.exists()) {
            // With replace set to false, saveResource does not overwrite an existing file.
            saveResource("config.yml", false);
        }

        // Check missing nodes in the existing config
        try (InputStream defConfigStream = getResource("config.yml")) {
            // getResource returns null when config.yml is not packed in the jar, and the merge is
            // then skipped.
            if (defConfigStream != null) {
                ConfigMergeHelper.mergeBukkitYaml(configFile, defConfigStream, getLogger());
            }
        } catch (IOException e) {
            getLogger().warning("Could not merge config defaults: " + e.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped at config validation or at the database connect.
        if (featureManager != null) {
            featureManager.disableAllFeatures();
        }

        // Save usage count before shutdown
        if (!isPremium) {
            // usageCounterStorage is created before any early return in onEnable, so it exists on
            // every disable path.
            usageCounterStorage.save(dailyUsageCounter.get(), currentDate);
        }

        // Disconnect from database
        disconnectFromDatabase();
        // Cancelling the timer stops any further connection checks and reconnects.
        stopDatabaseConnectionChecker();
    }

    // Method to check if premium version is active
    public boolean isPremium() {
        return isPremium;
    }

    // Method to check active features
    public int countActiveFeatures() {
        // Reports 0 until the feature manager exists.
        return featureManager != null ? featureManager.getActiveFeatureCount() : 0;
    }

    // Getter for database connection
    public Connection getDatabaseConnection() {
        // A reconnect replaces this object, so a reference kept by a caller can end up closed.
        return connection;
    }
    
    // Getter for feature manager
    public FeatureManager getFeatureManager() {
        return featureManager;
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        // Checks run in order: whitelist, blacklist, daily limit, then proxy check, and the first
        // one that refuses the login returns. targetServer is this backend's name, matched against
        // the target_server column.
        String playerName = event.getPlayer().getName();
        String targetServer = getConfig().getString("server.servername", "ServerName for TargetServer");
        String prefix = getConfig().getString("messages.prefix", "§8[§bServerSwitch§8] ");

        // Whitelist check (ONLY PREMIUM VERSION)
        if (isPremium && whitelistMode && !whitelist.contains(playerName)) {
            event.setResult(PlayerLoginEvent.Result.KICK_WHITELIST);
            event.setKickMessage(prefix + getConfig().getString("messages.not_whitelisted", "§cYou are not whitelisted on this proxy."));
            getLogger().info("Non-whitelisted player " + playerName + " attempted to join and was disconnected.");
            return;
        }

        // Blacklist check (ONLY PREMIUM VERSION)
        if (isPremium && blacklist.contains(playerName)) {
            event.setResult(PlayerLoginEvent.Result.KICK_BANNED);
            event.setKickMessage(prefix + getConfig().getString("messages.blacklisted", "§cYou are blacklisted and cannot join this server."));
            getLogger().info("Blacklisted player " + playerName + " attempted to switch servers and was disconnected.");
            return;
        }

        // Daily limit check - Only kick players if the limit is reached (VERSION FREE ONLY)
        if (!isPremium && dailyUsageCounter.get() >= FREE_VERSION_DAILY_LIMIT) {
            String bypassPerm = getConfig().getString("permissions.bypasslimit", "serverswitch.bypasslimit");
            if (!event.getPlayer().hasPermission(bypassPerm)) {
                String limitMsg = getConfig().getString("messages.limit_reached", "§cYou have reached the server switch daily limit. Please try again tomorrow!");
                event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
                event.setKickMessage(prefix + limitMsg);
                return;
            }
        }

        // --- Check if player has joined using the proxy command ---
        String playerIp = event.getAddress().getHostAddress();

        if (isProxyCheckApplied(playerIp)) {
            // Any existing row for this name and server allows the login; if there is no row or no
            // connection, the login is refused.
            if (!isServerSwitchAllowed(playerName, targetServer)) {
                String kickMessage = getConfig().getString("messages.kick", "You need to join through the proxy!");
                event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
                event.setKickMessage(prefix + kickMessage);

                // Notify players with permission
                String staffNotification = getConfig().getString("messages.staff_notification", "§c{player} attempted to join the backend server directly!");
                // Replaces every {player} placeholder; the final copy is needed because the lambda
                // below captures it.
                staffNotification = staffNotification.replace("{player}", playerName);
                final String finalStaffNotification = staffNotification;
                // Only online players holding the notify permission get the message; the
                // permission name is read from config for each player.
                Bukkit.getServer().getOnlinePlayers().stream()
                        .filter(player -> player.hasPermission(getConfig().getString("permissions.notify", "serverswitch.notify")))
                        .forEach(player -> player.sendMessage(prefix + finalStaffNotification));
            } else {
                // --- Server switch allowed and successful, unless a feature's login check refused it ---
                if (!isPremium && event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
                    // Each counted login is written to storage at once, so the count survives a
                    // crash between logins.
                    dailyUsageCounter.incrementAndGet();
                    usageCounterStorage.save(dailyUsageCounter.get(), currentDate);
                }
            }
        } else {
            // If proxy check is disabled or bypassed, count the join for non-premium users, unless a
            // feature's login check refused it
            if (!isPremium && event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
                // Logins that skip the proxy check still count toward the free daily limit.
                dailyUsageCounter.incrementAndGet();
                usageCounterStorage.save(dailyUsageCounter.get(), currentDate);
            }
        }
    }
    /**
     * Sends a GET with the key in the path, reads the whole reply body and parses it as a JSON
     * object. A "valid": true reply logs the license name and expiry and returns true. Any other
     * reply logs its reason and returns false. Example:
     * {"valid":false,"reason":"inactive","deactivateReason":null} logs "No reason specified" and
     * leaves free mode.
     */
    private boolean validateApiKey(String apiKey) {
        try {
            URL url = new URL("https://license.serverplugins.example/api/licenses/" + apiKey + "/validate");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "ServerSwitch/" + getDescription().getVersion());

            int responseCode = connection.getResponseCode();

            InputStream inputStream;
            // Non-2xx replies are read from the error stream so their JSON reason is still logged;
            // the error stream can be null, which is handled below.
            if (responseCode >= 200 && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }

            // With no readable body there is nothing to parse, so the plugin stays in free mode.
            if (inputStream == null) {
                getLogger().info("Could not connect to license server (HTTP " + responseCode + "). Running in Free mode.");
                return false;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                responseBuilder.append(line);
            }
            in.close();

            String response = responseBuilder.toString();
            JsonObject jsonResponse = GsonCompat.parseObject(response);

            if (jsonResponse.has("valid") && jsonResponse.get("valid").getAsBoolean()) {
                JsonObject license = jsonResponse.getAsJsonObject("license");
                // name and expiresAt fall back to "Unknown" and "Never" when absent or JSON null.
                String name = license.has("name") && !license.get("name").isJsonNull()
                        ? license.get("name").getAsString()
                        : "Unknown";
                String expiresAt = license.has("expiresAt") && !license.get("expiresAt").isJsonNull()
                        ? license.get("expiresAt").getAsString()
                        : "Never";
                getLogger().info("License key is valid. Premium features activated.");
                getLogger().info("License: " + name + " | Expires: " + expiresAt);
                return true;
            } else {
                // A missing reason becomes "unknown" and falls into the generic invalid branch.
                String reason = jsonResponse.has("reason") ? jsonResponse.get("reason").getAsString() : "unknown";
                if ("not_found".equals(reason)) {
                    getLogger().info("License key not found. Running in Free mode.");
                } else if ("inactive".equals(reason)) {
                    String deactivateReason = jsonResponse.has("deactivateReason") && !jsonResponse.get("deactivateReason").isJsonNull()
                            ? jsonResponse.get("deactivateReason").getAsString()
                            : "No reason specified";
                    getLogger().info("License key is inactive. Reason: " + deactivateReason);
                    getLogger().info("Running in Free mode.");
                } else {
                    getLogger().info("License key is invalid. Reason: " + reason);
                    getLogger().info("Running in Free mode.");
                }
            }
        } catch (Exception e) {
            // Network, parsing and type errors all land here, and the method returns false below.
            getLogger().info("Error while validating License key: " + e.getMessage() + ". Running in Free mode.");
        }

        return false;
    }
    private boolean connectToDatabase() {
        String ip = getConfig().getString("database.ip");
        String port = getConfig().getString("database.port");
        String databaseName = getConfig().getString("database.database");
        String url = "jdbc:mysql://" + ip + ":" + port + "/" + databaseName + "?useSSL=false&allowPublicKeyRetrieval=true";
        String username = getConfig().getString("database.username", "user");
        String password = getConfig().getString("database.password", "password");

        try {
            // Explicitly load the MySQL driver
            try {
                // Tries the newer Connector/J driver class first and then the older name; if
                // neither exists, the second ClassNotFoundException reaches the outer catch and
                // the method returns false.
                Class.forName("com.mysql.cj.jdbc.Driver");
            } catch (ClassNotFoundException e) {
                Class.forName("com.mysql.jdbc.Driver");
            }

            // The field is assigned before the table check, so the new connection is visible to
            // readers even if table creation then fails.
            connection = DriverManager.getConnection(url, username, password);
            checkAndCreateTable();
            return true;
        } catch (Exception e) {
            getLogger().severe("Error while connecting to the database: " + e.getMessage());
            return false;
        }
    }

    private void disconnectFromDatabase() {
        try {
            // Closing is skipped when there is no connection or it is already closed; a close
            // error is only printed.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized on the plugin instance, as reconnectToDatabase is, so a lookup and a
     * timer-driven reconnect do not interleave.
     */
    public synchronized boolean isServerSwitchAllowed(String playerName, String targetServer) {
        try {
            if (connection == null || connection.isClosed()) {
                getLogger().warning("isServerSwitchAllowed check failed: No valid database connection.");
                return false;
            }

            String tableName = getTableName();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM " + tableName + " WHERE player_name = ? AND target_server = ?"
            )) {
                statement.setString(1, playerName);
                statement.setString(2, targetServer);
                ResultSet resultSet = statement.executeQuery();
                // Only the existence of a row matters; the result set is closed with its
                // statement.
                return resultSet.next();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whether a login from this address must have come through the proxy: the check is on and the
     * address is neither in proxy-check.bypass-ips nor in the direct-join-bypass table.
     */
    public boolean isProxyCheckApplied(String playerIp) {
        // Short-circuits in order: config flag, static bypass list, then the feature lookup, which
        // is only reached when the first two do not already settle the result.
        return getConfig().getBoolean("proxy-check.enabled", true)
                && !getConfig().getStringList("proxy-check.bypass-ips").contains(playerIp)
                && !isDirectJoinBypassed(playerIp);
    }

    private boolean isDirectJoinBypassed(String playerIp) {
        // Before the feature manager is built, no address counts as bypassed.
        if (featureManager == null) {
            return false;
        }

        FeatureModule feature = featureManager.getFeature("direct-join-bypass");
        // instanceof is also false for null, which covers a missing module and one of another
        // type.
        if (!(feature instanceof DirectJoinBypassModule)) {
            return false;
        }

        return ((DirectJoinBypassModule) feature).isIpBypassed(playerIp);
    }

    private void startDatabaseConnectionChecker() {
        // First run after 10 seconds, then every 10 seconds at a fixed rate on the Timer's own
        // thread.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // isValid waits up to 5 seconds for the server to answer; a closed, missing or
                    // unresponsive connection all trigger a reconnect.
                    if (connection == null || connection.isClosed() || !connection.isValid(5)) {
                        getLogger().warning("Database connection is invalid/closed, reconnecting...");
                        reconnectToDatabase();
                    }
                } catch (SQLException e) {
                    // An error while checking is treated the same as a broken connection.
                    getLogger().severe("Database connection check failed, attempting to reconnect...");
                    reconnectToDatabase();
                }
            }
        }, 10000, 10000);
    }

    private void stopDatabaseConnectionChecker() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Closes and reopens under the same lock as isServerSwitchAllowed; a failed connect is only
     * logged, and the next timer run tries again.
     */
    private synchronized void reconnectToDatabase() {
        getLogger().info("Attempting to reconnect to the database...");
        disconnectFromDatabase();
        connectToDatabase();
    }

    /**
     * Free mode always uses the default table; premium mode uses database.tablename with the
     * default as fallback.
     */
    private String getTableName() {
        if (!isPremium) {
            return DEFAULT_TABLE_NAME;
        }
        return getConfig().getString("database.tablename", DEFAULT_TABLE_NAME);
    }

    /**
     * Creates the switch table only when it is missing. The key is player name plus timestamp, so
     * one player can have several rows as long as their timestamps differ.
     */
    private void checkAndCreateTable() {
        String tableName = getTableName();

        try (Statement stmt = connection.createStatement()) {
            String createTableQuery = "CREATE TABLE IF NOT EXISTS " + tableName +
                    " (player_name VARCHAR(255) NOT NULL," +
                    "target_server VARCHAR(255) NOT NULL," +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "PRIMARY KEY (player_name, timestamp))";
            stmt.executeUpdate(createTableQuery);
            getLogger().info("SSS: TABLE CREATED/EXISTED: " + tableName);
        } catch (SQLException e) {
            getLogger().severe("ERROR WHILE CHECKING/CREATING TABLE: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Both settings are read as strings and compared with "true", so the match is
        // case-sensitive.
        String customJoinLeaveMessages = getConfig().getString("settings.Custom-join-leaveMessages", "false");
        String disableJoinLeaveMessages = getConfig().getString("settings.Disable-join-leaveMessages", "false");
        String joinMessage = getConfig().getString("messages.joinMessage", "§e{player} joined");
        joinMessage = joinMessage.replace("{player}", event.getPlayer().getName());

        if ("true".equals(customJoinLeaveMessages)) {
            event.setJoinMessage(joinMessage);
        }

        // Applied after the custom message, so when both settings are "true" the join message ends
        // up empty.
        if ("true".equals(disableJoinLeaveMessages)) {
            event.setJoinMessage("");
        }

        // Deletes all of the player's rows after a join, so each recorded switch allows only one
        // login; a later login needs a new row.
        try {
            if (connection != null && !connection.isClosed()) {
                String tableName = getTableName();
                try (PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM " + tableName + " WHERE player_name=?"
                )) {
                    statement.setString(1, event.getPlayer().getName());
                    statement.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            getLogger().severe("Error deleting player entry after join: " + ex.getMessage());
        }
    }

    /**
     * Same rules as onPlayerJoin: the custom quit message is set first, and disabling wins when
     * both settings are "true".
     */
    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        String customJoinLeaveMessages = getConfig().getString("settings.Custom-join-leaveMessages", "false");
        String disableJoinLeaveMessages = getConfig().getString("settings.Disable-join-leaveMessages", "false");
        String leaveMessage = getConfig().getString("messages.leaveMessage", "§e{player} left the server");
        leaveMessage = leaveMessage.replace("{player}", event.getPlayer().getName());

        if ("true".equals(customJoinLeaveMessages)) {
            event.setQuitMessage(leaveMessage);
        }

        if ("true".equals(disableJoinLeaveMessages)) {
            event.setQuitMessage("");
        }
    }

    /**
     * Read once at enable; whitelistMode only takes effect together with premium in onPlayerLogin.
     */
    private void loadLists() {
        blacklist = getConfig().getStringList("access-control.blacklist");
        whitelistMode = getConfig().getBoolean("access-control.whitelist-mode", false);
        whitelist = getConfig().getStringList("access-control.whitelist");

        getLogger().info("Loaded blacklist: " + blacklist.toString());
        if (whitelistMode) {
            getLogger().info("Whitelist mode is ON. Loaded whitelist: " + whitelist.toString());
        }
    }

    /**
     * Fetches the version list and treats its first entry as the latest, then compares it with the
     * running version using ModuleDescriptor.Version. Any non-200 status, unexpected shape or
     * missing field ends the check with a log line. An unparsable version throws
     * IllegalArgumentException, which the catch handles.
     */
    private void checkForUpdates() {
        try {
            URL url = new URL("https://api.modrinth.com/v2/project/serverswitch/version");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "ServerSwitch/" + getDescription().getVersion());
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                getLogger().warning("Failed to check for updates: HTTP " + responseCode);
                return;
            }

            StringBuilder response = new StringBuilder();
            String line;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
            }

            JsonElement jsonElement = GsonCompat.parseElement(response.toString());
            if (!jsonElement.isJsonArray()) {
                getLogger().warning("Unexpected JSON response format while checking updates.");
                return;
            }
            JsonArray versionsArray = jsonElement.getAsJsonArray();
            if (versionsArray.size() == 0) {
                getLogger().info("No versions found on update server.");
                return;
            }
            JsonObject latestVersionInfo = versionsArray.get(0).getAsJsonObject();
            if (!latestVersionInfo.has("version_number")) {
                getLogger().warning("Latest version info lacks 'version_number'.");
                return;
            }
            String latestVersion = latestVersionInfo.get("version_number").getAsString();
            String currentVersion = getDescription().getVersion();

            // When running v2.x, ignore downgrade attempts to 1.x releases
            if (currentVersion.startsWith("2.") && latestVersion.startsWith("1.")) {
                return;
            }

            // Compares version parts numerically, so "2.1.3" against "2.1" is positive and counts
            // as newer.
            if (ModuleDescriptor.Version.parse(latestVersion).compareTo(ModuleDescriptor.Version.parse(currentVersion)) > 0) {
                getLogger().info("A new version of ServerSwitch is available! Current: " + currentVersion + ", Latest: " + latestVersion);
                if (latestVersionInfo.has("files") && latestVersionInfo.get("files").isJsonArray()) {
                    downloadLatestVersion(latestVersionInfo);
                } else {
                    getLogger().info("Update available but automatic download failed. Please update manually from Modrinth.");
                }
            } else {
                getLogger().info("You are using the latest version of ServerSwitch.");
            }

        } catch (IOException | IllegalArgumentException e) {
            getLogger().warning("Error checking for updates: " + e.getMessage());
        }
    }

    /**
     * Downloads the first listed file into an "updates" folder beside this plugin's data folder. A
     * download that fails or a filename that points outside that folder logs a warning and writes
     * nothing.
     */
    private void downloadLatestVersion(JsonObject versionInfo) {
        try {
            File updatesDir = new File(getDataFolder().getParentFile(), "updates");
            // mkdir creates one level only; the parent is the folder that holds the data folder.
            if (!updatesDir.exists() && !updatesDir.mkdir()) {
                getLogger().warning("Could not create updates directory.");
                return;
            }

            JsonArray filesArray = versionInfo.getAsJsonArray("files");
            if (filesArray.size() == 0) {
                getLogger().warning("No files found in version info.");
                return;
            }

            JsonObject fileInfo = filesArray.get(0).getAsJsonObject();
            if (!fileInfo.has("url") || !fileInfo.has("filename")) {
                getLogger().warning("File info missing 'url' or 'filename'.");
                return;
            }

            String downloadUrl = fileInfo.get("url").getAsString();
            String fileName = fileInfo.get("filename").getAsString();

            File outputFile = new File(updatesDir, fileName);
            File canonicalOutput = outputFile.getCanonicalFile();
            // The resolved file must sit directly in updates; for example, "../x.jar" resolves to
            // the parent folder and is rejected.
            if (!updatesDir.getCanonicalFile().equals(canonicalOutput.getParentFile())) {
                getLogger().warning("File info contains an invalid 'filename': " + fileName);
                return;
            }
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "ServerSwitch/" + getDescription().getVersion());
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // Copies in 4096-byte chunks; an existing file with the same name is overwritten.
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }

            getLogger().info("Downloaded new version to: " + outputFile.getAbsolutePath());
            getLogger().info("Please restart your server to apply the update.");

        } catch (IOException e) {
            getLogger().warning("Error downloading update: " + e.getMessage());
        }
    }
}
