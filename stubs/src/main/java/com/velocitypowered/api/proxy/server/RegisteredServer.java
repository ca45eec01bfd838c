package com.velocitypowered.api.proxy.server;

/** Stand-in for Velocity's RegisteredServer: a server the proxy knows. */
public interface RegisteredServer {
    ServerInfo getServerInfo();
}
