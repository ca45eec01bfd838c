package org.bukkit;

import java.util.regex.Pattern;

/** Stand-in for Bukkit's ChatColor: the colour codes the project uses, and stripping codes from text. */
public enum ChatColor {
    GREEN('a'), RED('c'), YELLOW('e'), WHITE('f');

    private static final Pattern CODE = Pattern.compile("(?i)\u00a7[0-9A-FK-ORX]");
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String stripColor(String input) {
        return input == null ? null : CODE.matcher(input).replaceAll("");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
