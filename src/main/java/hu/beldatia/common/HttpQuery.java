package hu.beldatia.common;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Lekér egy XML választ a MineMarket szerverről
 */
public class HttpQuery implements Callable<Document> {
    /**
     * The callers shown run call() directly on their own thread rather than through an executor.
     */
    private final String url;
    private final int timeout;

    public HttpQuery(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * @return Document: a válasz, vagy null, ha a lekérés vagy a feldolgozás sikertelen
     */
    @Override
    public Document call() {
        try {
            URLConnection connection = new URL(url).openConnection();
            // The timeout is in milliseconds and applies to connecting and to each read
            // separately, e.g. 10000 gives up to 10 s each.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            try (InputStream in = connection.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } catch (Exception ex) {
            // Any failure, from network to XML parsing, becomes null, so callers must check for
            // null.
            SuperLogger.debugInfo("Lekérés sikertelen: " + url + " (" + ex + ")");
            return null;
        }
    }

    /**
     * Naplózza a get_purchase által küldött hibakódot
     */
    public static void errorCodeGetPurchase(byte code) {
        SuperLogger.warning("Vásárlások lekérése sikertelen, hibakód: " + code);
    }
}
