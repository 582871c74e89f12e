/*
 * Stand-in for the access-control server that the pull-print screen (HPAC) and the tap-to-sign-in
 * library (com.hp.ttauthlib) talk to, over HTTPS on 127.0.0.1 with a self-signed certificate made
 * by the JDK's keytool at start (CN and subject alternative name 127.0.0.1). The real server
 * commands printers; this one only keeps its state in memory:
 * - /dpr/dpr.asmx/GetFiles (HTTP Basic auth) lists the user's held jobs as the XML HPACParser
 *   reads; /dpr/dpr.asmx/SendFile records which job went to which printer address and drops the
 *   job from the list when the client asks to delete it. Users (user / password): anna / anna-pass
 *   with three held jobs, ben / ben-pass with two.
 * - /AD-Authenticator/HPMobile.svc/discoveryTree names the login and logout paths; login signs the
 *   user of an enrolled card in at the printer the request names and records it, an unknown card
 *   gets the "warning:maybeEnroll" reply. enrollCard ties a card to a user.
 */
package hosts.accesscontrol;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccessControlServer {

    /** A SendFile the server accepted: whose job, which one, to which printer address. */
    public record Sent(String user, String jobName, String printer, boolean deleted) {
    }

    /** A tap-to-sign-in login: the user of the card, at the printer with this address. */
    public record SignIn(String user, String card, String printer) {
    }

    private record Job(String guid, String name, String application, int pages, int size, String submitted) {
    }

    private static final String MOBILE = "/AD-Authenticator/HPMobile.svc/";
    // The SendFile reply is an .asmx string: 76 characters before the text, 9 after it. The
    // client takes a reply of exactly 192 characters as success.
    private static final String ASMX = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">";
    private static final String SENT = "Your job was sent to the printer and prints there now. Jobs that were not deleted stay held on this server.";
    private static SSLContext ssl;

    private final HttpsServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Map<String, Job>> held = new HashMap<>();
    private final Map<String, String> cards = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> offline = new HashSet<>();
    private final List<Sent> sent = new ArrayList<>();
    private final List<SignIn> signIns = new ArrayList<>();

    public AccessControlServer(int port) throws IOException {
        server = https(port);
        server.createContext("/dpr/dpr.asmx/", this::dpr).setAuthenticator(new BasicAuthenticator("dpr") {
            @Override
            public boolean checkCredentials(String user, String password) {
                synchronized (AccessControlServer.this) {
                    return password.equals(passwords.get(user));
                }
            }
        });
        server.createContext(MOBILE, this::mobile);
        user("anna", "anna-pass", "Quarterly report.pdf", "Travel expenses.xlsx", "Team photo.jpg");
        user("ben", "ben-pass", "Q&A notes.docx", "Floor plan.pdf");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the user types as the server address; the tap-to-sign-in server address too. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The names of the jobs the server still holds for this user. */
    public synchronized List<String> heldJobs(String user) {
        List<String> names = new ArrayList<>();
        for (Job job : held.get(user).values()) {
            names.add(job.name());
        }
        return names;
    }

    /** Every SendFile accepted, oldest first. */
    public synchronized List<Sent> sent() {
        return new ArrayList<>(sent);
    }

    /** SendFile to this printer address then reports the printer offline. */
    public synchronized void printerOffline(String address) {
        offline.add(address);
    }

    /** Ties a proximity card id (the app's user card id) to a user, as enrolment at a printer does. */
    public synchronized void enrollCard(String card, String user) {
        cards.put(card, user);
    }

    /** Every tap-to-sign-in login that succeeded, oldest first. */
    public synchronized List<SignIn> signIns() {
        return new ArrayList<>(signIns);
    }

    public static void main(String[] args) throws IOException {
        AccessControlServer server = new AccessControlServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Printer printer = new Printer(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start();
        printer.start();
        System.out.println("access-control server " + server.baseUrl());
        System.out.println("printer " + printer.baseUrl() + " (-D" + Printer.PORT_SETTING + "=" + printer.port()
                + " -D" + Printer.ADDRESS_SETTING + "=127.0.0.1)");
    }

    private void user(String user, String password, String... jobs) {
        passwords.put(user, password);
        Map<String, Job> list = new LinkedHashMap<>();
        LocalDateTime submitted = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        for (int i = 0; i < jobs.length; i++) {
            String guid = UUID.randomUUID().toString();
            list.put(guid, new Job(guid, jobs[i], jobs[i].endsWith(".pdf") ? "Acrobat" : "Office",
                    2 + 3 * i, 48000 + 20000 * i, submitted.minusMinutes(25L * (jobs.length - i)).toString()));
        }
        held.put(user, list);
    }

    private synchronized void dpr(HttpExchange exchange) throws IOException {
        String user = exchange.getPrincipal().getUsername();
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/GetFiles")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Files xmlns=\"http://tempuri.org/\">");
            for (Job job : held.get(user).values()) {
                xml.append("<File><Guid>").append(job.guid()).append("</Guid><JobName>").append(escape(job.name()))
                        .append("</JobName><ApplicationName>").append(job.application())
                        .append("</ApplicationName><TotalPages>").append(job.pages())
                        .append("</TotalPages><Size>").append(job.size())
                        .append("</Size><SubmittedDate>").append(job.submitted()).append("</SubmittedDate></File>");
            }
            reply(exchange, 200, "text/xml; charset=utf-8", xml.append("</Files>").toString());
        } else if (path.endsWith("/SendFile")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String printer = form.get("ipaddress");
            Job job = held.get(user).get(form.get("guid"));
            String message;
            if (job == null) {
                message = "No held job " + form.get("guid") + " for " + user + ".";
            } else {
                boolean delete = "1".equals(form.get("delete"));
                if (delete) {
                    held.get(user).remove(job.guid());
                }
                sent.add(new Sent(user, job.name(), printer, delete));
                message = offline.contains(printer) ? "Target printer " + printer + " is offline; the job prints when it is back." : SENT;
            }
            reply(exchange, 200, "text/xml; charset=utf-8", ASMX + escape(message) + "</string>");
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private synchronized void mobile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(MOBILE.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer = new JsonObject();
        JsonObject response = new JsonObject();
        if (path.equals("discoveryTree")) {
            JsonArray operations = new JsonArray();
            operations.add(operation("printerLogin", MOBILE + "login", port()));
            operations.add(operation("printerLogout", MOBILE + "logout", port()));
            answer.addProperty("version", "1.0");
            answer.add("operations", operations);
        } else if (path.equals("login")) {
            // {"payload": Base64 (with line breaks) of {"locale", "credentials": {"proximityCard":
            // {"id", "format"}}, "device": {"networkAddresses": [{"ipv4Address", ...}], "id"}}}
            String payload = JsonParser.parseString(body).getAsJsonObject().get("payload").getAsString();
            JsonObject login = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(payload), StandardCharsets.UTF_8)).getAsJsonObject();
            String card = login.getAsJsonObject("credentials").getAsJsonObject("proximityCard").get("id").getAsString();
            String user = cards.get(card);
            if (user == null) {
                response.addProperty("SUCCESS", "false");
                response.addProperty("errorId", "warning:maybeEnroll");
                response.addProperty("errorMessage", "This card is not enrolled yet: sign in at the printer's panel to enroll it.");
            } else {
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                signIns.add(new SignIn(user, card, address(login.getAsJsonObject("device"))));
                JsonObject info = new JsonObject();
                info.addProperty("userName", user);
                info.addProperty("displayName", Character.toUpperCase(user.charAt(0)) + user.substring(1));
                info.addProperty("fullyQualifiedUserName", "CORP\\" + user);
                response.add("authenticatedUserInfo", info);
                response.addProperty("SUCCESS", "true");
                response.addProperty("sessionId", session);
                response.addProperty("displayMessage", "Signed in at the printer");
            }
            answer.add("response", response);
        } else if (path.equals("logout")) {
            // The body is Base64 (with line breaks) of {"locale", "sessionId"}, not JSON
            JsonObject logout = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8)).getAsJsonObject();
            response.addProperty("SUCCESS", String.valueOf(sessions.remove(logout.get("sessionId").getAsString()) != null));
            answer.add("response", response);
        } else {
            reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        reply(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private int port() {
        return server.getAddress().getPort();
    }

    // The first address the login names for the printer: IPv4, IPv6 or host name
    private static String address(JsonObject device) {
        JsonObject first = device.getAsJsonArray("networkAddresses").get(0).getAsJsonObject();
        for (String key : new String[] {"ipv4Address", "ipv6Address", "hostName"}) {
            if (first.has(key)) {
                return first.get(key).getAsString();
            }
        }
        return null;
    }

    /** One entry of a discovery tree's operations, as DiscoveryResponse reads it. */
    static JsonObject operation(String name, String path, int port) {
        JsonObject operation = new JsonObject();
        operation.addProperty("name", name);
        operation.addProperty("version", "1.0");
        operation.addProperty("path", path);
        operation.addProperty("port", String.valueOf(port));
        operation.addProperty("secure", true);
        return operation;
    }

    static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** An HTTPS server on 127.0.0.1; the certificate is made once a run, by the JDK's keytool. */
    public static synchronized HttpsServer https(int port) throws IOException {
        if (ssl == null) {
            Path store = Files.createTempDirectory("accesscontrol").resolve("stub.p12");
            store.getParent().toFile().deleteOnExit();
            store.toFile().deleteOnExit();
            char[] password = "stubpass".toCharArray();
            try {
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "stubpass",
                        "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost").inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(store)) {
                    keys.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                keyManagers.init(keys, password);
                ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(keyManagers.getKeyManagers(), null, null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A thread per exchange: the app's SSL check leaves its connection open without a
        // request, which would block the server's only thread
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }
}
