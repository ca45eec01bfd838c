package com.velocitypowered.api.event.proxy;

/** Stand-in for Velocity's ProxyShutdownEvent, fired when the proxy stops. */
public final class ProxyShutdownEvent {
}
