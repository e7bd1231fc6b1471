package uz.finex.bans.core;

import net.kyori.adventure.text.Component;

/** Player that is currently on the server - can be kicked. */
public interface OnlinePlayer extends Sender {
    String ip();

    /**
     * Disconnects the player, showing reason as the kick message.
     */
    void kick(Component reason);
}
