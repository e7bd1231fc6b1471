/*
 * Drives the plugin through a test harness to check chat handling. A timed mute denies chat with
 * its notice until the mute runs out. The configured filter catches disguised spellings of a
 * listed word, blocks them and alerts staff.
 */
package uz.finex.bans;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.finex.bans.PunishmentTest.api;
import static uz.finex.bans.PunishmentTest.done;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChatTest {

    @Test
    void mutedChatIsDeniedWithTheNoticeUntilTheMuteExpires() throws Exception {
        try (Harness h = new Harness("")) {
            // The first join and quit record Steve, so the mute can be issued while he is offline.
            h.run("@join Steve 10.0.0.1").run("@quit Steve");
            done(api().mute(Harness.uuid("Steve"), "spam", 2_000, null, "Mod", false));
            h.run("@join Steve 10.0.0.1").await("[Steve] You are muted for 1 sec. Reason: spam (by Mod, #1)");
            h.run("@chat Steve hello").await("[Steve] You are muted for");
            assertFalse(h.since().contains("<Steve> hello"));
            // Waits past the 2000 ms mute, so the cached mute reads as expired and the chat
            // reaches the console.
            Thread.sleep(2_100);
            h.run("@chat Steve hello again").await("[Console] <Steve> hello again");
        }
    }

    @Test
    void filterFoldsLookAlikesLeetAndStretchingAndAlertsStaff() throws Exception {
        try (Harness h = new Harness("chat-filter:\n  enabled: true\n  words: [badword]\n")) {
            h.run("@join Alex 10.0.0.2 - finexbans.staff").run("@join Steve 10.0.0.1");
            // Small-capital letters, look-alike letters, digits for letters, and stretched letters
            // split by a hyphen; the alert always names the listed word, not the written form.
            for (String msg : List.of("so ʙᴀᴅᴡᴏʀᴅ", "bаdwоrd", "b4dw0rd!", "baaad-wwword")) {
                h.run("@chat Steve " + msg).await("[Alex] [Filter] Steve wrote 'badword': " + msg);
                assertTrue(h.since().contains("[Steve] Your message was blocked by the chat filter."));
                assertFalse(h.since().contains("<Steve>"));
            }
            // A clean message passes as ordinary chat that staff see.
            h.run("@chat Steve a good word").await("[Alex] <Steve> a good word");
        }
    }
}
