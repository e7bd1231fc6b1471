/*
 * Builds and owns every subsystem for one plugin instance. enable() creates config, languages,
 * license, database, services, filter and the command table in dependency order, schedules
 * recurring async work (expiry sweep, stats, cross-server sync, license heartbeat) and optionally
 * starts the web panel. lateInit() needs the server fully running. reload() refreshes only config,
 * languages and the filter, and shutdown() copes with a partly failed enable. Other classes reach
 * the subsystems through the accessors.
 */
package uz.finex.bans.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uz.finex.bans.api.FinExBansAPI;
import uz.finex.bans.cmd.AdminCommand;
import uz.finex.bans.cmd.CoreCommand;
import uz.finex.bans.cmd.InfoCommand;
import uz.finex.bans.cmd.PardonCommand;
import uz.finex.bans.cmd.PunishCommand;
import uz.finex.bans.db.Database;
import uz.finex.bans.filter.ChatFilter;
import uz.finex.bans.model.PunishmentType;
import uz.finex.bans.service.AlertService;
import uz.finex.bans.service.Enforcer;
import uz.finex.bans.service.NameResolver;
import uz.finex.bans.service.PunishmentService;
import uz.finex.bans.service.Stats;
import uz.finex.bans.service.SyncTask;
import uz.finex.bans.web.WebPanel;

/**
 * Platform-independent composition root; all subsystems are wired here.
 */
public class BansCore {

    private final Platform platform;
    /**
     * Every field except platform and commands stays null until enable() assigns it, so most
     * accessors return null before then.
     */
    private Settings config;
    private Lang lang;
    private Database database;
    private PunishmentService service;
    private AlertService alerts;
    private Permissions permissions;
    private Enforcer enforcer;
    private NameResolver names;
    private Stats stats;
    private WebPanel web;
    private License license;
    private ChatFilter filter;

    private final Map<String, CoreCommand> commands = new LinkedHashMap<>();

    public BansCore(Platform platform) {
        this.platform = platform;
    }

    /** Start-up: config, language, license, DB, services, commands and scheduled tasks. */
    public void enable() throws Exception {
        // Lang is constructed from config, so config must be loaded first.
        config = new Settings(platform, "config.yml");
        lang = new Lang(platform, config);

        license = new License(this);
        license.load();

        // The database is opened only after the license is loaded; an exception from any
        // constructor here propagates out of enable().
        database = new Database(platform.dataDir(), config, log());
        service = new PunishmentService(this, database);
        alerts = new AlertService(this);
        permissions = new Permissions(platform);
        enforcer = new Enforcer(this);
        names = new NameResolver(this);

        // Expose this instance to other plugins through the public facade.
        FinExBansAPI.install(this);

        stats = new Stats(this);
        // FinExBansAPI.get() is used only after install(this) above, and stats is registered as a
        // listener on it.
        FinExBansAPI.get().addListener(stats);
        buildFilter();

        registerCommands();

        // Sweep expired timed punishments every minute.
        platform.repeatAsync(service::sweep, 60_000);
        // Refresh stats every minute, and once now.
        platform.repeatAsync(() -> service.async(() -> { stats.refresh(); return null; }), 60_000);
        // The first refresh runs now instead of waiting a full 60,000 ms period.
        service.async(() -> { stats.refresh(); return null; });

        // Cross-server sync. On by default when the database is not a local file.
        boolean shared = !database.dialect().isFile();
        // The default depends on storage: a file database leaves sync off unless sync.enabled is
        // set, while any other dialect turns it on.
        if (config.getBoolean("sync.enabled", shared)) {
            // Clamped to at least 2 s: sync.interval-seconds 1 becomes 2,000 ms, and the default
            // 10 becomes 10,000 ms.
            long every = Math.max(2, config.getInt("sync.interval-seconds", 10)) * 1000L;
            platform.repeatAsync(new SyncTask(this), every);
            log().info("Cross-server sync every {}s.", every / 1000);
        }

        // Verify the license now, then on every heartbeat.
        service.async(() -> { license.check(); return null; });
        // Besides the immediate check above, the license is re-checked at the interval the license
        // reports.
        platform.repeatAsync(() -> service.async(() -> { license.check(); return null; }),
                license.heartbeatMillis());

        if (config.getBoolean("web.enabled", false)) {
            // A panel that fails to construct or start is only logged as a warning, so enable()
            // still completes.
            try {
                web = new WebPanel(this);
                web.start();
            } catch (Exception e) {
                log().warn("Web panel could not start: {}", e.toString());
            }
        }

        log().info("FinExBans {} enabled - {} storage, {} language(s).",
                platform.version(), database.dialect().name().toLowerCase(Locale.ROOT),
                lang.languageCount());
    }

    /** Initialisation that needs the server fully running. */
    public void lateInit() {
        // Both steps need the running server: permissions are hooked first, then mutes are armed
        // for players who were already online.
        permissions.hook();
        // Arm mutes for anyone already online.
        service.refreshOnlineMutes();
    }

    private void registerCommands() {
        // The LinkedHashMap keeps registration order. ban/tempban and mute/tempmute share a type
        // and differ only in requireDuration; ipban, fkick and warn use the non-temp form.
        commands.put("ban", new PunishCommand(this, PunishmentType.BAN, false));
        commands.put("tempban", new PunishCommand(this, PunishmentType.BAN, true));
        commands.put("ipban", new PunishCommand(this, PunishmentType.IPBAN, false));
        commands.put("mute", new PunishCommand(this, PunishmentType.MUTE, false));
        commands.put("tempmute", new PunishCommand(this, PunishmentType.MUTE, true));
        commands.put("fkick", new PunishCommand(this, PunishmentType.KICK, false));
        commands.put("warn", new PunishCommand(this, PunishmentType.WARN, false));

        // Pardon commands exist for BAN, IPBAN, MUTE and WARN only; KICK has none.
        commands.put("unban", new PardonCommand(this, PunishmentType.BAN));
        commands.put("unipban", new PardonCommand(this, PunishmentType.IPBAN));
        commands.put("unmute", new PardonCommand(this, PunishmentType.MUTE));
        commands.put("unwarn", new PardonCommand(this, PunishmentType.WARN));

        commands.put("history", new InfoCommand(this, InfoCommand.Mode.HISTORY));
        commands.put("checkban", new InfoCommand(this, InfoCommand.Mode.CHECK));
        commands.put("alts", new InfoCommand(this, InfoCommand.Mode.ALTS));
        commands.put("banlist", new InfoCommand(this, InfoCommand.Mode.BANLIST));
        commands.put("mutelist", new InfoCommand(this, InfoCommand.Mode.MUTELIST));

        commands.put("finexbans", new AdminCommand(this, false));
        commands.put("staffchat", new AdminCommand(this, true));
    }

    /** Extra names for registered commands. */
    public static Map<String, List<String>> aliases() {
        // Builds a fresh map on each call, keyed by command names registered above.
        Map<String, List<String>> a = new LinkedHashMap<>();
        a.put("ban", List.of("fban"));
        a.put("mute", List.of("fmute"));
        a.put("history", List.of("punishments"));
        a.put("finexbans", List.of("fbans"));
        a.put("staffchat", List.of("sc"));
        return a;
    }

    /** Re-reads config and every language file, and rebuilds the chat filter. */
    public void reload() throws Exception {
        // The database, services, commands and schedules are not rebuilt, so settings read only in
        // enable(), such as storage or sync, keep their old effect.
        config.reload();
        lang.reload();
        buildFilter();
    }

    private void buildFilter() {
        if (!config.getBoolean("chat-filter.enabled", false)) {
            // A disabled filter is an empty ChatFilter rather than null, so filter() is non-null
            // once enable() has reached this point.
            filter = new ChatFilter(List.of());
            return;
        }
        filter = new ChatFilter(config.getStringList("chat-filter.words"));
        if (!filter.isEmpty()) {
            log().info("Chat filter: {} blocked word(s).", filter.size());
        }
    }

    /** Stops the web panel and the punishment service. */
    public void shutdown() {
        // The null checks let shutdown run after an enable() that threw before these fields were
        // set.
        if (web != null) web.stop();
        if (service != null) service.shutdown();
        log().info("FinExBans disabled.");
    }

    /** The name this server identifies itself by in punishment records. */
    public String serverName() {
        // Falls back to "server" when server-name is unset.
        return config.getString("server-name", "server");
    }

    // Accessors
    public Platform platform() { return platform; }
    public Log log() { return platform.log(); }
    public Settings config() { return config; }
    public Lang lang() { return lang; }
    public PunishmentService service() { return service; }
    public AlertService alerts() { return alerts; }
    public Permissions permissions() { return permissions; }
    public Enforcer enforcer() { return enforcer; }
    public NameResolver names() { return names; }
    public Stats stats() { return stats; }
    public License license() { return license; }
    public ChatFilter filter() { return filter; }
    public Map<String, CoreCommand> commands() { return commands; }
}
