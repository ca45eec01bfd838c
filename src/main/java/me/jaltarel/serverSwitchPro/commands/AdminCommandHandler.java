/*
 * Handles the admin command with Bukkit's CommandExecutor and TabCompleter interfaces, and gives
 * tab completion for it. onCommand checks the admin permission, lower-cases the first argument and
 * passes it to a private handler. Each handler asks the FeatureManager for its module by key and
 * casts it to the concrete type. It reports "not enabled" when that lookup gives null, and
 * otherwise formats the module's data into chat lines. The plugin, the feature manager and a
 * message prefix are fixed at construction and shared by every handler. Only toggle, cleardata,
 * capacity register, broadcasts, maintenance and profile change state; the other subcommands only
 * read and print.
 */
package me.jaltarel.serverSwitchPro.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.AnomalyDetectionModule;
import me.jaltarel.serverSwitchPro.features.AuditLogModule;
import me.jaltarel.serverSwitchPro.features.BroadcastModule;
import me.jaltarel.serverSwitchPro.features.CapacityManagementModule;
import me.jaltarel.serverSwitchPro.features.FeatureManager;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.features.RateLimiterModule;
import me.jaltarel.serverSwitchPro.features.StatisticsModule;
import me.jaltarel.serverSwitchPro.features.v21.AuditReplayModule;
import me.jaltarel.serverSwitchPro.features.v21.ConfigProfilesModule;
import me.jaltarel.serverSwitchPro.features.v21.HeatmapModule;
import me.jaltarel.serverSwitchPro.features.v21.MaintenanceModeModule;
import me.jaltarel.serverSwitchPro.features.v21.PopularityRankingModule;
import me.jaltarel.serverSwitchPro.utils.DatabaseHelper;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Enhanced Admin Commands
 * Supports audit viewing, statistics, feature toggling, and more
 */
public class AdminCommandHandler implements CommandExecutor, TabCompleter {

    /**
     * Gives access to the live configuration (getConfig, reloadConfig, saveConfig), the plugin
     * version and the premium flag.
     */
    private final Main plugin;
    /**
     * Source of every module lookup, feature name list and toggle state used below.
     */
    private final FeatureManager featureManager;
    /**
     * Read once here, so a later /ssp reload does not change the prefix this handler uses.
     */
    private final String prefix;

    public AdminCommandHandler(Main plugin, FeatureManager featureManager) {
        this.plugin = plugin;
        this.featureManager = featureManager;
        // The fallback is used when messages.prefix is missing from the config; the § codes are
        // Minecraft colour codes.
        this.prefix = plugin.getConfig().getString("messages.prefix", "§8[§bServerSwitch§8] ");
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text; every error is
     * reported by a message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any argument handling, so senders without permission
        // never reach a handler or the help text.
        if (!sender.hasPermission("serverswitchpro.admin")) {
            sender.sendMessage(prefix + "§cYou don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands match in any case, e.g. "/ssp RELOAD" reaches the reload case; the argument
        // checks in each case guard the handlers' use of args[1] and later.
        switch (args[0].toLowerCase()) {
            case "reload":
                handleReload(sender);
                break;
            case "features":
                handleFeatures(sender);
                break;
            case "toggle":
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cUsage: /ssp toggle <feature>");
                    break;
                }
                handleToggle(sender, args[1]);
                break;
            case "status":
                handleStatus(sender);
                break;
            case "audit":
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cUsage: /ssp audit <player> [limit]");
                    break;
                }
                handleAudit(sender, args);
                break;
            case "stats":
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cUsage: /ssp stats <server|all>");
                    break;
                }
                handleStats(sender, args[1]);
                break;
            case "anomalies":
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cUsage: /ssp anomalies <player|top> [count]");
                    break;
                }
                handleAnomalies(sender, args);
                break;
            case "ratelimit":
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cUsage: /ssp ratelimit <player>");
                    break;
                }
                handleRateLimit(sender, args[1]);
                break;
            case "capacity":
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cUsage: /ssp capacity <server|all|register> [args]");
                    break;
                }
                // "register" needs two more arguments, so "/ssp capacity register lobby 50" calls
                // handleCapacityRegister("lobby", "50"); any other second argument is treated as a
                // server name or "all".
                if (args[1].equalsIgnoreCase("register")) {
                    if (args.length < 4) {
                        sender.sendMessage(prefix + "§cUsage: /ssp capacity register <server> <max-players>");
                        break;
                    }
                    handleCapacityRegister(sender, args[2], args[3]);
                } else {
                    handleCapacity(sender, args[1]);
                }
                break;
            case "broadcasts":
                // With no further argument the broadcasts subcommand lists them; any extra
                // argument goes to the enable/disable handler.
                if (args.length < 2) {
                    handleBroadcastsList(sender);
                    break;
                }
                handleBroadcasts(sender, args);
                break;
            case "dbinfo":
                handleDatabaseInfo(sender);
                break;
            case "cleardata":
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cUsage: /ssp cleardata <feature>");
                    break;
                }
                handleClearData(sender, args[1]);
                break;
            // The last five subcommands check their own argument counts inside their handlers.
            case "maintenance":
                handleMaintenance(sender, args);
                break;
            case "profile":
                handleProfile(sender, args);
                break;
            case "replay":
                handleReplay(sender, args);
                break;
            case "heatmap":
                handleHeatmap(sender);
                break;
            case "popular":
                handlePopular(sender, args);
                break;
            default:
                sender.sendMessage(prefix + "§cUnknown command. Type /ssp for help.");
                break;
        }

        return true;
    }

    /**
     * Static text only; it does not reflect which features are loaded.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§8§m------- ServerSwitch Pro Admin Commands -------");
        sender.sendMessage("§7Core:");
        sender.sendMessage("§7  /ssp reload §8- §fReload configuration");
        sender.sendMessage("§7  /ssp features §8- §fList all features");
        sender.sendMessage("§7  /ssp toggle <feature> §8- §fToggle a feature");
        sender.sendMessage("§7  /ssp status §8- §fShow system status");
        sender.sendMessage("§7Data Viewing:");
        sender.sendMessage("§7  /ssp audit <player> [limit] §8- §fView audit logs");
        sender.sendMessage("§7  /ssp stats <server|all> §8- §fView statistics");
        sender.sendMessage("§7  /ssp anomalies <player|top> [count] §8- §fView anomalies");
        sender.sendMessage("§7  /ssp ratelimit <player> §8- §fView rate limit info");
        sender.sendMessage("§7  /ssp capacity <server|all> §8- §fView capacity");
        sender.sendMessage("§7  /ssp broadcasts §8- §fList broadcasts");
        sender.sendMessage("§7Admin:");
        sender.sendMessage("§7  /ssp dbinfo §8- §fDatabase info");
        sender.sendMessage("§7  /ssp cleardata <feature> §8- §fClear feature data");
        sender.sendMessage("§7  /ssp maintenance <on|off> <server> §8- §fMaintenance mode");
        sender.sendMessage("§7  /ssp profile <load|save> <name> §8- §fConfig profiles");
        sender.sendMessage("§7  /ssp replay <player> [limit] §8- §fAudit replay timeline");
        sender.sendMessage("§7  /ssp heatmap §8- §fSwitch heatmap");
        sender.sendMessage("§7  /ssp popular [limit] §8- §fTop servers");
        sender.sendMessage("§8§m------------------------------------------------");
    }

    private void handleReload(CommandSender sender) {
        // The config file is re-read before the features reload, so anything they read from the
        // plugin configuration during their reload sees the new values.
        plugin.reloadConfig();
        featureManager.reloadAllFeatures();
        sender.sendMessage(prefix + "§aConfiguration and features reloaded successfully.");
    }

    private void handleFeatures(CommandSender sender) {
        sender.sendMessage(prefix + "§7Active Features:");
        // Enabled features print in green (§a) and disabled ones in red (§c), in the iteration
        // order of the map returned.
        Map<String, Boolean> status = featureManager.getFeatureStatus();
        for (Map.Entry<String, Boolean> entry : status.entrySet()) {
            String color = entry.getValue() ? "§a" : "§c";
            sender.sendMessage(String.format(" §8- %s%s", color, entry.getKey()));
        }
    }

    private void handleToggle(CommandSender sender, String featureName) {
        // Unknown names are rejected before any state changes, so the config is never written for
        // them.
        if (!featureManager.isValidFeature(featureName)) {
            sender.sendMessage(prefix + "§cInvalid feature name: " + featureName);
            return;
        }

        // The in-memory state changes first; the config write and saveConfig after it make the new
        // state survive a later reload.
        boolean newState = featureManager.toggleFeature(featureName);
        String stateStr = newState ? "§aenabled" : "§cdisabled";
        sender.sendMessage(prefix + "§7Feature §e" + featureName + " §7has been " + stateStr + "§7.");

        // Save to config
        plugin.getConfig().set("features." + featureName + ".enabled", newState);
        plugin.saveConfig();
    }

    private void handleStatus(CommandSender sender) {
        sender.sendMessage(prefix + "§7System Status:");
        sender.sendMessage(" §7Version: §b" + plugin.getDescription().getVersion());
        // Shown as active count over all known feature names, e.g. "3/15".
        sender.sendMessage(" §7Active Features: §b" + featureManager.getActiveFeatureCount() +
                "/" + featureManager.getFeatureNames().size());
        sender.sendMessage(" §7Premium: §b" + (plugin.isPremium() ? "Yes" : "No"));
    }

    private void handleAudit(CommandSender sender, String[] args) {
        // The cast assumes that the "audit-logs" key maps to an AuditLogModule.
        AuditLogModule audit = (AuditLogModule) featureManager.getFeature("audit-logs");
        if (audit == null) {
            sender.sendMessage(prefix + "§cAudit Log Module not enabled.");
            return;
        }

        String playerName = args[1];
        // A non-numeric limit is ignored and leaves the default, e.g. "/ssp audit Steve abc" asks
        // for 10 entries.
        int limit = 10;
        if (args.length > 2) {
            try {
                limit = Integer.parseInt(args[2]);
            } catch (NumberFormatException ignored) {
            }
        }

        List<Map<String, Object>> logs = audit.getPlayerLogs(playerName, limit);
        if (logs.isEmpty()) {
            sender.sendMessage(prefix + "§7No audit logs found for §b" + playerName);
            return;
        }

        // The header shows the smaller of the requested limit and the rows returned, e.g. limit 10
        // with 3 rows prints "Last 3".
        sender.sendMessage(prefix + "§7Audit Logs for §b" + playerName + "§7 (Last " + Math.min(limit, logs.size()) + "):");
        for (Map<String, Object> log : logs) {
            String action = (String) log.get("action_type");
            String details = (String) log.get("details");
            // A null details value prints as an empty string; the timestamp is printed as whatever
            // object the row holds.
            sender.sendMessage("  §7[" + log.get("timestamp") + "] §b" + action + "§7 - §f" +
                    (details != null ? details : ""));
        }
    }

    private void handleStats(CommandSender sender, String serverArg) {
        StatisticsModule stats = (StatisticsModule) featureManager.getFeature("statistics");
        if (stats == null) {
            sender.sendMessage(prefix + "§cStatistics Module not enabled.");
            return;
        }

        // "all" matches in any case; any other argument is used as a server name.
        if (serverArg.equalsIgnoreCase("all")) {
            List<StatisticsModule.ServerStats> allStats = stats.getAllServerStats();
            sender.sendMessage(prefix + "§7Server Statistics (Today):");
            // The header is sent before this check, so an empty result still shows the header
            // followed by the no-data line.
            if (allStats == null || allStats.isEmpty()) {
                sender.sendMessage("  §cNo statistics data available yet.");
                return;
            }
            for (StatisticsModule.ServerStats stat : allStats) {
                sender.sendMessage("  §b" + stat.serverName + "§7: §fSwitches=§b" + stat.totalSwitches +
                        " §7UniquePlayers=§b" + stat.uniquePlayers);
            }
        } else {
            StatisticsModule.ServerStats stat = stats.getServerStats(serverArg);
            if (stat == null) {
                sender.sendMessage(prefix + "§cNo statistics for §b" + serverArg + "§c.");
                return;
            }
            sender.sendMessage(prefix + "§7Statistics for §b" + serverArg + "§7:");
            sender.sendMessage("  §7Total Switches: §b" + stat.totalSwitches);
            sender.sendMessage("  §7Unique Players: §b" + stat.uniquePlayers);
            // The average is printed as stored, with "ms" appended.
            sender.sendMessage("  §7Avg Switch Time: §b" + stat.averageSwitchTime + "ms");
        }
    }

    private void handleAnomalies(CommandSender sender, String[] args) {
        AnomalyDetectionModule anomaly = (AnomalyDetectionModule) featureManager.getFeature("anomaly-detection");
        if (anomaly == null) {
            sender.sendMessage(prefix + "§cAnomaly Detection Module not enabled.");
            return;
        }

        // "top" is a keyword here, so the argument can't look up a player with that exact name.
        if (args[1].equalsIgnoreCase("top")) {
            int count = 10;
            if (args.length > 2) {
                try {
                    count = Integer.parseInt(args[2]);
                } catch (NumberFormatException ignored) {
                }
            }
            List<Map<String, Object>> topAnomalies = anomaly.getTopAnomalies(count);
            if (topAnomalies == null || topAnomalies.isEmpty()) {
                sender.sendMessage(prefix + "§cNo anomalies detected today.");
                return;
            }
            // The header repeats the requested count even when fewer rows come back.
            sender.sendMessage(prefix + "§7Top " + count + " Anomalies (Today):");
            for (Map<String, Object> entry : topAnomalies) {
                String playerName = (String) entry.get("player_name");
                // The score is read through Number, so any numeric column type is accepted and
                // truncated to int.
                int score = ((Number) entry.get("anomaly_score")).intValue();
                // Score over 70 is red, over 40 yellow, otherwise gold; e.g. 55 prints in yellow,
                // and exactly 70 also falls to yellow.
                String color = score > 70 ? "§c" : (score > 40 ? "§e" : "§6");
                sender.sendMessage("  §b" + playerName + "§7: " + color + score + "/100");
            }
        } else {
            String playerName = args[1];
            int score = anomaly.getAnomalyScore(playerName);
            sender.sendMessage(prefix + "§7Anomaly Score for §b" + playerName + "§7: §f" + score + "/100");
            // The same thresholds as the top list: 71 and above is high, 41 to 70 medium, 40 and
            // below low. These lines are only text; nothing is blocked here.
            if (score > 70) {
                sender.sendMessage("  §c⚠ HIGH RISK - Blocked!");
            } else if (score > 40) {
                sender.sendMessage("  §e⚠ MEDIUM RISK - Monitor!");
            } else {
                sender.sendMessage("  §aLow Risk");
            }
        }
    }

    private void handleRateLimit(CommandSender sender, String playerName) {
        RateLimiterModule rateLimiter = (RateLimiterModule) featureManager.getFeature("rate-limiting");
        if (rateLimiter == null) {
            sender.sendMessage(prefix + "§cRate Limiter Module not enabled.");
            return;
        }

        sender.sendMessage(prefix + "§7Rate Limit Info for §b" + playerName + "§7:");
        sender.sendMessage("  §7Can Switch: §b" + (rateLimiter.canSwitch(playerName) ? "Yes" : "No"));
        sender.sendMessage("  §7Cooldown Remaining: §b" + rateLimiter.getRemainingCooldown(playerName) + "s");
        // Switches used are derived as the maximum minus the remaining count, e.g. max 5 with 2
        // remaining prints "3/5".
        sender.sendMessage("  §7Switches This Minute: §b" + (rateLimiter.getMaxSwitchesPerMinute() - rateLimiter.getRemainingSwitch(playerName)) +
                "/" + rateLimiter.getMaxSwitchesPerMinute());
    }

    private void handleCapacity(CommandSender sender, String serverArg) {
        CapacityManagementModule capacity = (CapacityManagementModule) featureManager.getFeature("capacity-management");
        if (capacity == null) {
            sender.sendMessage(prefix + "§cCapacity Management Module not enabled.");
            return;
        }

        if (serverArg.equalsIgnoreCase("all")) {
            List<CapacityManagementModule.ServerCapacity> allCapacities = capacity.getAllCapacities();
            // A null list is treated the same as an empty one and points the admin to the register
            // subcommand.
            if (allCapacities == null || allCapacities.isEmpty()) {
                sender.sendMessage(prefix + "§cNo servers registered. Use '/ssp capacity register <server> <max-players>'");
                return;
            }
            sender.sendMessage(prefix + "§7Server Capacities:");
            for (CapacityManagementModule.ServerCapacity cap : allCapacities) {
                // Null entries are skipped so that one missing record does not stop the listing.
                if (cap == null) continue;
                double load = cap.getLoadPercentage();
                // Load above 90 is red, above 70 yellow, otherwise green; e.g. 85.0 prints in
                // yellow as "85.0%".
                String color = load > 90 ? "§c" : (load > 70 ? "§e" : "§a");
                sender.sendMessage("  §b" + cap.serverName + "§7: " + color + String.format("%.1f", load) + "%§7 (" +
                        cap.currentPlayers + "/" + cap.maxPlayers + ")");
            }
        } else if (serverArg.equalsIgnoreCase("register")) {
            sender.sendMessage(prefix + "§cUsage: /ssp capacity register <server> <max-players>");
        } else {
            // Any argument other than "all" or "register" is taken as a server name.
            CapacityManagementModule.ServerCapacity cap = capacity.getServerCapacity(serverArg);
            if (cap == null) {
                sender.sendMessage(prefix + "§cServer §b" + serverArg + "§c not registered.");
                return;
            }
            double load = cap.getLoadPercentage();
            String color = load > 90 ? "§c" : (load > 70 ? "§e" : "§a");
            sender.sendMessage(prefix + "§7Capacity for §b" + serverArg + "§7:");
            sender.sendMessage("  §7Load: " + color + String.format("%.1f", load) + "%");
            sender.sendMessage("  §7Players: §b" + cap.currentPlayers + "§7 / §b" + cap.maxPlayers);
        }
    }

    private void handleCapacityRegister(CommandSender sender, String serverName, String maxPlayersStr) {
        CapacityManagementModule capacity = (CapacityManagementModule) featureManager.getFeature("capacity-management");
        if (capacity == null) {
            sender.sendMessage(prefix + "§cCapacity Management Module not enabled.");
            return;
        }
        try {
            // A non-numeric maximum is reported and registerServer is not called; any integer that
            // parses, including zero or a negative one, is passed on.
            int maxPlayers = Integer.parseInt(maxPlayersStr);
            capacity.registerServer(serverName, maxPlayers);
            sender.sendMessage(prefix + "§aServer §b" + serverName + "§a registered with §b" + maxPlayers + "§a max players.");
        } catch (NumberFormatException e) {
            sender.sendMessage(prefix + "§cInvalid number: " + maxPlayersStr);
        }
    }

    /**
     * Each broadcast line shows its active state as a green tick or a red cross, then its id and
     * message.
     */
    private void handleBroadcastsList(CommandSender sender) {
        BroadcastModule broadcasts = (BroadcastModule) featureManager.getFeature("broadcasts");
        if (broadcasts == null) {
            sender.sendMessage(prefix + "§cBroadcast Module not enabled.");
            return;
        }
        List<BroadcastModule.BroadcastInfo> allBroadcasts = broadcasts.getAllBroadcasts();
        sender.sendMessage(prefix + "§7Broadcasts (" + allBroadcasts.size() + "):");
        for (BroadcastModule.BroadcastInfo bc : allBroadcasts) {
            String status = bc.active ? "§a✓" : "§c✗";
            sender.sendMessage("  " + status + " §b" + bc.id + "§7: " + bc.message);
        }
    }

    private void handleBroadcasts(CommandSender sender, String[] args) {
        BroadcastModule broadcasts = (BroadcastModule) featureManager.getFeature("broadcasts");
        if (broadcasts == null) {
            sender.sendMessage(prefix + "§cBroadcast Module not enabled.");
            return;
        }

        // Both actions need an id in args[2]; "/ssp broadcasts enable" without one falls through
        // to the usage line.
        if (args[1].equalsIgnoreCase("enable") && args.length > 2) {
            broadcasts.setBroadcastActive(args[2], true);
            // The confirmation is sent after the call without checking anything it returns, so it
            // prints for any id given.
            sender.sendMessage(prefix + "§aEnabled broadcast: §b" + args[2]);
        } else if (args[1].equalsIgnoreCase("disable") && args.length > 2) {
            broadcasts.setBroadcastActive(args[2], false);
            sender.sendMessage(prefix + "§cDisabled broadcast: §b" + args[2]);
        } else {
            sender.sendMessage(prefix + "§cUsage: /ssp broadcasts [enable|disable] <id>");
        }
    }

    /**
     * Reads the values straight from the config file each time, so it shows the configured
     * settings rather than checking a live connection.
     */
    private void handleDatabaseInfo(CommandSender sender) {
        sender.sendMessage(prefix + "§7Database Information:");
        sender.sendMessage("  §7Host: §b" + plugin.getConfig().getString("database.ip"));
        sender.sendMessage("  §7Port: §b" + plugin.getConfig().getInt("database.port"));
        sender.sendMessage("  §7Database: §b" + plugin.getConfig().getString("database.database"));
        sender.sendMessage("  §7User: §b" + plugin.getConfig().getString("database.username"));
    }

    /**
     * Table suffix, after the configured base name, of each feature that stores data.
     */
    private static final Map<String, String> FEATURE_TABLES = Map.ofEntries(
            Map.entry("rate-limiting", "ratelimit"), Map.entry("anomaly-detection", "anomalies"),
            Map.entry("statistics", "stats"), Map.entry("audit-logs", "audit"), Map.entry("cooldown", "cooldown"),
            Map.entry("capacity-management", "capacity"), Map.entry("priority-queue", "queue"),
            Map.entry("broadcasts", "broadcasts"), Map.entry("player-affinity", "affinity"),
            Map.entry("session-fingerprint", "sessions"), Map.entry("ip-reputation", "ip_rep"),
            Map.entry("reconnect-memory", "reconnect"), Map.entry("heatmap", "heatmap"),
            Map.entry("churn-detection", "churn"), Map.entry("popularity-ranking", "popularity"));

    /**
     * A loaded module is disabled first (saving its state), so it starts again from the emptied table.
     */
    private void handleClearData(CommandSender sender, String featureName) {
        // Only keys listed in FEATURE_TABLES can be cleared; other feature names offered by tab
        // completion get the "stores no data" reply.
        String suffix = FEATURE_TABLES.get(featureName);
        if (suffix == null) {
            sender.sendMessage(prefix + "§cFeature §b" + featureName + "§c stores no data.");
            return;
        }
        sender.sendMessage(prefix + "§cClearing data for §b" + featureName + "§c... This cannot be undone!");
        FeatureModule module = featureManager.getFeature(featureName);
        if (module != null) {
            module.disable();
        }
        // The table name is the configured base name plus an underscore and the suffix, e.g. the
        // default "server_switches" with "audit" gives server_switches_audit.
        String table = plugin.getConfig().getString("database.tablename", "server_switches") + "_" + suffix;
        // A negative result from executeUpdate is reported as failure; zero deleted rows still
        // counts as success.
        int deleted = new DatabaseHelper(plugin).executeUpdate("DELETE FROM `" + table + "`");
        // The module is re-initialized only if it was loaded and disabled above, and this happens
        // whether or not the delete succeeded.
        if (module != null) {
            module.initialize();
        }
        sender.sendMessage(prefix + (deleted < 0 ? "§cNo data could be cleared for §b" + featureName + "§c."
                : "§cData cleared successfully."));
    }

    /**
     * Any first argument other than "on" (in any case) turns maintenance off, e.g. "/ssp
     * maintenance stop lobby" disables it for lobby.
     */
    private void handleMaintenance(CommandSender sender, String[] args) { MaintenanceModeModule module=(MaintenanceModeModule)featureManager.getFeature("maintenance-mode"); if(module==null){sender.sendMessage(prefix+"§cMaintenance mode is not enabled.");return;} if(args.length<3){sender.sendMessage(prefix+"§cUsage: /ssp maintenance <on|off> <server>");return;} boolean on=args[1].equalsIgnoreCase("on"); module.setMaintenance(args[2], on); sender.sendMessage(prefix+"§aMaintenance "+(on?"enabled":"disabled")+" for §e"+args[2]); }
    /**
     * Any action other than "load" saves, so "/ssp profile foo night" saves a profile named night;
     * the boolean from the module picks the reply.
     */
    private void handleProfile(CommandSender sender, String[] args) { ConfigProfilesModule profiles=(ConfigProfilesModule)featureManager.getFeature("config-profiles"); if(profiles==null){sender.sendMessage(prefix+"§cConfig profiles are not enabled.");return;} if(args.length<3){sender.sendMessage(prefix+"§cUsage: /ssp profile <load|save> <name>");return;} boolean ok=args[1].equalsIgnoreCase("load") ? profiles.loadProfile(args[2]) : profiles.saveProfile(args[2]); sender.sendMessage(prefix+(ok?"§aProfile operation successful.":"§cProfile operation failed.")); }
    /**
     * A non-numeric limit keeps the default of 10. Each timeline line is printed with no header,
     * so an empty replay sends nothing after the checks.
     */
    private void handleReplay(CommandSender sender, String[] args) { AuditReplayModule replay=(AuditReplayModule)featureManager.getFeature("audit-replay"); if(replay==null){sender.sendMessage(prefix+"§cAudit replay is not enabled.");return;} if(args.length<2){sender.sendMessage(prefix+"§cUsage: /ssp replay <player> [limit]");return;} int limit=10; if(args.length>2){try{limit=Integer.parseInt(args[2]);}catch(NumberFormatException ignored){}} for(String line:replay.replayPlayer(args[1],limit)) sender.sendMessage(" §7"+line); }
    /**
     * Prints one "slot => count" line for each map entry in the map's own order, with no header,
     * so an empty heatmap prints nothing.
     */
    private void handleHeatmap(CommandSender sender) { HeatmapModule heatmap=(HeatmapModule)featureManager.getFeature("heatmap"); if(heatmap==null){sender.sendMessage(prefix+"§cHeatmap is not enabled.");return;} heatmap.getHeatmap().forEach((slot,count)->sender.sendMessage(" §7"+slot+" => §b"+count)); }
    /**
     * The limit comes from args[1] because this subcommand has no subject argument, e.g. "/ssp
     * popular 5" asks for five rows; each row is read by its server_name and switch_count keys.
     */
    private void handlePopular(CommandSender sender, String[] args) { PopularityRankingModule ranking=(PopularityRankingModule)featureManager.getFeature("popularity-ranking"); if(ranking==null){sender.sendMessage(prefix+"§cPopularity ranking is not enabled.");return;} int limit=10; if(args.length>1){try{limit=Integer.parseInt(args[1]);}catch(NumberFormatException ignored){}} for(Map<String,Object> row:ranking.getTop(limit)) sender.sendMessage(" §7"+row.get("server_name")+": §b"+row.get("switch_count")); }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Uses the same permission as onCommand, so senders without it get no suggestions at all.
        if (!sender.hasPermission("serverswitchpro.admin")) {
            return Collections.emptyList();
        }

        List<String> completions = new ArrayList<>();
        // Suggestions are returned in full whatever the sender has already typed of the word;
        // three or more arguments get an empty list.
        if (args.length == 1) {
            completions.addAll(Arrays.asList("reload", "features", "toggle", "status", "audit", "stats", "anomalies", "ratelimit",
                    "capacity", "broadcasts", "dbinfo", "cleardata", "maintenance", "profile", "replay", "heatmap", "popular"));
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("toggle")) {
                // The toggle and cleardata subcommands both offer every known feature name.
                completions.addAll(featureManager.getFeatureNames());
            } else if (args[0].equalsIgnoreCase("stats")) {
                completions.addAll(Arrays.asList("all"));
            } else if (args[0].equalsIgnoreCase("anomalies")) {
                completions.addAll(Arrays.asList("top"));
            } else if (args[0].equalsIgnoreCase("capacity")) {
                completions.addAll(Arrays.asList("all"));
            } else if (args[0].equalsIgnoreCase("broadcasts")) {
                completions.addAll(Arrays.asList("enable", "disable"));
            } else if (args[0].equalsIgnoreCase("cleardata")) {
                completions.addAll(featureManager.getFeatureNames());
            }
        }

        return completions;
    }
}
