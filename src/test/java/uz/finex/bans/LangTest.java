/*
 * Checks that each player gets messages in their own language, that keys missing from a language
 * file fall back to the default text, and that the reload command rereads both the language files
 * and config.yml.
 */
package uz.finex.bans;

import static uz.finex.bans.PunishmentTest.api;
import static uz.finex.bans.PunishmentTest.done;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

class LangTest {

    @Test
    void playersGetTheirLanguageAndMissingKeysFallBackToTheDefault() throws Exception {
        try (Harness h = new Harness("")) {
            // The German file defines only alert.warn, so Hans must get the mute alert in English
            // and the warn alert from this line.
            Files.writeString(h.data.resolve("language_de.yml"), "alert:\n  warn: \"{player} verwarnt: {reason}\"\n");
            h.run("fbans reload").await("[Console] FinExBans reloaded.");
            // The third @join token is the player's locale; Ivan and Aziz get the bundled ru and
            // uz texts.
            h.run("@join Ivan 10.0.0.1 ru").run("@join Aziz 10.0.0.2 uz").run("@join Hans 10.0.0.3 de");
            // 7_200_000 ms is two hours, rendered in each reader's own units.
            done(api().mute(Harness.uuid("Ivan"), "spam", 7_200_000, null, "Mod", false));
            h.await("[Ivan] Ivan получил мут (выдал: Mod, срок: 2 ч): spam");
            h.await("[Aziz] Ivan Mod tomonidan mut oldi (muddat: 2 soat): spam");
            h.await("[Hans] Ivan was muted by Mod for 2 h: spam");
            h.await("[Console] Ivan was muted by Mod for 2 h: spam");
            done(api().warn(Harness.uuid("Aziz"), "caps", null, "Mod", false));
            h.await("[Hans] Aziz verwarnt: caps");
        }
    }

    @Test
    void reloadPicksUpEditedConfigAndLanguageFiles() throws Exception {
        try (Harness h = new Harness("")) {
            var lang = h.data.resolve("language_en.yml");
            // Both edits land before the reload, so the reload reply itself must come from the
            // edited English file.
            Files.writeString(lang, Files.readString(lang).replace("FinExBans reloaded.", "Fresh settings."));
            Files.writeString(h.data.resolve("config.yml"), "chat-filter:\n  enabled: true\n  words:\n    - spoiler\n",
                    StandardOpenOption.APPEND);
            h.run("fbans reload").await("[Console] Fresh settings.");
            // 'sp0iler' is expected to be caught by the word spoiler, so the filter must match a 0
            // in place of o.
            h.run("@join Steve 10.0.0.1").run("@chat Steve big sp0iler").await("[Steve] Your message was blocked");
        }
    }
}
