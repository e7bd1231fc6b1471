// Stand-in for Velocity's API (not the real Velocity): only the members FinExBans calls.
package com.velocitypowered.api.event;

/** Work a handler hands back; the proxy runs it and waits for it before the event completes. */
public final class EventTask {

    private final Runnable task;

    private EventTask(Runnable task) {
        this.task = task;
    }

    public static EventTask async(Runnable task) {
        return new EventTask(task);
    }

    /** Called by the proxy. */
    public void run() {
        // Runs on the caller's thread; Velocity runs an async task on its own executor instead.
        task.run();
    }
}
