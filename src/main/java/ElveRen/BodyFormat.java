package ElveRen;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * How property values are written in an entry body for one OData version. Date and time values
 * are read with the configured patterns (the .NET-style "fff" and "zzz" read as milliseconds and
 * offset), else as ISO 8601; a value that reads neither way is written as given.
 */
public abstract class BodyFormat {
    /**
     * HTML escaping is off, so characters such as < > & = and ' stay as written inside JSON
     * strings.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private String name = Utils.EMPTY_STRING;
    private boolean isDefault;
    protected String dateFormat;
    protected String dateTimeFormat;
    protected String timeFormat;
    protected String dateTimeOffsetFormat;
    protected String convertToTimezone;

    public String getName() {
        return name;
    }

    public void setDefault(boolean value) {
        isDefault = value;
    }

    public void configure(String dateFormat, String dateTimeFormat, String timeFormat, String dateTimeOffsetFormat, String convertToTimezone) {
        this.dateFormat = dateFormat;
        this.dateTimeFormat = dateTimeFormat;
        this.timeFormat = timeFormat;
        this.dateTimeOffsetFormat = dateTimeOffsetFormat;
        this.convertToTimezone = convertToTimezone;
    }

    /** The JSON literal of a non-null value of the EDM type. */
    public abstract String toJson(String type, String value);

    /** The ATOM text, not yet XML-escaped, of a non-null value of the EDM type. */
    public abstract String toXml(String type, String value);

    /**
     * The value read with the pattern, in convertToTimezone when that is set; a value without an
     * offset is taken as UTC. Null when it does not read.
     */
    protected ZonedDateTime readDateTime(String value, String pattern) {
        // The ISO date-time form is the fallback when the pattern does not read the value.
        TemporalAccessor t = read(value, pattern, DateTimeFormatter.ISO_DATE_TIME);
        try {
            // A zoneless date-time is taken as UTC. A date or time alone cannot form a
            // ZonedDateTime, and neither can a null from read(); both end in the catch.
            ZonedDateTime z = (t instanceof LocalDateTime) ? ((LocalDateTime) t).atZone(ZoneOffset.UTC) : ZonedDateTime.from(t);
            // An unknown zone id in convertToTimezone also gives null, not an error.
            return StringUtils.isNullOrEmpty(convertToTimezone) ? z : z.withZoneSameInstant(ZoneId.of(convertToTimezone));
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected LocalDate readDate(String value) {
        try {
            return LocalDate.from(read(value, dateFormat, DateTimeFormatter.ISO_DATE));
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected LocalTime readTime(String value) {
        try {
            return LocalTime.from(read(value, timeFormat, DateTimeFormatter.ISO_TIME));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static TemporalAccessor read(String value, String pattern, DateTimeFormatter iso) {
        try {
            // For example, "yyyy-MM-dd HH:mm:ss.fff zzz" becomes "yyyy-MM-dd HH:mm:ss.SSS XXX".
            // parseBest keeps the richest type the text holds. A null or invalid pattern throws
            // here and falls back to ISO.
            return DateTimeFormatter.ofPattern(pattern.replace("fff", "SSS").replace("zzz", "XXX")).parseBest(value.trim(), ZonedDateTime::from, LocalDateTime::from, LocalDate::from, LocalTime::from);
        } catch (RuntimeException e) {
            try {
                return iso.parseBest(value.trim(), ZonedDateTime::from, LocalDateTime::from, LocalDate::from, LocalTime::from);
            } catch (DateTimeException e2) {
                return null;
            }
        }
    }

    /** The text unquoted when the type is one of the number types (or Edm.Boolean) and the text fits it, else a JSON string. */
    protected static String literal(String type, String text, List<String> numberTypes) {
        String t = text.trim();
        // "-12", "3.50" and "1.5e3" pass. "+1", ".5" and "1." do not, so they are quoted. true and
        // false match in any case.
        if ((numberTypes.contains(type) && t.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) || ("Edm.Boolean".equals(type) && (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")))) {
            // Trimmed and lowercased, so " TRUE " gives true and 1E3 gives 1e3.
            return t.toLowerCase();
        }
        // The untrimmed text is quoted.
        return quote(text);
    }

    protected static String quote(String text) {
        return GSON.toJson(text);
    }
}
