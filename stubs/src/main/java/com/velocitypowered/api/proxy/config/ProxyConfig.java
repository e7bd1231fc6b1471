// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {

    boolean isOnlineMode();
}
