// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.plugin;

public interface PluginManager {

    boolean isLoaded(String id);
}
