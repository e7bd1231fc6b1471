// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    /** The primary alias first, then the others. */
    Collection<String> getAliases();

    Object getPlugin();

    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
