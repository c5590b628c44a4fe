/*
 * Writes values for OData V4 bodies. Edm.DateTime and Edm.DateTimeOffset become ISO 8601 text with
 * an offset. Edm.Date and Edm.TimeOfDay become ISO date and time. In JSON the result is unquoted
 * only for the listed number types and booleans.
 */
package ElveRen;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/**
 * OData V4 values: Edm.DateTimeOffset in ISO 8601 with its offset, Edm.Date and Edm.TimeOfDay as
 * ISO date and time; in JSON all numbers are unquoted.
 */
public class BodyFormatV4 extends BodyFormat {
    private static final List<String> NUMBERS = Arrays.asList("Edm.Byte", "Edm.SByte", "Edm.Int16", "Edm.Int32", "Edm.Int64", "Edm.Decimal", "Edm.Double", "Edm.Single");

    public String toJson(String type, String value) {
        // The date and time texts from toXml are not number types, so literal quotes them as JSON
        // strings.
        return literal(type, toXml(type, value), NUMBERS);
    }

    public String toXml(String type, String value) {
        if ("Edm.DateTimeOffset".equals(type) || "Edm.DateTime".equals(type)) {
            // Edm.DateTime is read with the date-time pattern but written like an offset value. A
            // value with no offset is taken as UTC, so it is written with "Z".
            ZonedDateTime z = readDateTime(value, "Edm.DateTime".equals(type) ? dateTimeFormat : dateTimeOffsetFormat);
            if (z != null) {
                return z.toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            }
        } else if ("Edm.Date".equals(type)) {
            LocalDate d = readDate(value);
            if (d != null) {
                return d.format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
        } else if ("Edm.TimeOfDay".equals(type)) {
            LocalTime t = readTime(value);
            if (t != null) {
                return t.format(DateTimeFormatter.ISO_LOCAL_TIME);
            }
        }
        // A value whose type is not handled, or which does not read, is kept as given.
        return value;
    }
}
