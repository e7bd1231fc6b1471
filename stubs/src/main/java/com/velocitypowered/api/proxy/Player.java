// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {

    UUID getUniqueId();

    String getUsername();

    InetSocketAddress getRemoteAddress();

    /** Null when the client has not said. */
    Locale getEffectiveLocale();

    void disconnect(Component reason);
}
