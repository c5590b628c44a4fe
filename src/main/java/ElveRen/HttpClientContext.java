/*
 * Writes one timestamped, tab-separated line (time, level, category, message) to a log file,
 * reading the file path and verbosity from the settings on every call, so a change to either takes
 * effect on the next line.
 */
package ElveRen;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The logger: appends lines to the "logfile" setting when the "verbosity" setting is at least the
 * line's level.
 */
public class HttpClientContext {
    private final ClientSettings settings;

    public HttpClientContext(ClientSettings settings) {
        this.settings = settings;
    }

    public void write(int level, LogCategory category, String message) throws AuthException {
        String file = settings.getString("logfile");
        // With verbosity 2, lines of level 1 and 2 are written and level 4 is dropped.
        if (StringUtils.isNullOrEmpty(file) || StringUtils.parseInt(settings.getString("verbosity"), 1) < level) {
            return;
        }
        // Append mode, with the file opened and closed per line, keeps earlier lines.
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + "\t" + level + "\t" + category + "\t" + message + System.lineSeparator());
        } catch (IOException e) {
            throw ErrorFactory.wrap(e, new ErrorMessage("Cannot write the log file " + file + ": " + e.getMessage()));
        }
    }
}
