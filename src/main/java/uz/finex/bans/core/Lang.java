/*
 * Keeps one Settings per language code and turns message keys into strings or Adventure components
 * for a given viewer. reload() gathers the bundled codes plus any language_*.yml in the data
 * folder, loads those present on disk or as a resource, and checks the default code. Each lookup
 * tries the viewer's language, then the default one, then a "&c[key]" placeholder. {appeal} and
 * caller-supplied {name} tokens are substituted afterwards. Duration formatting calls back into
 * the unit getters through Duration.Units, with a ThreadLocal carrying the viewer's language
 * across that callback.
 */
package uz.finex.bans.core;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import uz.finex.bans.model.PunishmentType;
import uz.finex.bans.util.Duration;

/** Loads {@code language_<code>.yml} files and renders translated, coloured messages. */
public class Lang implements Duration.Units {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    /**
     * These codes are always tried even if the data folder lacks their files, so they still load
     * when shipped as resources.
     */
    private static final List<String> BUNDLED = Arrays.asList("en", "ru", "uz");

    private final Platform platform;
    private final Settings config;

    /**
     * Replaced by language.default on each reload, and forced back to "en" when no file was loaded
     * for the configured code.
     */
    private String fallback = "en";
    private boolean perPlayer = true;
    private String appeal = "";

    private final Map<String, Settings> files = new LinkedHashMap<>();
    /** Language of the duration currently being rendered. */
    private final ThreadLocal<String> current = new ThreadLocal<>();

    public Lang(Platform platform, Settings config) throws IOException {
        this.platform = platform;
        this.config = config;
        reload();
    }

    public void reload() throws IOException {
        files.clear();
        fallback = config.getString("language.default", "en").toLowerCase(Locale.ROOT);
        perPlayer = config.getBoolean("language.per-player", true);
        appeal = config.getString("appeal", "");

        // Bundled codes plus anything an admin dropped into the folder by hand.
        List<String> codes = new ArrayList<>(BUNDLED);
        Path dir = platform.dataDir();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "language_*.yml")) {
                for (Path f : ds) {
                    String n = f.getFileName().toString();
                    // Strips the fixed prefix and suffix, so language_de.yml yields "de"; codes
                    // keep the case of the file name.
                    String code = n.substring("language_".length(), n.length() - ".yml".length());
                    if (!codes.contains(code)) codes.add(code);
                }
            }
        }

        for (String code : codes) {
            String name = "language_" + code + ".yml";
            // A code is loaded only if its file exists in the data folder or as a bundled
            // resource; any other code is skipped silently.
            if (!Files.exists(dir.resolve(name)) && platform.resource(name) == null) continue;
            files.put(code, new Settings(platform, name));
        }
        // If "en" was not loaded either, fallback is still set to "en", and lookups then end in
        // placeholders.
        if (!files.containsKey(fallback)) {
            platform.log().warn("language.default '{}' has no language_{}.yml - using 'en'.", fallback, fallback);
            fallback = "en";
        }
        if (files.isEmpty()) {
            platform.log().error("No language_*.yml found - messages will show as raw keys.");
        }
    }

    /** How many languages are available, for the enable banner. */
    public int languageCount() {
        return files.size();
    }

    /** Message in the viewer's language, with {key} placeholders substituted. */
    public String raw(Sender who, String key, Object... replacements) {
        return apply(lookup(code(who), key), replacements);
    }

    public Component msg(Sender who, String key, Object... replacements) {
        return LEGACY.deserialize(raw(who, key, replacements));
    }

    /**
     * A multi-line block, every line substituted. If the block is missing in the viewer's
     * language, the default language's block is used; with no block at all, a single message.
     */
    public Component multi(Sender who, String key, Object... replacements) {
        String lang = code(who);
        List<String> lines = list(lang, key);
        if (lines.isEmpty()) return msg(who, key, replacements);
        List<String> applied = new ArrayList<>(lines.size());
        for (String line : lines) {
            // {appeal} is replaced here because list() returns raw lines, unlike lookup().
            applied.add(apply(line.replace("{appeal}", appeal), replacements));
        }
        return LEGACY.deserialize(String.join("\n", applied));
    }

    /** A multi-line block in the viewer's language, as its raw (uncoloured, unsubstituted) lines. */
    public List<String> list(Sender who, String path) {
        return list(code(who), path);
    }

    private List<String> list(String lang, String path) {
        Settings file = files.get(lang);
        List<String> lines = file == null ? List.of() : file.getStringList(path);
        // The default language is consulted only when the viewer's block is empty or its file is
        // not loaded.
        if (lines.isEmpty() && !lang.equals(fallback)) {
            Settings base = files.get(fallback);
            if (base != null) lines = base.getStringList(path);
        }
        return lines;
    }

    /** All keys directly under {@code path}, in the viewer's language with default-language backup. */
    public Map<String, String> section(Sender who, String path) {
        Settings file = files.get(code(who));
        Map<String, String> out = file == null ? Map.of() : file.getSection(path);
        // An empty result also triggers a re-read from the fallback when the viewer already uses
        // it; that only repeats the same lookup.
        if (out.isEmpty()) {
            Settings base = files.get(fallback);
            out = base == null ? Map.of() : base.getSection(path);
        }
        return out;
    }

    /** Translated punishment-type name. */
    public String typeName(Sender who, PunishmentType type) {
        return raw(who, "type." + type.name().toLowerCase(Locale.ROOT));
    }

    /** Duration rendered in the viewer's language. */
    public String duration(Sender who, long millis) {
        // The previous value is restored afterwards, so a nested duration() call during formatting
        // cannot leave the outer viewer's language replaced.
        String before = current.get();
        current.set(code(who));
        try {
            return Duration.format(millis, this);
        } finally {
            current.set(before);
        }
    }

    private String unit(String key) {
        String lang = current.get();
        // Outside duration() no language is set on this thread, so units come from the default
        // language.
        return apply(lookup(lang == null ? fallback : lang, key));
    }

    @Override public String permanent() { return unit("time.permanent"); }
    @Override public String second() { return unit("time.second"); }
    @Override public String minute() { return unit("time.minute"); }
    @Override public String hour() { return unit("time.hour"); }
    @Override public String day() { return unit("time.day"); }
    @Override public String month() { return unit("time.month"); }
    @Override public String year() { return unit("time.year"); }

    /** For text that did not come from a language file. */
    public static Component legacy(String s) {
        return LEGACY.deserialize(s);
    }

    private String code(Sender who) {
        // Non-player senders, null senders, and everyone when per-player is off get the default
        // language. A player's locale must equal a loaded code exactly: "ru" matches
        // language_ru.yml, and anything else falls back.
        if (perPlayer && who != null && who.isPlayer()) {
            String lang = who.locale();
            return lang != null && files.containsKey(lang) ? lang : fallback;
        }
        return fallback;
    }

    private String lookup(String lang, String key) {
        Settings file = files.get(lang);
        String value = file == null ? null : file.getString(key, null);
        if (value == null && !lang.equals(fallback)) {
            Settings base = files.get(fallback);
            if (base != null) value = base.getString(key, null);
        }
        // A key missing in both languages renders as "&c[key]", e.g. "&c[error.exempt]", so gaps
        // show up in game instead of failing.
        return value == null ? "&c[" + key + "]" : value.replace("{appeal}", appeal);
    }

    private String apply(String s, Object... replacements) {
        // Replacements come as name/value pairs: ("player", "Steve", "id", 12) turns {player} into
        // Steve and {id} into 12. A trailing unpaired name is ignored and a null value becomes "".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String token = "{" + replacements[i] + "}";
            String value = replacements[i + 1] == null ? "" : String.valueOf(replacements[i + 1]);
            s = s.replace(token, value);
        }
        return s;
    }

}
