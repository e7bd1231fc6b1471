// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
