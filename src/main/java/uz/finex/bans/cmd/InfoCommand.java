/*
 * One class backs five read-only commands chosen by Mode. Each query runs its database calls
 * inside core.service().async, packs multi-part results into an Object array, and hands rendering
 * to core.platform().sync. A null result means the player was not found. line and date are the
 * shared formatters for history and list rows.
 */
package uz.finex.bans.cmd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.kyori.adventure.text.Component;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.Sender;
import uz.finex.bans.db.Database;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/**
 * Read-only punishment commands: history, check, alts, ban list and mute list.
 */
public class InfoCommand implements CoreCommand {

    /**
     * A lowercased mode name forms both the permission node and the usage key; for example, CHECK
     * gives finexbans.check and usage.check.
     */
    public enum Mode { HISTORY, CHECK, ALTS, BANLIST, MUTELIST }

    private final BansCore core;
    private final Mode mode;

    public InfoCommand(BansCore core, Mode mode) {
        this.core = core;
        this.mode = mode;
    }

    private boolean allowed(Sender src) {
        // The per-mode node or the general finexbans.info node is enough.
        return src.hasPermission("finexbans." + mode.name().toLowerCase(Locale.ROOT))
                || src.hasPermission("finexbans.info");
    }

    @Override
    public void run(Sender src, String[] args) {
        if (!allowed(src)) {
            src.send(core.lang().msg(src, "error.no-permission"));
            return;
        }
        switch (mode) {
            case ALTS -> {
                if (args.length < 1) { src.send(core.lang().msg(src, "usage.alts")); return; }
                alts(src, args[0]);
            }
            case BANLIST -> list(src, PunishmentType.BAN, page(args));
            case MUTELIST -> list(src, PunishmentType.MUTE, page(args));
            default -> {
                if (args.length < 1) {
                    src.send(core.lang().msg(src, "usage." + mode.name().toLowerCase(Locale.ROOT)));
                    return;
                }
                // HISTORY and CHECK share one path; CHECK keeps only currently active entries.
                history(src, args[0], mode == Mode.CHECK);
            }
        }
    }

    private int page(String[] args) {
        if (args.length == 0) return 1;
        try {
            // A non-numeric page, or one too large for an int, gives 1, and values below 1 are
            // raised to 1; for example, "0", "-3" and "abc" all give page 1.
            return Math.max(1, Integer.parseInt(args[0]));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private void history(Sender src, String name, boolean onlyActive) {
        // The limit is applied by the database call before the CHECK filter, so CHECK shows at
        // most this many entries and only the active ones among them.
        int limit = core.config().getInt("history-limit", 15);
        core.service().async(() -> {
            Database.StoredPlayer stored = core.service().db().lookup(name);
            if (stored == null) return null;
            // Slot 0 holds the stored player and slot 1 holds the history list; the casts below
            // rely on this order.
            return new Object[]{stored, core.service().db().history(stored.uuid(), stored.name(), limit)};
        }).thenAccept(result -> core.platform().sync(() -> {
            if (result == null) {
                src.send(core.lang().msg(src, "error.unknown-player", "player", name));
                return;
            }
            Database.StoredPlayer stored = (Database.StoredPlayer) result[0];
            @SuppressWarnings("unchecked")
            List<Punishment> all = (List<Punishment>) result[1];
            // The time is taken at render time to decide which entries are still active.
            long now = System.currentTimeMillis();
            List<Punishment> shown = onlyActive
                    ? all.stream().filter(p -> p.isCurrentlyActive(now)).toList() : all;

            src.send(core.lang().msg(src, "history.header",
                    "player", stored.name(), "count", shown.size()));
            if (shown.isEmpty()) {
                src.send(core.lang().msg(src, "history.empty"));
                return;
            }
            for (Punishment p : shown) src.send(line(src, p, now));
        }));
    }

    private void alts(Sender src, String name) {
        core.service().async(() -> {
            Database.StoredPlayer stored = core.service().db().lookup(name);
            // Slots are 0 for the stored player, 1 for the alts and 2 for the IP records.
            return stored == null ? null
                    : new Object[]{stored, core.service().db().altsOf(stored.uuid()),
                            core.service().db().ipsOf(stored.uuid())};
        }).thenAccept(result -> core.platform().sync(() -> {
            if (result == null) {
                src.send(core.lang().msg(src, "error.unknown-player", "player", name));
                return;
            }
            Database.StoredPlayer stored = (Database.StoredPlayer) result[0];
            @SuppressWarnings("unchecked")
            List<Database.Alt> alts = (List<Database.Alt>) result[1];
            @SuppressWarnings("unchecked")
            List<Database.IpRecord> ips = (List<Database.IpRecord>) result[2];

            // The header shows the IP count even when no alts follow.
            src.send(core.lang().msg(src, "alts.header",
                    "player", stored.name(), "ipcount", ips.size()));
            if (alts.isEmpty()) {
                src.send(core.lang().msg(src, "alts.empty", "player", stored.name()));
                return;
            }
            for (Database.Alt alt : alts) {
                src.send(core.lang().msg(src, "alts.line",
                        "name", alt.name(), "shared", alt.sharedIps(),
                        "date", date(alt.lastSeen())));
            }
        }));
    }

    private void list(Sender src, PunishmentType type, int page) {
        int per = core.config().getInt("list-per-page", 10);
        // The offset is (page - 1) * per; for example, page 3 with 10 per page skips 20 rows.
        core.service().async(() ->
                core.service().db().listActive(type, per, (page - 1) * per))
                .thenAccept(items -> core.platform().sync(() -> {
                    long now = System.currentTimeMillis();
                    src.send(core.lang().msg(src, "list.header",
                            "type", core.lang().typeName(src, type), "page", page));
                    if (items.isEmpty()) {
                        src.send(core.lang().msg(src, "list.empty"));
                        return;
                    }
                    for (Punishment p : items) src.send(line(src, p, now));
                }));
    }

    private Component line(Sender who, Punishment p, long now) {
        // Currently active means active; a record still flagged active but past its time counts as
        // expired; anything else is shown as removed.
        String state = p.isCurrentlyActive(now) ? core.lang().raw(who, "state.active")
                : p.isActive() ? core.lang().raw(who, "state.expired")
                : core.lang().raw(who, "state.removed");
        return core.lang().msg(who, "history.line",
                "id", p.getId(),
                "type", core.lang().typeName(who, p.getType()),
                "player", p.getTargetName(),
                "reason", p.getReason(),
                "operator", p.getOperatorName(),
                "date", date(p.getCreatedAt()),
                "duration", p.isPermanent() ? core.lang().raw(who, "time.permanent")
                        : core.lang().duration(who, Math.max(0, p.getExpiresAt() - p.getCreatedAt())),
                "state", state);
    }

    private String date(long millis) {
        // A new formatter is built on each call with date-format and timezone read from config; an
        // unrecognised timezone ID falls back to GMT, per TimeZone.getTimeZone.
        SimpleDateFormat fmt = new SimpleDateFormat(core.config().getString("date-format", "dd.MM.yyyy HH:mm"));
        fmt.setTimeZone(TimeZone.getTimeZone(core.config().getString("timezone", "UTC")));
        return fmt.format(new Date(millis));
    }

    @Override
    public List<String> complete(Sender src, String[] args) {
        // List modes take a page number, not a name, so they get no completion; the other modes
        // complete only the first argument.
        if (!allowed(src) || mode == Mode.BANLIST || mode == Mode.MUTELIST || args.length > 1) return List.of();
        return CoreCommand.onlineNames(core, args);
    }
}
