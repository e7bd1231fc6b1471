// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.command;

/** Marker for every command kind. */
public interface Command {
}
