package org.bukkit;

/** Stand-in for Bukkit's Material: the item types the project uses. */
public enum Material {
    COMPASS
}
