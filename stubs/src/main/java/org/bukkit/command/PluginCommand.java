package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's PluginCommand: a command from a plug-in's plugin.yml, run by its executor. */
public class PluginCommand extends Command {
    private final Plugin plugin;
    private final List<String> aliases = new ArrayList<>();
    private final String usage;
    private final String permission;
    private final String permissionMessage;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** From the command's plugin.yml properties: aliases (a list or one name), usage, permission, permission-message. */
    public PluginCommand(String name, Map<String, Object> properties, Plugin plugin) {
        super(name.toLowerCase());
        this.plugin = plugin;
        Map<String, Object> props = properties == null ? Map.of() : properties;
        Object aliasValue = props.get("aliases");
        if (aliasValue instanceof List<?> list) {
            list.forEach(alias -> aliases.add(String.valueOf(alias)));
        } else if (aliasValue != null) {
            aliases.add(String.valueOf(aliasValue));
        }
        this.usage = props.get("usage") == null ? "" : String.valueOf(props.get("usage"));
        this.permission = (String) props.get("permission");
        this.permissionMessage = (String) props.get("permission-message");
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Refuses a sender without the command's permission; shows the usage when the executor returns false. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            // Bukkit throws CommandException here; this stub throws IllegalStateException with the
            // same text.
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                    + plugin.getDescription().getFullName() + " - plugin is disabled.");
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                    : ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        // Bukkit runs the owning plug-in's onCommand when no executor is set and wraps an
        // executor's exception in CommandException; here a missing executor means the usage is
        // shown.
        if (executor != null && executor.onCommand(sender, this, label, args)) {
            return true;
        }
        if (!usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return false;
    }

    /** The tab completer's suggestions; without one (or when it gives null), the online players' names that fit. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit also tries the executor as a TabCompleter, and sorts its fallback names.
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (result == null) {
            result = new ArrayList<>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(last)) {
                    result.add(player.getName());
                }
            }
        }
        return result;
    }
}
