// Stand-in for the Velocity proxy (not the real Velocity): just the host's part FinExBans needs.
package standin;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;

/** Commands by lower-case name and alias; lines are split on spaces. */
final class Commands implements CommandManager {

    private final Map<String, Command> byName = new TreeMap<>();

    private record Meta(List<String> aliases, Object plugin) implements CommandMeta {
        @Override
        public Collection<String> getAliases() {
            return aliases;
        }

        @Override
        public Object getPlugin() {
            return plugin;
        }
    }

    private record Inv(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation {
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        Object[] plugin = {null};
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(Arrays.asList(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object p) {
                plugin[0] = p;
                return this;
            }

            @Override
            public CommandMeta build() {
                return new Meta(List.copyOf(aliases), plugin[0]);
            }
        };
    }

    @Override
    public synchronized void register(CommandMeta meta, Command command) {
        for (String a : meta.getAliases()) byName.put(a.toLowerCase(Locale.ROOT), command);
    }

    private synchronized Command find(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs one command line as the source; unknown or not permitted: "Unknown command.". */
    void run(CommandSource source, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = Arrays.stream(line.split(" ")).filter(w -> !w.isEmpty()).toArray(String[]::new);
        if (words.length == 0) return;
        String alias = words[0].toLowerCase(Locale.ROOT);
        Inv inv = new Inv(source, alias, Arrays.copyOfRange(words, 1, words.length));
        try {
            // Only a SimpleCommand runs here; a RawCommand or BrigadierCommand, which Velocity
            // would run, is reported as unknown.
            if (find(alias) instanceof SimpleCommand cmd && cmd.hasPermission(inv)) {
                cmd.execute(inv);
            } else {
                source.sendMessage(Component.text("Unknown command."));
            }
        } catch (Throwable e) {
            System.err.println("[standin] command '" + line + "' failed:");
            e.printStackTrace();
        }
    }

    /** Tab completion of a partial line: command names without a space, else the command's suggest(). */
    List<String> complete(CommandSource source, String partial) {
        if (partial.startsWith("/")) partial = partial.substring(1);
        int space = partial.indexOf(' ');
        try {
            if (space < 0) {
                String start = partial.toLowerCase(Locale.ROOT);
                List<String> names = new ArrayList<>();
                Map<String, Command> all;
                synchronized (this) {
                    all = new TreeMap<>(byName);
                }
                for (Map.Entry<String, Command> e : all.entrySet()) {
                    if (e.getKey().startsWith(start) && e.getValue() instanceof SimpleCommand cmd
                        && cmd.hasPermission(new Inv(source, e.getKey(), new String[0]))) {
                        names.add(e.getKey());
                    }
                }
                return names;
            }
            String alias = partial.substring(0, space).toLowerCase(Locale.ROOT);
            String[] parts = partial.substring(space + 1).split(" ", -1);
            List<String> args = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].isEmpty() || i == parts.length - 1) args.add(parts[i]);
            }
            Inv inv = new Inv(source, alias, args.toArray(new String[0]));
            if (find(alias) instanceof SimpleCommand cmd && cmd.hasPermission(inv)) {
                // Calls suggest() directly, unlike Velocity, which calls suggestAsync(); a command
                // that overrides only suggestAsync() gets no suggestions here.
                List<String> out = cmd.suggest(inv);
                return out == null ? List.of() : out;
            }
        } catch (Throwable e) {
            System.err.println("[standin] completion of '" + partial + "' failed:");
            e.printStackTrace();
        }
        return List.of();
    }
}
