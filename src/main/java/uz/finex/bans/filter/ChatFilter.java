package uz.finex.bans.filter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Word filter with anti-evasion: leetspeak ({@code 5h1t}), look-alike unicode
 * letters and repeated-letter stretching ({@code shhiiit}) all reduce to
 * the same normalized form before matching.
 *
 * <p>Matching is substring-based (so {@code 5hit} inside
 * {@code 5h1tting} is caught), which can also hit harmless words that
 * contain a filtered word.
 */
public final class ChatFilter {

    private static final String SMALL_CAPS_FROM = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘꞯʀꜱᴛᴜᴠᴡxʏᴢɋʠᴙᴎ";
    private static final String SMALL_CAPS_TO = "abcdefghijklmnopqrstuvwxyzqqrn";
    private static final String CYRILLIC_FROM = "авеіјкмнорстухѕԁԛԝӏь";
    private static final String CYRILLIC_TO = "abeijkmhopctyxsdqwlb";

    private final List<String> words = new ArrayList<>();

    public ChatFilter(List<String> raw) {
        for (String w : raw) {
            String n = normalize(w);
            if (!n.isEmpty()) {
                words.add(n);
            }
        }
    }

    public boolean isEmpty() {
        return words.isEmpty();
    }

    public int size() {
        return words.size();
    }

    /** @return the matched filter word, or {@code null} if the text is clean. */
    public String match(String text) {
        if (text == null || text.isEmpty() || words.isEmpty()) {
            return null;
        }
        String n = normalize(text);
        if (n.isEmpty()) {
            return null;
        }
        for (String w : words) {
            if (n.contains(w)) {
                return w;
            }
        }
        return null;
    }

    static String normalize(String input) {
        // NFKD folds compatibility forms and splits accents into combining
        // marks, which are dropped below as non-letters
        String s = Normalizer.normalize(input, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(s.length());
        char prev = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            c = mapHomoglyph(c);
            c = switch (c) {
                case '1', '!', '|' -> 'i';
                case '0' -> 'o';
                case '3' -> 'e';
                case '4', '@' -> 'a';
                case '7' -> 't';
                case '5', '$' -> 's';
                case '8' -> 'b';
                default -> c;
            };
            if (!Character.isLetterOrDigit(c)) {
                continue; // drops punctuation, zero-width chars, combining marks
            }
            if (c == prev) {
                continue; // collapse "shhit" -> "shit", "sshitt" -> "shit"
            }
            out.append(c);
            prev = c;
        }
        return out.toString();
    }

    private static char mapHomoglyph(char c) {
        int idx = SMALL_CAPS_FROM.indexOf(c);
        if (idx >= 0) {
            return SMALL_CAPS_TO.charAt(idx);
        }
        idx = CYRILLIC_FROM.indexOf(c);
        if (idx >= 0) {
            return CYRILLIC_TO.charAt(idx);
        }
        return c;
    }
}
