/*
 * Stand-in for the document-cloud server that core.primadesk.com (PrimadeskNetworkManager) talks to
 * under its folder /unifyle: users and their sessions, the document accounts a user has linked with
 * their folders and files, the user's favourites, and the providers a user can link through OAuth,
 * as the client's JSON over HTTP on 127.0.0.1, with its state in memory. The providers' own sign-in
 * pages are not rebuilt: /oauth/authorize is a plain stand-in page whose form hands the grant back to
 * this server's *.action callback, which the app's OAuth web view catches and fetches itself.
 * The app is pointed at it with PrimadeskNetworkManager.setUrl(baseUrl() + FOLDER), which is what the
 * server settings screen does with the address typed into it.
 */
package hosts.docserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DocServer {

    /** The folder the app appends to the server address (ServerSettingsFragment's PATH_PRIMADESK). */
    public static final String FOLDER = "/unifyle";

    // The seeded user, as the campus sign-in hands it to the app (e-mail, token, organization)
    public static final String EMAIL = "student@university.example";
    public static final String TOKEN = "campus-token-1";
    public static final String ORGANIZATION = "university";

    // The new client links Dropbox as 134, the legacy client as 171, a provider of its own here
    public static final int GOOGLE_DRIVE = 121, BOX = 122, DROPBOX = 134, ONEDRIVE = 143, FAVORITES = 166, OFFICE365 = 168,
            DROPBOX_V2 = 171;

    private static final String SESSION = "JSESSIONID";
    // A favourite's path is its file's path with this suffix; the client strips its three characters
    private static final String FAVORITE_SUFFIX = "/fv";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Provider> providers = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private int lastUserId, lastAccountId = 1000, lastNodeId;
    private long lastFavoriteId = 500;

    private static class Provider {
        final int id;
        final String name, display, callback;
        final long quota;

        Provider(int id, String name, String display, String callback, long quota) {
            this.id = id;
            this.name = name;
            this.display = display;
            this.callback = callback;
            this.quota = quota;
        }
    }

    private static class User {
        final int id;
        final String email;
        String token, organization, firstName, lastName;
        // favourite id -> path of the file it marks
        final Map<Long, String> favorites = new LinkedHashMap<>();

        User(int id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private class Account {
        final int id;
        final User user;
        final Provider provider;
        final Node root = new Node(null, "~", true);
        String displayName, username = "";
        boolean authorized, renewal, revoked;

        Account(User user, Provider provider, String displayName) {
            this.id = ++lastAccountId;
            this.user = user;
            this.provider = provider;
            this.displayName = displayName;
            root.account = this;
        }

        String path() {
            return "pd/" + user.id + "/docs/" + id;
        }
    }

    private class Node {
        final int id = ++lastNodeId;
        final Node parent;
        final String name;
        final boolean folder;
        final Map<String, Node> children = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final long created = System.currentTimeMillis();
        long modified = created;
        byte[] data = new byte[0];
        Account account;

        Node(Node parent, String name, boolean folder) {
            this.parent = parent;
            this.name = name;
            this.folder = folder;
            if (parent != null) {
                account = parent.account;
                parent.children.put(name, this);
            }
        }

        String path() {
            return parent == null ? account.path() + "/~" : parent.path() + "/" + name;
        }

        long size() {
            long size = folder ? 0 : data.length;
            for (Node child : children.values()) {
                size += child.size();
            }
            return size;
        }
    }

    // An OAuth linking in progress: the state names it, the sign-in page issues its code
    private static class Grant {
        final Account account;
        String code;

        Grant(Account account) {
            this.account = account;
        }
    }

    // A node path taken apart: its account, the node if it exists, and the names below the root
    private static class Located {
        Account account;
        Node node;
        List<String> names;
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Headers headers = new Headers();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    // Thrown with the JSON error the client gets when a request can't be served
    private static class Refused extends RuntimeException {
        final int code;
        final JsonObject body;

        Refused(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    private static class Request {
        final String method, path, host, text;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        final Headers replyHeaders;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = form(exchange.getRequestURI().getRawQuery());
            headers = exchange.getRequestHeaders();
            host = headers.getFirst("Host");
            body = exchange.getRequestBody().readAllBytes();
            text = new String(body, StandardCharsets.UTF_8);
            replyHeaders = exchange.getResponseHeaders();
        }

        String header(String name) {
            String value = headers.getFirst(name);
            return value != null ? value.trim() : "";
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw refuse(400, "invalid-request");
            }
        }
    }

    public DocServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        seed();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server address, as typed into the app's server settings; the app appends FOLDER. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        DocServer docServer = new DocServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        docServer.start();
        System.out.println(docServer.baseUrl());
    }

    /** A user with an empty favourites account and no linked accounts; returns the user id. */
    public synchronized int addUser(String email, String token, String organization) {
        User user = new User(++lastUserId, email);
        user.token = token;
        user.organization = organization;
        user.firstName = email.substring(0, email.indexOf('@'));
        user.lastName = "";
        users.put(email.toLowerCase(Locale.US), user);
        Account favorites = account(user, providers.get(FAVORITES), "Favorites");
        favorites.authorized = true;
        return user.id;
    }

    /** The campus token this server accepts for the user from now on. */
    public synchronized void setToken(String email, String token) {
        users.get(email.toLowerCase(Locale.US)).token = token;
    }

    /** Ends every session: the next request must sign in again (campus headers or a re-login). */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** The id of the user's account of that provider (the last one linked), or -1. */
    public synchronized int accountId(String email, int uniqueProviderId) {
        int id = -1;
        for (Account account : accounts.values()) {
            if (account.user.email.equalsIgnoreCase(email) && account.provider.id == uniqueProviderId) {
                id = account.id;
            }
        }
        return id;
    }

    /** The account's path, as the client gets it ("pd/USER/docs/ACCOUNT"); its files lie under path + "/~/". */
    public synchronized String accountPath(int accountId) {
        return accounts.get(accountId).path();
    }

    public synchronized boolean isAuthorized(int accountId) {
        Account account = accounts.get(accountId);
        return account != null && account.authorized;
    }

    /** Makes the account's access token expire: listing it answers that the OAuth grant must be renewed. */
    public synchronized void requireRenewal(int accountId) {
        accounts.get(accountId).renewal = true;
    }

    /** Makes the provider refuse the account: listing it answers an authentication error. */
    public synchronized void revoke(int accountId) {
        accounts.get(accountId).revoked = true;
    }

    /** The bytes of the file at that path, or null when there is no such file. */
    public synchronized byte[] file(String path) {
        Located at = locate(path);
        return at != null && at.node != null && !at.node.folder ? at.node.data.clone() : null;
    }

    /** Writes a file at that path ("pd/USER/docs/ACCOUNT/~/folder/name"), making its folders as needed. */
    public synchronized void putFile(String path, byte[] data) {
        Located at = locate(path);
        Node folder = at.account.root;
        for (String name : at.names.subList(0, at.names.size() - 1)) {
            Node next = folder.children.get(name);
            folder = next != null ? next : new Node(folder, name, true);
        }
        write(folder, at.names.get(at.names.size() - 1), data);
    }

    /** Marks the file at that path as a favourite of its owner; returns the favourite id. */
    public synchronized long favorite(String path) {
        Located at = locate(path);
        at.account.user.favorites.put(++lastFavoriteId, at.node.path());
        return lastFavoriteId;
    }

    /** Takes the favourite mark off the file at that path, as the user does on the web. */
    public synchronized void unfavorite(String path) {
        Located at = locate(path);
        at.account.user.favorites.values().remove(at.node.path());
    }

    /** The paths of the user's favourite files. */
    public synchronized List<String> favorites(String email) {
        return new ArrayList<>(users.get(email.toLowerCase(Locale.US)).favorites.values());
    }

    private void seed() {
        provider(GOOGLE_DRIVE, "googledrive", "Google Drive", "google", 15L << 30);
        provider(BOX, "box", "Box", "oauth", 10L << 30);
        provider(DROPBOX, "dropbox", "Dropbox", "oauth", 2L << 30);
        provider(DROPBOX_V2, "dropbox", "Dropbox", "oauth", 2L << 30);
        provider(ONEDRIVE, "skydrive", "OneDrive", "skydrive", 5L << 30);
        provider(OFFICE365, "office365", "Office 365", "office365", 1L << 40);
        provider(FAVORITES, "favorites", "Favorites", null, 0);

        addUserWithDocuments(EMAIL, TOKEN, ORGANIZATION);
        User user = users.get(EMAIL);
        user.firstName = "Alex";
        user.lastName = "Student";
    }

    /**
     * A user with a linked Google Drive (Lecture notes/Week 1.pdf, Week 2.pdf, Thesis draft.pdf, the
     * favourite, Reading list.txt) and Dropbox (Receipts/March.pdf, April.pdf, Shopping list.txt);
     * returns the user id.
     */
    public synchronized int addUserWithDocuments(String email, String token, String organization) {
        int id = addUser(email, token, organization);
        User user = users.get(email.toLowerCase(Locale.US));
        Account drive = account(user, providers.get(GOOGLE_DRIVE), "Google Drive");
        drive.authorized = true;
        drive.username = user.email;
        String root = drive.path() + "/~/";
        putFile(root + "Lecture notes/Week 1.pdf", pdf("Week 1: introduction"));
        putFile(root + "Lecture notes/Week 2.pdf", pdf("Week 2: methods"));
        putFile(root + "Thesis draft.pdf", pdf("Thesis draft, chapter one"));
        putFile(root + "Reading list.txt", "1. The first book\n2. The second book\n".getBytes(StandardCharsets.UTF_8));
        favorite(root + "Thesis draft.pdf");
        Account dropbox = account(user, providers.get(DROPBOX), "Dropbox");
        dropbox.authorized = true;
        dropbox.username = user.email;
        root = dropbox.path() + "/~/";
        putFile(root + "Receipts/March.pdf", pdf("Receipt, March: 42.00"));
        putFile(root + "Receipts/April.pdf", pdf("Receipt, April: 17.50"));
        putFile(root + "Shopping list.txt", "Paper\nToner\n".getBytes(StandardCharsets.UTF_8));
        return id;
    }

    private void provider(int id, String name, String display, String callback, long quota) {
        providers.put(id, new Provider(id, name, display, callback, quota));
    }

    private Account account(User user, Provider provider, String displayName) {
        Account account = new Account(user, provider, displayName);
        accounts.put(account.id, account);
        return account;
    }

    // A one-page PDF showing the text, so that the seeded documents can be opened and printed (the
    // provider stand-ins make their files with it too)
    public static byte[] pdf(String text) {
        String page = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + page.length() + " >>\nstream\n" + page + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request r = new Request(exchange);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Refused refused) {
            reply = json(refused.code, refused.body);
        } catch (RuntimeException e) {
            reply = json(500, error("server-error: " + e));
        }
        exchange.getResponseHeaders().putAll(reply.headers);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply route(Request r) {
        if (r.method.equals("GET") && r.path.equals("/oauth/authorize")) {
            return signInPage(r);
        }
        if (!r.path.startsWith(FOLDER + "/")) {
            throw refuse(404, "not-found");
        }
        List<String> s = new ArrayList<>();
        for (String segment : r.path.substring(FOLDER.length()).split("/")) {
            if (!segment.isEmpty()) {
                s.add(segment);
            }
        }
        User user = signIn(r);
        String op = r.method + " " + String.join("/", s);
        if (s.size() == 1 && s.get(0).endsWith(".action") && r.method.equals("GET")) {
            return oauthCallback(r, user, s.get(0));
        }
        if (s.size() == 4 && s.get(1).equals("providerAccount") && s.get(3).equals("beginoauth") && r.method.equals("GET")) {
            return beginOAuth(r, user, s.get(2));
        }
        if (s.size() == 4 && s.get(1).equals("providerAccount") && s.get(3).equals("endoauth") && r.method.equals("GET")) {
            return endOAuth(user, s.get(2));
        }
        if (s.size() == 3 && op.startsWith("DELETE rs/providerAccount/")) {
            return unlink(user, s.get(2));
        }
        switch (op) {
            case "POST upload":
                return upload(r, user);
            case "GET rs/content/photos":
                // The client's sign-in request: the photo accounts, of which this server keeps none
                return new Reply(200, "application/json;charset=UTF-8", "[]".getBytes(StandardCharsets.UTF_8));
            case "GET rs/userSettings":
                return ok(json("data", json("id", user.id, "firstName", user.firstName, "lastName", user.lastName,
                        "email", user.email, "primaryHintQuestion", "", "primaryHintQuestionAnswer", "")));
            case "GET rs/providerAccount/allContentPlanProviders":
                return linkableProviders();
            case "POST rs/addProviders":
                return link(r, user);
            case "GET rs/api/content/me/docs":
                return userAccounts(r, user);
            case "POST rs/api/content/me/docs/delete":
                return delete(r, user);
            case "GET rs/api/content/me/search":
                return search(r, user);
        }
        if (s.size() > 3 && op.startsWith("GET rs/api/content/")) {
            return content(user, s.subList(3, s.size()));
        }
        throw refuse(404, "not-found");
    }

    // A live session cookie, else the campus headers the client sends with its GETs, else the
    // user name and Base64 password of its (re-)login request; a new sign-in starts a session
    private User signIn(Request r) {
        for (String cookies : r.headers.getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION) && sessions.containsKey(pair[1].replace("\"", ""))) {
                    return sessions.get(pair[1].replace("\"", ""));
                }
            }
        }
        User user = users.get(r.header("X-Campus-User-Email").toLowerCase(Locale.US));
        String secret = r.header("X-Campus-User-Token");
        String organization = r.header("X-Campus-Organization-Name");
        if (user == null || !organization.isEmpty() && !organization.equalsIgnoreCase(user.organization)) {
            user = users.get(r.header("primadeskuser").toLowerCase(Locale.US));
            try {
                secret = new String(Base64.getMimeDecoder().decode(r.header("primadeskpassword2")), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                secret = "";
            }
        }
        if (user == null || !user.token.equals(secret)) {
            throw refuse(401, "not-authenticated");
        }
        String session = token();
        sessions.put(session, user);
        r.replyHeaders.add("Set-Cookie", SESSION + "=" + session + "; Path=" + FOLDER + "; HttpOnly");
        return user;
    }

    // ------------------------------------------------------------------ accounts and providers

    private Reply userAccounts(Request r, User user) {
        boolean space = "true".equals(r.query.get("includeSpace"));
        JsonArray data = new JsonArray();
        for (Account account : accounts.values()) {
            if (account.user == user) {
                JsonObject json = json("type", "docs", "providerId", account.id, "uniqueProviderId", account.provider.id,
                        "displayName", account.displayName, "providerName", account.provider.name, "text", account.displayName,
                        "cls", account.provider.name, "authType", account.provider.callback != null ? 1 : 0,
                        "username", account.username, "enableSearch", account.provider.id != FAVORITES,
                        "id", "docs/" + account.id, "path", account.path(), "active", true, "authorized", account.authorized);
                if (space) {
                    json.addProperty("spaceUsed", account.root.size());
                    json.addProperty("spaceQuota", account.provider.quota);
                }
                data.add(json);
            }
        }
        return ok(json("data", data));
    }

    private Reply linkableProviders() {
        JsonArray list = new JsonArray();
        for (Provider provider : providers.values()) {
            if (provider.callback != null) {
                list.add(json("type", "docs", "providerId", provider.id, "uniqueProviderId", provider.id,
                        "displayName", provider.display, "providerName", provider.name, "authType", 1));
            }
        }
        return ok(json("providers", list));
    }

    // Links an account of the provider: it stays unauthorized until its OAuth grant comes back
    private Reply link(Request r, User user) {
        JsonObject data = r.json().getAsJsonObject("providerAccountInfoData");
        Provider provider = providers.get(number(text(data, "providerID")));
        if (provider == null || provider.callback == null) {
            throw refuse(404, "unknown-provider");
        }
        String displayName = text(data, "displayName").isEmpty() ? provider.display : text(data, "displayName");
        Account account = null;
        for (Account a : accounts.values()) {
            if (a.user == user && a.provider == provider && a.displayName.equalsIgnoreCase(displayName)) {
                account = a;
            }
        }
        if (account != null && account.authorized) {
            throw refuse(409, "object-already-exists");
        }
        if (account == null) {
            account = account(user, provider, displayName);
        }
        return ok(json("redirectUrl", FOLDER + "/rs/providerAccount/" + account.id + "/beginoauth?mobile=true"));
    }

    private Reply unlink(User user, String id) {
        Account account = own(user, id);
        accounts.remove(account.id);
        grants.values().removeIf(grant -> grant.account == account);
        user.favorites.values().removeIf(path -> path.startsWith(account.path() + "/"));
        return ok(new JsonObject());
    }

    private Account own(User user, String id) {
        Account account = accounts.get(number(id));
        if (account == null || account.user != user) {
            throw refuse(404, "not-found");
        }
        return account;
    }

    // ------------------------------------------------------------------ OAuth

    // Starts (or renews) the account's OAuth grant: the answer leads to the provider's sign-in page
    private Reply beginOAuth(Request r, User user, String id) {
        Account account = own(user, id);
        if (account.provider.callback == null) {
            throw refuse(400, "not-an-oauth-account");
        }
        grants.values().removeIf(grant -> grant.account == account);
        String state = token();
        grants.put(state, new Grant(account));
        return ok(json("redirectUrl", "http://" + r.host + "/oauth/authorize?state=" + state));
    }

    // The provider's sign-in page (stand-in): allowing hands a code back to the server's callback
    private Reply signInPage(Request r) {
        String state = r.query.getOrDefault("state", "");
        Grant grant = grants.get(state);
        if (grant == null) {
            return new Reply(400, "text/html;charset=UTF-8", "<html><body><p>Unknown or finished sign-in request.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8));
        }
        grant.code = token();
        Account account = grant.account;
        String callback = "http://" + r.host + FOLDER + "/" + account.provider.callback + ".action";
        String login = account.username.isEmpty() ? account.user.email : account.username;
        // The page asks for no password: Allow sends back the code issued above, and whatever the
        // login field holds becomes the account's username with no check at the callback. A real
        // OAuth provider's authorization page signs its user in before it releases a code.
        String page = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + html(account.provider.display) + " sign-in</title></head><body>"
                + "<h1>" + html(account.provider.display) + "</h1><p>Stand-in sign-in page. The app asks to reach the files of this account.</p>"
                + "<form id=\"allow\" method=\"get\" action=\"" + html(callback) + "\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + state + "\">"
                + "<input type=\"hidden\" name=\"code\" value=\"" + grant.code + "\">"
                + "<p><label>Account <input type=\"text\" name=\"login\" value=\"" + html(login) + "\"></label></p>"
                + "<p><button type=\"submit\">Allow</button></p></form>"
                + "<p><a id=\"deny\" href=\"" + html(callback + "?state=" + state + "&error=access_denied") + "\">Deny</a></p>"
                + "</body></html>";
        return new Reply(200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // The grant comes back: the account is authorized, and the answer sends a browser back to the app
    private Reply oauthCallback(Request r, User user, String action) {
        Grant grant = grants.get(r.query.getOrDefault("state", ""));
        if (grant == null || grant.account.user != user || !action.equals(grant.account.provider.callback + ".action")) {
            throw refuse(400, "invalid-state");
        }
        if (r.query.containsKey("error")) {
            grants.values().remove(grant);
            throw refuse(403, "access-denied");
        }
        if (grant.code == null || !grant.code.equals(r.query.get("code"))) {
            throw refuse(400, "invalid-grant");
        }
        // The code is only compared with the one this server issued, and no access token is
        // fetched or kept; the account is simply flagged as authorized. In the OAuth
        // authorization-code grant, the code would instead be exchanged at the provider's token
        // endpoint for an access token.
        grants.values().remove(grant);
        Account account = grant.account;
        account.authorized = true;
        account.renewal = false;
        account.revoked = false;
        if (!r.query.getOrDefault("login", "").trim().isEmpty()) {
            account.username = r.query.get("login").trim();
        }
        Reply reply = new Reply(302, "text/plain;charset=UTF-8", new byte[0]);
        reply.headers.set("Location", "comprimadeskoauth://oauth?success=true&providerId=" + account.provider.id);
        return reply;
    }

    // Ends the OAuth of an account, named by its id or by its provider's id (then the one linked
    // last): a grant still open is dropped, and the answer tells whether the account got authorized
    private Reply endOAuth(User user, String id) {
        Account account = null;
        for (Account a : accounts.values()) {
            if (a.user == user && (a.id == number(id) || a.provider.id == number(id))) {
                account = a;
            }
        }
        if (account == null) {
            throw refuse(404, "not-found");
        }
        Account ended = account;
        grants.values().removeIf(grant -> grant.account == ended);
        if (!account.authorized) {
            throw refuse(200, "oauth-not-completed");
        }
        return ok(json("data", json("providerId", account.id, "uniqueProviderId", account.provider.id,
                "displayName", account.displayName, "username", account.username, "authorized", true)));
    }

    // ------------------------------------------------------------------ content

    // rs/api/content/USER/docs/ACCOUNT[/~/names...][/metadata]: a folder's listing, a file's bytes or its metadata
    private Reply content(User user, List<String> path) {
        boolean metadata = path.get(path.size() - 1).equals("metadata");
        Located at = locate(user, String.join("/", metadata ? path.subList(0, path.size() - 1) : path));
        if (metadata && (at.node == null || at.node.folder)) {
            metadata = false;
            at = locate(user, String.join("/", path));
        }
        if (at.account.provider.id == FAVORITES && at.names.isEmpty()) {
            return ok(json("data", favoriteDocuments(user)));
        }
        if (at.node == null) {
            throw refuse(404, "not-found");
        }
        boolean listing = at.node.folder && !metadata;
        usable(at.account, listing);
        if (metadata) {
            return ok(json("data", document(at.node)));
        }
        if (listing) {
            JsonArray data = new JsonArray();
            for (Node child : at.node.children.values()) {
                data.add(document(child));
            }
            return ok(json("data", data));
        }
        String type = URLConnection.guessContentTypeFromName(at.node.name);
        return new Reply(200, type != null ? type : "application/octet-stream", at.node.data.clone());
    }

    // Refuses an account that is not linked, whose token must be renewed, or that the provider
    // refuses; a listing gets the answer as 200, which is where the client reads the renewal URL
    private void usable(Account account, boolean listing) {
        JsonObject body = null;
        if (account.revoked) {
            body = error("authentication-error");
        } else if (!account.authorized || account.renewal) {
            body = error("invalid-oauth-token");
            body.addProperty("renewalUrl", FOLDER + "/rs/providerAccount/" + account.id + "/beginoauth");
        }
        if (body != null) {
            throw new Refused(listing ? 200 : 403, body);
        }
    }

    private JsonArray favoriteDocuments(User user) {
        JsonArray data = new JsonArray();
        for (Map.Entry<Long, String> favorite : user.favorites.entrySet()) {
            Located at = locate(favorite.getValue());
            if (at != null && at.node != null && !at.node.folder) {
                JsonObject json = document(at.node);
                json.addProperty("path", at.node.path() + FAVORITE_SUFFIX);
                json.addProperty("ndocurl", at.node.path());
                json.addProperty("uniqueProviderId", FAVORITES);
                json.addProperty("favoriteId", favorite.getKey());
                data.add(json);
            }
        }
        return data;
    }

    private JsonObject document(Node node) {
        String path = node.path();
        return json("id", node.id, "name", node.name, "text", node.name, "path", path, "ndocurl", path,
                "isFolder", node.folder, "leaf", !node.folder, "cls", node.folder ? "folder" : "file", "size", node.size(),
                "update", fullDate(node.modified), "create", fullDate(node.created), "uniqueProviderId", node.account.provider.id,
                "provider", node.account.displayName, "account", String.valueOf(node.account.id),
                "parentId", node.parent != null ? node.parent.id : -1, "readOnly", false);
    }

    // Name search over the files of the user's usable accounts (the client asks for type DOC)
    private Reply search(Request r, User user) {
        String q = r.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int rows = number(r.query.getOrDefault("rows", "0"));
        JsonArray data = new JsonArray();
        if (Arrays.asList(r.query.getOrDefault("type", "").split(";")).contains("DOC")) {
            for (Account account : accounts.values()) {
                if (account.user == user && account.provider.id != FAVORITES && account.authorized && !account.renewal && !account.revoked) {
                    collect(account.root, q, data);
                }
            }
        }
        while (rows > 0 && data.size() > rows) {
            data.remove(data.size() - 1);
        }
        return ok(json("data", data));
    }

    private void collect(Node folder, String q, JsonArray hits) {
        for (Node node : folder.children.values()) {
            if (node.folder) {
                collect(node, q, hits);
            } else if (node.name.toLowerCase(Locale.ROOT).contains(q)) {
                hits.add(json("id", node.id, "header", node.name, "providerId", node.account.provider.id,
                        "accountName", node.account.displayName, "size", node.data.length, "date", shortDate(node.modified),
                        "path", node.path(), "folder", folder.name, "isFolder", false));
            }
        }
    }

    // nodes[].sourceUrl: files and folders go, a favourite's path takes the mark off its file;
    // nothing is deleted unless every path is found
    private Reply delete(Request r, User user) {
        List<Runnable> deletions = new ArrayList<>();
        for (JsonElement element : r.json().getAsJsonArray("nodes")) {
            String path = text(element.getAsJsonObject(), "sourceUrl");
            if (path.endsWith(FAVORITE_SUFFIX) && user.favorites.containsValue(path.substring(0, path.length() - FAVORITE_SUFFIX.length()))) {
                String file = path.substring(0, path.length() - FAVORITE_SUFFIX.length());
                deletions.add(() -> user.favorites.values().remove(file));
                continue;
            }
            Located at = locate(user, path);
            if (at.node == null || at.node.parent == null) {
                throw refuse(404, "not-found");
            }
            usable(at.account, false);
            Node node = at.node;
            deletions.add(() -> {
                node.parent.children.remove(node.name);
                user.favorites.values().removeIf(p -> p.equals(node.path()) || p.startsWith(node.path() + "/"));
            });
        }
        deletions.forEach(Runnable::run);
        return ok(new JsonObject());
    }

    // Multipart: "path" names a folder (ending in "/") or the file to write; the file part brings the bytes
    private Reply upload(Request r, User user) {
        String type = r.header("Content-Type");
        int b = type.indexOf("boundary=");
        if (b < 0) {
            throw refuse(400, "invalid-request");
        }
        Map<String, String> names = new HashMap<>();
        Map<String, byte[]> parts = multipart(r.body, type.substring(b + 9).replace("\"", "").trim(), names);
        byte[] data = null;
        String fileName = null;
        for (Map.Entry<String, String> part : names.entrySet()) {
            data = parts.get(part.getKey());
            fileName = part.getValue();
        }
        String path = parts.containsKey("path") ? new String(parts.get("path"), StandardCharsets.UTF_8) : null;
        if (path == null || data == null) {
            throw refuse(400, "invalid-request");
        }
        Located at = locate(user, path);
        Node folder = at.node;
        String name = fileName;
        if (!path.endsWith("/") && (at.node == null || !at.node.folder)) {
            Located parent = locate(user, path.substring(0, path.lastIndexOf('/')));
            folder = parent.node;
            name = at.names.isEmpty() ? null : at.names.get(at.names.size() - 1);
        }
        if (folder == null || !folder.folder || name == null || name.isEmpty() || at.account.provider.id == FAVORITES) {
            throw refuse(404, "not-found");
        }
        usable(at.account, false);
        return ok(json("data", document(write(folder, name, data))));
    }

    private Node write(Node folder, String name, byte[] data) {
        Node file = folder.children.get(name);
        if (file != null && file.folder) {
            throw refuse(409, "object-already-exists");
        }
        if (file == null) {
            file = new Node(folder, name, false);
        }
        file.data = data.clone();
        file.modified = System.currentTimeMillis();
        return file;
    }

    private Located locate(User user, String path) {
        Located at = locate(path);
        if (at == null || at.account.user != user) {
            throw refuse(404, "not-found");
        }
        return at;
    }

    // "pd/USER/docs/ACCOUNT[/~[/names...]]", with or without "pd"; null unless the account exists
    private Located locate(String path) {
        List<String> s = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                s.add(segment);
            }
        }
        if (!s.isEmpty() && s.get(0).equals("pd")) {
            s.remove(0);
        }
        if (s.size() < 3 || !s.get(1).equals("docs")) {
            return null;
        }
        Account account = accounts.get(number(s.get(2)));
        if (account == null || !String.valueOf(account.user.id).equals(s.get(0))) {
            return null;
        }
        Located at = new Located();
        at.account = account;
        at.names = s.subList(s.size() > 3 && s.get(3).equals("~") ? 4 : 3, s.size());
        at.node = account.root;
        for (String name : at.names) {
            at.node = at.node != null ? at.node.children.get(name) : null;
        }
        return at;
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, byte[]> multipart(byte[] body, String boundary, Map<String, String> fileNames) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            int next = indexOf(body, delimiter, from);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), from);
            if (headersEnd >= 0 && headersEnd < next) {
                String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                // the part's content ends with the CRLF before the next delimiter
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)));
                if (fileName != null) {
                    fileNames.put(name, fileName);
                }
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String attribute) {
        int at = headers.indexOf("; " + attribute + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + attribute.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return values;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json != null ? json.get(key) : null;
        return value != null && !value.isJsonNull() ? value.getAsString() : "";
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // The client reads "update" with getFullDate's pattern and a search hit's "date" with getDate's
    private static String fullDate(long time) {
        return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).format(new Date(time));
    }

    private static String shortDate(long time) {
        return new SimpleDateFormat("MM/dd/yy hh:mm aa", Locale.US).format(new Date(time));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject json(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) {
                json.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                json.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(key, (Boolean) value);
            } else if (value != null) {
                json.addProperty(key, value.toString());
            }
        }
        return json;
    }

    private static JsonObject error(String error) {
        return json("success", false, "error", error);
    }

    private static Refused refuse(int code, String error) {
        return new Refused(code, error(error));
    }

    private static Reply ok(JsonObject json) {
        JsonObject body = json("success", true);
        json.entrySet().forEach(entry -> body.add(entry.getKey(), entry.getValue()));
        return json(200, body);
    }

    private static Reply json(int code, JsonObject body) {
        return new Reply(code, "application/json;charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
