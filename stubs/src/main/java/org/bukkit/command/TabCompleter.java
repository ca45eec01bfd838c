package org.bukkit.command;

import java.util.List;

/** Stand-in for Bukkit's TabCompleter: suggestions for a command's next argument. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
