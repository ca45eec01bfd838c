package org.bukkit;

/** Stand-in for Bukkit's Sound: the sounds the project and its default config name. */
public enum Sound {
    ENTITY_ENDERMAN_TELEPORT
}
