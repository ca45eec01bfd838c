package org.bukkit.event;

/** Stand-in for Bukkit's Listener: a class holding event handler methods. */
public interface Listener {
}
