// Stand-in for the Velocity proxy (not the real Velocity): loads plug-ins, fires events, runs commands read from stdin.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer {

    private final Path root;
    private final boolean onlineMode;
    private final PrintStream out;
    private final Object outLock = new Object();
    private final Events events = new Events();
    private final Commands commands = new Commands();
    private final Tasks tasks = new Tasks();
    private final Console console = new Console(this);
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();   // online, in join order
    private volatile boolean stopped;

    /** root holds plugins/; everything players and the console receive is printed to out. */
    public StandInProxy(Path root, boolean onlineMode, PrintStream out) {
        this.root = root;
        this.onlineMode = onlineMode;
        this.out = out;
    }

    // ---- plug-ins

    /** Loads every root/plugins/*.jar by the "main" class named in its velocity-plugin.json. */
    public void loadJars() {
        Path dir = root.resolve("plugins");
        if (!Files.isDirectory(dir)) return;
        List<Path> jars;
        try (Stream<Path> s = Files.list(dir)) {
            // Jars load in file-name order; Velocity orders plug-ins by the dependencies declared
            // in their descriptions.
            jars = s.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList();
        } catch (Exception e) {
            throw new IllegalStateException("cannot list " + dir, e);
        }
        for (Path jar : jars) {
            try {
                String main;
                try (JarFile jf = new JarFile(jar.toFile())) {
                    JarEntry entry = jf.getJarEntry("velocity-plugin.json");
                    if (entry == null) {
                        System.err.println("[standin] " + jar.getFileName() + " has no velocity-plugin.json");
                        continue;
                    }
                    try (Reader r = new InputStreamReader(jf.getInputStream(entry), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                        main = json.get("main").getAsString();
                    }
                }
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInProxy.class.getClassLoader());
                load(Class.forName(main, true, loader));
            } catch (Exception | LinkageError e) {
                System.err.println("[standin] could not load " + jar.getFileName() + ":");
                e.printStackTrace();
            }
        }
    }

    /** Builds the plug-in through its @Inject constructor, registers it as a listener, marks its id loaded. */
    public Object load(Class<?> main) {
        Plugin info = main.getAnnotation(Plugin.class);
        if (info == null) throw new IllegalArgumentException(main.getName() + " has no @Plugin");
        String id = info.id();
        Constructor<?> ctor = injectConstructor(main);
        Parameter[] params = ctor.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Class<?> type = params[i].getType();
            if (type == Path.class && params[i].isAnnotationPresent(DataDirectory.class)) {
                args[i] = root.resolve("plugins").resolve(id);
            } else if (type == org.slf4j.Logger.class) {
                args[i] = LoggerFactory.getLogger(id);
            } else if (type.isAssignableFrom(ProxyServer.class)) {
                args[i] = this;
            } else {
                // Only these three kinds of parameter can be supplied here; Velocity builds
                // plug-ins with Guice, which can also inject other bindings such as the plug-in's
                // own container.
                throw new IllegalArgumentException("cannot inject " + params[i] + " into " + main.getName());
            }
        }
        Object instance;
        try {
            ctor.setAccessible(true);
            instance = ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("constructing " + main.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + main.getName(), e);
        }
        events.register(instance, instance);
        loaded.add(id);
        return instance;
    }

    private static Constructor<?> injectConstructor(Class<?> main) {
        Constructor<?> plain = null;
        for (Constructor<?> c : main.getDeclaredConstructors()) {
            for (var a : c.getAnnotations()) {
                String n = a.annotationType().getName();
                if (n.equals("com.google.inject.Inject") || n.equals("jakarta.inject.Inject")) return c;
            }
            if (c.getParameterCount() == 0) plain = c;
        }
        if (plain == null) throw new IllegalArgumentException(main.getName() + " has no @Inject constructor");
        return plain;
    }

    /** Fires ProxyInitializeEvent and waits. */
    public void start() {
        events.fire(new ProxyInitializeEvent()).join();
    }

    /** Fires ProxyShutdownEvent, waits, then stops the scheduler. A second call does nothing. */
    public void shutdown() {
        if (stopped) return;
        stopped = true;
        // Online players are not disconnected and get no DisconnectEvent; Velocity disconnects
        // every player as it shuts down.
        events.fire(new ProxyShutdownEvent()).join();
        tasks.stop();
    }

    // ---- standard input

    /** One line of standard input: a proxy verb (@join, @chat, @cmd, @tab, @quit, @shutdown) or a console command. */
    public void handle(String line) {
        if (line == null || line.isBlank()) return;
        String s = line.stripLeading();
        if (!s.startsWith("@")) {
            commands.run(console, s);
            return;
        }
        int sp = s.indexOf(' ');
        String verb = (sp < 0 ? s.substring(1) : s.substring(1, sp)).toLowerCase(Locale.ROOT);
        String rest = sp < 0 ? "" : s.substring(sp + 1);
        switch (verb) {
            case "join" -> join(rest.trim().split(" +"));
            case "chat", "cmd" -> {
                String r = rest.stripLeading();
                int at = r.indexOf(' ');
                String name = at < 0 ? r : r.substring(0, at);
                String text = at < 0 ? "" : r.substring(at + 1).strip();
                if (name.isEmpty() || text.isEmpty()) {
                    say("usage: @" + verb + (verb.equals("chat") ? " <name> <message...>" : " <name> <command line...>"));
                    return;
                }
                StandInPlayer p = online(name);
                if (p == null) return;
                if (verb.equals("cmd")) commands.run(p, text); else chat(p, text);
            }
            case "tab" -> {
                List<String> found = commands.complete(console, rest);
                say("tab:" + (found.isEmpty() ? "" : " " + String.join(", ", found)));
            }
            case "quit" -> {
                StandInPlayer p = online(rest.trim());
                if (p == null) return;
                synchronized (players) {
                    players.remove(p.getUniqueId());
                    p.state = StandInPlayer.GONE;
                }
                say(p.getUsername() + " left");
                events.fire(new DisconnectEvent(p)).join();
            }
            case "shutdown" -> shutdown();
            default -> say("unknown verb: @" + verb);
        }
    }

    private void join(String[] w) {
        if (w.length < 2 || w.length > 4 || w[0].isEmpty()) {
            say("usage: @join <name> <ip> [locale|-] [node,node,...]");
            return;
        }
        String name = w[0];
        if (getPlayer(name).isPresent()) {
            say(name + " is already online");
            return;
        }
        InetSocketAddress address;
        try {
            // The port is fixed at 25565; under Velocity a player's remote address carries the
            // client's own source port.
            address = new InetSocketAddress(InetAddress.getByName(w[1]), 25565);
        } catch (Exception e) {
            say("bad address: " + w[1]);
            return;
        }
        Locale locale = w.length < 3 || w[2].equals("-") ? null : Locale.forLanguageTag(w[2]);
        Set<String> nodes = w.length < 4 ? Set.of()
            : Stream.of(w[3].split(",")).map(String::trim).filter(n -> !n.isEmpty()).collect(java.util.stream.Collectors.toSet());
        StandInPlayer p = new StandInPlayer(this, name, address, locale, nodes);

        // Only LoginEvent and, after it, ServerPostConnectEvent are fired; Velocity also fires
        // pre-login, profile, post-login and server-connect events around them.
        LoginEvent login = events.fire(new LoginEvent(p)).join();
        if (!login.getResult().isAllowed()) {
            synchronized (players) {
                p.state = StandInPlayer.GONE;
            }
            print(name, "denied: ", login.getResult().getReasonComponent().orElse(Component.empty()));
            return;
        }
        synchronized (players) {
            if (p.state != StandInPlayer.CONNECTING) return;   // kicked while logging in
            p.state = StandInPlayer.ONLINE;
            players.put(p.getUniqueId(), p);
        }
        say(name + " joined");
        events.fire(new ServerPostConnectEvent(p, null)).join();
    }

    private void chat(StandInPlayer p, String message) {
        PlayerChatEvent chat = events.fire(new PlayerChatEvent(p, message)).join();
        if (!chat.getResult().isAllowed()) return;
        Component line = Component.text("<" + p.getUsername() + "> " + chat.getMessage());
        // The line goes to every online player and the console; Velocity forwards chat to the
        // player's backend server, which decides who sees it.
        for (Player each : getAllPlayers()) each.sendMessage(line);
        console.sendMessage(line);
    }

    private StandInPlayer online(String name) {
        Optional<Player> p = getPlayer(name);
        if (p.isEmpty()) say("no such player online: " + name);
        return (StandInPlayer) p.orElse(null);
    }

    /** Called by Player.disconnect: prints the screen, takes the player off-line, fires DisconnectEvent. */
    void kick(StandInPlayer p, Component reason) {
        boolean wasOnline;
        synchronized (players) {
            if (p.state == StandInPlayer.GONE) return;
            wasOnline = p.state == StandInPlayer.ONLINE;
            p.state = StandInPlayer.GONE;
            players.remove(p.getUniqueId());
        }
        print(p.getUsername(), "kicked: ", reason);
        if (wasOnline) events.fire(new DisconnectEvent(p)).join();
    }

    // ---- output

    private void say(String text) {
        print("Console", "", Component.text(text));
    }

    /** Prints "[receiver] " + lead + the first line, then "[receiver] " + each further line. */
    void print(String receiver, String lead, Component message) {
        String[] lines = PlainTextComponentSerializer.plainText().serialize(message).split("\r?\n", -1);
        synchronized (outLock) {
            for (int i = 0; i < lines.length; i++) {
                out.println("[" + receiver + "] " + (i == 0 ? lead : "") + lines[i]);
            }
            out.flush();
        }
    }

    // ---- ProxyServer

    @Override
    public EventManager getEventManager() {
        return events;
    }

    @Override
    public CommandManager getCommandManager() {
        return commands;
    }

    @Override
    public Scheduler getScheduler() {
        return tasks;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        synchronized (players) {
            return Optional.ofNullable(players.get(uuid));
        }
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        for (Player p : getAllPlayers()) {
            if (p.getUsername().equalsIgnoreCase(username)) return Optional.of(p);
        }
        return Optional.empty();
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return loaded::contains;
    }

    @Override
    public ProxyConfig getConfiguration() {
        return () -> onlineMode;
    }

    /** java -jar velocity-standin-1.0.0-proxy.jar [--online-mode], run in the folder holding plugins/. */
    public static void main(String[] args) throws Exception {
        boolean online = false;
        for (String a : args) {
            if (a.equals("--online-mode")) online = true;
            else System.err.println("[standin] ignoring unknown option " + a);
        }
        PrintStream out = new PrintStream(System.out, false, StandardCharsets.UTF_8);
        StandInProxy proxy = new StandInProxy(Path.of("").toAbsolutePath(), online, out);
        proxy.loadJars();
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!proxy.stopped && (line = in.readLine()) != null) {
            try {
                proxy.handle(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        proxy.shutdown();
        out.flush();
        System.exit(0);
    }
}
