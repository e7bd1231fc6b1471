/*
 * Contract for platform-independent commands: run executes, and complete supplies tab completions
 * that default to an empty list. onlineNames is a shared helper that completes online player names
 * for the last argument.
 */
package uz.finex.bans.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.core.Sender;

/**
 * Platform-agnostic command logic.
 */
public interface CoreCommand {

    void run(Sender src, String[] args);

    default List<String> complete(Sender src, String[] args) {
        return List.of();
    }

    /** Helper: complete online player names matching the last argument. */
    static List<String> onlineNames(BansCore core, String[] args) {
        // Matching is case-insensitive on the last argument, but names are returned in their
        // original case; no arguments means every online name matches.
        String start = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (OnlinePlayer p : core.platform().onlinePlayers()) {
            if (p.name().toLowerCase(Locale.ROOT).startsWith(start)) names.add(p.name());
        }
        return names;
    }
}
