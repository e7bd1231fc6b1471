/*
 * Converts between text durations and milliseconds for punishments. parse accepts one of four
 * permanent keywords, or a run of number-unit pairs that it sums in milliseconds. format turns
 * milliseconds back into at most two non-zero units named through the caller's Units.
 */
package uz.finex.bans.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses durations like {@code 90m}, {@code 1h30m}, {@code 2d}, {@code perm}. */
public final class Duration {

    /**
     * Sentinel returned by parse for the keywords and recognised by format; parse never yields it
     * for numeric input because it requires a positive total.
     */
    public static final long PERMANENT = -1L;

    /**
     * The alternation tries mo before the single letters, so 2mo is read as months rather than as
     * 2 minutes followed by a stray o. Whitespace is allowed only between a number and its unit.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*(mo|[smhdwy])", Pattern.CASE_INSENSITIVE);
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 86_400_000L;
    private static final long WEEK = 604_800_000L;
    /**
     * Months and years are fixed lengths of 30 and 365 days.
     */
    private static final long MONTH = 2_592_000_000L;
    private static final long YEAR = 31_536_000_000L;

    private Duration() {
    }

    /** @return duration in milliseconds, {@link #PERMANENT}, or null when the input is not a duration. */
    public static Long parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.equals("perm") || s.equals("permanent") || s.equals("doimiy") || s.equals("abadiy")) return PERMANENT;

        Matcher m = PART.matcher(s);
        long total = 0;
        int consumed = 0;
        // Each match must start exactly where the previous one ended, so gaps are rejected. 1h30m
        // gives 3,600,000 + 1,800,000 = 5,400,000, while 1h 30m returns null because the second
        // part starts at 3 when consumed is 2.
        while (m.find()) {
            if (m.start() != consumed) return null;
            consumed = m.end();
            long n;
            try {
                // A digit run too long for a long makes the whole input invalid instead of being
                // truncated.
                n = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
            total += switch (m.group(2).toLowerCase(Locale.ROOT)) {
                case "s" -> n * SECOND;
                case "m" -> n * MINUTE;
                case "h" -> n * HOUR;
                case "d" -> n * DAY;
                case "w" -> n * WEEK;
                case "mo" -> n * MONTH;
                case "y" -> n * YEAR;
                default -> 0;
            };
        }
        // Trailing text after the last part, input with no parts at all, or a zero total such as
        // 0m all yield null.
        return (consumed == s.length() && total > 0) ? total : null;
    }

    /** Renders a duration in the longest two units, e.g. {@code 1 hafta 2 kun} / {@code 1 week 2 days}. */
    public static String format(long millis, Units u) {
        if (millis == PERMANENT) return u.permanent();
        // Anything under one second, including 0, renders as 0 followed directly by the second
        // unit name, with no space.
        if (millis < SECOND) return "0" + u.second();
        // Weeks are not among the divisors, so 9 days' worth of milliseconds renders with the day
        // unit and never with a week unit.
        long[] div = {YEAR, MONTH, DAY, HOUR, MINUTE, SECOND};
        String[] names = {u.year(), u.month(), u.day(), u.hour(), u.minute(), u.second()};
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        long left = millis;
        // Zero units are skipped and the loop stops after two are shown. So 90,061,000 ms (1 day,
        // 1 hour, 1 minute, 1 second) renders as 1 day 1 hour and the rest is dropped, while
        // 86,460,000 ms renders as 1 day 1 minute.
        for (int i = 0; i < div.length && shown < 2; i++) {
            long n = left / div[i];
            if (n <= 0) continue;
            left -= n * div[i];
            if (shown > 0) sb.append(' ');
            sb.append(n).append(' ').append(names[i]);
            shown++;
        }
        return sb.toString();
    }

    /** Localized unit names. */
    public interface Units {
        String permanent();

        String second();

        String minute();

        String hour();

        String day();

        String month();

        String year();
    }
}
