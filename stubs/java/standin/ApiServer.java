// Stands in for the app's API server (accounts, servers, options, orders, flags) and its bug report endpoint.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on the address of the system property streamvpn.api (or env STREAMVPN_API) for the
 * calls of the JNI stand-in gdx: POST /api/&lt;method&gt; with the call's arguments one per line
 * in the body. Data comes from stubs/server/servers.json; accounts and orders live in memory.
 */
public class ApiServer {
    private static final Path DATA = Paths.get("stubs", "server");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static String address;
    private static Data data;
    private static final Map<Long, Account> accounts = new HashMap<>();
    private static final Set<String> orders = new HashSet<>();
    private static final List<String> acknowledged = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private static long nextId = 1000;
    private static boolean started;

    /** Starts both servers once per class loader; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (started)
            return;
        address = System.getProperty("streamvpn.api", System.getenv("STREAMVPN_API"));
        try (Reader reader = Files.newBufferedReader(DATA.resolve("servers.json"))) {
            data = GSON.fromJson(reader, Data.class);
        }
        int colon = address.lastIndexOf(':');
        HttpServer api = HttpServer.create(new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1))), 0);
        api.createContext("/api/", ApiServer::api);
        api.createContext("/flags/", ApiServer::flag);
        api.start();

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/standin.p12")) {
            store.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", tlsProvider());
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer report = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        report.setHttpsConfigurator(new HttpsConfigurator(context));
        report.createContext("/api/streamvpn/report", ApiServer::report);
        report.start();
        started = true;
    }

    /**
     * Conscrypt when it is on the class path: Robolectric makes it the first provider once a test
     * runs, and the JDK's own TLS server then fails its handshakes; Conscrypt's serves any client.
     */
    private static Provider tlsProvider() throws Exception {
        try {
            return (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return SSLContext.getDefault().getProvider();
        }
    }

    /** Bodies of the bug reports received, oldest first. */
    public static List<String> reports() {
        return reports;
    }

    /** Order JSONs acknowledged, oldest first. */
    public static List<String> acknowledged() {
        return acknowledged;
    }

    /** The account's balance in bytes, or null when there is no such account. */
    public static synchronized Long balance(long account) {
        Account found = accounts.get(account);
        return found == null ? null : found.bytes;
    }

    private static void api(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            answer = call(method, body);
            if (answer == null) {
                status = 404;
                answer = "";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = String.valueOf(e);
        }
        send(exchange, status, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers one call; "" means no data, null an unknown method. */
    private static synchronized String call(String method, String body) {
        String[] args = body.split("\n", 2);
        switch (method) {
            case "createAccount": {
                Account account = GSON.fromJson(body, Account.class);
                account.id = nextId++;
                account.bytes = data.startBytes;
                accounts.put(account.id, account);
                return GSON.toJson(account);
            }
            case "getAccount": {
                Account account = accounts.get(Long.parseLong(args[0]));
                return account != null && args[1].equals(account.device) ? GSON.toJson(account) : "";
            }
            case "getServers": {
                int page = Integer.parseInt(body);
                int from = Math.min((page - 1) * data.pageSize, data.servers.size());
                int to = Math.min(from + data.pageSize, data.servers.size());
                List<Listed> servers = new ArrayList<>();
                for (Entry entry : data.servers.subList(from, to))
                    servers.add(listed(entry));
                Page answer = new Page();
                answer.servers = servers;
                answer.nextPage = to < data.servers.size() ? String.valueOf(page + 1) : null;
                return GSON.toJson(answer);
            }
            case "getFastServer": {
                Entry fast = null;
                for (Entry entry : data.servers)
                    if (fast == null || entry.load < fast.load)
                        fast = entry;
                return GSON.toJson(listed(fast));
            }
            case "getServer": {
                long id = Long.parseLong(body);
                for (Entry entry : data.servers)
                    if (entry.id == id)
                        return String.join("\n", entry.client) + "\n";
                return "";
            }
            case "getSetting": {
                Map<String, String> options = new HashMap<>(data.options);
                options.put("serverImage", url(options.get("serverImage")));
                return GSON.toJson(options);
            }
            case "createOrder": {
                Order order = GSON.fromJson(body, Order.class);
                Account account = accounts.get(order.account);
                Long amount = data.skus.get(order.sku);
                if (account == null || amount == null)
                    return "-1";
                // An order already credited (a retry) is answered without crediting it again.
                if (orders.add(order.orderId))
                    account.bytes += amount;
                return String.valueOf(account.bytes);
            }
            case "acknowledge":
                acknowledged.add(body);
                return "ok";
            case "getBytes": {
                Account account = accounts.get(Long.parseLong(args[0]));
                if (account == null)
                    return "";
                account.bytes = Math.max(0, account.bytes + Long.parseLong(args[1]));
                return String.valueOf(account.bytes);
            }
            default:
                return null;
        }
    }

    private static Listed listed(Entry entry) {
        Listed server = new Listed();
        server.id = entry.id;
        server.address = entry.address;
        server.country = entry.country;
        server.flag = url(entry.flag);
        server.percent = 100 - entry.load;
        return server;
    }

    private static String url(String path) {
        return "http://" + address + path;
    }

    private static void flag(HttpExchange exchange) throws IOException {
        Path file = DATA.resolve("flags").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static void report(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, new byte[0]);
            return;
        }
        reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        send(exchange, 200, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static class Data {
        long startBytes;
        int pageSize;
        Map<String, Long> skus;
        Map<String, String> options;
        List<Entry> servers;
    }

    static class Entry {
        long id;
        String country;
        String address;
        String flag;
        int load;
        List<String> client;
    }

    static class Listed {
        long id;
        String address;
        String country;
        String flag;
        int percent;
    }

    static class Page {
        List<Listed> servers;
        String nextPage;
    }

    static class Account {
        long id;
        String device;
        long bytes;
    }

    static class Order {
        long account;
        String orderId;
        String sku;
    }
}
