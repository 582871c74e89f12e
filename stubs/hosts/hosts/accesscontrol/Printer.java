/*
 * Stand-in for a printer's tap-to-sign-in service, which the app reaches when it has switched to
 * the printer's network: /hp/device/HPACMobile/discoveryTree names the request path and this
 * port, and /hp/device/HPACMobile/request takes the channel requests of PrinterAccessControl
 * (printerLogin signs the card in, printerLogout ends its session). It records who signed in.
 * HTTPS on 127.0.0.1 with the self-signed certificate of AccessControlServer. The app asks a
 * printer for its discovery tree on the default port of the printer's address: the settings
 * ADDRESS_SETTING and PORT_SETTING (system properties) point it here.
 */
package hosts.accesscontrol;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Printer {

    /** The printer address the app falls back to when the tag names none (HandoverSelectUtilities). */
    public static final String ADDRESS_SETTING = "ttstarlib.printer.address";
    /** The port the app asks a printer for its discovery tree on (AuthenticationAction). */
    public static final String PORT_SETTING = "ttauthlib.printer.port";

    private static final String PATH = "/hp/device/HPACMobile/";

    private final HttpsServer server;
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String> signIns = new ArrayList<>();

    public Printer(int port) throws IOException {
        server = AccessControlServer.https(port);
        server.createContext(PATH, this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The proximity card ids (the app's user card id) that signed in here, oldest first. */
    public synchronized List<String> signIns() {
        return new ArrayList<>(signIns);
    }

    // Requests are {"id": channel id, "operation", "payload": the operation's JSON as a string}
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        JsonObject response = new JsonObject();
        String operation = request.has("operation") ? request.get("operation").getAsString() : "";
        if (path.equals("discoveryTree")) {
            JsonArray operations = new JsonArray();
            operations.add(AccessControlServer.operation("printerLogin", PATH + "request", port()));
            operations.add(AccessControlServer.operation("printerLogout", PATH + "request", port()));
            answer.addProperty("version", "1.0");
            answer.add("operations", operations);
        } else if (path.equals("request") && operation.equals("printerLogin")) {
            JsonObject login = JsonParser.parseString(request.get("payload").getAsString()).getAsJsonObject();
            String card = login.getAsJsonObject("credentials").getAsJsonObject("proximityCard").get("id").getAsString();
            String session = UUID.randomUUID().toString();
            sessions.put(session, card);
            signIns.add(card);
            response.addProperty("SUCCESS", "true");
            response.addProperty("sessionId", session);
            response.addProperty("displayMessage", "Signed in");
            answer.add("response", response);
        } else if (path.equals("request") && operation.equals("printerLogout")) {
            JsonObject logout = JsonParser.parseString(request.get("payload").getAsString()).getAsJsonObject();
            response.addProperty("SUCCESS", String.valueOf(sessions.remove(logout.get("sessionId").getAsString()) != null));
            answer.add("response", response);
        } else {
            AccessControlServer.reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        AccessControlServer.reply(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }
}
