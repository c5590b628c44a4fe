/*
 * Writes values for OData V2 bodies. Edm.DateTime, Edm.DateTimeOffset and Edm.Time are read with
 * the base class's readers and rewritten. Any other type, and any value that does not read, is
 * kept as given. toJson builds on toXml's text, so both forms share the same date handling.
 */
package ElveRen;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/**
 * OData V2 values: Edm.DateTime as local date-time (ATOM) or "\/Date(ms)\/" (JSON), Edm.Time as
 * a duration; in JSON Edm.Int64 and Edm.Decimal are strings.
 */
public class BodyFormatV2 extends BodyFormat {
    /**
     * Edm.Int64 and Edm.Decimal are left out, so literal quotes them as JSON strings.
     */
    private static final List<String> NUMBERS = Arrays.asList("Edm.Byte", "Edm.SByte", "Edm.Int16", "Edm.Int32", "Edm.Double", "Edm.Single");

    public String toJson(String type, String value) {
        if ("Edm.DateTime".equals(type)) {
            ZonedDateTime z = readDateTime(value, dateTimeFormat);
            if (z != null) {
                // The local wall time is counted as UTC, so an offset is dropped rather than
                // applied: 10:00+02:00 gives the milliseconds of 10:00Z, not 08:00Z.
                return "\"\\/Date(" + z.toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli() + ")\\/\"";
            }
        }
        // An Edm.DateTime that did not read reaches this line too, and its text comes back quoted.
        return literal(type, toXml(type, value), NUMBERS);
    }

    public String toXml(String type, String value) {
        if ("Edm.DateTime".equals(type)) {
            ZonedDateTime z = readDateTime(value, dateTimeFormat);
            if (z != null) {
                return z.toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            }
        } else if ("Edm.DateTimeOffset".equals(type)) {
            ZonedDateTime z = readDateTime(value, dateTimeOffsetFormat);
            if (z != null) {
                return z.toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            }
        } else if ("Edm.Time".equals(type)) {
            LocalTime t = readTime(value);
            if (t != null) {
                // Only whole seconds are kept: 9:05:07.250 becomes "PT9H05M07S".
                return String.format("PT%dH%02dM%02dS", t.getHour(), t.getMinute(), t.getSecond());
            }
        }
        return value;
    }
}
