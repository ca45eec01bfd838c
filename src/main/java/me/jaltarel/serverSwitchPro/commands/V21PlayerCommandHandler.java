/*
 * Routes the servergui and party player commands to feature modules looked up by key in the
 * FeatureManager, after refusing any sender that is not a player. Each branch first checks that
 * its feature is enabled, then fetches and casts the module and calls into it. The party branch
 * goes on to dispatch on its first argument to create, invite or list.
 */
package me.jaltarel.serverSwitchPro.commands;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureManager;
import me.jaltarel.serverSwitchPro.features.v21.PartySyncModule;
import me.jaltarel.serverSwitchPro.features.v21.SwitchGuiModule;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * V21PlayerCommandHandler - Handles v2.1 GUI and party commands.
 *
 * Supports:
 * - /servergui - Opens server selection GUI
 * - /party - Party management
 */
public class V21PlayerCommandHandler implements CommandExecutor {
    
    private final Main plugin;
    private final FeatureManager featureManager;
    
    public V21PlayerCommandHandler(Main plugin, FeatureManager featureManager) {
        this.plugin = plugin;
        this.featureManager = featureManager;
    }
    
    /**
     * Every recognised command returns true, even on refusal or bad usage, so Bukkit does not echo
     * the command's usage text; only a command name other than servergui or party returns false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Players only.");
            return true;
        }
        
        Player player = (Player) sender;
        String commandName = command.getName();
        
        if ("servergui".equalsIgnoreCase(commandName)) {
            if (!featureManager.isFeatureEnabled("switch-gui")) {
                player.sendMessage(ChatColor.RED + "Switch GUI is disabled.");
                return true;
            }
            // If the feature is enabled but no module is registered under the key, the lookup
            // gives null and the command does nothing, with no message.
            SwitchGuiModule gui = (SwitchGuiModule) featureManager.getFeature("switch-gui");
            if (gui != null) {
                gui.openGui(player);
            }
            return true;
        }
        
        if ("party".equalsIgnoreCase(commandName)) {
            if (!featureManager.isFeatureEnabled("party-sync")) {
                player.sendMessage(ChatColor.RED + "Party sync is disabled.");
                return true;
            }
            PartySyncModule party = (PartySyncModule) featureManager.getFeature("party-sync");
            if (party == null) return true;
            
            if (args.length == 0) {
                player.sendMessage(ChatColor.YELLOW + "/party <create|invite|list> [player]");
                return true;
            }
            
            // Lower-casing lets CREATE or Invite match; arrow cases do not fall through, so only
            // the matching subcommand runs.
            switch (args[0].toLowerCase()) {
            case "create" -> {
                party.createParty(player.getName());
                player.sendMessage(ChatColor.GREEN + "Party created.");
            }
            case "invite" -> {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /party invite <player>");
                    return true;
                }
                // The invite goes out in the name of the leader looked up for the sender, not in
                // the sender's own name.
                party.invite(party.getLeader(player.getName()), args[1]);
                player.sendMessage(ChatColor.GREEN + "Invited " + args[1] + ".");
            }
            case "list" -> player.sendMessage(ChatColor.YELLOW + "Party: " + ChatColor.WHITE
                    + String.join(", ", party.getPartyMembers(player.getName())));
            default -> player.sendMessage(ChatColor.RED + "Unknown subcommand.");
            }
            return true;
        }
        
        return false;
    }
}
