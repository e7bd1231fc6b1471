// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {

    void cancel();
}
