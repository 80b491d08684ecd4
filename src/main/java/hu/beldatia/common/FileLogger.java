/*
 * Appends timestamped lines either to log.txt or to one file per day under logs, both inside the
 * given data folder. All writes go through one synchronized method.
 */
package hu.beldatia.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fájlba naplózás a plugin mappájában
 */
public class FileLogger {

    /**
     * Egy naplófájlba ír (log.txt)
     */
    public static void log(File dataFolder, String message) {
        write(new File(dataFolder, "log.txt"), message);
    }

    /**
     * Napi naplófájlba ír (logs/yyyy-MM-dd.txt)
     */
    public static void rlog(File dataFolder, String message) {
        // The date at the time of the call picks the file, so a line written after midnight goes
        // into the next day's file.
        write(new File(dataFolder, "logs/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt"), message);
    }

    /**
     * Static and synchronized, so both log methods share one lock and only one append runs at a
     * time.
     */
    private static synchronized void write(File file, String message) {
        // Creates the logs folder on the first daily write.
        file.getParentFile().mkdirs();
        // Opened in append mode and closed after each line, so earlier lines are kept.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] " + message + System.lineSeparator());
        } catch (IOException ioex) {
            // IO errors are printed and not rethrown, so a failed log write does not stop the
            // caller.
            ioex.printStackTrace();
        }
    }
}
