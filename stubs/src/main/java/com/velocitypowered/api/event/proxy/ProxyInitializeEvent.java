package com.velocitypowered.api.event.proxy;

/** Stand-in for Velocity's ProxyInitializeEvent, fired once the proxy has loaded its plug-ins. */
public final class ProxyInitializeEvent {
}
