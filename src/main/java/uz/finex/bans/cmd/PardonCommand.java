/*
 * Lifts punishments of the type fixed at construction. The target can be "#id", which deactivates
 * one record by id; a dotted four-number address, which deactivates by IP; or a name, which is
 * looked up and deactivated by UUID. Database work runs in core.service().async, and messages,
 * staff alerts and cache refreshes run in core.platform().sync. Listeners are notified through
 * firePardon only when something was lifted.
 */
package uz.finex.bans.cmd;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import uz.finex.bans.api.FinExBansAPI;
import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Sender;
import uz.finex.bans.db.Database;
import uz.finex.bans.model.PunishmentType;

/**
 * Lifts punishments of one type.
 * Accepts a player name, an IP address or a punishment id ({@code #42}).
 */
public class PardonCommand implements CoreCommand {

    private final BansCore core;
    private final PunishmentType type;

    public PardonCommand(BansCore core, PunishmentType type) {
        this.core = core;
        this.type = type;
    }

    /**
     * For example, MUTE gives "unmute", which forms finexbans.unmute, usage.unmute and
     * done.unmute.
     */
    private String key() {
        return "un" + type.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public void run(Sender src, String[] args) {
        if (!src.hasPermission("finexbans." + key())) {
            src.send(core.lang().msg(src, "error.no-permission"));
            return;
        }
        if (args.length < 1) {
            src.send(core.lang().msg(src, "usage." + key()));
            return;
        }
        // The license is checked after permission and usage, so usage help is still shown when the
        // license is invalid.
        if (!core.license().valid()) {
            src.send(core.lang().msg(src, "license.invalid", "reason", core.license().error()));
            return;
        }
        String target = args[0];
        // The rest of the arguments form the reason, joined with single spaces.
        String reason = args.length > 1
                ? String.join(" ", List.of(args).subList(1, args.length))
                : core.lang().raw(src, "default-pardon-reason");
        UUID by = src.uuid();
        String byName = src.isPlayer() ? src.name() : core.lang().raw(src, "console-name");

        Long id = asId(target);
        if (id != null) {
            core.service().async(() -> core.service().db()
                            .deactivateById(type, id, by, byName, System.currentTimeMillis(), reason))
                    .thenAccept(n -> core.platform().sync(() -> {
                        // 0 means no active punishment of this type has that id.
                        if (n == 0) {
                            src.send(core.lang().msg(src, "error.no-such-punishment", "id", id));
                        } else {
                            // Listeners get the id with a null UUID and IP. sweep and
                            // refreshOnlineMutes run after any id pardon, whatever the type.
                            FinExBansAPI.get().firePardon(type, null, null, id, by, byName, reason);
                            src.send(core.lang().msg(src, "done." + key(), "player", "#" + id));
                            core.alerts().staffKey("alert.pardon-id", "operator", byName, "id", id, "reason", reason);
                            core.service().sweep();
                            core.service().refreshOnlineMutes();
                        }
                    }));
            return;
        }

        boolean looksLikeIp = target.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        core.service().async(() -> {
            UUID uuid = null;
            if (!looksLikeIp) {
                Database.StoredPlayer stored = core.service().db().lookup(target);
                // -1 marks an unknown player, kept apart from 0, which means the player had
                // nothing to lift.
                if (stored == null) return -1;
                uuid = stored.uuid();
            }
            int n;
            // A warning pardon by name lifts only the latest warning; other types, and IP targets,
            // go through deactivate.
            if (type == PunishmentType.WARN && uuid != null) {
                n = core.service().db().deactivateLatest(type, uuid, by, byName,
                        System.currentTimeMillis(), reason);
            } else {
                // The IP path passes a null UUID and the address; the name path passes the UUID
                // and a null IP.
                n = core.service().db().deactivate(type, uuid, looksLikeIp ? target : null,
                        by, byName, System.currentTimeMillis(), reason);
            }
            // The cached mute is cleared for the UUID even when nothing was deactivated.
            if (type == PunishmentType.MUTE && uuid != null) core.service().cacheMute(uuid, null);
            if (n > 0) {
                // Here -1 stands for no single id; this runs inside the async stage, not the sync
                // hand-off.
                FinExBansAPI.get().firePardon(type, uuid, looksLikeIp ? target : null, -1, by, byName, reason);
            }
            return n;
        }).thenAccept(n -> core.platform().sync(() -> {
            if (n == -1) {
                src.send(core.lang().msg(src, "error.unknown-player", "player", target));
                return;
            }
            if (n == 0) {
                src.send(core.lang().msg(src, "error.not-punished",
                        "player", target, "type", core.lang().typeName(src, type)));
                return;
            }
            src.send(core.lang().msg(src, "done." + key(), "player", target));
            core.alerts().staffKey("alert.pardon", "operator", byName,
                    "player", target, "type", core.lang().typeName(src, type), "reason", reason);
            if (type == PunishmentType.MUTE) {
                core.service().refreshOnlineMutes();
                // The notice goes to an online player whose exact name equals the target text; for
                // an IP target the address string is used as the name.
                OnlinePlayer pl = core.platform().playerExact(target);
                if (pl != null) pl.send(core.lang().msg(pl, "unmuted"));
            }
        }));
    }

    private Long asId(String s) {
        if (!s.startsWith("#")) return null;
        try {
            return Long.parseLong(s.substring(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public List<String> complete(Sender src, String[] args) {
        if (!src.hasPermission("finexbans." + key()) || args.length > 1) return List.of();
        return CoreCommand.onlineNames(core, args);
    }
}
