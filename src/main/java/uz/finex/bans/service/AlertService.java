package uz.finex.bans.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Sender;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.util.Duration;

/** Announcements to the server and alerts to staff, each in the receiver's language. */
public class AlertService {

    private static final String STAFF = "finexbans.staff";

    private final BansCore core;

    public AlertService(BansCore core) {
        this.core = core;
    }

    /** Sends a message to every online player holding {@code finexbans.staff}, and to the console. */
    public void staffKey(String key, Object... replacements) {
        // The console always receives it; the permission check applies only to players.
        for (Sender s : receivers(true)) s.send(core.lang().msg(s, key, replacements));
    }

    /** Announces a new punishment to everyone, or to staff only when it is silent. */
    public void announce(Punishment p) {
        // The key follows the type, e.g. alert.ipban, so every type needs its own key.
        String key = "alert." + p.getType().name().toLowerCase(Locale.ROOT);
        for (Sender s : receivers(p.isSilent())) {
            s.send(core.lang().msg(s, key,
                    "player", p.getTargetName(),
                    "operator", p.getOperatorName(),
                    "reason", p.getReason(),
                    "duration", core.lang().duration(s, p.isPermanent() ? Duration.PERMANENT
                            : Math.max(0, p.getExpiresAt() - p.getCreatedAt())),
                    "id", p.getId()));
        }
    }

    private List<Sender> receivers(boolean staffOnly) {
        List<Sender> out = new ArrayList<>();
        for (OnlinePlayer p : core.platform().onlinePlayers()) {
            if (!staffOnly || p.hasPermission(STAFF)) out.add(p);
        }
        // Added whatever staffOnly says, so the console sees silent punishments too.
        out.add(core.platform().console());
        return out;
    }
}
