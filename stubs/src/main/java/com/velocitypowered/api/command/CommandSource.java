// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
