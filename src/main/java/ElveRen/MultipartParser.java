package ElveRen;

import java.util.Vector;

/**
 * Splits a multipart body (RFC 2046), such as a $batch answer, into its parts: each part's
 * content type and its content after the part headers.
 */
public class MultipartParser {
    private String boundary = Utils.EMPTY_STRING;
    private String body = Utils.EMPTY_STRING;
    private int maxParts = -1;
    private final Vector<String[]> parts = new Vector<String[]>();

    /** Takes the boundary from a content type, with or without the "Content-Type:" name. */
    public void setContentType(String contentType) {
        boundary = boundaryOf(contentType);
    }

    public void setBody(String body) {
        this.body = StringUtils.nullToEmpty(body);
    }

    /** "MaxParts=N" stops after N parts; -1 reads all. */
    public void setOption(String option) {
        String[] nv = StringUtils.splitChar(option, true, '=');
        if (nv.length == 2 && nv[0].equalsIgnoreCase("MaxParts")) {
            maxParts = StringUtils.parseInt(nv[1], -1);
        }
    }

    public void parse() throws AuthException {
        if (boundary.length() == 0) {
            throw ExceptionBuilder.newError("The multipart content type has no boundary.");
        }
        parts.clear();
        String delimiter = "--" + boundary;
        int p = body.indexOf(delimiter);
        // MaxParts caps the parts read; a negative value reads on to the closing delimiter.
        while (p >= 0 && (maxParts < 0 || parts.size() < maxParts)) {
            int start = p + delimiter.length();
            // A delimiter directly followed by "--" is the closing one, so nothing after it is a
            // part.
            if (body.startsWith("--", start)) {
                break;
            }
            // Only a delimiter at the start of a line ends a part, so boundary text inside content
            // does not. Without a next delimiter, the part runs to the end of the body.
            int next = body.indexOf("\r\n" + delimiter, start);
            // The part starts after the line ending that follows the delimiter, so anything on the
            // delimiter's own line is skipped.
            String part = body.substring(body.indexOf("\r\n", start) + 2, next < 0 ? body.length() : next);
            int headerEnd = part.indexOf("\r\n\r\n");
            // Without a blank line, the whole part counts as headers and its content is empty.
            String headers = (headerEnd < 0) ? part : part.substring(0, headerEnd);
            String type = Utils.EMPTY_STRING;
            for (String line : StringUtils.split(headers, "\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    // 13 is the length of "content-type:". A later Content-Type line replaces an
                    // earlier one.
                    type = line.substring(13).trim();
                }
            }
            parts.add(new String[] {type, (headerEnd < 0) ? Utils.EMPTY_STRING : part.substring(headerEnd + 4)});
            // Skips the CRLF so the next search starts at the delimiter itself.
            p = (next < 0) ? -1 : next + 2;
        }
    }

    public int getPartCount() {
        return parts.size();
    }

    public String getPartType(int i) {
        return parts.get(i)[0];
    }

    public String getPartBody(int i) {
        return parts.get(i)[1];
    }

    /** The content type line of a nested multipart part, to parse it with another parser. */
    public String getPartNested(int i) {
        return "Content-Type: " + getPartType(i);
    }

    private static String boundaryOf(String contentType) {
        for (String param : StringUtils.splitChar(StringUtils.nullToEmpty(contentType), true, ';')) {
            if (param.toLowerCase().startsWith("boundary=")) {
                // 9 is the length of "boundary=". Quotes around the value are dropped.
                return param.substring(9).replace("\"", "");
            }
        }
        return Utils.EMPTY_STRING;
    }
}
