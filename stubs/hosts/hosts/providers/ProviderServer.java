/*
 * Stand-in for the cloud-drive and web-mail providers that the new client (com.ralrolor.mobileprint)
 * reaches directly, with their sign-in pages: one server on 127.0.0.1, a path prefix per provider,
 * its state (accounts with their folders, files and mail messages) in memory. The portal stand-in
 * (PortalServer) serves the Box and Microsoft accounts held here (files, Outlook's first page, messages'
 * attachments) through its own cloud and mail calls.
 *   /google/         Google Drive v2 (drive/v2/files: listing by parent, paged by pageToken; file content
 *                    at downloadUrl, a Google document's PDF at its export link), Gmail v1
 *                    (gmail/v1/users/me/threads paged by pageToken, messages/{id}, their attachments as
 *                    base64url) and the token endpoint oauth2/v4/token that renews an access token;
 *   /dropbox/        Dropbox v2 (2/files/list_folder, 2/files/get_temporary_link) and the temporary links;
 *   /outlook/api/    Outlook mail v2.0/me/messages, paged by $skip and $top;
 *   /{google,microsoft,dropbox,box}/authorize   the providers' sign-in pages, plain stand-ins: their form
 *                    sends the browser to the redirect_uri the app passed, with code=code-<provider>-<email>
 *                    (and the state echoed), or error=access_denied.
 * An access token is "token-<provider>-<email>" (google, microsoft or dropbox) of an account held here,
 * sent as "Bearer <token>"; the token endpoint turns the refresh token "refresh-<email>" into a fresh one.
 * The app is pointed here by its default SharedPreferences: "api_url_google", "api_url_dropbox",
 * "api_url_outlook" = apiUrl(provider) and "authorize_url_<provider>" = authorizeUrl(provider).
 */
package hosts.providers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hosts.docserver.DocServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderServer {

    public static final String GOOGLE = "google", MICROSOFT = "microsoft", DROPBOX = "dropbox", BOX = "box";
    /** The seeded accounts: one e-mail at Google and Dropbox. */
    public static final String EMAIL = "alice@gmail.example";

    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final String DOCUMENT_TYPE = "application/vnd.google-apps.document";
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    // Dropbox temporary link key -> the file it serves
    private final Map<String, Item> links = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private long lastId = 1000;
    // Seeded messages arrive an hour apart from here on; the ones a test adds arrive now, each after the last
    private long seedTime = Instant.parse("2024-03-04T08:00:00Z").toEpochMilli(), lastTime;

    /** An account: its drive (items by id; the root is "root", as Drive calls it) and its mailbox. */
    public static class Account {
        final String provider;
        public final String email;
        public final Map<String, Item> items = new HashMap<>();
        public final Item root = new Item(this, null, "", true, "root");
        public final List<Message> messages = new ArrayList<>();

        Account(String provider, String email) {
            this.provider = provider;
            this.email = email;
        }
    }

    public static class Item {
        public final String id, name;
        final Item parent;
        public final boolean folder;
        public final Map<String, Item> children = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final long modified = System.currentTimeMillis();
        public byte[] data = new byte[0];
        String mimeType;

        Item(Account account, Item parent, String name, boolean folder, String id) {
            this.parent = parent;
            this.name = name;
            this.folder = folder;
            this.id = id;
            mimeType = folder ? FOLDER_TYPE : type(name);
            account.items.put(id, this);
            if (parent != null) {
                parent.children.put(name, this);
            }
        }

        public String path() {
            return parent == null ? "" : parent.path() + "/" + name;
        }
    }

    public static class Message {
        public final String id, fromName, fromAddress, subject, body;
        public final long time;
        public final Map<String, byte[]> attachments;

        Message(String id, String from, String subject, String body, long time, Map<String, byte[]> attachments) {
            this.id = id;
            Matcher named = Pattern.compile("(.*?)\\s*<(.*)>").matcher(from);
            this.fromName = named.matches() ? named.group(1) : from;
            this.fromAddress = named.matches() ? named.group(2) : from;
            this.subject = subject;
            this.body = body;
            this.time = time;
            this.attachments = attachments;
        }

        public String snippet(int length) {
            String text = body.replaceAll("\\s+", " ").trim();
            return text.length() > length ? text.substring(0, length) : text;
        }
    }

    private static class Request {
        final String method, path;
        final Map<String, String> query;
        final String authorization;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = decode(exchange.getRequestURI().getRawQuery());
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            authorization = header == null ? "" : header.replaceFirst("^Bearer ", "").trim();
            body = exchange.getRequestBody().readAllBytes();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;
        String location;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    // Thrown with the provider's own error reply
    private static class Refused extends RuntimeException {
        final Reply reply;

        Refused(Reply reply) {
            this.reply = reply;
        }
    }

    public ProviderServer(int port) throws IOException {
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

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value of the app's setting "api_url_google", "api_url_dropbox" or "api_url_outlook" (provider microsoft). */
    public String apiUrl(String provider) {
        return baseUrl() + (provider.equals(MICROSOFT) ? "/outlook/api/" : "/" + provider + "/");
    }

    /** The value of the app's setting "authorize_url_" + provider. */
    public String authorizeUrl(String provider) {
        return baseUrl() + "/" + provider + "/authorize";
    }

    /** The access token this server accepts for the account. */
    public static String token(String provider, String email) {
        return "token-" + provider + "-" + email;
    }

    public static void main(String[] args) throws IOException {
        ProviderServer providerServer = new ProviderServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        providerServer.start();
        System.out.println(providerServer.baseUrl());
    }

    /** Each request served so far, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** A folder at that path ("/Reports/2024"), with its parents as needed; returns its id. */
    public synchronized String addFolder(String provider, String email, String path) {
        Account account = account(provider, email);
        Item folder = account.root;
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                Item next = folder.children.get(name);
                folder = next != null ? next : new Item(account, folder, name, true, "0B" + ++lastId);
            }
        }
        return folder.id;
    }

    /** Writes a file at that path, replacing one of the same name; returns its id. */
    public synchronized String addFile(String provider, String email, String path, byte[] data) {
        int slash = path.lastIndexOf('/');
        Account account = account(provider, email);
        Item folder = account.items.get(addFolder(provider, email, path.substring(0, Math.max(slash, 0))));
        Item old = folder.children.get(path.substring(slash + 1));
        if (old != null) {
            account.items.remove(old.id);
        }
        Item file = new Item(account, folder, path.substring(slash + 1), false, "0B" + ++lastId);
        file.data = data.clone();
        return file.id;
    }

    /** A Google document: Drive lists it without content of its own and exports its text as a PDF. */
    public synchronized String addDocument(String email, String path, String text) {
        Item document = account(GOOGLE, email).items.get(addFile(GOOGLE, email, path, text.getBytes(StandardCharsets.UTF_8)));
        document.mimeType = DOCUMENT_TYPE;
        return document.id;
    }

    /** The bytes of the file at that path, or null. */
    public synchronized byte[] file(String provider, String email, String path) {
        Item item = find(account(provider, email), path);
        return item != null && !item.folder ? item.data.clone() : null;
    }

    /**
     * A message that arrives in the mailbox (provider google or microsoft) now, after those added before,
     * from "Name <address>", with its attachments by file name; returns its id.
     */
    public synchronized String addMessage(String provider, String email, String from, String subject, String body,
                                          Map<String, byte[]> attachments) {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return message(provider, email, from, subject, body, lastTime, attachments);
    }

    private String message(String provider, String email, String from, String subject, String body, long time,
                           Map<String, byte[]> attachments) {
        String id = provider.equals(GOOGLE) ? Long.toHexString(0x18e0000000L + ++lastId) : "AAMkAGI2" + ++lastId;
        account(provider, email).messages.add(new Message(id, from, subject, body, time, new LinkedHashMap<>(attachments)));
        return id;
    }

    /** The account of that provider and e-mail, empty when nothing was put in it. */
    public synchronized Account account(String provider, String email) {
        return accounts.computeIfAbsent(provider + " " + email.toLowerCase(), key -> new Account(provider, email));
    }

    private static Item find(Account account, String path) {
        Item item = account.root;
        for (String name : path.split("/")) {
            if (!name.isEmpty() && item != null) {
                item = item.children.get(name);
            }
        }
        return item;
    }

    private void seed() {
        addFile(GOOGLE, EMAIL, "/Welcome.pdf", DocServer.pdf("Welcome to your Drive"));
        addDocument(EMAIL, "/Meeting agenda", "Agenda: budget, rooms, printing");
        addFile(GOOGLE, EMAIL, "/Reports/Q1 summary.pdf", DocServer.pdf("Q1 summary: sales up 4 percent"));
        addFile(GOOGLE, EMAIL, "/Reports/figures.txt", "Q1 12.5\nQ2 13.0\n".getBytes(StandardCharsets.UTF_8));
        addFolder(GOOGLE, EMAIL, "/Empty folder");
        seedMessage(GOOGLE, EMAIL, "Travel Desk <travel@example.net>", "Your boarding pass",
                "Hello Alice,\nyour boarding pass for flight XY 123 is attached. Have a good trip.",
                "boarding-pass.pdf", DocServer.pdf("Boarding pass XY 123, seat 14C"));
        seedMessage(GOOGLE, EMAIL, "Bob Builder <bob@example.org>", "Minutes of Monday's meeting",
                "Hi all,\nthe minutes are attached, as a PDF and as text.", "minutes.pdf", DocServer.pdf("Minutes: all agreed"),
                "minutes.txt", "Minutes: all agreed\n".getBytes(StandardCharsets.UTF_8));
        seedMessage(GOOGLE, EMAIL, "Carol <carol@example.com>", "Lunch?", "Lunch at noon on Friday?");
        addFile(DROPBOX, EMAIL, "/Invoices/Invoice 1001.pdf", DocServer.pdf("Invoice 1001: 120.00"));
        addFile(DROPBOX, EMAIL, "/Invoices/Invoice 1002.pdf", DocServer.pdf("Invoice 1002: 80.00"));
        addFile(DROPBOX, EMAIL, "/Notes.txt", "Buy paper\nCall the printer shop\n".getBytes(StandardCharsets.UTF_8));
        addFolder(DROPBOX, EMAIL, "/Photos");
    }

    // The attachments as pairs of file name and bytes
    private void seedMessage(String provider, String email, String from, String subject, String body, Object... attachments) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < attachments.length; i += 2) {
            files.put((String) attachments[i], (byte[]) attachments[i + 1]);
        }
        message(provider, email, from, subject, body, seedTime += 3600_000L, files);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request r = new Request(exchange);
            synchronized (this) {
                requests.add(r.method + " " + exchange.getRequestURI());
                reply = route(r);
            }
        } catch (Refused refused) {
            reply = refused.reply;
        } catch (RuntimeException e) {
            reply = json(500, map("error", e.toString()));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply route(Request r) {
        List<String> s = new ArrayList<>(Arrays.asList(r.path.substring(1).split("/")));
        String op = r.method + " " + r.path;
        if (s.size() == 2 && s.get(1).equals("authorize") && Arrays.asList(GOOGLE, MICROSOFT, DROPBOX, BOX).contains(s.get(0))) {
            return r.method.equals("POST") ? signIn(r, s.get(0)) : signInPage(r, s.get(0), "");
        }
        if (op.equals("POST /google/oauth2/v4/token")) {
            return refresh(r);
        }
        if (s.size() == 3 && op.startsWith("GET /dropbox/content/")) {
            return content(links.get(s.get(2)));
        }
        if (op.matches("GET /google/drive/v2/files(/.*)?")) {
            return drive(r, s.subList(4, s.size()), user(GOOGLE, r));
        }
        if (op.startsWith("GET /google/gmail/v1/users/me/")) {
            return gmail(r, s.subList(5, s.size()), user(GOOGLE, r));
        }
        if (op.equals("POST /dropbox/2/files/list_folder")) {
            return listFolder(r, user(DROPBOX, r));
        }
        if (op.equals("POST /dropbox/2/files/get_temporary_link")) {
            return temporaryLink(r, user(DROPBOX, r));
        }
        if (op.equals("GET /outlook/api/v2.0/me/messages")) {
            return outlookMessages(r, user(MICROSOFT, r));
        }
        throw new Refused(new Reply(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8)));
    }

    // The account whose token the request carries, else the provider's answer to a bad token
    private Account user(String provider, Request r) {
        String prefix = "token-" + provider + "-";
        // The token is a fixed string per account and never lapses, so one stays valid however
        // long ago it was issued; Google, Microsoft and Dropbox access tokens have a limited
        // lifetime and are refused once it ends.
        Account account = r.authorization.startsWith(prefix)
                ? accounts.get(provider + " " + r.authorization.substring(prefix.length()).toLowerCase()) : null;
        if (account != null) {
            return account;
        }
        if (provider.equals(GOOGLE)) {
            throw googleError(401, "Invalid Credentials", "authError");
        } else if (provider.equals(DROPBOX)) {
            throw new Refused(json(401, map("error_summary", "invalid_access_token/..", "error", map(".tag", "invalid_access_token"))));
        }
        throw new Refused(json(401, map("error", map("code", "InvalidAuthenticationToken", "message", "Access token validation failure."))));
    }

    // ------------------------------------------------------------------ sign-in pages

    private Reply signInPage(Request r, String provider, String note) {
        String redirect = r.query.getOrDefault("redirect_uri", "");
        if (redirect.isEmpty()) {
            return new Reply(400, "text/html;charset=UTF-8", "<html><body><p>redirect_uri is missing.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8));
        }
        String page = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Sign in to " + provider + "</title></head><body><h1>Sign in to " + provider + "</h1>"
                + "<p>Stand-in sign-in page. " + html(note) + "</p>"
                + "<form method=\"post\" action=\"/" + provider + "/authorize\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(redirect) + "\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + html(r.query.getOrDefault("state", "")) + "\">"
                + "<p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
                + "<p><button type=\"submit\" name=\"action\" value=\"allow\">Allow</button>"
                + " <button type=\"submit\" name=\"action\" value=\"deny\">Deny</button></p></form></body></html>";
        return new Reply(200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // The form comes back: the browser goes on to the app's redirect with the code, or the refusal
    private Reply signIn(Request r, String provider) {
        Map<String, String> form = decode(r.text());
        r.query.putAll(form);
        // Any e-mail is accepted with no password, even one with no account held here, and the
        // code only carries the e-mail; a real provider checks the user's credentials before it
        // redirects with a code.
        String email = form.getOrDefault("email", "").trim();
        String answer;
        if (form.getOrDefault("action", "").equals("deny")) {
            answer = "error=access_denied";
        } else if (email.isEmpty()) {
            return signInPage(r, provider, "Type the account's e-mail.");
        } else {
            answer = "code=" + encode("code-" + provider + "-" + email);
        }
        String state = form.getOrDefault("state", "");
        String redirect = form.getOrDefault("redirect_uri", "");
        Reply reply = new Reply(302, "text/plain", new byte[0]);
        reply.location = redirect + (redirect.contains("?") ? "&" : "?") + answer + (state.isEmpty() ? "" : "&state=" + encode(state));
        return reply;
    }

    // Google's token endpoint, as the app renews an access token: refresh-<email> of a Google account
    private Reply refresh(Request r) {
        Map<String, String> form = decode(r.text());
        // Only the refresh_token grant is served. Google's token endpoint also exchanges an
        // authorization code (grant_type authorization_code), which gets unsupported_grant_type
        // here.
        if (!form.getOrDefault("grant_type", "").equals("refresh_token")) {
            return json(400, map("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + form.get("grant_type")));
        }
        String refreshToken = form.getOrDefault("refresh_token", "");
        Account account = refreshToken.startsWith("refresh-") ? accounts.get(GOOGLE + " " + refreshToken.substring(8).toLowerCase()) : null;
        if (account == null) {
            return json(400, map("error", "invalid_grant", "error_description", "Bad Request"));
        }
        // expires_in and scope are fixed values, whatever was granted at sign-in, whereas Google
        // reports the scopes that the token actually holds.
        return json(200, map("access_token", token(GOOGLE, account.email), "expires_in", 3599,
                "scope", "email https://www.googleapis.com/auth/drive.readonly https://www.googleapis.com/auth/gmail.readonly",
                "token_type", "Bearer"));
    }

    // ------------------------------------------------------------------ Google Drive

    private Reply drive(Request r, List<String> s, Account account) {
        if (s.isEmpty()) {
            // Only the parent clause of the query counts; without one, every file is listed
            Matcher parent = PARENT.matcher(r.query.getOrDefault("q", ""));
            String parentId = parent.find() ? parent.group(1) : null;
            List<Item> found = new ArrayList<>();
            for (Item item : account.items.values()) {
                if (item.parent != null && (parentId == null || item.parent.id.equals(parentId))) {
                    found.add(item);
                }
            }
            found.sort(Comparator.comparing((Item item) -> item.name, String.CASE_INSENSITIVE_ORDER));
            List<Object> items = new ArrayList<>();
            for (Item item : found) {
                items.add(driveFile(item));
            }
            Map<String, Object> list = map("kind", "drive#fileList");
            return json(200, page(list, items, "items", r.query.get("pageToken"), number(r.query.get("maxResults"), 100)));
        }
        Item item = account.items.get(s.get(0));
        // A request for the root, by its id "root", gets 404 here because the root has no parent;
        // Drive answers files.get on the alias root with the root folder's metadata.
        if (item == null || item.parent == null) {
            throw googleError(404, "File not found: " + s.get(0), "notFound");
        }
        if (s.size() == 2 && s.get(1).equals("export") && item.mimeType.equals(DOCUMENT_TYPE)) {
            String text = new String(item.data, StandardCharsets.UTF_8);
            switch (r.query.getOrDefault("mimeType", "")) {
                case "application/pdf":
                    return new Reply(200, "application/pdf", DocServer.pdf(text));
                case "text/plain":
                    return new Reply(200, "text/plain;charset=UTF-8", item.data.clone());
            }
            // Only PDF and plain text are exported here. Drive also exports Google documents to
            // other formats, such as DOCX, ODT and HTML, which get this 400 here.
            throw googleError(400, "Export only supports application/pdf and text/plain", "badRequest");
        }
        if (s.size() == 1 && "media".equals(r.query.get("alt"))) {
            if (item.folder || item.mimeType.equals(DOCUMENT_TYPE)) {
                throw googleError(403, "Only files with binary content can be downloaded. Use Export with Docs Editors files.",
                        "fileNotDownloadable");
            }
            return content(item);
        }
        if (s.size() == 1) {
            return json(200, driveFile(item));
        }
        throw googleError(404, "Not Found", "notFound");
    }

    private Map<String, Object> driveFile(Item item) {
        String url = baseUrl() + "/google/drive/v2/files/" + item.id;
        Map<String, Object> file = map("kind", "drive#file", "id", item.id, "title", item.name, "mimeType", item.mimeType,
                "modifiedDate", iso(item.modified), "parents", List.of(map("kind", "drive#parentReference", "id", item.parent.id,
                        "isRoot", item.parent.parent == null)));
        if (item.mimeType.equals(DOCUMENT_TYPE)) {
            file.put("exportLinks", map("application/pdf", url + "/export?mimeType=application%2Fpdf",
                    "text/plain", url + "/export?mimeType=text%2Fplain"));
        } else if (!item.folder) {
            // Drive sends sizes as strings
            file.put("fileSize", String.valueOf(item.data.length));
            file.put("downloadUrl", url + "?alt=media");
        }
        return file;
    }

    // ------------------------------------------------------------------ Gmail

    private Reply gmail(Request r, List<String> s, Account account) {
        List<Message> messages = new ArrayList<>(account.messages);
        messages.sort(Comparator.comparingLong((Message m) -> m.time).reversed());
        if (s.size() == 1 && s.get(0).equals("threads")) {
            // One thread a message: a thread's id is its first message's id, as at Gmail
            List<Object> threads = new ArrayList<>();
            for (Message m : messages) {
                threads.add(map("id", m.id, "snippet", m.snippet(200), "historyId", String.valueOf(m.time / 1000)));
            }
            Map<String, Object> list = map("resultSizeEstimate", threads.size());
            return json(200, page(list, threads, "threads", r.query.get("pageToken"), number(r.query.get("maxResults"), 100)));
        }
        Message message = null;
        for (Message m : messages) {
            if (s.size() > 1 && s.get(0).equals("messages") && m.id.equals(s.get(1))) {
                message = m;
            }
        }
        if (message == null) {
            throw googleError(404, "Requested entity was not found.", "notFound");
        }
        if (s.size() == 2) {
            // The format query parameter is ignored: every message comes back with headers, body
            // and parts, as Gmail does for format=full, and never as metadata-only or raw.
            return json(200, gmailMessage(message, account));
        }
        if (s.size() == 4 && s.get(2).equals("attachments")) {
            int i = 0;
            for (byte[] data : message.attachments.values()) {
                if (s.get(3).equals(attachmentId(message, i++))) {
                    return json(200, map("size", data.length, "data", Base64.getUrlEncoder().encodeToString(data)));
                }
            }
            throw googleError(400, "Invalid attachment token", "invalidArgument");
        }
        throw googleError(404, "Not Found", "notFound");
    }

    private Map<String, Object> gmailMessage(Message m, Account account) {
        List<Object> headers = List.of(header("From", m.fromName + " <" + m.fromAddress + ">"), header("To", account.email),
                header("Subject", m.subject), header("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        Instant.ofEpochMilli(m.time).atOffset(ZoneOffset.UTC))));
        byte[] text = m.body.getBytes(StandardCharsets.UTF_8);
        Map<String, Object> body = map("size", text.length, "data", Base64.getUrlEncoder().encodeToString(text));
        Map<String, Object> payload;
        if (m.attachments.isEmpty()) {
            payload = map("partId", "", "mimeType", "text/plain", "filename", "", "headers", headers, "body", body);
        } else {
            List<Object> parts = new ArrayList<>();
            parts.add(map("partId", "0", "mimeType", "text/plain", "filename", "",
                    "headers", List.of(header("Content-Type", "text/plain; charset=\"UTF-8\"")), "body", body));
            int i = 0;
            for (Map.Entry<String, byte[]> attachment : m.attachments.entrySet()) {
                String type = type(attachment.getKey());
                parts.add(map("partId", String.valueOf(i + 1), "mimeType", type, "filename", attachment.getKey(),
                        "headers", List.of(header("Content-Type", type + "; name=\"" + attachment.getKey() + "\""),
                                header("Content-Disposition", "attachment; filename=\"" + attachment.getKey() + "\"")),
                        "body", map("attachmentId", attachmentId(m, i), "size", attachment.getValue().length)));
                i++;
            }
            payload = map("partId", "", "mimeType", "multipart/mixed", "filename", "", "headers", headers,
                    "body", map("size", 0), "parts", parts);
        }
        return map("id", m.id, "threadId", m.id, "labelIds", List.of("INBOX"), "snippet", m.snippet(200),
                "internalDate", String.valueOf(m.time), "payload", payload);
    }

    private static String attachmentId(Message message, int index) {
        return "ANGjdJ" + message.id + "x" + index;
    }

    private static Map<String, Object> header(String name, String value) {
        return map("name", name, "value", value);
    }

    private static Refused googleError(int code, String message, String reason) {
        return new Refused(json(code, map("error", map("errors", List.of(map("domain", "global", "reason", reason, "message", message)),
                "code", code, "message", message))));
    }

    // ------------------------------------------------------------------ Dropbox

    private Reply listFolder(Request r, Account account) {
        Item folder = dropboxPath(r, account);
        if (!folder.folder) {
            throw dropboxError("path/not_folder/", "not_folder");
        }
        List<Object> entries = new ArrayList<>();
        for (Item item : folder.children.values()) {
            entries.add(dropboxEntry(item));
        }
        // All entries come in one reply with has_more false, and the cursor is only the
        // URL-encoded folder path. Dropbox pages large folders and takes its cursor back at
        // 2/files/list_folder/continue, which route answers with 404 here.
        return json(200, map("entries", entries, "cursor", encode(folder.path()), "has_more", false));
    }

    private Reply temporaryLink(Request r, Account account) {
        Item file = dropboxPath(r, account);
        if (file.folder) {
            throw dropboxError("path/not_file/", "not_file");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        // The links stay valid as long as the server runs, and each call adds another key to
        // links; Dropbox's temporary links expire after four hours.
        links.put(key, file);
        return json(200, map("metadata", dropboxEntry(file), "link", baseUrl() + "/dropbox/content/" + key));
    }

    private Item dropboxPath(Request r, Account account) {
        String path;
        try {
            path = JsonParser.parseString(r.text()).getAsJsonObject().get("path").getAsString();
        } catch (RuntimeException e) {
            throw new Refused(new Reply(400, "text/plain; charset=utf-8",
                    ("Error in call to API function \"files\": request body: could not decode input as JSON").getBytes(StandardCharsets.UTF_8)));
        }
        // A path of "/" also finds the root, since splitting it yields no names. Dropbox wants the
        // root as the empty string and rejects "/".
        Item item = path.isEmpty() || path.startsWith("/") ? find(account, path) : null;
        if (item == null) {
            throw dropboxError("path/not_found/", "not_found");
        }
        return item;
    }

    private Map<String, Object> dropboxEntry(Item item) {
        Map<String, Object> entry = map(".tag", item.folder ? "folder" : "file", "name", item.name,
                "path_lower", item.path().toLowerCase(), "path_display", item.path(), "id", "id:" + item.id);
        if (!item.folder) {
            entry.put("client_modified", iso(item.modified));
            entry.put("server_modified", iso(item.modified));
            entry.put("size", item.data.length);
        }
        return entry;
    }

    private static Refused dropboxError(String summary, String tag) {
        return new Refused(json(409, map("error_summary", summary + "..", "error", map(".tag", "path", "path", map(".tag", tag)))));
    }

    // ------------------------------------------------------------------ Outlook

    private Reply outlookMessages(Request r, Account account) {
        List<Message> messages = new ArrayList<>(account.messages);
        messages.sort(Comparator.comparingLong((Message m) -> m.time).reversed());
        int skip = Math.max(number(r.query.get("$skip"), 0), 0);
        int top = number(r.query.get("$top"), 10);
        List<Object> value = new ArrayList<>();
        for (Message m : messages.subList(Math.min(skip, messages.size()), Math.min(skip + top, messages.size()))) {
            // IsRead is always false here, while Outlook reports each message's own read state.
            value.add(map("Id", m.id, "CreatedDateTime", iso(m.time), "ReceivedDateTime", iso(m.time), "Subject", m.subject,
                    "BodyPreview", m.snippet(255), "HasAttachments", !m.attachments.isEmpty(), "IsRead", false,
                    "Body", map("ContentType", "Text", "Content", m.body),
                    "From", map("EmailAddress", map("Name", m.fromName, "Address", m.fromAddress)),
                    "ToRecipients", List.of(map("EmailAddress", map("Name", account.email, "Address", account.email)))));
        }
        Map<String, Object> list = map("@odata.context", baseUrl() + "/outlook/api/v2.0/$metadata#Me/Messages", "value", value);
        if (skip + top < messages.size()) {
            list.put("@odata.nextLink", baseUrl() + "/outlook/api/v2.0/me/messages?%24top=" + top + "&%24skip=" + (skip + top));
        }
        return json(200, list);
    }

    // ------------------------------------------------------------------ helpers

    private static Reply content(Item file) {
        if (file == null) {
            throw new Refused(new Reply(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8)));
        }
        return new Reply(200, file.mimeType, file.data.clone());
    }

    // One page of a Google list, from the offset the page token holds; nextPageToken when more follow
    private static Map<String, Object> page(Map<String, Object> list, List<Object> all, String key, String pageToken, int size) {
        // The page token is the plain decimal offset of the next entry, for example "100" after a
        // first page of 100, whereas Google's page tokens are opaque strings.
        int from = pageToken == null || pageToken.isEmpty() ? 0 : number(pageToken, -1);
        if (from < 0 || from > all.size() || size < 1) {
            throw googleError(400, "Invalid Value", "invalid");
        }
        int to = Math.min(from + size, all.size());
        list.put(key, new ArrayList<>(all.subList(from, to)));
        if (to < all.size()) {
            list.put("nextPageToken", String.valueOf(to));
        }
        return list;
    }

    private static String type(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static int number(String text, int otherwise) {
        try {
            return text == null ? otherwise : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String iso(long time) {
        return Instant.ofEpochMilli(time).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static Map<String, String> decode(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Reply json(int code, Map<String, Object> body) {
        return new Reply(code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
