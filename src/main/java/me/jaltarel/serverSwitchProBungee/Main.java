/*
 * Runs on the proxy as a plugin that records each accepted server connection as a row (player,
 * target server, time) in a MySQL table and deletes old rows on a timer. On enable it loads the
 * YAML config and access lists, checks a license key over HTTP to choose premium or free mode, and
 * registers itself and a feature listener. It then opens the database and starts a reconnect
 * checker and the pruning timer. Premium mode enables the whitelist, the blacklist and a
 * configurable table name, while free mode caps recorded switches per day with a counter that a
 * scheduled date check resets. The connection field is shared by the async inserts, both timers
 * and the status command, and an optional update check may download a newer jar into an updates
 * folder next to the plugin's data folder.
 */
package me.jaltarel.serverSwitchProBungee;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.jaltarel.serverSwitchPro.config.ConfigMergeHelper;
import me.jaltarel.serverSwitchPro.utils.GsonCompat;
import me.jaltarel.serverSwitchProBungee.features.FeatureManagerBungee;
import me.jaltarel.serverSwitchProBungee.listeners.BungeeEventListener;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Serves as both the plugin entry point and the listener for its own onServerSwitch handler, so it
 * is registered with itself as the listener object.
 */
public final class Main extends Plugin implements Listener {
    /**
     * Null only until the first successful connect; a failed reconnect leaves the previous, closed
     * connection in place, which the checker then detects through isClosed.
     */
    private Connection connection;
    /**
     * Timer that runs the pruning task; cancelled in onDisable.
     */
    private Timer timer;
    /**
     * Timer that checks the connection every ten seconds and reconnects when needed.
     */
    private Timer connectionCheckTimer;
    private Configuration config;
    /**
     * The access lists are read by loadLists and consulted only when isPremium is true.
     */
    private List<String> blacklist;
    private List<String> whitelist;
    private boolean whitelistMode = false;
    /**
     * Set once in onEnable from the license check; the reload command does not change it. It gates
     * the access lists, the configurable table name and the daily cap.
     */
    private boolean isPremium = false;
    /**
     * Table used in free mode, and in premium mode when database.tablename is absent.
     */
    private final String DEFAULT_TABLE_NAME = "server_switches";
    // Daily usage tracking for free mode
    private final AtomicInteger dailyUsageCounter = new AtomicInteger(0);
    /**
     * The date the counter counts for, compared once a minute by checkAndResetDailyCounter.
     */
    private LocalDate currentDate = LocalDate.now();
    /**
     * Switches allowed per day in free mode before players without the bypass permission are
     * disconnected.
     */
    private final int FREE_VERSION_DAILY_LIMIT = 50000;
    
    private FeatureManagerBungee featureManager;
    private BungeeEventListener eventListener;

    @Override
    public void onEnable() {
        // The config must load first, because loadLists, the API key lookup and every later step
        // read their settings from it.
        loadConfig();
        loadLists();

        // Validate API key
        isPremium = validateApiKey(getConfig().getString("api.key"));
        
        // Initialize feature manager
        featureManager = new FeatureManagerBungee(this);
        eventListener = new BungeeEventListener(this, featureManager);
        
        // Registers this object so onServerSwitch receives events; the feature listener is
        // registered separately on the next line.
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerListener(this, eventListener);
        
        // Register command for feature management
        getProxy().getPluginManager().registerCommand(this, new Command("serverswitch") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                // With no arguments the command does nothing.
                if (args.length > 0) {
                    switch (args[0].toLowerCase()) {
                        case "reload":
                            // Reload re-reads only the file and the lists, so premium status, the
                            // open connection and the pruning delay keep their startup values.
                            // getTableName reads the config on each call, so a new table name is
                            // used at once, but that table is created only on the next connect.
                            loadConfig();
                            loadLists();
                            String prefix = getConfig().getString("messages.prefix", "§8[§bServerSwitch§8] ");
                            sender.sendMessage(new TextComponent(prefix + "§aConfig reloaded!"));
                            break;
                        case "status":
                            sender.sendMessage(new TextComponent(getStatusInfo()));
                            break;
                        case "stats":
                            if (featureManager != null) {
                                sender.sendMessage(new TextComponent("§bStatistics Module: " + 
                                    (featureManager.isFeatureEnabled("statistics") ? "§aEnabled" : "§cDisabled")));
                            }
                            break;
                        default:
                            sender.sendMessage(new TextComponent("§cUnknown command!"));
                    }
                }
            }
        });
        
        // Runs after validateApiKey so that checkAndCreateTable creates the table whose name
        // matches the license mode.
        connectToDatabase();
        startDatabaseConnectionChecker();
        startAutoDeleteTimer();
        getLogger().info("\n" +
                "----------------------------------------------------\n" +
                "\n" +
                "ServerSwitch (Bungeecord Version) activated\n" +
                "Version: " + getDescription().getVersion() + "\n" +
                "Pro version: " + (isPremium ? "Yes" : "No") + "\n" +
                "Plugin developed by ExampleDev\n" +
                (isPremium ? "Thank you for supporting the Project!\n" : "You are using the Free version with limited features.\n") +
                "\n" +
                "----------------------------------------------------\n" +
                "\n");
        
        // Schedule recurring tasks
        getProxy().getScheduler().schedule(this, this::checkAndResetDailyCounter, 60, 60, TimeUnit.SECONDS);
        
        // Check for updates
        if (getConfig().getBoolean("settings.auto-update", true)) {
            // Runs off the main thread because the update check and any download block on network
            // I/O.
            getProxy().getScheduler().runAsync(this, this::checkForUpdates);
        }
    }
    
    /**
     * Reports the database as connected whenever the field is non-null, even if that connection
     * has since closed.
     */
    public String getStatusInfo() {
        return "§bServerSwitchPro Bungee Status:\n" +
               "§7- Connected to DB: " + (connection != null) + "\n" +
               "§7- Features Active: " + (featureManager != null ? featureManager.getActiveFeatureCount() : 0);
    }
    
    /**
     * Called every 60 seconds by the scheduler. The first call after the date changes zeroes the
     * counter and stores the new date, so the reset can come up to a minute late.
     */
    private void checkAndResetDailyCounter() {
        LocalDate now = LocalDate.now();
        if (!now.equals(currentDate)) {
            dailyUsageCounter.set(0);
            currentDate = now;
            getLogger().info("Daily usage counter reset to 0");
        }
    }

    @Override
    public void onDisable() {
        // Features are shut down before the database connection closes, and the pruning timer and
        // the checker are cancelled afterwards.
        if (featureManager != null) {
            featureManager.disableAllFeatures();
        }
        disconnectFromDatabase();
        if (timer != null) {
            timer.cancel();
        }
        stopDatabaseConnectionChecker();
    }

    // Runs after the other listeners, so a cancelled connect is not recorded and a retargeted one
    // is recorded with its final server
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerSwitch(ServerConnectEvent event) {
        if (event.isCancelled()) {
            return;
        }
        ProxiedPlayer player = event.getPlayer();
        String playerName = player.getName();
        String targetServer = event.getTarget().getName();
        // The prefix is read for each event, so a reload applies it at once.
        String prefix = getConfig().getString("messages.prefix", "§8[§bServerSwitch§8] ");

        // Feature: Whitelist
        if (isPremium && whitelistMode && !whitelist.contains(playerName)) {
            // The player is disconnected from the proxy instead of having the connect cancelled,
            // and the return skips both the counter and the database row.
            player.disconnect(new TextComponent(prefix + getConfig().getString("messages.not_whitelisted", "§cYou are not whitelisted for this proxy.")));
            getLogger().info("Non-whitelisted player " + playerName + " attempted to join and was disconnected.");
            return;
        }

        // Feature: Blacklist
        if (isPremium && blacklist.contains(playerName)) {
            // The blacklist is checked after the whitelist, so a whitelisted player who is also
            // blacklisted is still disconnected.
            player.disconnect(new TextComponent(prefix + getConfig().getString("messages.blacklisted", "§cYou are blacklisted and cannot switch servers.")));
            getLogger().info("Blacklisted player " + playerName + " attempted to switch servers and was disconnected.");
            return;
        }

        // Free version daily limit check
        if (!isPremium && dailyUsageCounter.get() >= FREE_VERSION_DAILY_LIMIT) {
            // Reached only once the counter hits the limit. With 50000, the 50001st switch of the
            // day finds the counter at 50000 and disconnects any player without the bypass
            // permission, who is then neither counted nor recorded.
            String bypassPerm = getConfig().getString("permissions.bypasslimit", "serverswitch.bypasslimit");
            if (!player.hasPermission(bypassPerm)) {
                String limitMsg = getConfig().getString("messages.limit_reached", "§cFree version daily limit reached. Please try again tomorrow or upgrade to Premium.");
                player.disconnect(new TextComponent(prefix + limitMsg));
                getLogger().info("Free version daily limit reached. Player " + playerName + " was disconnected.");
                return;
            }
        }

        if (!isPremium) {
            // The count goes up before the async insert, so a switch counts toward the cap even if
            // the database write later fails, and players with the bypass permission past the
            // limit are still counted.
            dailyUsageCounter.incrementAndGet();
        }

        // The time is taken here on the event thread, so the row holds the moment of the switch
        // rather than the moment the async write runs.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        // The insert runs on a scheduler thread, so a slow database does not hold up the connect.
        getProxy().getScheduler().runAsync(this, () -> {
            boolean success = sendServerSwitchToDatabase(playerName, targetServer, timestamp);
            if (!success) {
                getLogger().severe("Failed to log server switch for player: " + playerName);
            }
        });
    }

    /**
     * Returns true only when the server answers with JSON whose valid field is true. Every other
     * outcome, including any exception, logs a reason and falls through to false.
     */
    private boolean validateApiKey(String apiKey) {
        try {
            // Create a URL object to point to the license server API endpoint.
            URL url = new URL("https://license.example/api/licenses/" + apiKey + "/validate");

            // Open a connection to the URL and configure it for a GET request.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "ServerSwitch/" + getDescription().getVersion());

            // Get the HTTP response code from the server.
            int responseCode = connection.getResponseCode();

            // Use the response code to decide whether to read the input or error stream.
            InputStream inputStream;
            // A non-2xx answer may still carry a JSON body with the reason, so the error stream is
            // read instead of giving up.
            if (responseCode >= 200 && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }

            // getErrorStream returns null when the server sent no body, and that case ends in free
            // mode without parsing.
            if (inputStream == null) {
                getLogger().info("Could not connect to license server (HTTP " + responseCode + "). Running in Free mode.");
                return false;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            StringBuilder responseBuilder = new StringBuilder();

            // Read the response from the server line by line.
            while ((line = in.readLine()) != null) {
                responseBuilder.append(line);
            }
            in.close();

            String response = responseBuilder.toString();

            // Parse the JSON response.
            JsonObject jsonResponse = GsonCompat.parseObject(response);

            // Check if the response has a "valid" field and if it's true.
            if (jsonResponse.has("valid") && jsonResponse.get("valid").getAsBoolean()) {
                // Extract and log more details from the response.
                JsonObject license = jsonResponse.getAsJsonObject("license");
                // A missing or JSON null field falls back to a placeholder, so a license without
                // an expiry value logs "Never".
                String name = license.has("name") && !license.get("name").isJsonNull() 
                    ? license.get("name").getAsString() : "Unknown";
                String expiresAt = license.has("expiresAt") && !license.get("expiresAt").isJsonNull() 
                    ? license.get("expiresAt").getAsString() : "Never";
                
                getLogger().info("License key is valid. Premium features activated.");
                getLogger().info("License: " + name + " | Expires: " + expiresAt);
                return true;
            } else {
                // If not valid, log a clear message and the reason if provided.
                String reason = jsonResponse.has("reason") ? jsonResponse.get("reason").getAsString() : "unknown";
                // The reason field picks the message: not_found and inactive each get their own
                // lines, and any other value is logged as given.
                if ("not_found".equals(reason)) {
                    getLogger().info("License key not found. Running in Free mode.");
                } else if ("inactive".equals(reason)) {
                    String deactivateReason = jsonResponse.has("deactivateReason") && !jsonResponse.get("deactivateReason").isJsonNull() 
                        ? jsonResponse.get("deactivateReason").getAsString() : "No reason specified";
                    getLogger().info("License key is inactive. Reason: " + deactivateReason);
                    getLogger().info("Running in Free mode.");
                } else {
                    getLogger().info("License key is invalid. Reason: " + reason);
                    getLogger().info("Running in Free mode.");
                }
            }

        } catch (Exception e) {
            // Catch any exceptions during the whole process and log a generic error.
            getLogger().info("Error while validating License key: " + e.getMessage() + ". Running in Free mode.");
        }

        return false;
    }

    /**
     * Reads the connection details fresh from the config each time, so a reconnect after a reload
     * uses the current values.
     */
    private void connectToDatabase() {
        String ip = getConfig().getString("database.ip");
        int port = getConfig().getInt("database.port", 3306);
        String databaseName = getConfig().getString("database.database");
        String url = "jdbc:mysql://" + ip + ":" + port + "/" + databaseName + "?useSSL=false&allowPublicKeyRetrieval=true";
        String username = getConfig().getString("database.username");
        String password = getConfig().getString("database.password");

        try {
            // Loads the MySQL driver class by name before DriverManager looks up a driver for the
            // jdbc:mysql URL.
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(url, username, password);
            // The table check follows every successful connect, including reconnects made by the
            // checker.
            checkAndCreateTable();
            getLogger().info("Connected to the database.");
        } catch (Exception e) {
            getLogger().severe("Error while connecting to the database: " + e.getMessage());
        }
    }

    private void disconnectFromDatabase() {
        try {
            // Skips an already closed connection, so a reconnect after a dropped link does not
            // fail here.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                getLogger().info("Database connection closed.");
            }
        } catch (SQLException e) {
            getLogger().severe("Error while disconnecting from the database: " + e.getMessage());
        }
    }

    /**
     * Free mode ignores database.tablename, so a change of mode moves inserts and deletes to a
     * different table.
     */
    private String getTableName() {
        if (!isPremium) return DEFAULT_TABLE_NAME;
        return getConfig().getString("database.tablename", DEFAULT_TABLE_NAME);
    }

    /**
     * Returns false when there is no connection, on an SQL error, or when the statement touched no
     * rows; the caller only logs that result.
     */
    private boolean sendServerSwitchToDatabase(String playerName, String targetServer, Timestamp timestamp) {
        if (connection == null) {
            getLogger().severe("Failed to log server switch: No database connection.");
            return false;
        }
        String tableName = getTableName();
        // A second switch in the same second would repeat the key (player_name, timestamp): it replaces the target
        String query = "INSERT INTO " + tableName + " (player_name, target_server, timestamp) VALUES (?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE target_server = VALUES(target_server)";
        // A statement is prepared for each insert and closed by the try block.
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setString(1, playerName);
            preparedStatement.setString(2, targetServer);
            preparedStatement.setTimestamp(3, timestamp);
            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            getLogger().severe("Error sending server switch to the database: " + e.getMessage());
            return false;
        }
    }

    /**
     * Closes the old connection first so it is not left open, and connectToDatabase then assigns a
     * new one if it succeeds.
     */
    private void reconnectToDatabase() {
        getLogger().info("Database connection lost. Reconnecting...");
        disconnectFromDatabase();
        connectToDatabase();
    }

    /**
     * The first check runs 10 seconds after start and then every 10 seconds on the Timer's own
     * thread. isValid waits up to 5 seconds for the server to answer.
     */
    private void startDatabaseConnectionChecker() {
        connectionCheckTimer = new Timer();
        connectionCheckTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (connection == null || connection.isClosed() || !connection.isValid(5)) {
                        reconnectToDatabase();
                    }
                } catch (SQLException e) {
                    // An exception from the check is handled the same way as a dead link.
                    getLogger().severe("Database connection check failed, attempting to reconnect...");
                    reconnectToDatabase();
                }
            }
        }, 10000, 10000);
    }

    /**
     * Nulling the field lets a later start create a fresh Timer, since a cancelled Timer accepts
     * no new tasks.
     */
    private void stopDatabaseConnectionChecker() {
        if (connectionCheckTimer != null) {
            connectionCheckTimer.cancel();
            connectionCheckTimer = null;
        }
    }

    /**
     * With settings.deleteentrytime at 60, the first run waits 60000 ms and then repeats every 2
     * seconds, each time deleting rows older than 60 seconds.
     */
    private void startAutoDeleteTimer() {
        timer = new Timer();
        // Going through String.valueOf and then parseLong accepts the setting whether YAML stored
        // it as a number or as a quoted string.
        long delayInSeconds = Long.parseLong(String.valueOf(getConfig().get("settings.deleteentrytime", 60)));
        long delayInMilliseconds = delayInSeconds * 1000;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skip this run while there is no connection, so the timer keeps running
                if (connection == null) {
                    return;
                }
                String tableName = getTableName();
                // The comparison is strictly greater than, so with 60 a row 60 seconds old stays
                // and a row 61 seconds old is deleted.
                String query = "DELETE FROM " + tableName + " WHERE TIMESTAMPDIFF(SECOND, timestamp, NOW()) > ?";
                try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                    // The same seconds value serves as both the initial delay and the age limit.
                    preparedStatement.setLong(1, delayInSeconds);
                    preparedStatement.executeUpdate();
                } catch (SQLException e) {
                    getLogger().severe("Error while deleting entries from the database: " + e.getMessage());
                }
            }
        }, delayInMilliseconds, 2000);
    }

    /**
     * Copies the bundled default file on first run, merges the defaults into the user's file and
     * then loads it. If loading fails, config keeps its previous value, which is null on the first
     * call.
     */
    private void loadConfig() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        File file = new File(getDataFolder(), "bungeeconfig.yml");
        if (!file.exists()) {
            try {
                try (InputStream in = getResourceAsStream("bungeeconfig.yml"); OutputStream out = new FileOutputStream(file)) {
                    ByteStreams.copy(in, out);
                }
            } catch (IOException e) {
                getLogger().severe("Cannot create config file: " + e.getMessage());
            }
        }
        // A second resource stream is opened because the copy above has already consumed the first
        // one.
        try (InputStream defaults = getResourceAsStream("bungeeconfig.yml")) {
            if (defaults != null) {
                ConfigMergeHelper.mergeBungeeYaml(file, defaults, getLogger());
            }
        } catch (IOException e) {
            getLogger().warning("Could not merge config defaults: " + e.getMessage());
        }
        ConfigurationProvider configurationProvider = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            this.config = configurationProvider.load(file);
        } catch (IOException e) {
            getLogger().severe("Error while loading the config file: " + e.getMessage());
        }
    }

    /**
     * Returns the last loaded config, through which other classes read their settings.
     */
    public Configuration getConfig() {
        return config;
    }

    /**
     * Replaces the lists wholesale on each call. The switch handler matches names with
     * List.contains, which is exact and case-sensitive.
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
     * The composite key (player_name, timestamp) lets one player hold many rows, one for each
     * distinct time. IF NOT EXISTS leaves an existing table unchanged.
     */
    private void checkAndCreateTable() {
        String tableName = getTableName();
        String query = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                "player_name VARCHAR(255) NOT NULL," +
                "target_server VARCHAR(255) NOT NULL," +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                "PRIMARY KEY (player_name, timestamp)" +
                ")";
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(query);
            getLogger().info("Table checked/created successfully: " + tableName);
        } catch (SQLException e) {
            getLogger().severe("Error while checking/creating table: " + e.getMessage());
        }
    }

    /**
     * Treats the first element of the returned array as the latest release and compares its
     * version_number with the plugin's version using module version ordering, in which 1.10 sorts
     * after 1.9. A version string that cannot be parsed throws IllegalArgumentException, which the
     * catch logs.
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
            // Only an exact 200 response continues.
            if (responseCode != 200) {
                getLogger().warning("Failed to check for updates: HTTP " + responseCode);
                return;
            }

            String line;
            StringBuilder response = new StringBuilder();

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

            // Only a strictly newer remote version leads to a download; an equal or older one just
            // logs.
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
     * Saves the first listed file into an updates folder next to the plugin's data folder, and
     * leaves installing it to whoever restarts the server.
     */
    private void downloadLatestVersion(JsonObject versionInfo) {
        try {
            // Create updates folder if it doesn't exist
            File updatesDir = new File(getDataFolder().getParentFile(), "updates");
            if (!updatesDir.exists()) {
                if (!updatesDir.mkdir()) {
                    getLogger().warning("Could not create updates directory.");
                    return;
                }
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
            // Canonical paths resolve ".." segments, so a filename like ../other.jar lands outside
            // updates and is rejected, and "." resolves to the folder itself, which is also
            // rejected.
            Path updatesPath = updatesDir.getCanonicalFile().toPath();
            Path outputPath = outputFile.getCanonicalFile().toPath();
            if (!outputPath.startsWith(updatesPath) || outputPath.equals(updatesPath)) {
                getLogger().warning("Invalid file name in version info: " + fileName);
                return;
            }

            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "ServerSwitch/" + getDescription().getVersion());
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // Copies in 4096-byte chunks, and a file with the same name already in updates is
            // overwritten.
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
