package com.velocitypowered.api.proxy.server;

/** Stand-in for Velocity's ServerInfo: a registered server's name. */
public final class ServerInfo {
    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
