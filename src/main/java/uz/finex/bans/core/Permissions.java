/*
 * Answers permission checks for any UUID. hook() must run once at startup; it fetches the
 * LuckPerms API only when the platform reports it installed and logs instead of throwing if that
 * fails. has() asks an online player directly, otherwise queries LuckPerms, loading the user when
 * it is not cached, and answers false when LuckPerms is not hooked, the uuid is null or the lookup
 * throws.
 */
package uz.finex.bans.core;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

/**
 * LuckPerms integration, used to check permissions of offline players.
 */
public class Permissions {

    private final Platform platform;
    /**
     * Stays null until hook() succeeds; available() reports exactly that.
     */
    private LuckPerms luckPerms;

    public Permissions(Platform platform) {
        this.platform = platform;
    }

    public void hook() {
        if (!platform.luckPermsInstalled()) {
            platform.log().info("LuckPerms not found - offline permission checks disabled.");
            return;
        }
        try {
            this.luckPerms = LuckPermsProvider.get();
            platform.log().info("Hooked into LuckPerms - offline permissions are checked too.");
        } catch (Exception e) {
            platform.log().warn("Could not hook LuckPerms: {}", e.toString());
        }
    }

    public boolean available() {
        return luckPerms != null;
    }

    /**
     * Online players answer from memory; offline ones from LuckPerms when it is
     * loaded, {@code false} otherwise.
     */
    public boolean has(UUID uuid, String node) {
        OnlinePlayer online = uuid == null ? null : platform.player(uuid);
        if (online != null) return online.hasPermission(node);
        // A null uuid, which Sender.isPlayer() treats as the console, always gets false here.
        if (luckPerms == null || uuid == null) return false;

        try {
            User user = luckPerms.getUserManager().getUser(uuid);
            if (user == null) {
                // join() blocks the calling thread until LuckPerms finishes loading the user from
                // its storage.
                user = luckPerms.getUserManager().loadUser(uuid).join();
            }
            if (user == null) return false;
            Tristate result = user.getCachedData()
                    .getPermissionData(QueryOptions.defaultContextualOptions())
                    .checkPermission(node);
            // An unset node yields an undefined tristate, which asBoolean() turns into false.
            return result.asBoolean();
        } catch (Exception e) {
            platform.log().warn("Offline permission lookup failed: {}", e.toString());
            return false;
        }
    }
}
