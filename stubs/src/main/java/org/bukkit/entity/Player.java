package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for Bukkit's Player: a named player connected from an address, with the permissions granted to
 * it; everything it is sent, shown or played is printed with its name.
 */
public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final InetSocketAddress address;
    private final Set<String> permissions;
    private final Location location = new Location(0, 64, 0);
    private InventoryView openView;

    /** The permissions set is the player's own; what is added to it later counts too. */
    public Player(Server server, String name, InetSocketAddress address, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.address = address;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Null while the player is logging in (not yet online), as on a real server. */
    public InetSocketAddress getAddress() {
        return server.getOnlinePlayers().contains(this) ? address : null;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[title to " + name + "] " + title + " / " + subtitle);
    }

    public Location getLocation() {
        return location;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[sound to " + name + "] " + sound);
    }

    /** Runs a command line (without its slash) as this player. */
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** Opens the inventory and prints its title and the names of its items by slot. */
    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(this, inventory);
        StringBuilder line = new StringBuilder("[" + name + " opened " + openView.getTitle() + "]");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                line.append(' ').append(slot).append('=')
                        .append(item.hasItemMeta() ? item.getItemMeta().getDisplayName() : item.getType());
            }
        }
        server.print(line.toString());
        return openView;
    }

    /** The inventory view the player has open, or null. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    public void closeInventory() {
        if (openView != null) {
            openView = null;
            server.print("[" + name + " closed the inventory]");
        }
    }
}
