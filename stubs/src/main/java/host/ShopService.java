// Stand-in for the shop's web service (no such server can be had here). It answers the plugin's
// http://<name>.example/... requests, which reach it through the JVM's proxy setting
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), routing by path alone. Its data are files in
// one folder: secret-key.txt, categories.xml, items.xml, purchases.xml, blacklist.xml and update/.
// get_settings.php is the plugin's licence check: it is always refused.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
    private final HttpServer server;
    private final File folder;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    private ShopService(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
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
        return server.getAddress().getPort();
    }

    /** @return each request's path and query, in order */
    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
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
