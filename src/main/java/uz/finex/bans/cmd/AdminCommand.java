/*
 * One class serves two commands chosen by the staffChat flag. Staff chat relays the joined
 * arguments to staff under finexbans.staff. The admin command dispatches reload, info, import and
 * license under finexbans.admin. Slow work such as setting the license key and running an importer
 * goes through core.service().async, and results are reported back through core.platform().sync.
 */
package uz.finex.bans.cmd;

import java.util.List;
import java.util.Locale;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.License;
import uz.finex.bans.core.Sender;
import uz.finex.bans.imp.AdvancedBanImporter;
import uz.finex.bans.imp.Importer;
import uz.finex.bans.imp.LiteBansImporter;
import uz.finex.bans.imp.VanillaImporter;

/**
 * Plugin administration command and staff chat.
 */
public class AdminCommand implements CoreCommand {

    private final BansCore core;
    private final boolean staffChat;

    public AdminCommand(BansCore core, boolean staffChat) {
        this.core = core;
        this.staffChat = staffChat;
    }

    @Override
    public void run(Sender src, String[] args) {
        // The permission node depends on the mode, so holding finexbans.admin alone does not grant
        // staff chat.
        String node = staffChat ? "finexbans.staff" : "finexbans.admin";
        if (!src.hasPermission(node)) {
            src.send(core.lang().msg(src, "error.no-permission"));
            return;
        }

        if (staffChat) {
            if (args.length == 0) {
                src.send(core.lang().msg(src, "usage.staffchat"));
                return;
            }
            String who = src.isPlayer() ? src.name() : core.lang().raw(src, "console-name");
            core.alerts().staffKey("staffchat.line", "operator", who, "message", String.join(" ", args));
            return;
        }

        // No arguments means info; subcommands are matched case-insensitively using Locale.ROOT,
        // which avoids locale-specific lowercasing.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload":
                try {
                    // Reload failures are reported to the sender and logged, not rethrown.
                    core.reload();
                    src.send(core.lang().msg(src, "reloaded"));
                } catch (Exception e) {
                    src.send(core.lang().msg(src, "error.reload", "error", e.toString()));
                    core.log().warn("Reload failed: {}", e.toString());
                }
                break;
            case "info":
                src.send(core.lang().msg(src, "info", "version", core.platform().version()));
                break;
            case "import":
                // A missing source becomes an empty string, which falls to the default branch of
                // importFrom and prints the import usage.
                importFrom(src, args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "");
                break;
            case "license":
                license(src, args.length > 1 ? args[1] : null);
                break;
            default:
                src.send(core.lang().msg(src, "usage.admin"));
        }
    }

    @Override
    public List<String> complete(Sender src, String[] args) {
        // Completion applies only in admin mode, with the admin permission, for at most two
        // arguments; the import sources are offered only after "import".
        if (staffChat || !src.hasPermission("finexbans.admin") || args.length > 2) return List.of();
        if (args.length == 2 && args[0].equalsIgnoreCase("import")) {
            return List.of("litebans", "advancedban", "vanilla");
        }
        return List.of("reload", "info", "import", "license");
    }

    /* ---------- license ---------- */

    private void license(Sender src, String newKey) {
        if (newKey == null) {
            licenseStatus(src);
            return;
        }
        src.send(core.lang().msg(src, "license.checking"));
        // setKey runs in the async stage, and the status is shown only after it finishes; if
        // setKey throws, thenRun is skipped and no status is sent.
        core.service().async(() -> {
            core.license().setKey(newKey);
            return (Void) null;
        }).thenRun(() -> core.platform().sync(() -> licenseStatus(src)));
    }

    private void licenseStatus(Sender src) {
        License l = core.license();
        // An expiry of 0 is shown as lifetime; otherwise the remaining time is clamped at 0, so a
        // past expiry shows zero instead of a negative duration.
        String until = l.expires() == 0
                ? core.lang().raw(src, "license.lifetime")
                : core.lang().duration(src, Math.max(0, l.expires() - System.currentTimeMillis()));
        // Empty plan or key values are shown as "-" so the message never has a blank field.
        src.send(core.lang().msg(src, l.valid() ? "license.status" : "license.status-invalid",
                "plan", l.plan().isEmpty() ? "-" : l.plan(),
                "key", l.key().isEmpty() ? "-" : l.key(),
                "used", l.slotsUsed(), "total", l.slotsTotal(),
                "until", until, "reason", l.error()));
    }

    /* ---------- imports ---------- */

    private void importFrom(Sender src, String source) {
        Importer importer = switch (source) {
            case "litebans" -> new LiteBansImporter(core);
            case "advancedban" -> new AdvancedBanImporter(core);
            case "vanilla" -> new VanillaImporter(core);
            default -> null;
        };
        if (importer == null) {
            src.send(core.lang().msg(src, "usage.import"));
            return;
        }
        src.send(core.lang().msg(src, "import.started", "source", importer.name()));
        core.service().async(() -> {
            importer.run();
            return (Void) null;
        }).whenComplete((v, err) -> core.platform().sync(() -> {
            if (err != null) {
                src.send(core.lang().msg(src, "import.failed",
                        "source", importer.name(), "error", String.valueOf(err.getCause() == null ? err : err.getCause())));
                return;
            }
            src.send(core.lang().msg(src, "import.done", "source", importer.name(),
                    "count", importer.imported(), "skipped", importer.skipped()));
            // Online mutes are refreshed only after a successful import.
            core.service().refreshOnlineMutes();
        }));
    }
}
