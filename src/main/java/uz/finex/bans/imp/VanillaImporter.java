/*
 * Imports the server's own ban lists: run resolves the folder from import.vanilla.folder against
 * the server root and reads the player list, then the IP list. Each file is parsed as a JSON
 * array. Each object becomes a BAN keyed by its UUID, or an IPBAN that uses the address as both
 * name and ip, with defaults for a missing reason or source. A missing file is logged and passed
 * over, a file that is not an array is ignored without a message, and a bad entry counts as
 * skipped without stopping the rest.
 */
package uz.finex.bans.imp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.UUID;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/**
 * Importer for vanilla server files: {@code banned-players.json} and
 * {@code banned-ips.json}.
 */
public class VanillaImporter extends Importer {

    /**
     * SimpleDateFormat keeps mutable parse state, so this shared instance is used only inside the
     * synchronized block in date.
     */
    private static final SimpleDateFormat DATE =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    public VanillaImporter(BansCore core) {
        super(core);
    }

    @Override
    public String name() {
        return "vanilla";
    }

    @Override
    public void run() throws Exception {
        Path root = resolve(core.config().getString("import.vanilla.folder", "."));
        file(root.resolve("banned-players.json"), false);
        file(root.resolve("banned-ips.json"), true);
    }

    private void file(Path file, boolean ipList) throws Exception {
        if (!Files.exists(file)) {
            core.log().warn("{} not found", file);
            return;
        }
        // A JSON syntax error is not caught per entry: it throws out of file and run, so if the
        // player list is malformed the IP list is never read.
        JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        if (!root.isJsonArray()) {
            return;
        }
        JsonArray arr = root.getAsJsonArray();
        for (JsonElement e : arr) {
            try {
                JsonObject o = e.getAsJsonObject();
                // A missing or unparsable created time falls back to the moment of import, and an
                // expires value that is missing or unparsable is also stored as permanent.
                long created = date(str(o, "created"), System.currentTimeMillis());
                long expires = date(str(o, "expires"), -1); // "forever" -> permanent
                Punishment p;
                if (ipList) {
                    String ip = str(o, "ip");
                    p = new Punishment(PunishmentType.IPBAN, null, ip, ip,
                            nz(str(o, "reason"), "Banned by an operator."),
                            null, nz(str(o, "source"), "Server"),
                            created, expires, false, "vanilla");
                } else {
                    // A missing or malformed uuid makes UUID.fromString throw, and the catch below
                    // counts the entry as skipped.
                    p = new Punishment(PunishmentType.BAN,
                            UUID.fromString(str(o, "uuid")),
                            str(o, "name"), null,
                            nz(str(o, "reason"), "Banned by an operator."),
                            null, nz(str(o, "source"), "Server"),
                            created, expires, false, "vanilla");
                }
                save(p);
            } catch (Exception ex) {
                skipped++;
                core.log().warn("{} entry skipped: {}", file.getFileName(), ex.toString());
            }
        }
    }

    private static String str(JsonObject o, String key) {
        // An absent key and a JSON null both give null; getAsString on an object or array throws,
        // which the caller counts as a skipped entry.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long date(String s, long def) {
        // The comparison ignores case, and any parse failure below also returns the given default
        // instead of throwing.
        if (s == null || s.equalsIgnoreCase("forever")) {
            return def;
        }
        try {
            synchronized (DATE) {
                return DATE.parse(s).getTime();
            }
        } catch (Exception e) {
            return def;
        }
    }
}
