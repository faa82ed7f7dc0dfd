/*
 * Appends event rows as CSV to one file per day inside the chosen directory, or does nothing when
 * logging is off or no directory is set. All accessors and log are synchronized on the instance
 * and share the directory and enabled flag, so a change to either takes effect on the next log
 * call. log builds the file name from the host name and the current date on each call, and writes
 * the header row only when that file is missing or empty.
 */
package org.brivetia;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Simple CSV event logger. Appends one row per event to a daily
 * "TunesDirector {hostname} {YYYY-MM-dd}.csv" file in a configurable
 * directory. Thread-safe; when disabled or when no directory is set,
 * logging is a no-op.
 *
 * CSV columns: Timestamp,Player,Event,Artist,Title,Remote
 */
public class EventLogger
{
    private static final DateTimeFormatter TIMESTAMP_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FILENAME_FMT  = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private File logDir;
    private boolean enabled;

    public EventLogger(String dirPath, boolean enabled)
    {
        this.setLogDir(dirPath);
        this.enabled = enabled;
    }

    public synchronized void setLogDir(String path)
    {
        // A null or empty path stores null, which makes log a no-op until a non-empty path is set.
        this.logDir = (path != null && !path.isEmpty()) ? new File(path) : null;
    }

    public synchronized String getLogDirPath()
    {
        // Returns an empty string rather than null when no directory is set.
        return (this.logDir == null) ? "" : this.logDir.getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public synchronized boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * Append one CSV row. No-op when disabled or when no directory has
     * been configured. Errors are swallowed after a stderr line.
     */
    public synchronized void log(String player, String event, String artist, String title, String remote)
    {
        if (!this.enabled || this.logDir == null)
            return;
        try
        {
            if (!this.logDir.exists())
                this.logDir.mkdirs();
            // The date is taken on every call, so a row logged at 00:01 goes into the next day's
            // file.
            String name = "TunesDirector " + TunesDirector.instance.hostname + " "
                        + LocalDateTime.now().format(FILENAME_FMT) + ".csv";
            File file = new File(this.logDir, name);
            // Checked before the writer is opened, because opening in append mode creates the file
            // and it would then look present.
            boolean needsHeader = !file.exists() || file.length() == 0;
            try (PrintWriter pw = new PrintWriter(new FileWriter(file, true)))
            {
                if (needsHeader)
                    pw.println("\"Timestamp\",\"Player\",\"Event\",\"Artist\",\"Title\",\"Remote\"");
                pw.print(EventLogger.escape(LocalDateTime.now().format(TIMESTAMP_FMT), true));
                pw.print(',');
                pw.print(EventLogger.escape(player, true));
                pw.print(',');
                pw.print(EventLogger.escape(event, true));
                pw.print(',');
                pw.print(EventLogger.escape(artist, true));
                pw.print(',');
                pw.print(EventLogger.escape(title, true));
                pw.print(',');
                pw.println(EventLogger.escape(remote, true));
            }
        }
        catch (Exception e)
        {
            // The row is lost and not retried; callers never see the exception.
            System.err.println("EventLogger failed to write: " + e.getMessage());
        }
    }

    private static String escape(String value, boolean forceQuote)
    {
        if (value == null)
            return "";
        // Line breaks become spaces so each event stays on one CSV line, and quotes are doubled
        // inside the surrounding quotes, e.g. He said "hi" becomes "He said ""hi""". A null value
        // gives an empty, unquoted field.
        String v = value.replace("\r", " ").replace("\n", " ");
        // With forceQuote false, only values that contain a comma or a quote are wrapped.
        boolean needsQuote = forceQuote || v.contains(",") || v.contains("\"");
        if (needsQuote)
        {
            return "\"" + v.replace("\"", "\"\"") + "\"";
        }
        return v;
    }

    private static String escape(String value)
    {
        return EventLogger.escape(value, false);
    }
}
