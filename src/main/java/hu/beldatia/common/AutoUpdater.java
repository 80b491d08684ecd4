package hu.beldatia.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Letölti a plugin új verzióját
 */
public class AutoUpdater {

    /**
     * @param link   az új verzió címe (csak HTTPS)
     * @param folder a mappa, ahova a fájl kerül (a link fájlnevével)
     */
    public static void downloadUpdate(String link, String folder) {
        if (!link.startsWith("https://")) {
            SuperLogger.warning("Frissítés letöltése sikertelen: a link nem HTTPS: " + link);
            return;
        }
        // The file takes the link's name after its last slash and is saved in the given folder.
        File target = new File(folder, link.substring(link.lastIndexOf('/') + 1));
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(link).openStream()) {
            // An existing file of that name is replaced.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            SuperLogger.info("Frissítés letöltve: " + target.getPath());
        } catch (IOException ioex) {
            // Failures are logged, not thrown, so the caller cannot tell whether the download
            // worked.
            SuperLogger.warning("Frissítés letöltése sikertelen: " + ioex);
        }
    }
}
