package uz.finex.bans.core;

import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * A command sender the shared code can reach - a player or the console.
 */
public interface Sender {

    UUID uuid();

    String name();

    boolean hasPermission(String permission);

    /** Sends an Adventure component. */
    void send(Component message);

    /** Locale reported by the sender. */
    String locale();

    /**
     * A null uuid marks the console, so players must always report one.
     */
    default boolean isPlayer() {
        return uuid() != null;
    }
}
