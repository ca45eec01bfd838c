/*
 * Wires a sample command and a set of event listeners to the ServerSwitchPro API. onEnable
 * registers this class as executor for "ssexample" and as a listener, then stores the API handle
 * and logs its versions or a warning. onCommand lowercases the first argument and routes to one
 * helper per subcommand. Each helper reads its own arguments at fixed positions, calls the
 * feature-control, server-switch or statistics part of the API, and reports results or exception
 * messages to the sender. Every helper except showHelp reads the api field set in onEnable, and
 * the listener methods only log the events they receive.
 */
package me.jaltarel.api.example;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.jaltarel.api.ServerSwitchProAPI;
import me.jaltarel.api.core.FeatureControlAPI;
import me.jaltarel.api.core.ServerSwitchAPI;
import me.jaltarel.api.core.StatisticsAPI;
import me.jaltarel.api.event.AnomalyDetectedEvent;
import me.jaltarel.api.event.FeatureResumedEvent;
import me.jaltarel.api.event.FeatureSuspendedEvent;
import me.jaltarel.api.event.PlayerSwitchedEvent;
import me.jaltarel.api.exception.FeatureException;
import me.jaltarel.api.exception.ServerSwitchException;
import me.jaltarel.api.model.FeatureStatus;
import me.jaltarel.api.model.PlayerStatistics;
import me.jaltarel.api.model.ServerInfo;
import me.jaltarel.api.model.StatisticsData;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Example plugin demonstrating how to use the ServerSwitchPro API.
 */
public class ExamplePlugin extends JavaPlugin implements CommandExecutor, Listener {
    /**
     * Set once in onEnable from getInstance; may hold null, as the check in onEnable allows, and
     * is read by every command helper except showHelp.
     */
    private ServerSwitchProAPI api;

    @Override
    public void onEnable() {
        // Register command executor
        this.getCommand("ssexample").setExecutor(this);
        
        // Register event listener
        this.getServer().getPluginManager().registerEvents(this, this);
        
        // Get API instance
        api = ServerSwitchProAPI.getInstance();
        
        // The null test comes first so that short-circuit evaluation never calls isEnabled on
        // null. On failure only warnings are logged: the command and listeners registered above
        // stay in place.
        if (api != null && api.isEnabled()) {
            this.getLogger().info("ServerSwitchPro API successfully initialized!");
            this.getLogger().info("API Version: " + api.getAPIVersion());
            this.getLogger().info("Plugin Version: " + api.getPluginVersion());
        } else {
            this.getLogger().warning("ServerSwitchPro is not installed or enabled!");
            this.getLogger().warning("This plugin requires ServerSwitchPro to function!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get a message instead; returning true stops Bukkit from
        // printing the command's usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // A bare "/ssexample" with no arguments shows the help list.
        if (args.length == 0) {
            showHelp(player);
            return true;
        }

        // Only the subcommand is lowercased, so "STATS" and "Stats" route alike; later arguments
        // reach the helpers exactly as typed.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "features":
                showFeatures(player);
                break;
            case "suspend":
                suspendFeatureExample(player, args);
                break;
            case "resume":
                resumeFeatureExample(player, args);
                break;
            case "switch":
                switchServerExample(player, args);
                break;
            case "stats":
                showStatisticsExample(player);
                break;
            case "servers":
                showServersExample(player);
                break;
            case "player":
                showPlayerStatsExample(player, args);
                break;
            // The message echoes the lowercased subcommand, and no help list follows.
            default:
                player.sendMessage("Unknown subcommand: " + subcommand);
        }

        // Always true, so Bukkit's default usage message never appears; every error is reported by
        // the helpers themselves.
        return true;
    }

    /**
     * Sends fixed text only and touches no API object.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage("§6=== ServerSwitchPro API Examples ===");
        sender.sendMessage("§e/ssexample features§r - Show all features");
        sender.sendMessage("§e/ssexample suspend <feature>§r - Suspend a feature");
        sender.sendMessage("§e/ssexample resume <feature>§r - Resume a feature");
        sender.sendMessage("§e/ssexample switch <player> <server>§r - Switch player to server");
        sender.sendMessage("§e/ssexample stats§r - Show statistics");
        sender.sendMessage("§e/ssexample servers§r - Show all servers");
        sender.sendMessage("§e/ssexample player <name>§r - Show player stats");
    }

    private void showFeatures(CommandSender sender) {
        FeatureControlAPI features = api.getFeatureControl();

        sender.sendMessage("§6=== Available Features ===");
        
        // Each name gets its own status lookup; a name whose Optional is empty is skipped
        // silently, so fewer lines than available features can appear.
        List<String> available = features.getAvailableFeatures();
        for (String feature : available) {
            Optional<FeatureStatus> status = features.getFeatureStatus(feature);
            if (status.isPresent()) {
                FeatureStatus fs = status.get();
                String statusStr = fs.getStatusDescription();
                // Exact, case-sensitive match on the description: "ACTIVE" gives green §a,
                // "SUSPENDED" yellow §e, and anything else, such as "DISABLED", red §c.
                String color = statusStr.equals("ACTIVE") ? "§a" : statusStr.equals("SUSPENDED") ? "§e" : "§c";
                sender.sendMessage("§r" + color + "• " + feature + " [" + statusStr + "]");
            }
        }
    }

    private void suspendFeatureExample(CommandSender sender, String[] args) {
        // args[0] is the subcommand, so the feature name must be at args[1].
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ssexample suspend <feature>");
            return;
        }

        // Lowercased before the call, so "/ssexample suspend Chat" sends "chat", and the success
        // message echoes "chat".
        String featureName = args[1].toLowerCase();
        FeatureControlAPI features = api.getFeatureControl();

        try {
            features.suspendFeature(featureName);
            sender.sendMessage("§aSuccessfully suspended: " + featureName);
        } catch (FeatureException e) {
            sender.sendMessage("§cError: " + e.getMessage());
        }
    }

    private void resumeFeatureExample(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ssexample resume <feature>");
            return;
        }

        // Lowercased the same way as in suspendFeatureExample, so both commands pass identical
        // names for identical input.
        String featureName = args[1].toLowerCase();
        FeatureControlAPI features = api.getFeatureControl();

        try {
            features.resumeFeature(featureName);
            sender.sendMessage("§aSuccessfully resumed: " + featureName);
        } catch (FeatureException e) {
            sender.sendMessage("§cError: " + e.getMessage());
        }
    }

    private void switchServerExample(CommandSender sender, String[] args) {
        // Player and server must be at args[1] and args[2]; any further arguments are ignored.
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /ssexample switch <player> <server>");
            return;
        }

        // Unlike feature names, player and server names keep the case they were typed in.
        String playerName = args[1];
        String serverName = args[2];
        ServerSwitchAPI serverSwitch = api.getServerSwitch();

        try {
            // The reason is always the fixed text "Admin command", whoever runs the command.
            serverSwitch.switchPlayer(playerName, serverName, "Admin command");
            sender.sendMessage("§aSuccessfully switched " + playerName + " to " + serverName);
        } catch (ServerSwitchException e) {
            sender.sendMessage("§cError: " + e.getMessage());
        }
    }

    private void showStatisticsExample(CommandSender sender) {
        StatisticsAPI stats = api.getStatistics();

        sender.sendMessage("§6=== Today's Statistics ===");
        StatisticsData data = stats.getTodayStatistics();
        sender.sendMessage("§eTotal Switches: §r" + data.getTotalSwitches());
        sender.sendMessage("§eUnique Players: §r" + data.getUniquePlayers());
        sender.sendMessage("§ePeak Players: §r" + data.getPeakPlayers());
        // One decimal place, so an average of 12.345 prints as "12.3".
        sender.sendMessage("§eAverage Players: §r" + String.format("%.1f", data.getAveragePlayers()));
        sender.sendMessage("§eMost Switched Server: §r" + data.getMostSwitchedServer());
        sender.sendMessage("§eMost Active Player: §r" + data.getMostActivPlayer());

        // Asks for at most three entries; lines print in whatever order the returned map iterates.
        Map<String, Long> topServers = stats.getTopServersBySwitchCount(3);
        sender.sendMessage("§6=== Top 3 Servers ===");
        topServers.forEach((server, count) -> sender.sendMessage("§e" + server + ": §r" + count + " switches"));

        // The anomaly block appears only when the flag is set, and lists at most three recent
        // entries.
        if (stats.hasAnomaliesDetected()) {
            sender.sendMessage("§c⚠ Anomalies Detected!");
            List<String> anomalies = stats.getRecentAnomalies(3);
            for (String anomaly : anomalies) {
                sender.sendMessage("§c• " + anomaly);
            }
        }
    }

    private void showServersExample(CommandSender sender) {
        ServerSwitchAPI serverSwitch = api.getServerSwitch();

        sender.sendMessage("§6=== Available Servers ===");
        List<ServerInfo> servers = serverSwitch.getAllServers();
        
        for (ServerInfo server : servers) {
            String status = server.isOnline() ? "§aONLINE" : "§cOFFLINE";
            // "%.1f%%" prints one decimal and a literal percent sign, so 66.66 becomes "66.7%".
            String capacity = String.format("%.1f%%", server.getCapacityPercentage());
            // Produces lines such as "ONLINE lobby [12/50] 24.0% capacity", with colour codes
            // between the parts.
            sender.sendMessage("§r" + status + "§r " + server.getServerName() + 
                    " [" + server.getPlayerCount() + "/" + server.getMaxPlayers() + "] " + capacity + " capacity");
        }
    }

    private void showPlayerStatsExample(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ssexample player <name>");
            return;
        }

        // Passed to the lookup exactly as typed, with no case change.
        String playerName = args[1];
        StatisticsAPI stats = api.getStatistics();

        Optional<PlayerStatistics> playerStats = stats.getPlayerStatistics(playerName);
        // With an empty Optional the method stops here, before the header is sent.
        if (!playerStats.isPresent()) {
            sender.sendMessage("§cNo statistics found for: " + playerName);
            return;
        }

        PlayerStatistics ps = playerStats.get();
        sender.sendMessage("§6=== Player Statistics: " + playerName + " ===");
        sender.sendMessage("§eTotal Switches: §r" + ps.getTotalSwitches());
        sender.sendMessage("§eMost Visited: §r" + ps.getMostVisitedServer());
        // The Yes/No line is always sent; the remaining seconds are added only while the player is
        // on cooldown.
        sender.sendMessage("§eOn Cooldown: §r" + (ps.isOnCooldown() ? "Yes" : "No"));
        if (ps.isOnCooldown()) {
            sender.sendMessage("§eCooldown Remaining: §r" + ps.getCooldownRemaining() + "s");
        }
    }

    // Event Listeners

    @EventHandler
    public void onPlayerSwitched(PlayerSwitchedEvent event) {
        // Logs a line such as "player1 switched from lobby to survival (Admin command)".
        this.getLogger().info(event.getPlayerName() + " switched from " + 
                event.getFromServer() + " to " + event.getToServer() + 
                " (" + event.getReason() + ")");
    }

    @EventHandler
    public void onFeatureSuspended(FeatureSuspendedEvent event) {
        // Suspensions are logged at warning level, while resumptions below go to info.
        this.getLogger().warning("Feature suspended: " + event.getFeatureName() + 
                " (reason: " + event.getReason() + ")");
    }

    @EventHandler
    public void onFeatureResumed(FeatureResumedEvent event) {
        this.getLogger().info("Feature resumed: " + event.getFeatureName() + 
                " (reason: " + event.getReason() + ")");
    }

    @EventHandler
    public void onAnomalyDetected(AnomalyDetectedEvent event) {
        // The label is binary: a high-severity flag gives [HIGH] and anything else [MEDIUM],
        // whatever the score. The score itself prints with two decimals, so 0.876 shows as "0.88".
        // The § colour codes reach the logger as plain text.
        String severity = event.isHighSeverity() ? "§c[HIGH]" : "§e[MEDIUM]";
        this.getLogger().warning(severity + "§r Anomaly: " + event.getAnomalyType() + 
                " - " + event.getDescription() + 
                " (Severity: " + String.format("%.2f", event.getSeverity()) + ")");
    }
}
