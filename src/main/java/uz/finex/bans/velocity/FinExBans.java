/*
 * Boots the plugin on a Velocity proxy and serves as the Platform through which the shared core
 * reaches the proxy. On init it builds and enables the core, registers the connection and chat
 * listeners, wraps every core command for Velocity's command manager, and schedules the core's
 * late initialisation a second later. The remaining methods adapt proxy services such as
 * scheduling, player lookup and the console to the core's interface, wrapping proxy players
 * through VelocitySender.
 */
package uz.finex.bans.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import uz.finex.bans.cmd.CoreCommand;
import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.Log;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Platform;
import uz.finex.bans.core.Sender;

/**
 * Velocity loads this class as a plugin because of this annotation; passing this to each
 * registration below ties listeners, commands and tasks to the plugin.
 */
@Plugin(id = "finexbans", name = "FinExBans", version = "1.0.0",
        description = "Bans, mutes, warnings, alt detection and chat filter",
        authors = "PluginDev", url = "https://plugin-site.example")
public class FinExBans implements Platform {

    /**
     * Reported by version(); it is kept separately from the annotation's version string.
     */
    public static final String VERSION = "1.0.0";

    private final ProxyServer proxy;
    private final Path dataDir;
    private final Log log;
    /**
     * Null before init and after a failed enable, which is why onShutdown checks it.
     */
    private BansCore core;

    @Inject
    public FinExBans(ProxyServer proxy, Logger logger, @DataDirectory Path dataDir) {
        this.proxy = proxy;
        this.dataDir = dataDir;
        // Adapts the proxy-supplied SLF4J logger to the core's Log type.
        this.log = new Log() {
            protected void info(String m) { logger.info(m); }
            protected void warn(String m) { logger.warn(m); }
            protected void error(String m) { logger.error(m); }
        };
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        core = new BansCore(this);
        try {
            core.enable();
        } catch (Exception e) {
            // If enabling throws, nothing is registered and the core is discarded, so shutdown is
            // never run on a half-started core.
            log.error("Could not start - config or database error: {}", e.toString());
            core = null;
            return;
        }
        proxy.getEventManager().register(this, new ConnectionListener(core));
        proxy.getEventManager().register(this, new ChatListener(core));

        CommandManager cm = proxy.getCommandManager();
        Map<String, List<String>> aliases = BansCore.aliases();
        // Each core command is registered under its key, with aliases looked up by that same key
        // and an empty list when none are defined.
        for (Map.Entry<String, CoreCommand> e : core.commands().entrySet()) {
            CommandMeta meta = cm.metaBuilder(e.getKey())
                .aliases(aliases.getOrDefault(e.getKey(), List.of()).toArray(new String[0]))
                .plugin(this)
                .build();
            cm.register(meta, new CommandBridge(e.getValue()));
        }
        // lateInit runs once, one second after init, on the proxy scheduler.
        proxy.getScheduler().buildTask(this, core::lateInit).delay(1, TimeUnit.SECONDS).schedule();
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        if (core != null) core.shutdown();
    }

    @Override
    public Log log() {
        return log;
    }

    @Override
    public Path dataDir() {
        return dataDir;
    }

    @Override
    public InputStream resource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    @Override
    public String version() {
        return VERSION;
    }

    @Override
    public void sync(Runnable task) {
        // Velocity has no main thread, so the task runs directly on the calling thread.
        task.run();
    }

    @Override
    public void repeatAsync(Runnable task, long periodMillis) {
        // The first run also waits one full period, so a 60,000 ms period first fires one minute
        // after scheduling.
        proxy.getScheduler().buildTask(this, task)
            .delay(periodMillis, TimeUnit.MILLISECONDS)
            .repeat(periodMillis, TimeUnit.MILLISECONDS)
            .schedule();
    }

    @Override
    public Collection<? extends OnlinePlayer> onlinePlayers() {
        // Builds a fresh list of new wrappers, so later changes to the proxy's player set do not
        // alter what the caller holds.
        List<OnlinePlayer> out = new ArrayList<>();
        for (Player p : proxy.getAllPlayers()) out.add(VelocitySender.of(p));
        return out;
    }

    @Override
    public OnlinePlayer player(UUID uuid) {
        // A null UUID, such as a console sender's, yields null without a proxy lookup.
        Optional<Player> p = uuid == null ? Optional.empty() : proxy.getPlayer(uuid);
        return p.map(VelocitySender::of).orElse(null);
    }

    @Override
    public OnlinePlayer playerExact(String name) {
        // Null when the proxy finds no connected player with that name.
        return proxy.getPlayer(name).map(VelocitySender::of).orElse(null);
    }

    @Override
    public Sender console() {
        return VelocitySender.of(proxy.getConsoleCommandSource());
    }

    @Override
    public boolean luckPermsInstalled() {
        return proxy.getPluginManager().isLoaded("luckperms");
    }

    @Override
    public boolean onlineMode() {
        return proxy.getConfiguration().isOnlineMode();
    }

    /**
     * Adapts a core command to Velocity's SimpleCommand, wrapping the invoking source so the
     * command sees the console and players through the same Sender type.
     */
    static final class CommandBridge implements SimpleCommand {

        private final CoreCommand command;

        CommandBridge(CoreCommand command) {
            this.command = command;
        }

        @Override
        public void execute(Invocation inv) {
            command.run(VelocitySender.of(inv.source()), inv.arguments());
        }

        @Override
        public List<String> suggest(Invocation inv) {
            return command.complete(VelocitySender.of(inv.source()), inv.arguments());
        }

        @Override
        public boolean hasPermission(Invocation inv) {
            // Returning true means Velocity itself never hides or blocks these commands by
            // permission.
            return true;
        }
    }
}
