package org.bukkit.plugin;

/** Stand-in for Bukkit's ServicePriority: which of several providers of a service wins. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
