/*
 * Keeps a text log of timestamped, tagged lines in a shared static string. The string is loaded
 * lazily from preferences and saved back under one key after every change. All access goes through
 * synchronized methods. Once the log grows past MAX_LEN characters it is trimmed to keep its
 * newest part.
 */
package il.co.evvelia.aipmlib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsoleLog {
    private static final int MAX_LEN = 50000;

    private static String theLog;

    private static final String PREF_KEY = "Console_log_key";

    private static ConsoleLog consoleLog = new ConsoleLog();

    private ConsoleLog() { }

    public static void addInfo(String s) {
        add("I", s);
    }

    public static void addWarning(String s) {
        add("W", s);
    }

    public static void addError(String s) {
        add("E", s);
    }

    public static synchronized void truncateLog() {
        theLog = "";
        AL_Pref.put(PREF_KEY, "");
    }

    /**
     * Each line is "day.month time.millis TAG message" ending in CRLF, and the whole log is
     * rewritten to preferences on every call.
     */
    private static synchronized void add(String tag, String message) {
        String mm = new SimpleDateFormat("dd.MM HH:mm:ss.SSS", Locale.US).format(new Date());
        if (theLog == null) {
            theLog = AL_Pref.getString(PREF_KEY, "");
        }
        theLog += mm + " " + tag + " " + message + "\r\n";

        int l = theLog.length();
        // Cuts the oldest text so that MAX_LEN - 1000 characters remain: 50100 characters lose
        // their first 1100, leaving 49000. The cut lands on a character, not a line boundary, so
        // the first kept line can be partial.
        if (l > MAX_LEN) {
            int t = l - (MAX_LEN - 1000);
            if ((t > 0) && (t < (l - 1)))
                theLog = theLog.substring(t);
            else
                theLog = theLog.substring (MAX_LEN / 2);
        }
        AL_Pref.put(PREF_KEY, theLog);
    }

    /**
     * Loads from preferences on first use, so the log outlives the process. It is empty when
     * nothing is stored.
     */
    public static synchronized String getConsoleLog() {
        if (theLog == null) {
            theLog = AL_Pref.getString(PREF_KEY, "");
        }
        return theLog;
    }
}
