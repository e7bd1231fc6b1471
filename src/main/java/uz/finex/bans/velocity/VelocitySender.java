/*
 * Wraps Velocity command sources as the core's Sender, and players as OnlinePlayer. Non-player
 * sources act as the console, reporting no UUID, the name Console and no locale. VelocityPlayer
 * overrides these from the player and adds address lookup and kicking. Each call to of builds a
 * new wrapper, so two wrappers of the same player are distinct objects.
 */
package uz.finex.bans.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Sender;

public class VelocitySender implements Sender {

    protected final CommandSource source;

    private VelocitySender(CommandSource source) {
        this.source = source;
    }

    /**
     * Picks the player subclass at runtime, so a Player passed as a plain CommandSource still
     * reports its UUID, name and locale.
     */
    public static Sender of(CommandSource source) {
        return source instanceof Player p ? new VelocityPlayer(p) : new VelocitySender(source);
    }

    /**
     * Overload for callers already holding a Player, giving them the OnlinePlayer type statically.
     */
    public static OnlinePlayer of(Player player) {
        return new VelocityPlayer(player);
    }

    @Override
    public UUID uuid() {
        // Null marks a sender that is not a player; the platform's player lookup returns null for
        // it.
        return null;
    }

    @Override
    public String name() {
        return "Console";
    }

    @Override
    public boolean hasPermission(String node) {
        return source.hasPermission(node);
    }

    @Override
    public void send(Component message) {
        source.sendMessage(message);
    }

    @Override
    public String locale() {
        return null;
    }

    public static class VelocityPlayer extends VelocitySender implements OnlinePlayer {

        private final Player player;

        VelocityPlayer(Player player) {
            super(player);
            this.player = player;
        }

        @Override
        public UUID uuid() {
            return player.getUniqueId();
        }

        @Override
        public String name() {
            return player.getUsername();
        }

        @Override
        public String locale() {
            Locale l = player.getEffectiveLocale();
            // Keeps only the lowercase language code, for example en from an en_US locale.
            return l == null ? null : l.getLanguage().toLowerCase(Locale.ROOT);
        }

        @Override
        public String ip() {
            // Null when the proxy reports no remote address.
            return player.getRemoteAddress() == null ? null : player.getRemoteAddress().getAddress().getHostAddress();
        }

        @Override
        public void kick(Component screen) {
            // Disconnects the player from the proxy, showing the given screen as the reason.
            player.disconnect(screen);
        }
    }
}
