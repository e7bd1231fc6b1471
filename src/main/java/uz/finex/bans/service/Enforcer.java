package uz.finex.bans.service;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Sender;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;
import uz.finex.bans.util.Duration;

/** Puts punishments in force: refuses banned logins, holds mutes, kicks and tells players. */
public class Enforcer {

    private final BansCore core;

    public Enforcer(BansCore core) {
        this.core = core;
    }

    /**
     * Records the login and arms the player's mute.
     *
     * @return the active ban or IP ban that stops this connection, or null
     */
    public Punishment login(UUID uuid, String name, String ip) {
        long now = System.currentTimeMillis();
        try {
            // Runs first so name and address are recorded even for a login that is refused.
            core.service().db().touchPlayer(uuid, name, ip, now);
            Punishment ban = core.service().db().findActive(PunishmentType.BAN, uuid, ip, now);
            // BAN is checked before IPBAN, so when both match the ban is the one shown.
            if (ban == null) ban = core.service().db().findActive(PunishmentType.IPBAN, uuid, ip, now);
            // The mute is only looked up for a login that goes through. A null result also clears
            // a stale cache entry.
            if (ban == null) core.service().cacheMute(uuid, core.service().db().findActive(PunishmentType.MUTE, uuid, ip, now));
            return ban;
        } catch (Exception e) {
            // A storage failure lets the player in with no mute cached.
            core.log().warn("Login check for {} failed: {}", name, e.toString());
            return null;
        }
    }

    /** The disconnect screen of a ban, IP ban or kick, in the viewer's language. */
    public Component screen(Sender viewer, Punishment p) {
        return core.lang().multi(viewer, "screen." + p.getType().name().toLowerCase(Locale.ROOT),
                "reason", p.getReason(),
                "operator", p.getOperatorName(),
                "left", timeLeft(viewer, p),
                "id", p.getId());
    }

    /** The cached active mute, or null. */
    public Punishment mute(UUID uuid) {
        return core.service().cachedMute(uuid);
    }

    /** The notice a muted player gets. */
    public Component muteMessage(Sender player, Punishment mute) {
        return core.lang().msg(player, "muted",
                "reason", mute.getReason(),
                "operator", mute.getOperatorName(),
                "left", timeLeft(player, mute),
                "id", mute.getId());
    }

    /** Puts a new punishment in force on whoever it touches that is online. */
    public void apply(Punishment p) {
        // Null when the target is not online.
        OnlinePlayer target = core.platform().player(p.getTarget());
        switch (p.getType()) {
            case BAN, KICK -> {
                // These touch only the target's UUID, not others on its address.
                if (target != null) target.kick(screen(target, p));
            }
            case IPBAN -> {
                for (OnlinePlayer pl : core.platform().onlinePlayers()) {
                    // Kicks every online player on that address, not just the target. A null
                    // address kicks no one.
                    if (p.getIp() != null && p.getIp().equals(pl.ip())) pl.kick(screen(pl, p));
                }
            }
            case MUTE -> {
                for (OnlinePlayer pl : core.platform().onlinePlayers()) {
                    boolean sameIp = p.getIp() != null && p.getIp().equals(pl.ip());
                    // Players sharing the address get the same Punishment cached under their own
                    // UUID.
                    if (pl.uuid().equals(p.getTarget()) || sameIp) {
                        core.service().cacheMute(pl.uuid(), p);
                        pl.send(muteMessage(pl, p));
                    }
                }
            }
            case WARN -> {
                if (target != null) {
                    // A warning only sends a message; nothing is cached.
                    target.send(core.lang().msg(target, "warned",
                            "reason", p.getReason(), "operator", p.getOperatorName()));
                }
            }
        }
    }

    private String timeLeft(Sender viewer, Punishment p) {
        // Time left, clamped at 0 once the end has passed.
        return core.lang().duration(viewer, p.isPermanent() ? Duration.PERMANENT
                : Math.max(0, p.getExpiresAt() - System.currentTimeMillis()));
    }
}
