/*
 * Runs one punishment command for a fixed PunishmentType. It checks permission and license, strips
 * the -s flag, and parses the target, an optional duration and the reason. It then enforces the
 * permanent permission and the length cap before handing target lookup to an async task. That task
 * resolves the player from the online list, the database or the name resolver, and checks
 * exemption. Its continuation builds a Punishment, saves it through the service and announces it,
 * then replies to the sender and applies enforcement on the platform's sync thread.
 */
package uz.finex.bans.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Sender;
import uz.finex.bans.db.Database;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;
import uz.finex.bans.service.NameResolver;
import uz.finex.bans.util.Duration;

/** One class handles every punishment command; behaviour branches on {@link PunishmentType}. */
public class PunishCommand implements CoreCommand {

    private final BansCore core;
    private final PunishmentType type;
    /**
     * When true (tempban, tempmute) the second argument must parse as a duration and at least
     * three arguments are needed. Otherwise the duration is optional and leaving it out means
     * permanent.
     */
    private final boolean requireDuration;

    public PunishCommand(BansCore core, PunishmentType type, boolean requireDuration) {
        this.core = core;
        this.type = type;
        this.requireDuration = requireDuration;
    }

    private String permission() {
        // Built from the type, not the command name, so ban and tempban (both BAN) check
        // finexbans.ban, and mute and tempmute check finexbans.mute.
        return "finexbans." + type.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public void run(Sender src, String[] args) {
        if (!src.hasPermission(permission())) {
            src.send(core.lang().msg(src, "error.no-permission"));
            return;
        }
        if (!core.license().valid()) {
            src.send(core.lang().msg(src, "license.invalid", "reason", core.license().error()));
            return;
        }

        // Pull the silent flag out first so it may sit anywhere in the arguments.
        boolean silent = false;
        List<String> rest = new ArrayList<>(args.length);
        for (String a : args) {
            // Matched case-insensitively and every occurrence is dropped, e.g. [Steve, -S, 1d,
            // grief] leaves rest [Steve, 1d, grief] with silent true.
            if (a.equalsIgnoreCase("-s")) silent = true;
            else rest.add(a);
        }

        // <player> [duration] <reason...>
        if (rest.size() < (requireDuration ? 3 : 2)) {
            // The temp variants add a -temp suffix, e.g. usage.ban-temp for tempban.
            src.send(core.lang().msg(src, "usage." + type.name().toLowerCase(Locale.ROOT)
                    + (requireDuration ? "-temp" : "")));
            return;
        }

        String targetName = rest.get(0);
        int reasonFrom = 1;
        long expiresAt;
        // For plain ban, "Steve griefing" fails to parse here, so the reason starts at index 1 and
        // the ban is permanent; "Steve 1d griefing" parses and moves reasonFrom to 2.
        Long parsed = Duration.parse(rest.get(1));
        if (parsed != null) {
            reasonFrom = 2;
            // -1 is the permanent marker that the later checks and the saved Punishment rely on;
            // otherwise the parsed milliseconds are added to the current time.
            expiresAt = parsed == Duration.PERMANENT ? -1L : System.currentTimeMillis() + parsed;
        } else if (requireDuration) {
            src.send(core.lang().msg(src, "error.bad-duration", "input", rest.get(1)));
            return;
        } else {
            expiresAt = -1L; // no duration given: permanent
        }

        // This can only be true for a non-temp command given exactly [player, duration]. With
        // require-reason off (it defaults to true) the localized default-reason is used instead.
        if (rest.size() <= reasonFrom && core.config().getBoolean("require-reason", true)) {
            src.send(core.lang().msg(src, "error.reason-required"));
            return;
        }
        String reason = rest.size() > reasonFrom
                ? String.join(" ", rest.subList(reasonFrom, rest.size()))
                : core.lang().raw(src, "default-reason");

        // Permanent needs its own permission.
        if (expiresAt == -1L && type.isPersistent()
                && !src.hasPermission(permission() + ".permanent")) {
            // Applies both to an explicit permanent duration and to an omitted one, but only when
            // type.isPersistent() holds; e.g. a permanent mute needs finexbans.mute.permanent.
            src.send(core.lang().msg(src, "error.no-permanent"));
            return;
        }
        // Caps on temporary punishments.
        long max = parseMax(src, core.config().getString("limits." + type.name().toLowerCase(Locale.ROOT), ""));
        // The cap comes from limits.<type>, e.g. limits.ban, and is compared with the remaining
        // length measured from now. Permanent punishments skip this test, so the permission check
        // above is their only gate.
        if (max > 0 && expiresAt != -1L && (expiresAt - System.currentTimeMillis()) > max) {
            src.send(core.lang().msg(src, "error.too-long", "max", core.lang().duration(src, max)));
            return;
        }

        // Copied into finals before the async hop because the lambdas need effectively final
        // values and silent is reassigned in the loop.
        final boolean fSilent = silent;
        final boolean bypassExempt = src.hasPermission("finexbans.exempt.bypass");
        final UUID operator = src.uuid();
        final String operatorName = src.isPlayer() ? src.name() : core.lang().raw(src, "console-name");

        // Look up an online player synchronously; anyone else is resolved asynchronously
        // from the database or the name resolver.
        OnlinePlayer online = core.platform().playerExact(targetName);
        // Only an exact online name match is taken from the live server, together with its current
        // IP; everyone else is looked up inside the async task.
        Database.StoredPlayer fromOnline = online == null ? null
                : new Database.StoredPlayer(online.uuid(), online.name(), online.ip());

        // The task yields null for an unknown player, or an Object[] of {StoredPlayer, Boolean
        // exempt}. The continuation unpacks it by position, so both sides must change together.
        core.service().async(() -> {
            Database.StoredPlayer target = fromOnline != null ? fromOnline
                    : core.service().db().lookup(targetName);
            if (target == null) {
                NameResolver.Resolved r = core.names().resolve(targetName);
                if (r == null) return null;
                // A name found only through the resolver is stored so later lookups hit the
                // database; such a target has no known IP.
                core.service().db().rememberName(r.uuid(), r.name());
                target = new Database.StoredPlayer(r.uuid(), r.name(), null);
            }
            // Senders holding finexbans.exempt.bypass skip the exemption lookup entirely.
            boolean exempt = !bypassExempt && core.permissions().has(target.uuid(), "finexbans.exempt");
            return new Object[] {target, exempt};
        }).thenAccept(result -> {
            if (result == null) {
                core.platform().sync(() -> src.send(core.lang().msg(src, "error.unknown-player", "player", targetName)));
                return;
            }
            Database.StoredPlayer target = (Database.StoredPlayer) result[0];
            boolean exempt = Boolean.TRUE.equals(result[1]);
            if (exempt) {
                core.platform().sync(() -> src.send(core.lang().msg(src, "error.exempt", "player", target.name())));
                return;
            }
            // With mute.ip-scope on (the default) a mute also carries the target's IP, but it
            // still goes ahead with a null IP. An IP ban without a known IP stops with
            // error.no-ip.
            boolean muteIp = type == PunishmentType.MUTE && core.config().getBoolean("mute.ip-scope", true);
            String ip = (type == PunishmentType.IPBAN || muteIp) ? target.ip() : null;
            if (type == PunishmentType.IPBAN && ip == null) {
                core.platform().sync(() -> src.send(core.lang().msg(src, "error.no-ip", "player", target.name())));
                return;
            }

            Punishment p = new Punishment(type, target.uuid(), target.name(), ip, reason,
                    operator, operatorName, System.currentTimeMillis(), expiresAt, fSilent, core.serverName());

            // The alert is announced from the save continuation. The reply and enforcer.apply then
            // run together on the sync thread, in that order, using the saved record and its
            // assigned id.
            core.service().punish(p).thenAccept(saved -> {
                core.alerts().announce(saved);
                core.platform().sync(() -> {
                    src.send(core.lang().msg(src, "done." + type.name().toLowerCase(Locale.ROOT),
                            "player", saved.getTargetName(),
                            "id", saved.getId()));
                    core.enforcer().apply(saved);
                });
            });
        });
    }

    private long parseMax(Sender src, String raw) {
        // Zero means no cap. It is returned for a blank setting, for a sender holding
        // finexbans.limits.bypass, and for an unparsable or permanent value.
        if (raw == null || raw.isBlank() || src.hasPermission("finexbans.limits.bypass")) return 0L;
        Long v = Duration.parse(raw);
        return (v == null || v == Duration.PERMANENT) ? 0L : v;
    }

    @Override
    public List<String> complete(Sender src, String[] args) {
        if (!src.hasPermission(permission())) return List.of();
        if (args.length <= 1) return CoreCommand.onlineNames(core, args);
        // Duration suggestions are offered only for the second argument, and only when
        // requireDuration is set or type.isPersistent() holds.
        if (args.length == 2 && (requireDuration || type.isPersistent())) {
            return List.of("10m", "1h", "6h", "1d", "7d", "30d", "perm");
        }
        return List.of();
    }
}
