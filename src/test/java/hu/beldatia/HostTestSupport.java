package hu.beldatia;

import static org.junit.jupiter.api.Assertions.fail;

import host.ShopService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * What the host tests share: the shop stand-in on a copy of its data, reached through the proxy
 * setting; the built plugin jar; log capture; waiting; and calls into the plugin's own classes,
 * which the host loads from the jar (they are not on the tests' class path).
 */
public abstract class HostTestSupport {
    /**
     * The name must match the built jar; installPlugin copies it into the plugins folder under the
     * same name.
     */
    protected static final File PLUGIN_JAR = new File("target/MineMarket-Universal-2.9.jar");
    protected static final String KEY = read(new File("stubs/shop/secret-key.txt")).trim();
    /**
     * CopyOnWriteArrayList, because host threads add log lines while the test thread reads them.
     */
    protected final List<String> log = new CopyOnWriteArrayList<String>();
    protected File shopData;
    protected ShopService shop;
    private Handler logHandler;

    /** Copies the shop's data into the folder and starts the stand-in there. */
    protected void startShop(File folder) throws IOException {
        shopData = folder;
        // Tests change only the copy, so stubs/shop starts every test the same. Files.copy fails
        // if a file already exists in the folder.
        copyFolder(new File("stubs/shop").toPath(), folder.toPath());
        restartShop();
    }

    /** Puts the built jar into the folder; with a key, the plugin's config.yml holds it (debug mode on), as an admin would set it. */
    protected static void installPlugin(File plugins, String key) throws IOException {
        File jar = new File(plugins, PLUGIN_JAR.getName());
        // Copied only once per folder; a later install into the same folder keeps the jar already
        // there.
        if (!jar.exists()) {
            plugins.mkdirs();
            Files.copy(PLUGIN_JAR.toPath(), jar.toPath());
        }
        if (key != null) {
            // The key is in single quotes so YAML keeps it as text.
            write(new File(plugins, "MineMarket-Universal/config.yml"), "Secret-key: '" + key + "'\nDebug-mode: true\nLog-rotation: false\n");
        }
    }

    protected void restartShop() throws IOException {
        // Port 0 lets the system pick a free port.
        shop = ShopService.start(0, shopData);
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(shop.getPort()));
        }
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/shop/shop.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "minemarket");
    }

    protected void captureLog(Logger logger) {
        // Keeps only the raw message text; logged matches substrings of it.
        logHandler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(logHandler);
    }

    protected void stopShopAndLog(Logger logger) {
        // Removing the handler stops later tests' log lines from landing in this list.
        shop.stop();
        logger.removeHandler(logHandler);
    }

    protected boolean logged(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    protected boolean requested(String pathAndQuery) {
        // Prefix match, so a path also matches any query string after it.
        return shop.getRequests().stream().anyMatch(request -> request.startsWith(pathAndQuery));
    }

    /** @return whether a request for the path came over plain HTTP, not TLS */
    protected boolean sentInPlain(String path) {
        return shop.getPlainRequests().stream().anyMatch(request -> request.startsWith(path));
    }

    protected long requestCount(String path) {
        return shop.getRequests().stream().filter(request -> request.startsWith(path)).count();
    }

    /** @return whether the shop has marked the purchase delivered */
    protected boolean delivered(String id) {
        // Expects delivered on the command element directly before its id. The id goes into the
        // regex unescaped, so only plain ids work.
        return read(new File(shopData, "purchases.xml")).matches("(?s).*<command delivered=\"[^\"]+\"><id>" + id + "</id>.*");
    }

    /** @return the purchase ids that the plugin's callback.yml holds, or null when the file does not load */
    protected static Set<String> cachedIds(File callbacks) {
        // Any RuntimeException, from bad YAML to a missing key or a wrong type, gives null.
        try {
            Map<?, ?> root = new org.yaml.snakeyaml.Yaml().load(read(callbacks));
            Set<String> ids = new TreeSet<String>();
            for (Object id : (List<?>) ((Map<?, ?>) root.get("callback")).get("ids")) {
                // String.valueOf because YAML may load numeric ids as numbers, not text.
                ids.add(String.valueOf(id));
            }
            return ids;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    protected void writeShopFile(String name, String contents) throws IOException {
        Files.write(new File(shopData, name).toPath(), contents.getBytes(StandardCharsets.UTF_8));
    }

    protected void writePurchases(String... commands) throws IOException {
        // Replaces the whole purchase list.
        writeShopFile("purchases.xml", "<purchases>" + String.join("", commands) + "</purchases>");
    }

    protected static String purchase(String id, String user, String command, boolean requiredOnline, int slots, int runAs) {
        // Mirrors the shop's reply: the command goes into server with a leading slash, which
        // PurchaseManager strips, and runAs 0 means console.
        return "<command><id>" + id + "</id><username>" + user + "</username><server>/" + command + "</server><req_online>"
                + requiredOnline + "</req_online><inv_slot>" + slots + "</inv_slot><run_as>" + runAs + "</run_as></command>";
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void await(String what, Condition condition) throws Exception {
        // Polls every 50 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Calls a static method of a plugin class as its host loaded it. */
    protected static Object callStatic(ClassLoader loader, String className, String method, Object... args) throws Exception {
        // Matches name and argument count only; with overloads, the first method getMethods
        // returns is used. Reflection unboxes an Integer for an int parameter, e.g.
        // getProduct(20).
        for (Method candidate : loader.loadClass(className).getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                return candidate.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** Calls a getter of a plugin object. */
    protected static Object get(Object target, String getter) throws Exception {
        // Public getters only.
        return target.getClass().getMethod(getter).invoke(target);
    }

    /** Creates an object of a plugin class as its host loaded it. */
    protected static Object create(ClassLoader loader, String className, Object... args) throws Exception {
        // Uses the first public constructor, so the class should have only one.
        return loader.loadClass(className).getConstructors()[0].newInstance(args);
    }

    /** Writes a jar of the source jar's entries (none when null) with the given entries in place. */
    protected static void writeJar(File source, File target, Map<String, String> replaced) throws IOException {
        target.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target))) {
            if (source != null) {
                try (JarFile jar = new JarFile(source)) {
                    for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                        // Replaced entries are skipped here and written once below, so no entry
                        // name appears twice, which JarOutputStream would reject.
                        if (!replaced.containsKey(entry.getName())) {
                            out.putNextEntry(new JarEntry(entry.getName()));
                            jar.getInputStream(entry).transferTo(out);
                        }
                    }
                }
            }
            for (Map.Entry<String, String> entry : replaced.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    protected static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ioex) {
            // A missing or unreadable file reads as an empty string, so a contains check fails
            // instead of throwing.
            return "";
        }
    }

    protected static void write(File file, String contents) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
    }

    private static void copyFolder(Path from, Path to) throws IOException {
        try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                // Files.walk lists a folder before its contents, so each directory exists before
                // its files are copied.
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }
}
