package com.velocitypowered.api.proxy;

import net.kyori.adventure.text.Component;

import java.util.Optional;

/** Stand-in for Velocity's Player: a connected player, the server it is on, and messages sent to it. */
public interface Player {
    String getUsername();

    Optional<ServerConnection> getCurrentServer();

    void sendMessage(Component message);
}
