/*
 * Loads one YAML settings file from the platform's data folder and answers typed lookups by dotted
 * path. If the file is absent, it is first seeded from the bundled resource of the same name. The
 * constructor seeds and then loads, and reload swaps in a freshly parsed tree. Every getter walks
 * that tree through get and falls back to the caller's default when the path is missing or the
 * value has the wrong shape.
 */
package uz.finex.bans.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A YAML file in the data folder, read with dotted paths. Copied from the bundled
 * resource of the same name when it is missing.
 */
public class Settings {

    private final Path file;
    /**
     * Reload replaces this tree whole and never mutates it, so volatile lets getters on other
     * threads see either the old tree or the complete new one.
     */
    private volatile Map<?, ?> root = Map.of();

    public Settings(Platform platform, String fileName) throws IOException {
        this.file = platform.dataDir().resolve(fileName);
        // A missing file with no bundled resource stays missing; reload then yields an empty tree
        // and every getter returns its default.
        if (!Files.exists(file)) {
            try (InputStream in = platform.resource(fileName)) {
                if (in != null) {
                    Files.createDirectories(file.getParent());
                    Files.copy(in, file);
                }
            }
        }
        reload();
    }

    public void reload() throws IOException {
        if (!Files.exists(file)) {
            root = Map.of();
            return;
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(r);
            // An empty file loads as null, and a top-level list or scalar is not a map; both
            // become an empty tree.
            root = data instanceof Map<?, ?> m ? m : Map.of();
        }
    }

    private Object get(String path) {
        Object node = root;
        // "web.port" walks root["web"] and then ["port"]; if any step before the last is not a
        // map, the result is null. Parts are looked up as strings, so a key that YAML reads as a
        // number is not matched.
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> m)) return null;
            node = m.get(part);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : String.valueOf(v);
    }

    public int getInt(String path, int def) {
        Object v = get(path);
        // Numbers are truncated by intValue, so 2.9 gives 2. A string such as " 42 " is trimmed
        // and parsed, and text such as "abc" falls back to def.
        if (v instanceof Number n) return n.intValue();
        try {
            return v == null ? def : Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        if (v instanceof Boolean b) return b;
        // Only a missing value gives def; any other non-boolean value, such as 5, parses as false.
        return v == null ? def : Boolean.parseBoolean(String.valueOf(v).trim());
    }

    /** The list at this path as strings; empty when missing or not a list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(String.valueOf(o));
        }
        return out;
    }

    /** The keys directly under this path with their values as strings; empty when missing. */
    public Map<String, String> getSection(String path) {
        Map<String, String> out = new LinkedHashMap<>();
        if (get(path) instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return out;
    }
}
