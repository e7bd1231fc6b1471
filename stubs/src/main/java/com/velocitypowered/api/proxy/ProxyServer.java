// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {

    EventManager getEventManager();

    CommandManager getCommandManager();

    Scheduler getScheduler();

    Collection<Player> getAllPlayers();

    Optional<Player> getPlayer(UUID uuid);

    /** Case-insensitive. */
    Optional<Player> getPlayer(String username);

    ConsoleCommandSource getConsoleCommandSource();

    PluginManager getPluginManager();

    ProxyConfig getConfiguration();
}
