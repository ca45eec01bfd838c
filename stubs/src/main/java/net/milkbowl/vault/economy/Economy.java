package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

/** Stand-in for Vault's Economy service: taking money from a player. */
public interface Economy {

    /** Takes the amount from the player's balance; false (and nothing taken) when the balance is short. */
    boolean withdrawPlayer(Player player, double amount);
}
