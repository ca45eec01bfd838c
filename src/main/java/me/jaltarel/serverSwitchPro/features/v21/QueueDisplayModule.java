/*
 * Tells a player their place in a PriorityQueueModule queue and keeps no state of its own.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;
import me.jaltarel.serverSwitchPro.features.PriorityQueueModule;

import org.bukkit.entity.Player;

public class QueueDisplayModule implements FeatureModule {
    private final Main plugin;

    public QueueDisplayModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        plugin.getLogger().info("Queue Display initialized");
    }

    @Override
    public void disable() { }

    @Override
    public String getName() { return "Queue Display"; }

    public void sendQueueStatus(final Player player, final PriorityQueueModule queue) {
        // A null queue sends nothing, and so does any position of zero or below.
        if (queue == null) return;
        final int position = queue.getPosition(player.getName());
        if (position > 0) {
            // The text comes from messages.queue-position, falling back to the built-in line; a
            // position of 2 renders as #2.
            player.sendMessage(plugin.getConfig().getString("messages.queue-position", "§eYou are §6#{position} §ein the switch queue.")
                    .replace("{position}", String.valueOf(position)));
        }
    }
}
