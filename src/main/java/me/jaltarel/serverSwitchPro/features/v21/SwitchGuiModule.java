/*
 * Builds a chest menu with one compass per key under "server-groups" and, as a registered
 * listener, turns a click in that menu into a "server <key>" command for the player. openGui
 * writes the key into the first lore line after the "§f" code, and onClick reads it back from
 * there, so both methods depend on the same lore format. The menu is recognised only by its title,
 * so any view with that title is handled the same way. initialize registers the listener and
 * disable unregisters it.
 */
package me.jaltarel.serverSwitchPro.features.v21;

import java.util.ArrayList;
import java.util.List;

import me.jaltarel.serverSwitchPro.Main;
import me.jaltarel.serverSwitchPro.features.FeatureModule;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Switch GUI
 */
public class SwitchGuiModule implements FeatureModule, Listener {

    private final Main plugin;
    /**
     * This title is used both to create the inventory and to recognise clicks in it.
     */
    private static final String GUI_TITLE = "\u00a78Server Switch";

    public SwitchGuiModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("Switch GUI initialized");
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    @Override
    public String getName() {
        return "Switch GUI";
    }

    public void openGui(Player player) {
        ConfigurationSection servers = plugin.getConfig().getConfigurationSection("server-groups");
        // 27 slots (three rows) are used when the server-groups section is missing.
        int size = 27;
        if (servers != null) {
            // Rounds the key count up to a multiple of 9 and keeps it between 9 and 54. For
            // example, 10 keys give (10+8)/9 = 2 rows, so 18 slots; 0 keys give 0, raised to 9; 60
            // keys give 63, capped at 54.
            size = Math.min(54, Math.max(9, ((servers.getKeys(false).size() + 8) / 9) * 9));
        }
        // The inventory has no holder, which leaves the title as its only marker.
        Inventory inv = Bukkit.createInventory(null, size, GUI_TITLE);
        if (servers != null) {
            int slot = 0;
            // Items fill slots from 0 in config key order; groups past the last slot are left out.
            for (String key : servers.getKeys(false)) {
                if (slot >= size) {
                    break;
                }
                ItemStack item = new ItemStack(Material.COMPASS);
                ItemMeta meta = item.getItemMeta();
                // If getItemMeta returns null, the compass is placed without a name or lore.
                if (meta != null) {
                    meta.setDisplayName("\u00a7b" + servers.getString(key + ".display-name", key));
                    List<String> lore = new ArrayList<>();
                    lore.add("\u00a77Click to switch to \u00a7f" + key);
                    // The priority is only displayed and does not affect slot order.
                    lore.add("\u00a77Priority: \u00a7e" + servers.getInt(key + ".priority", 0));
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }
                inv.setItem(slot++, item);
            }
        }
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        // Any click in a view with this title is cancelled, including clicks in the player's own
        // inventory section.
        if (!GUI_TITLE.equals(event.getView().getTitle())) {
            return;
        }
        // The click is cancelled before the item checks, so nothing can be moved even on an empty
        // slot.
        event.setCancelled(true);
        ItemStack current = event.getCurrentItem();
        // Empty slots and items without a display name are ignored.
        if (current == null || !current.hasItemMeta() || current.getItemMeta().getDisplayName() == null) {
            return;
        }
        // The target is the config key that ends the first lore line, so a custom display-name
        // changes only what the menu shows.
        String line = current.getItemMeta().getLore().get(0);
        // The key starts two characters after the first "§f". For example, "§7Click to switch to
        // §fhub" yields "hub".
        String name = line.substring(line.indexOf("\u00a7f") + 2);
        Player player = (Player) event.getWhoClicked();
        player.closeInventory();
        // performCommand runs the command as the player, with the same permission checks as if
        // they had typed it.
        player.performCommand("server " + name);
        // %server% is replaced with that same key.
        player.sendMessage(plugin.getConfig().getString("messages.redirected", "\u00a7bSwitch requested.").replace("%server%", name));
    }
}
