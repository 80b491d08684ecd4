// Stand-in for the shop's web service (no such server can be had here). It answers the plugin's
// http:// and https://<name>.example/... requests, which reach it through the JVM's proxy settings
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, the same for https.), routing by path alone.
// Its port passes a plain request to its HTTP server and tunnels a CONNECT to its TLS server, whose
// certificate (for the shop's names) is shop.p12, password "minemarket"; a client trusts it with
// -Djavax.net.ssl.trustStore=<folder>/shop.p12 -Djavax.net.ssl.trustStorePassword=minemarket. Its data
// are files in one folder: secret-key.txt, categories.xml, items.xml, purchases.xml, blacklist.xml,
// update/ and shop.p12. get_settings.php is the plugin's licence check: it is always refused.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShopService {
    private static final char[] PASSWORD = "minemarket".toCharArray();
    private final ServerSocket front;
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final File folder;
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final List<String> plainRequests = new CopyOnWriteArrayList<String>();

    private ShopService(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer each : new HttpServer[] {server, secureServer}) {
            each.createContext("/", this::handle);
            each.start();
        }
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept, "shop-proxy").start();
    }

    /** Starts the service on the port (0: a free one) with the data folder. */
    public static ShopService start(int port, File folder) throws IOException {
        return new ShopService(port, folder);
    }

    public static void main(String[] args) throws IOException {
        ShopService shop = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/shop"));
        System.out.println("Shop stand-in on 127.0.0.1:" + shop.getPort() + ", data in " + shop.folder.getAbsolutePath());
    }

    public int getPort() {
        return front.getLocalPort();
    }

    /** @return each request's path and query, in order */
    public List<String> getRequests() {
        return requests;
    }

    /** @return the path and query of each request that came over plain HTTP, in order */
    public List<String> getPlainRequests() {
        return plainRequests;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ioex) {
            // already closed
        }
        server.stop(0);
        secureServer.stop(0);
    }

    private SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(file("shop.p12"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                Thread thread = new Thread(() -> tunnel(client));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                // stopped
            }
        }
    }

    /** Passes a plain request on to the HTTP server, and after a CONNECT the bytes both ways to the TLS server. */
    private void tunnel(Socket client) {
        StringBuilder head = new StringBuilder();
        try (Socket from = client) {
            InputStream in = from.getInputStream();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            boolean connect = head.toString().startsWith("CONNECT ");
            try (Socket to = new Socket("127.0.0.1", (connect ? secureServer : server).getAddress().getPort())) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    to.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread back = new Thread(() -> copy(to, client));
                back.setDaemon(true);
                back.start();
                copy(client, to);
            }
        } catch (IOException closed) {
            // either side closed
        }
    }

    /** Copies until either side closes, then closes both. */
    private static void copy(Socket from, Socket to) {
        try (Socket in = from; Socket out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.getInputStream().read(buffer)) >= 0; ) {
                out.getOutputStream().write(buffer, 0, n);
            }
        } catch (IOException closed) {
            // either side closed
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String request = path + (query == null ? "" : "?" + query);
        requests.add(request);
        if (!(exchange instanceof HttpsExchange)) {
            plainRequests.add(request);
        }
        String[] parameters = (query == null ? "" : query.replaceFirst("^do=", "")).split(";", 2);
        boolean keyOk = parameters[0].equals(read("secret-key.txt").trim());
        byte[] body;
        try {
            if (path.endsWith("/get_settings.php")) {
                body = xml("<error>1</error>");
            } else if (path.endsWith("/get_categories.php")) {
                body = keyOk ? Files.readAllBytes(file("categories.xml").toPath()) : xml("<error>1</error>");
            } else if (path.endsWith("/get_items.php")) {
                body = keyOk ? Files.readAllBytes(file("items.xml").toPath()) : xml("<error>1</error>");
            } else if (path.endsWith("/get_purchase.php")) {
                body = xml(lastUpdate() + (keyOk ? pendingPurchases() : "<error>1</error>"));
            } else if (path.endsWith("/set_purchase.php")) {
                body = xml(!keyOk ? "<error>1</error>" : markDelivered(parameters.length > 1 ? parameters[1] : "") ? "<error>0</error>" : "<error>2</error>");
            } else if (path.equals("/blacklist.xml") || path.startsWith("/update/")) {
                body = Files.readAllBytes(file(path.substring(1)).toPath());
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (IOException notFound) {
            exchange.sendResponseHeaders(404, -1);
            return;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File file(String name) {
        return new File(folder, name);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] xml(String elements) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + elements + "</response>").getBytes(StandardCharsets.UTF_8);
    }

    /** The time the product data last changed. */
    private String lastUpdate() {
        long changed = Math.max(file("categories.xml").lastModified(), file("items.xml").lastModified());
        return "<last_update>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(changed)) + "</last_update>";
    }

    private Document purchases() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file("purchases.xml"));
    }

    private String pendingPurchases() throws Exception {
        NodeList commands = purchases().getElementsByTagName("command");
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        for (int i = 0; i < commands.getLength(); i++) {
            if (!((Element) commands.item(i)).hasAttribute("delivered")) {
                transformer.transform(new DOMSource(commands.item(i)), new StreamResult(out));
            }
        }
        return out.toString();
    }

    /** @return true when a pending purchase of that id was marked delivered */
    private boolean markDelivered(String id) throws Exception {
        Document document = purchases();
        NodeList commands = document.getElementsByTagName("command");
        for (int i = 0; i < commands.getLength(); i++) {
            Element command = (Element) commands.item(i);
            if (!command.hasAttribute("delivered") && command.getElementsByTagName("id").item(0).getTextContent().equals(id)) {
                command.setAttribute("delivered", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file("purchases.xml")));
                return true;
            }
        }
        return false;
    }
}
