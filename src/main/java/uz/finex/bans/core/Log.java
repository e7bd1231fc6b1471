/*
 * Abstract logger whose public varargs methods fill "{}" placeholders and hand the finished text
 * to the subclass's protected single-string methods. format() fills placeholders left to right:
 * format("a {} b {}", 1) gives "a 1 b {}", extra arguments are dropped, a null argument prints
 * "null", and with no arguments the pattern is returned untouched.
 */
package uz.finex.bans.core;

/**
 * Logging with {@code {}} placeholders.
 */
public abstract class Log {

    public void info(String fmt, Object... args) { info(format(fmt, args)); }
    public void warn(String fmt, Object... args) { warn(format(fmt, args)); }
    public void error(String fmt, Object... args) { error(format(fmt, args)); }

    protected abstract void info(String message);
    protected abstract void warn(String message);
    protected abstract void error(String message);

    static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) return fmt;
        StringBuilder out = new StringBuilder(fmt.length() + 16);
        int arg = 0, i = 0;
        while (i < fmt.length()) {
            if (arg < args.length && fmt.startsWith("{}", i)) {
                out.append(args[arg++]);
                i += 2;
            } else {
                out.append(fmt.charAt(i++));
            }
        }
        return out.toString();
    }
}
