// Stand-in for the Velocity proxy (not the real Velocity): just the host's part FinExBans needs.
package standin;

import com.velocitypowered.api.proxy.Player;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

/** A player: off-line UUID from the name, an address, a locale and the permission nodes it holds ("*" = all). */
final class StandInPlayer implements Player {

    static final int CONNECTING = 0, ONLINE = 1, GONE = 2;

    private final StandInProxy proxy;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Locale locale;
    private final Set<String> nodes;
    int state = CONNECTING;   // guarded by the proxy's player map

    StandInPlayer(StandInProxy proxy, String name, InetSocketAddress address, Locale locale, Set<String> nodes) {
        this.proxy = proxy;
        this.name = name;
        // The UUID is always the off-line one, even when the proxy reports online mode; Velocity
        // in online mode takes the account's UUID from Mojang's session check.
        this.uuid = offlineUuid(name);
        this.address = address;
        this.locale = locale;
        this.nodes = nodes.stream().map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return address;
    }

    @Override
    public Locale getEffectiveLocale() {
        return locale;
    }

    @Override
    public boolean hasPermission(String permission) {
        // "*" grants every node here; Velocity's default permission handling knows no wildcard and
        // leaves every node unset, so players hold none unless a permission plug-in grants them.
        return nodes.contains("*") || nodes.contains(permission.toLowerCase(Locale.ROOT));
    }

    @Override
    public void sendMessage(Component message) {
        proxy.print(name, "", message);
    }

    @Override
    public void disconnect(Component reason) {
        proxy.kick(this, reason);
    }

    @Override
    public String toString() {
        return name;
    }
}
