package ElveRen;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Text helpers shared by the driver and the clients. Every method accepts null where a caller may
 * pass it.
 */
public class StringUtils {
    /**
     * One shared generator for every nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Same as isNullOrEmpty: null counts as empty.
     */
    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? Utils.EMPTY_STRING : s;
    }

    public static String defaultIfEmpty(String s, String def) {
        return isNullOrEmpty(s) ? def : s;
    }

    /** A Java system property, or the default. */
    public static String getOrDefault(String name, String def) {
        // Reads JVM system properties, not environment variables.
        return System.getProperty(name, def);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal; null never equals a non-null text.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean containsText(String text, String part, boolean ignoreCase) {
        if (text == null || part == null) {
            return false;
        }
        // Lower-casing uses the default locale.
        return ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part);
    }

    public static String replace(String text, String from, String to) {
        // A null text gives null; from and to must not be null.
        return text == null ? null : text.replace(from, to);
    }

    /** Form encoding (UTF-8, a space as "+"). */
    public static String urlEncode(String s) {
        return URLEncoder.encode(nullToEmpty(s), StandardCharsets.UTF_8);
    }

    /** RFC 3986 encoding, as OAuth 1.0 signatures need: only A-Z a-z 0-9 - . _ ~ stay as they are. */
    public static String percentEncode(String s) {
        // URLEncoder leaves "*" and encodes "~". For example, "a b*~" becomes "a+b*%7E", then
        // "a%20b%2A~". A literal "+" is already "%2B" by then, so only spaces turn into "%20".
        return urlEncode(s).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** URL encoding; strict gives the RFC 3986 form, otherwise the form encoding. */
    public static String encode(String s, boolean strict) {
        return strict ? percentEncode(s) : urlEncode(s);
    }

    public static String decode(String s) {
        // "+" decodes to a space. A malformed "%" escape throws IllegalArgumentException.
        return URLDecoder.decode(nullToEmpty(s), StandardCharsets.UTF_8);
    }

    public static boolean parseBoolean(String s, boolean def) {
        if (isNullOrEmpty(s)) {
            return def;
        }
        String v = s.trim().toLowerCase();
        // Any other non-empty value is false, not the default: "maybe" gives false.
        return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1");
    }

    public static boolean toBoolean(String s, boolean def) {
        return parseBoolean(s, def);
    }

    public static int parseInt(String s, int def) {
        try {
            // Null, non-numeric or out-of-range text such as "2147483648" gives the default.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double toDouble(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Splits at each occurrence of the separator; empty parts are kept. A null text gives null. */
    public static String[] split(String s, String sep) {
        // Unlike splitText, which gives an empty array for null.
        return s == null ? null : splitText(s, false, sep, false);
    }

    public static String[] splitChar(String s, boolean trim, char sep) {
        return splitText(s, trim, String.valueOf(sep), false);
    }

    /** Splits at each occurrence of the separator, trimming the parts and dropping empty ones as asked. */
    public static String[] splitText(String s, boolean trim, String sep, boolean dropEmpty) {
        ArrayList<String> parts = new ArrayList<String>();
        if (s != null) {
            int start = 0;
            while (true) {
                // Examples with ",": "a,,b" gives ["a","","b"], "a," gives ["a",""], and "" gives
                // [""] unless dropEmpty.
                int p = s.indexOf(sep, start);
                String part = (p < 0) ? s.substring(start) : s.substring(start, p);
                if (trim) {
                    part = part.trim();
                }
                if (!dropEmpty || part.length() > 0) {
                    parts.add(part);
                }
                if (p < 0) {
                    break;
                }
                // Skips the whole separator, so separators of several characters work.
                start = p + sep.length();
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String getMessage(Throwable e) {
        if (e == null) {
            return Utils.EMPTY_STRING;
        }
        // Falls back to toString, which names the class, when the message is null.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    public static String toText(Object o) {
        return o == null ? Utils.EMPTY_STRING : o.toString();
    }

    public static byte[] toBytes(String s) {
        return nullToEmpty(s).getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.UTF_8);
    }

    public static String base64Encode(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    public static String base64EncodeString(String s) {
        return base64Encode(toBytes(s));
    }

    /** A random nonce of 32 hexadecimal digits. */
    public static String createNonce() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // "%02x" on a byte prints it unsigned, so -1 gives "ff". 16 bytes give 32 lowercase
            // hex digits.
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /**
     * Reads form-encoded pairs such as "a=1&b=2" into the name and value vectors. Flags: 1 decodes
     * the names, 2 the values.
     */
    public static void parsePairs(String text, Vector names, Vector values, int flags) {
        // Pairs are trimmed and empty ones dropped, so "a=1&&b" gives a="1" and b="". Only the
        // first "=" splits: "a=b=c" gives a and "b=c".
        for (String pair : splitText(text, true, "&", true)) {
            int p = pair.indexOf('=');
            String n = (p < 0) ? pair : pair.substring(0, p);
            String v = (p < 0) ? Utils.EMPTY_STRING : pair.substring(p + 1);
            names.add((flags & 1) != 0 ? decode(n) : n);
            values.add((flags & 2) != 0 ? decode(v) : v);
        }
    }

    public static Date now() {
        return new Date();
    }

    public static Date addSeconds(Date d, int seconds) {
        // The long literal keeps seconds * 1000 from overflowing int.
        return new Date(d.getTime() + seconds * 1000L);
    }

    /** 1 when the first date is later, -1 when earlier, 0 when equal. */
    public static int compareDates(Date a, Date b) {
        // signum narrows compareTo's result to exactly -1, 0 or 1.
        return Integer.signum(a.compareTo(b));
    }

    /**
     * Copies "name=value;name=value" settings into the config. With overwrite false a value the
     * config already holds is kept.
     */
    public static void applySettings(String text, RequestConfig config, boolean overwrite) {
        Hashtable<String, String> values = HttpUtil.parse(text);
        for (Enumeration<String> e = values.keys(); e.hasMoreElements();) {
            String name = e.nextElement();
            // A length of 0 or less counts as not held.
            if (overwrite || config.valueLength(name) <= 0) {
                config.set(name, values.get(name));
            }
        }
    }

    /** Sets the config's URL; with overwrite false a URL the config already holds is kept. */
    public static void applyConfig(String url, RequestConfig config, boolean overwrite) {
        if (overwrite || config.valueLength("url") <= 0) {
            config.set("url", url);
        }
    }
}
