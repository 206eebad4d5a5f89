/*
 * Static helpers that convert values to and from text or bytes. They cover Java serialization to
 * Base64 strings or byte arrays, lenient number parsing, fixed-pattern dates, rounded and grouped
 * number text, stack-trace text and hex encoding. numberToString rounds through adjustNumber and
 * groups digits through incComa, and stringToByteArray reads the same two hex tables that
 * byteArrayToString writes from. Each method handles failure its own way: serializing raises an
 * Error, deserializing logs and returns null, number parsing throws ValidityException and date
 * parsing throws RuntimeException.
 */
package il.co.evvelia.aipmlib;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AL_Conversions {

    private AL_Conversions() { }

    /**
     * Serializes the object and returns the bytes as single-line Base64, since NO_WRAP adds no
     * line breaks. This is the form deSerializeFromString reads back and AL_Pref stores. An
     * IOException, such as one from a non-serializable field, is logged and rethrown as an Error.
     */
    public static String serializeToString(Serializable o) {
        ByteArrayOutputStream byteArrayOutputStream;
        ObjectOutputStream objectOutputStream;
        String compressString = "";
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(o);
            // Closing flushes the object stream's buffered data into the byte array, so it must
            // happen before toByteArray is called.
            objectOutputStream.close();
            compressString = Base64.encodeToString(byteArrayOutputStream.toByteArray(),
                    Base64.NO_WRAP);
        } catch (IOException e) {
            AL.logWarning(e);
            throw new Error("Serialize error: " + e.getMessage());
        }
        return compressString;

    }

    /**
     * Base64 decoding runs before the try, so text that is not valid Base64 throws from here. Any
     * failure while reading the object, such as a missing or changed class, is logged and returns
     * null.
     */
    public static Object deSerializeFromString(String s) {
        byte[] bytes = Base64.decode(s, Base64.NO_WRAP);
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return objectInputStream.readObject();
        } catch (Exception e) {
            AL.logWarning(e);
            return null;
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Null, empty or all-whitespace input counts as 0. Otherwise the trimmed text must be a plain
     * integer in int range: " 42 " gives 42, while "4.2" or "3000000000" raises a
     * ValidityException whose localized message holds the original, untrimmed input.
     */
    public static int stringToInt(String s) throws ValidityException {
        if (s == null)
            return 0;
        String trimmed = s.trim();
        if (trimmed.length() == 0)
            return 0;
        try {
            return Integer.parseInt(trimmed);
        } catch (Throwable t) {
            String msg = MessageFormat.format(AL.application.getString(R.string.not_int), s);
            throw new ValidityException(msg);
        }
    }

    /**
     * Same rules as stringToInt, but the text is parsed as a double, so "1e3" gives 1000.0.
     */
    public static double stringToDouble(String s) throws ValidityException {
        if (s == null)
            return 0;
        String trimmed = s.trim();
        if (trimmed.length() == 0)
            return 0;
        try {
            return Double.parseDouble(trimmed);
        } catch (Throwable t) {
            String msg = MessageFormat.format(AL.application.getString(R.string.not_numeric), s);
            throw new ValidityException(msg);
        }
    }

    /**
     * All formats are fixed to Locale.US so digits and separators do not follow the device locale.
     * They are shared, so the methods using them are synchronized.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private final static SimpleDateFormat revSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final static SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final static SimpleDateFormat exifDateTimeFormat = new SimpleDateFormat("yyyy:MM:dd (HH:mm:ss)", Locale.US);
    private final static SimpleDateFormat formatDateToHHMMSS = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * Output is year-month-day, a literal 'T', then 24-hour time to the second, with no zone or
     * milliseconds.
     */
    public static synchronized String dateToJsonString(java.util.Date date) {
        return sdf.format(date);
    }

    public static synchronized String dateOnlyToJsonString(java.util.Date date) {
        return dateOnlyFormat.format(date);
    }

    /**
     * Expects year-month-day, a space, then 24-hour time to the second. A failure is logged with
     * the source text and rethrown as a RuntimeException that carries only the message.
     */
    public static synchronized Date jsonStringToDate(String s) {
        try {
            return revSdf.parse(s);
        } catch (ParseException e) {
            AL.logWarning("Source = [" + s + "]", e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Makes a deep copy by a serialization round trip through bytes. A null input gives null, and
     * a failure while reading back is logged and also gives null. The unchecked cast holds because
     * deserializing yields the class that was written.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T cloneSerailizable(T o) {
        return (T) deSerializeFromByteArray(serializeToByteArray(o));
    }

    private static Object deSerializeFromByteArray(byte[] bytes) {
        if (bytes == null)
            return null;
        ObjectInputStream ois;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(byteArrayInputStream);
            return ois.readObject();
        } catch (Exception e) {
            AL.logWarning(e);
            return null;
        }
    }

    /**
     * A null object returns null instead of serialized bytes for a null reference.
     */
    public static byte[] serializeToByteArray(Serializable o) {
        if (o == null) {
            return null;
        }
        ByteArrayOutputStream baos;
        ObjectOutputStream oos;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            oos.close();
        } catch (IOException e) {
            AL.logWarning(e);
            throw new Error("Serialize error: " + e.getMessage());
        }
        return baos.toByteArray();
    }

    /**
     * Covers the whole cause chain. Each throwable contributes its message ("null" when it has
     * none), then one stack frame per CRLF-ended line. Every message after the first is prefixed
     * with "Caused by: ".
     */
    public static String stacktraceToString(Throwable throwable) {
        StringBuilder stringBuilder = new StringBuilder(200);
        Throwable t = throwable;
        while (t != null) {
            stringBuilder.append(t.getMessage());
            stringBuilder.append("\r\n");
            StackTraceElement[] stackTraceElements = t.getStackTrace();
            for (StackTraceElement s : stackTraceElements) {
                stringBuilder.append(s.toString());
                stringBuilder.append("\r\n");
            }
            t = t.getCause();
            if (t != null) {
                stringBuilder.append("Caused by: ");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Rounds with adjustNumber, optionally adds commas to the integer part, then optionally
     * inserts zeros after any minus sign until the text is reachHeihgt characters long. The commas
     * and decimals count toward that length, and longer text is never shortened. Examples: 1234.5
     * with 2 decimals and commas gives "1,234.50"; -12.5 with 2 decimals, reachHeihgt 8 and
     * padding gives "-0012.50".
     */
    public static String numberToString(double value, int reachHeihgt, int decimals, boolean pad, boolean commas) {
        BigDecimal roundedResult = adjustNumber(value, decimals);
        String valueString = roundedResult.toString();
        if ((valueString.indexOf('.') < 0) && (decimals > 0))
            valueString += ".0";
        // p marks the end of the integer part, or the end of the string when there is no point, as
        // with 0 decimals.
        int p = valueString.indexOf('.');
        if (p < 0)
            p = valueString.length();
        if (commas) {
            String fix = valueString.substring(0, p);
            String dez = null;
            if (decimals > 0)
                dez = valueString.substring(p + 1);

            valueString = incComa(fix);

            if (decimals > 0)
                valueString += "." + dez;
        }
        if (pad) {
            StringBuffer sb = new StringBuffer(valueString);
            int st = 0;
            if ((sb.length() > 0) && (sb.charAt(0) == '-'))
                st = 1;
            for (int i = sb.length(); i < reachHeihgt; i++)
                sb.insert(st, '0');
            valueString = sb.toString();
        }
        return valueString;
    }

    /**
     * Inserts a comma every three characters from the right, but never directly after a leading
     * minus. "1234567" becomes "1,234,567", while "-123" is unchanged.
     */
    private static String incComa(String s) {
        int sl = s.length();
        if (sl < 4)
            return s;
        StringBuffer sb = new StringBuffer(s);
        int st = 0;
        if (sb.charAt(0) == '-')
            st = 1;
        for (int p = sl - 3; p > st; p -= 3)
            sb.insert(p, ',');
        return sb.toString();
    }

    /**
     * Returns n rounded half-up with exactly decimals digits of scale. Infinite and NaN inputs
     * come out as zero at that scale, e.g. "0.00" for 2 decimals.
     */
    public static BigDecimal adjustNumber(double n, int decimals) {
        // If the result is Infinity or NaN
        if (Double.valueOf(n).isInfinite() || Double.valueOf(n).isNaN())
            n = 0;
        double newValue = n;
        double approximation;

        // Calculate the approximation according to the supplied value
        if (newValue != 0) {
            // Adds a nudge about 15 orders of magnitude below the value, so a double stored just
            // under a half still rounds up. Example: 1.005 is stored as 1.00499999…; adding 1e-15
            // makes it round to 1.01. A negative value is nudged away from zero the same way.
            approximation = Math.copySign(Math.pow(10, (int) (Math.log10(Math.abs(newValue))) - 15), newValue);
        } else {
            approximation = 0;
        }

        // Calculate the result
        BigDecimal result = new BigDecimal(newValue + approximation);

        // Round the result
        result = result.setScale(decimals, BigDecimal.ROUND_HALF_UP);

        return result;
    }

    /**
     * Returns false at the first character below the space character or at or above ':', the
     * character after '9'. An empty string returns true.
     */
    public static boolean checkOnlyDigits(String s) {
        int l = s.length();
        char[] arr = s.toCharArray();
        for (int i = 0; i < l; i++) {
            char c = arr[i];
            if ((c < ' ') || (c >= ':'))
                return false;
        }
        return true;
    }

    private static final char[] toHexUppercase = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F' };
    private static final char[] toHexLowercase = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Writes two hex digits per byte, high nibble first. The mask turns a signed byte such as -1
     * into 255, which prints as "FF" or "ff".
     */
    public static String byteArrayToString(byte[] bytes, boolean upperCase) {
        StringBuffer sb = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int d = (int) bytes[i] & 0xff;
            if (upperCase) {
                sb.append(toHexUppercase[d / 16]);
                sb.append(toHexUppercase[d % 16]);
            } else {
                sb.append(toHexLowercase[d / 16]);
                sb.append(toHexLowercase[d % 16]);
            }
        }
        return sb.toString();
    }

    public static String byteArrayToHexString(byte[] bytes, boolean upperCase) {
        return byteArrayToString(bytes, upperCase);
    }

    /**
     * Decodes pairs of hex digits in either case. A trailing odd character is ignored, and a
     * character that matches no table entry adds 0 for its half, so "1G" gives 0x10.
     */
    public static byte[] stringToByteArray(String hexString) {
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            char firstChar = hexString.charAt(i * 2);
            char secondChar = hexString.charAt(i * 2 + 1);
            int value = 0;
            for (int r = 0; r < 16; r++) {
                if ((toHexUppercase[r] == firstChar) || (toHexLowercase[r] == firstChar)) {
                    value += r * 16;
                    break;
                }
            }
            for (int r = 0; r < 16; r++) {
                if ((toHexUppercase[r] == secondChar) || (toHexLowercase[r] == secondChar)) {
                    value += r;
                    break;
                }
            }
            result[i] = (byte) value;
        }
        return result;
    }
}
