/*
 * Stand-in for the app's own back end, the print portal that ApiService reaches under the base URL
 * the app stores (RepositoryImpl.setBaseUrl; SplashActivity takes the stored one), with its state in
 * memory: organizations and their sub-organizations and payment settings, users with passwords and
 * tokens, pending print jobs (the uploaded bytes kept), print history, balances, transactions, saved
 * cards, print locations, and the cloud and mail accounts a user connects through the portal's code
 * exchanges. A connected Box or Microsoft account (its files; a Microsoft one's Outlook mail too) is
 * the account of that e-mail held by the providers' stand-in (ProviderServer) the portal is given,
 * which the test fills. Error answers carry the server's message as plain text, which the screens show.
 * Billing is not rebuilt: charges, saved cards and the web payment page answer unpaid (declined)
 * unless a test calls setPaymentsAccepted(true).
 * Under /auth/ it also stands in for the identity server SSOLoginActivity signs in through (the
 * "identity_server_url" setting points the app at identityUrl()): its login page signs a user of the
 * tenant in and sends the browser to the return URL with a gid, and account/validategid/<gid>
 * answers a portal token of that user.
 * Provider sign-in codes are those the providers' authorization stand-in hands out,
 * "code-<family>-<email>" (family google, microsoft, dropbox or box); the exchange answers the e-mail
 * and the token "token-<family>-<email>" (Google also the refresh token "refresh-<email>").
 */
package hosts.portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hosts.providers.ProviderServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PortalServer {

    private static final String PORTAL = "/portal/";
    private static final String IDENTITY = "/auth/";
    /** A pending job is kept this long after its upload, then it expires. */
    private static final long JOB_LIFETIME = 24 * 3600 * 1000L;
    private static final long HOUR = 3600 * 1000L;
    /** Radius, in km, in which a position finds its nearest organization. */
    private static final double NEAREST_ORGANIZATION_RADIUS = 50;
    /** The first page of a mailbox, as the Outlook API pages it. */
    private static final int MAIL_PAGE = 10;
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<Organization> organizations = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, User> gids = new HashMap<>();
    private final List<Location> locations = new ArrayList<>();
    // family + ":" + e-mail -> the user who connected that account through a code exchange
    private final Map<String, User> cloudAccounts = new HashMap<>();
    // Whose accounts (Box's, Microsoft's) the portal serves
    private final ProviderServer providers;
    private boolean paymentsAccepted;
    private String documentCloud;
    private String lastPasswordReset;
    private int lastUserId;
    private long lastJobId = 7000, lastRecordId = 5000;

    private static class Organization {
        final int id;
        final String name, longName;
        final List<SubOrganization> subOrganizations = new ArrayList<>();
        boolean allowSelfRegistration, useIdentityServer;
        String currency = "USD", creditProviderName, paymentProviderPublicKey;
        boolean paymentServerSide, requiresCreditCardForPayments, allowAddFunds, allowAddFundsEntry;
        List<Integer> addFundsAmounts = new ArrayList<>();
        int minimumAmount;
        double pricePerPage = 0.10;

        Organization(int id, String name, String longName) {
            this.id = id;
            this.name = name;
            this.longName = longName;
        }
    }

    private static class SubOrganization {
        final long id;
        final String name;
        final boolean isDefault;

        SubOrganization(long id, String name, boolean isDefault) {
            this.id = id;
            this.name = name;
            this.isDefault = isDefault;
        }
    }

    private static class User {
        final int id;
        final Organization organization;
        final SubOrganization subOrganization;
        final String userName, email, firstName, lastName, password;
        String role = "User", cardLast4;
        double balance;
        final List<Job> pending = new ArrayList<>();
        final List<Job> history = new ArrayList<>();
        final List<Transaction> transactions = new ArrayList<>();

        User(int id, Organization organization, SubOrganization subOrganization, String userName, String email,
             String firstName, String lastName, String password) {
            this.id = id;
            this.organization = organization;
            this.subOrganization = subOrganization;
            this.userName = userName;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.password = password;
        }
    }

    private static class Job {
        final long id;
        final String fileName;
        final byte[] data;
        final int numPages;
        final String releaseCode;
        final long uploaded;
        int copies = 1;
        long printed;

        Job(long id, String fileName, byte[] data, int numPages, String releaseCode, long uploaded) {
            this.id = id;
            this.fileName = fileName;
            this.data = data;
            this.numPages = numPages;
            this.releaseCode = releaseCode;
            this.uploaded = uploaded;
        }
    }

    private static class Transaction {
        final String number, source;
        final long date, recordId;
        final double amount;

        Transaction(String number, long date, double amount, long recordId, String source) {
            this.number = number;
            this.date = date;
            this.amount = amount;
            this.recordId = recordId;
            this.source = source;
        }
    }

    private static class Location {
        final int id;
        final Organization organization;
        final String name, street, description;
        final double lat, lon;
        final boolean color, duplex, photo;
        final Color logo;

        Location(int id, Organization organization, String name, String street, String description, double lat,
                 double lon, boolean color, boolean duplex, boolean photo, Color logo) {
            this.id = id;
            this.organization = organization;
            this.name = name;
            this.street = street;
            this.description = description;
            this.lat = lat;
            this.lon = lon;
            this.color = color;
            this.duplex = duplex;
            this.photo = photo;
            this.logo = logo;
        }
    }

    // Thrown with the status and the message the client gets when a request can't be served
    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Reply {
        final int code;
        final String type, location;
        final byte[] body;

        Reply(int code, String type, byte[] body, String location) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    private class Request {
        final String method, path;
        final Map<String, String> query;
        final HttpExchange exchange;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = form(exchange.getRequestURI().getRawQuery());
            body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            try {
                return JsonParser.parseString(text());
            } catch (RuntimeException e) {
                throw new Failure(400, "The request is not valid JSON");
            }
        }

        /** The signed-in user of the Authorization header, which carries the token as it was issued. */
        User user() {
            String token = header("Authorization");
            User user = token == null ? null : tokens.get(token.trim());
            if (user == null) {
                throw new Failure(401, "Sign in first");
            }
            return user;
        }
    }

    /** A portal whose Box and Microsoft accounts are those of a providers' stand-in of its own, not started. */
    public PortalServer(int port) throws IOException {
        this(port, new ProviderServer(0));
    }

    public PortalServer(int port, ProviderServer providers) throws IOException {
        this.providers = providers;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        seed();
    }

    public PortalServer() throws IOException {
        this(0);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The portal base URL, as the app stores it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PORTAL;
    }

    /** The identity server's address, the value of SSOLoginActivity's "identity_server_url" setting. */
    public String identityUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + IDENTITY;
    }

    public static void main(String[] args) throws IOException {
        PortalServer portalServer = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        portalServer.start();
        System.out.println(portalServer.baseUrl());
        System.out.println(portalServer.identityUrl());
    }

    /** Billing answers unpaid until a test accepts payments. */
    public synchronized void setPaymentsAccepted(boolean accepted) {
        paymentsAccepted = accepted;
    }

    /** The document cloud's address (DocServer's baseUrl() + FOLDER), which files printed from it are fetched from. */
    public synchronized void setDocumentCloud(String url) {
        documentCloud = url;
    }

    /** The user's pending jobs, oldest first: file name to the uploaded or fetched bytes. */
    public synchronized Map<String, byte[]> pendingJobs(String userName) {
        Map<String, byte[]> jobs = new LinkedHashMap<>();
        for (Job job : pending(user(userName))) {
            jobs.put(job.fileName, job.data.clone());
        }
        return jobs;
    }

    /** The e-mail address of the last accepted forgot-password request, or null. */
    public synchronized String lastPasswordReset() {
        return lastPasswordReset;
    }

    public synchronized double balance(String userName) {
        return user(userName).balance;
    }

    public synchronized void setBalance(String userName, double balance) {
        user(userName).balance = balance;
    }

    /** The last four digits of the user's saved card, or null when none is on file. */
    public synchronized String card(String userName) {
        return user(userName).cardLast4;
    }

    /** Adds an organization without users or settings; its name is the code a portal's address starts with. */
    public synchronized void addOrganization(String name, String longName) {
        organizations.add(new Organization(organizations.size() + 1, name, longName));
    }

    private User user(String userName) {
        for (User user : users) {
            if (user.userName.equalsIgnoreCase(userName)) {
                return user;
            }
        }
        throw new IllegalArgumentException("No user " + userName);
    }

    // The seeded state: three organizations, their users and print locations around Portland

    private void seed() {
        Organization acme = new Organization(1, "acme", "Acme University");
        acme.allowSelfRegistration = true;
        acme.subOrganizations.add(new SubOrganization(101, "Main Campus", true));
        acme.subOrganizations.add(new SubOrganization(102, "School of Engineering", false));
        acme.subOrganizations.add(new SubOrganization(103, "Business School", false));
        acme.creditProviderName = "Stripe";
        acme.paymentProviderPublicKey = "pk_test_acme";
        acme.requiresCreditCardForPayments = true;
        acme.allowAddFunds = true;
        acme.allowAddFundsEntry = true;
        acme.addFundsAmounts = Arrays.asList(5, 10, 20, 50);
        acme.minimumAmount = 5;

        // Named as the organization OrganizationActivity gives its special (LDAP) sign-in
        Organization fhda = new Organization(2, "FHDA", "FHDA Community College");
        fhda.creditProviderName = "iPay";
        fhda.paymentServerSide = true;
        fhda.allowAddFunds = true;
        fhda.addFundsAmounts = Arrays.asList(10, 20);
        fhda.minimumAmount = 10;

        Organization northgate = new Organization(3, "northgate", "Northgate College");
        northgate.useIdentityServer = true;
        northgate.currency = "EUR";
        northgate.pricePerPage = 0.08;
        organizations.addAll(Arrays.asList(acme, fhda, northgate));

        long now = System.currentTimeMillis();
        User alice = addUser(acme, acme.subOrganizations.get(0), "alice", "alice@acme.example", "Alice", "Archer", "alice-secret");
        alice.balance = 12.50;
        alice.cardLast4 = "4242";
        alice.transactions.add(new Transaction("TR-" + (++lastRecordId), now - 10 * 24 * HOUR, 20, lastRecordId, "Mobile"));
        alice.transactions.add(new Transaction("TR-" + (++lastRecordId), now - 4 * 24 * HOUR, 10, lastRecordId, "Web"));
        alice.history.add(printed(job("essay.pdf", pdf("Essay", "Sources"), now - 3 * 24 * HOUR), 1, now - 3 * 24 * HOUR + HOUR));
        alice.history.add(printed(job("poster.png", png(Color.ORANGE), now - 2 * 24 * HOUR), 2, now - 2 * 24 * HOUR + HOUR));
        alice.pending.add(job("lecture-notes.pdf", pdf("Lecture 1", "Lecture 2", "Lecture 3"), now - 2 * HOUR));
        addUser(acme, acme.subOrganizations.get(1), "bob", "bob@acme.example", "Bob", "Baker", "bob-secret");
        addUser(acme, acme.subOrganizations.get(2), "carol", "carol@acme.example", "Carol", "Chen", "carol-secret").role = "Admin";
        addUser(fhda, null, "frank", "frank@fhda.example", "Frank", "Fischer", "frank-secret").balance = 3;
        addUser(fhda, null, "grace", "grace@fhda.example", "Grace", "Green", "grace-secret");
        addUser(northgate, null, "dave", "dave@northgate.example", "Dave", "Dalton", "dave-secret");
        addUser(northgate, null, "erin", "erin@northgate.example", "Erin", "Ellis", "erin-secret");

        locations.add(new Location(1, acme, "Acme Library Print Hub", "1000 SW Broadway, Portland",
                "Ground floor of the main library", 45.5163, -122.6812, true, true, true, Color.BLUE));
        locations.add(new Location(2, acme, "Acme Engineering Lab", "1900 SW 4th Ave, Portland",
                "Room 120, beside the workshop", 45.5110, -122.6830, false, true, false, Color.RED));
        locations.add(new Location(3, acme, "Acme Downtown Kiosk", "700 SW 5th Ave, Portland",
                "Self-service kiosk in the lobby", 45.5189, -122.6784, true, false, false, Color.GREEN));
        locations.add(new Location(4, fhda, "FHDA Student Center", "12000 SW Walker Rd, Beaverton",
                "Student center, second floor", 45.5070, -122.8010, true, true, true, Color.MAGENTA));
        locations.add(new Location(5, fhda, "FHDA Gresham Annex", "400 NE Main Ave, Gresham",
                "Annex building, room 4", 45.4982, -122.4310, false, false, false, Color.CYAN));
        locations.add(new Location(6, northgate, "Northgate Copy Shop", "5000 N Willamette Blvd, Portland",
                "Next to the bookstore", 45.5770, -122.7270, true, true, false, Color.YELLOW));
        locations.add(new Location(7, northgate, "Northgate Seattle Office", "400 Pine St, Seattle",
                "Seattle branch office", 47.6114, -122.3370, true, false, false, Color.GRAY));
    }

    private User addUser(Organization organization, SubOrganization subOrganization, String userName, String email,
                         String firstName, String lastName, String password) {
        User user = new User(++lastUserId, organization, subOrganization, userName, email, firstName, lastName, password);
        users.add(user);
        return user;
    }

    // Requests

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                if (request.path.startsWith(PORTAL)) {
                    reply = portal(request, request.method + " " + request.path.substring(PORTAL.length()));
                } else if (request.path.startsWith(IDENTITY)) {
                    reply = identity(request, request.method + " " + request.path.substring(IDENTITY.length()));
                } else {
                    reply = null;
                }
            }
            if (reply == null) {
                throw new Failure(404, "Not found");
            }
        } catch (Failure failure) {
            reply = new Reply(failure.code, "text/plain; charset=utf-8", failure.getMessage().getBytes(StandardCharsets.UTF_8), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private static Matcher match(String route, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(route);
        return matcher.matches() ? matcher : null;
    }

    private Reply portal(Request request, String route) {
        Matcher m;
        switch (route) {
            case "POST api/account/login":
                return json(obj("token", login(request.json().getAsJsonObject())));
            case "POST api/account/register":
                return json(obj("userId", register(request.json().getAsJsonObject()).id));
            case "POST api/account/forgot-password/init":
                return forgotPassword(request.json().getAsJsonObject());
            case "GET api/account/user":
                return json(userJson(request.user()));
            case "GET api/account/authorize": {
                String email = exchange(request.user(), "google", request.query.get("client_id"));
                return json(obj("access_token", "token-google-" + email, "refresh_token", "refresh-" + email, "email", email));
            }
            case "GET api/cloud/office365/authorize":
                return tokenReply("microsoft", exchange(request.user(), "microsoft", request.query.get("client_id")));
            case "GET api/cloud/dropbox/authorize":
                return tokenReply("dropbox", exchange(request.user(), "dropbox", request.query.get("client_id")));
            case "GET api/cloud/box/authorize":
                return json(obj("email", exchange(request.user(), "box", request.query.get("code"))));
            case "POST api/organizations/check":
                organization(string(request.json().getAsJsonObject(), "name"));
                return json(new JsonObject());
            case "POST api/organizations/domain":
                return domain(string(request.json().getAsJsonObject(), "name"));
            case "GET api/organizations/my":
                return myOrganization(request.user().organization);
            case "POST api/organizations/nearest":
                return nearestOrganization(request.json().getAsJsonObject());
            case "GET api/jobs/pending":
                return pendingJobs(request.user(), request.query.get("pageSize"));
            case "GET api/jobs/history":
                return history(request.user(), request.query.get("pageSize"));
            case "POST api/jobs/upload":
                return upload(request);
            case "POST api/jobs/upload-from-provider":
                return uploadFromProvider(request);
            case "GET api/payments/transactions":
                return transactions(request.user(), request.query.get("pageSize"));
            case "POST api/payments/add-money":
                return addMoney(request.user(), request.json().getAsJsonObject());
            case "GET api/payments/card":
                return card(request.user());
            case "POST api/payments/card":
                return saveCard(request.user(), request.text().trim());
            case "DELETE api/payments/card":
                return deleteCard(request.user());
            case "GET api/locations/nearest":
                request.user();
                return nearestLocations(request.query);
            case "GET payment/":
                return paymentPage(request.query);
            case "POST payment/":
                return pay(form(request.text()));
        }
        if ((m = match(route, "GET api/organizations/(\\d+)/suborganizations")) != null) {
            return subOrganizations(Integer.parseInt(m.group(1)));
        }
        if ((m = match(route, "DELETE api/jobs/(\\d+)")) != null) {
            return deleteJob(request.user(), Long.parseLong(m.group(1)));
        }
        if ((m = match(route, "GET api/locations/(\\d+)/logo")) != null) {
            request.user();
            return logo(Integer.parseInt(m.group(1)));
        }
        if ((m = match(route, "GET api/cloud/(box|office365|onedrive)/accounts/([^/]+)/items/([^/]+)/content")) != null) {
            ProviderServer.Item item = item(account(null, m.group(1), m.group(2)), m.group(3));
            return new Reply(200, "application/octet-stream", item.data, null);
        }
        if ((m = match(route, "GET api/cloud/(box|office365|onedrive)/accounts/([^/]+)/items")) != null) {
            ProviderServer.Account account = account(request.user(), m.group(1), m.group(2));
            return listing(m.group(1), account, account.root);
        }
        if ((m = match(route, "GET api/cloud/office365/accounts/([^/]+)/drives/([^/]+)/items/([^/]+)/children")) != null) {
            ProviderServer.Account account = account(request.user(), "office365", m.group(1));
            if (!driveId(account).equals(m.group(2))) {
                throw new Failure(404, "itemNotFound: no drive " + m.group(2));
            }
            return listing("office365", account, item(account, m.group(3)));
        }
        if ((m = match(route, "GET api/cloud/box/accounts/([^/]+)/items/([^/]+)/children")) != null) {
            ProviderServer.Account account = account(request.user(), "box", m.group(1));
            return listing("box", account, item(account, m.group(2)));
        }
        if ((m = match(route, "GET api/cloud/box/accounts/([^/]+)/items/([^/]+)/link")) != null) {
            ProviderServer.Account account = account(request.user(), "box", m.group(1));
            return json(obj("redirectUri", contentUrl("box", account, item(account, m.group(2)))));
        }
        if ((m = match(route, "GET api/mail/accounts/([^/]+)/messages")) != null) {
            return messages(account(request.user(), "outlook", m.group(1)));
        }
        if ((m = match(route, "GET api/mail/accounts/([^/]+)/messages/([^/]+)/attachments")) != null) {
            return attachments(account(request.user(), "outlook", m.group(1)), m.group(2));
        }
        return null;
    }

    // Account

    private String login(JsonObject body) {
        Organization organization = organization(string(body, "organization"));
        String name = string(body, "userName"), password = string(body, "password");
        for (User user : users) {
            if (user.organization == organization
                    && (user.userName.equalsIgnoreCase(name) || user.email.equalsIgnoreCase(name))
                    // an identity server token stands for the password (SSOLoginActivity)
                    && (user.password.equals(password) || tokens.get(password) == user)) {
                return newToken(user);
            }
        }
        throw new Failure(401, "Invalid user name or password");
    }

    private String newToken(User user) {
        String token = "pt-" + new BigInteger(96, random).toString(36);
        tokens.put(token, user);
        return token;
    }

    private User register(JsonObject body) {
        Organization organization = organization(body.get("organizationId").getAsInt());
        if (!organization.allowSelfRegistration) {
            throw new Failure(403, organization.longName + " does not allow self-registration");
        }
        long subOrganizationId = body.get("subOrganizationId").getAsLong();
        SubOrganization subOrganization = null;
        for (SubOrganization candidate : organization.subOrganizations) {
            if (candidate.id == subOrganizationId) {
                subOrganization = candidate;
            }
        }
        if (subOrganization == null && (!organization.subOrganizations.isEmpty() || subOrganizationId != -1)) {
            throw new Failure(400, "Choose a sub-organization of " + organization.longName);
        }
        String email = string(body, "email"), userName = string(body, "userName"), password = string(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(400, "The e-mail address is not valid");
        }
        if (userName.isEmpty() || string(body, "firstName").isEmpty() || string(body, "lastName").isEmpty()) {
            throw new Failure(400, "First name, last name and user name are required");
        }
        if (password.length() < 6) {
            throw new Failure(400, "The password must have at least 6 characters");
        }
        for (User user : users) {
            if (user.organization == organization && user.userName.equalsIgnoreCase(userName)) {
                throw new Failure(409, "The user name " + userName + " is already taken");
            }
            if (user.organization == organization && user.email.equalsIgnoreCase(email)) {
                throw new Failure(409, "The e-mail address " + email + " is already registered");
            }
        }
        return addUser(organization, subOrganization, userName, email, string(body, "firstName"), string(body, "lastName"), password);
    }

    private Reply forgotPassword(JsonObject body) {
        Organization organization = organization(body.get("organizationId").getAsInt());
        String email = string(body, "email");
        for (User user : users) {
            if (user.organization == organization && user.email.equalsIgnoreCase(email)) {
                // the reset mail goes to the address on record
                lastPasswordReset = user.email;
                return json(new JsonObject());
            }
        }
        throw new Failure(404, "No account of " + organization.longName + " has the e-mail address " + email);
    }

    private JsonObject userJson(User user) {
        SubOrganization sub = user.subOrganization;
        return obj("Balance", user.balance, "Email", user.email, "FirstName", user.firstName, "LastName", user.lastName,
                "UserName", user.userName, "userId", user.id, "OrganizationId", user.organization.id,
                "organization", obj("name", user.organization.name, "longName", user.organization.longName),
                "SubOrganizationName", sub == null ? null : sub.name, "SubOrganizationId", sub == null ? null : sub.id,
                "role", obj("name", user.role));
    }

    /** Takes a code of the providers' sign-in stand-in, connects the account to the user and answers its e-mail. */
    private String exchange(User user, String family, String code) {
        String prefix = "code-" + family + "-";
        if (code == null || !code.startsWith(prefix) || !code.substring(prefix.length()).contains("@")) {
            throw new Failure(400, "invalid_grant: the authorization code is not valid");
        }
        String email = code.substring(prefix.length());
        cloudAccounts.put(family + ":" + email.toLowerCase(Locale.US), user);
        return email;
    }

    private Reply tokenReply(String family, String email) {
        return json(obj("access_token", "token-" + family + "-" + email, "email", email));
    }

    // Organizations

    private Organization organization(String name) {
        for (Organization organization : organizations) {
            if (organization.name.equalsIgnoreCase(name)) {
                return organization;
            }
        }
        throw new Failure(404, "No organization " + name);
    }

    private Organization organization(int id) {
        for (Organization organization : organizations) {
            if (organization.id == id) {
                return organization;
            }
        }
        throw new Failure(404, "No organization " + id);
    }

    /** The organization whose portal domain is given ("https://CODE.printportal.example"). */
    private Reply domain(String url) {
        String host = url.replaceFirst("^\\w+://", "");
        Organization organization = organization(host.split("[./]")[0]);
        return json(obj("organizationId", organization.id, "organizationName", organization.name,
                "allowSelfRegistration", organization.allowSelfRegistration, "useIdentityServer", organization.useIdentityServer));
    }

    private Reply subOrganizations(int organizationId) {
        JsonArray list = new JsonArray();
        for (SubOrganization sub : organization(organizationId).subOrganizations) {
            list.add(obj("id", sub.id, "name", sub.name, "isDefault", sub.isDefault));
        }
        return json(list);
    }

    private Reply myOrganization(Organization organization) {
        return json(obj("currency", organization.currency, "creditProviderName", organization.creditProviderName,
                "paymentProviderPublicKey", organization.paymentProviderPublicKey,
                "paymentServerSide", organization.paymentServerSide,
                "requiresCreditCardForPayments", organization.requiresCreditCardForPayments,
                "allowAddFunds", organization.allowAddFunds, "allowAddFundsEntry", organization.allowAddFundsEntry,
                "addFundsAmounts", organization.addFundsAmounts, "minimumAmount", organization.minimumAmount));
    }

    /** The organization of the print location nearest the position, if one lies within the radius. */
    private Reply nearestOrganization(JsonObject position) {
        List<Location> near = near(position.get("lat").getAsDouble(), position.get("lon").getAsDouble(), NEAREST_ORGANIZATION_RADIUS, "");
        return json(obj("name", near.isEmpty() ? null : near.get(0).organization.name));
    }

    // Jobs

    private Job job(String fileName, byte[] data, long uploaded) {
        int pages = 0;
        if (fileName.toLowerCase(Locale.US).endsWith(".pdf")) {
            Matcher matcher = PDF_PAGE.matcher(new String(data, StandardCharsets.ISO_8859_1));
            while (matcher.find()) {
                pages++;
            }
        }
        return new Job(++lastJobId, fileName, data, Math.max(pages, 1), String.format(Locale.US, "%06d", random.nextInt(1000000)), uploaded);
    }

    private Job printed(Job job, int copies, long printed) {
        job.copies = copies;
        job.printed = printed;
        return job;
    }

    /** The user's pending jobs, after dropping those past their lifetime. */
    private List<Job> pending(User user) {
        long now = System.currentTimeMillis();
        user.pending.removeIf(job -> now - job.uploaded > JOB_LIFETIME);
        return user.pending;
    }

    private Reply pendingJobs(User user, String pageSize) {
        JsonArray data = new JsonArray();
        long now = System.currentTimeMillis();
        for (Job job : page(pending(user), pageSize)) {
            data.add(obj("jobId", job.id, "uploadedTimestamp", iso(job.uploaded), "fileName", job.fileName,
                    "fileSize", job.data.length, "numPages", job.numPages, "releaseCode", job.releaseCode,
                    "expiry", job.uploaded + JOB_LIFETIME - now, "costBW", cents(job.numPages * user.organization.pricePerPage),
                    "status", "ready"));
        }
        return json(obj("data", data));
    }

    private Reply history(User user, String pageSize) {
        List<Job> printed = new ArrayList<>(user.history);
        printed.sort(Comparator.comparingLong((Job job) -> job.printed).reversed());
        JsonArray data = new JsonArray();
        for (Job job : page(printed, pageSize)) {
            data.add(obj("printedJobId", job.id, "printedTimestamp", iso(job.printed), "fileName", job.fileName,
                    "fileSize", job.data.length, "numPages", job.numPages, "copies", job.copies,
                    "cost", cents(job.numPages * job.copies * user.organization.pricePerPage)));
        }
        int size = Math.max(limit(pageSize, printed.size()), 1);
        return json(obj("success", true, "errorCode", 0, "errorMessage", null,
                "paging", obj("startIndex", 0, "pageSize", size, "pageNum", 1, "totalRecords", printed.size(),
                        "totalPages", (printed.size() + size - 1) / size),
                "data", data));
    }

    /** How many of the total a page of the requested size holds; all when no size is given. */
    private static int limit(String pageSize, int total) {
        return pageSize != null && pageSize.matches("\\d{1,9}") ? Math.min(Integer.parseInt(pageSize), total) : total;
    }

    private static <T> List<T> page(List<T> list, String pageSize) {
        return list.subList(0, limit(pageSize, list.size()));
    }

    private Reply deleteJob(User user, long jobId) {
        if (!pending(user).removeIf(job -> job.id == jobId)) {
            throw new Failure(404, "The job " + jobId + " is not pending");
        }
        return json(new JsonObject());
    }

    /** A file sent for printing: its bytes are the body, its name, type and size are headers. */
    private Reply upload(Request request) {
        String name = request.header("File-Name"), type = request.header("File-Type"), size = request.header("File-Size");
        if (name == null || name.isEmpty() || type == null || type.isEmpty()) {
            throw new Failure(400, "File-Name and File-Type are required");
        }
        if (size == null || !size.equals(String.valueOf(request.body.length))) {
            throw new Failure(400, "File-Size " + size + " does not match the " + request.body.length + " bytes sent");
        }
        User user = request.user();
        pending(user).add(job(decode(name), request.body, System.currentTimeMillis()));
        return json(new JsonObject());
    }

    /**
     * Files of the document cloud: each named file is fetched from the document cloud at its path
     * and joins the user's pending jobs; a file the document cloud does not hold fails.
     */
    private Reply uploadFromProvider(Request request) {
        User user = request.user();
        JsonArray results = new JsonArray();
        for (JsonElement element : request.json().getAsJsonArray()) {
            JsonObject file = element.getAsJsonObject();
            boolean named = !string(file, "provider").isEmpty() && !string(file, "fileId").isEmpty() && !string(file, "fileName").isEmpty();
            byte[] data = named ? documentCloudFile(user, request.header("Authorization").trim(), string(file, "path")) : null;
            if (data != null) {
                pending(user).add(job(string(file, "fileName"), data, System.currentTimeMillis()));
            }
            results.add(obj("success", data != null));
        }
        return json(results);
    }

    /**
     * The bytes of the document cloud's file at that path ("pd/USER/docs/ACCOUNT/~/names..."), asked
     * for as the app signs in there: the user's e-mail, portal token and organization. Null when
     * the document cloud does not answer it.
     */
    private byte[] documentCloudFile(User user, String token, String path) {
        StringBuilder url = new StringBuilder(documentCloud + "/rs/api/content");
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                url.append('/').append(encode(name));
            }
        }
        try {
            URLConnection connection = new URL(url.toString()).openConnection();
            connection.setRequestProperty("X-Campus-User-Email", user.email);
            connection.setRequestProperty("X-Campus-User-Token", token);
            connection.setRequestProperty("X-Campus-Organization-Name", user.organization.name);
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            return null;
        }
    }

    // Payments

    private Reply transactions(User user, String pageSize) {
        List<Transaction> list = new ArrayList<>(user.transactions);
        list.sort(Comparator.comparingLong((Transaction transaction) -> transaction.date).reversed());
        JsonArray data = new JsonArray();
        for (Transaction transaction : page(list, pageSize)) {
            data.add(transactionJson(transaction));
        }
        return json(obj("data", data));
    }

    private JsonObject transactionJson(Transaction transaction) {
        return obj("transactionNumber", transaction.number, "transactionDate", iso(transaction.date),
                "amount", transaction.amount, "paymentRecordId", transaction.recordId, "paymentSource", transaction.source);
    }

    /** Credits the amount once billing accepts it; null when the payment is declined. */
    private Transaction charge(User user, double amount, String source) {
        Organization organization = user.organization;
        if (!organization.allowAddFunds) {
            throw new Failure(403, organization.longName + " does not take payments");
        }
        if (amount <= 0 || amount < organization.minimumAmount) {
            throw new Failure(400, "The minimum amount is " + organization.minimumAmount + " " + organization.currency);
        }
        if (!paymentsAccepted) {
            return null;
        }
        user.balance += amount;
        Transaction transaction = new Transaction("TR-" + (++lastRecordId), System.currentTimeMillis(), amount, lastRecordId, source);
        user.transactions.add(transaction);
        return transaction;
    }

    private Reply addMoney(User user, JsonObject body) {
        if (user.organization.requiresCreditCardForPayments && user.cardLast4 == null) {
            throw new Failure(400, "No card on file");
        }
        Transaction transaction = charge(user, body.get("amount").getAsDouble(), "Mobile");
        if (transaction == null) {
            return json(obj("success", false, "errorCode", 402, "errorMessage", "Payment declined", "data", null));
        }
        return json(obj("success", true, "errorCode", 0, "errorMessage", null, "data", transactionJson(transaction)));
    }

    private Reply card(User user) {
        return json(obj("data", user.cardLast4 == null ? null : obj("last4", user.cardLast4)));
    }

    /** Stores the card of a payment provider token; its last four characters stand for the card's last digits. */
    private Reply saveCard(User user, String cardToken) {
        if (cardToken.length() < 4) {
            throw new Failure(400, "No card token");
        }
        if (!paymentsAccepted) {
            throw new Failure(402, "Card declined");
        }
        user.cardLast4 = cardToken.substring(cardToken.length() - 4);
        return card(user);
    }

    private Reply deleteCard(User user) {
        if (user.cardLast4 == null) {
            throw new Failure(404, "No card on file");
        }
        user.cardLast4 = null;
        return card(user);
    }

    /**
     * The organization's web payment page (PaymentWebViewActivity): a form for the amount, or, with a
     * status, the step that ends the payment (OK or NOK lead to DONE).
     */
    private Reply paymentPage(Map<String, String> query) {
        String status = query.get("status");
        if ("OK".equals(status) || "NOK".equals(status)) {
            return new Reply(302, "text/html; charset=utf-8", new byte[0], PORTAL + "payment/?status=DONE");
        }
        if ("DONE".equals(status)) {
            return html(200, "Payment", "<p>You can close this page.</p>");
        }
        User user = userById(query.get("userId"));
        if (user == null) {
            throw new Failure(404, "No user " + query.get("userId"));
        }
        Organization organization = user.organization;
        return html(200, "Add funds", "<p>" + escape(organization.longName) + ": add funds for " + escape(user.userName)
                + " (balance " + String.format(Locale.US, "%.2f", user.balance) + " " + organization.currency + ")</p>"
                + "<form method=\"post\" action=\"" + PORTAL + "payment/\">"
                + "<input type=\"hidden\" name=\"userId\" value=\"" + user.id + "\">"
                + "<input name=\"amount\" value=\"" + Math.max(organization.minimumAmount, 1) + "\"> " + organization.currency
                + " <button type=\"submit\">Pay</button></form>"
                + "<p><a href=\"" + PORTAL + "payment/?status=NOK&amp;reason=" + encode("Customer Cancel Transaction") + "\">Cancel</a></p>");
    }

    private User userById(String userId) {
        for (User user : users) {
            if (String.valueOf(user.id).equals(userId)) {
                return user;
            }
        }
        return null;
    }

    private Reply pay(Map<String, String> form) {
        User user = userById(form.get("userId"));
        String amount = form.getOrDefault("amount", ""), status;
        try {
            if (user == null || !amount.matches("\\d{1,6}(\\.\\d{1,2})?")) {
                throw new Failure(400, user == null ? "Unknown user" : "Enter an amount");
            }
            status = charge(user, Double.parseDouble(amount), "Web") != null ? "OK" : "NOK&reason=" + encode("Payment declined");
        } catch (Failure e) {
            status = "NOK&reason=" + encode(e.getMessage());
        }
        return new Reply(303, "text/html; charset=utf-8", new byte[0], PORTAL + "payment/?status=" + status);
    }

    // Print locations

    private List<Location> near(double lat, double lon, double radius, String search) {
        String text = search.toLowerCase(Locale.US);
        List<Location> near = new ArrayList<>();
        for (Location location : locations) {
            if (distance(lat, lon, location.lat, location.lon) <= radius
                    && (location.name + " " + location.street + " " + location.description).toLowerCase(Locale.US).contains(text)) {
                near.add(location);
            }
        }
        near.sort(Comparator.comparingDouble(location -> distance(lat, lon, location.lat, location.lon)));
        return near;
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Locations within the radius (km) whose name, street or description holds the search text, nearest first. */
    private Reply nearestLocations(Map<String, String> query) {
        double radius;
        try {
            radius = Double.parseDouble(query.getOrDefault("radius", "50"));
        } catch (NumberFormatException e) {
            throw new Failure(400, "The radius is not a number");
        }
        JsonArray data = new JsonArray();
        for (Location location : near(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), radius,
                query.getOrDefault("search", ""))) {
            data.add(obj("name", location.name, "logoUrl", "/api/locations/" + location.id + "/logo",
                    "brandUrl", null, "heroImageUrl", null, "description", location.description,
                    "address", obj("street", location.street), "latlng", new double[]{location.lat, location.lon},
                    "openHours", obj("timezone", "America/Los_Angeles", "hours", obj("mon-fri", "08:00-20:00", "sat", "10:00-16:00"),
                            "overrides", null, "hoursFallback", "Mon-Fri 8:00-20:00, Sat 10:00-16:00"),
                    "isOnline", true,
                    "capabilities", obj("color", location.color, "duplex", location.duplex, "photo", location.photo,
                            "paperSizes", new String[]{"A4", "Letter"}),
                    "offer", null, "pplDirectoryId", location.organization.name, "pplServiceId", "service-" + location.id));
        }
        return json(obj("data", data));
    }

    private Reply logo(int locationId) {
        for (Location location : locations) {
            if (location.id == locationId) {
                return new Reply(200, "image/png", png(location.logo), null);
            }
        }
        throw new Failure(404, "No location " + locationId);
    }

    // Cloud and mail accounts connected through the portal

    /** The account named in a path: provider "box", or Microsoft's "office365", "onedrive" or "outlook"; owner null for any. */
    private ProviderServer.Account account(User owner, String provider, String email) {
        String family = provider.equals("box") ? ProviderServer.BOX : ProviderServer.MICROSOFT;
        User connected = cloudAccounts.get(family + ":" + email.toLowerCase(Locale.US));
        if (connected == null || owner != null && connected != owner) {
            throw new Failure(404, "The account " + email + " is not connected");
        }
        return providers.account(family, email);
    }

    private static ProviderServer.Item item(ProviderServer.Account account, String id) {
        ProviderServer.Item item = account.items.get(id);
        if (item == null) {
            throw new Failure(404, "itemNotFound: no item " + id);
        }
        return item;
    }

    private static String driveId(ProviderServer.Account account) {
        return "drive-" + Integer.toHexString(account.email.hashCode());
    }

    private String contentUrl(String provider, ProviderServer.Account account, ProviderServer.Item item) {
        return baseUrl() + "api/cloud/" + provider + "/accounts/" + encode(account.email) + "/items/" + item.id + "/content";
    }

    /** A folder's children: Box's item collection, or Microsoft Graph's drive items. */
    private Reply listing(String provider, ProviderServer.Account account, ProviderServer.Item folder) {
        if (!folder.folder) {
            throw new Failure(400, folder.name + " is not a folder");
        }
        JsonArray list = new JsonArray();
        for (ProviderServer.Item item : folder.children.values()) {
            if (provider.equals("box")) {
                list.add(obj("type", item.folder ? "folder" : "file", "id", item.id, "name", item.name));
                continue;
            }
            String time = iso(item.modified);
            JsonObject graphItem = obj("id", item.id, "name", item.name,
                    "size", item.data.length,
                    "parentReference", obj("driveId", driveId(account), "id", folder.id, "path", "/drive/root:" + folder.path()),
                    "fileSystemInfo", obj("createdDateTime", time, "lastModifiedDateTime", time),
                    "lastModifiedBy", obj("user", obj("displayName", account.email)));
            if (item.folder) {
                graphItem.add("folder", obj("childCount", item.children.size()));
            } else {
                graphItem.addProperty("@microsoft.graph.downloadUrl", contentUrl(provider, account, item));
            }
            list.add(graphItem);
        }
        // Box's folder-items answer also carries offset and limit and pages large folders; this
        // one returns every child in one response, with only total_count and entries.
        return json(provider.equals("box") ? obj("total_count", list.size(), "entries", list) : obj("value", list));
    }

    /** The first page of the inbox, newest first, in the Outlook API's form. */
    private Reply messages(ProviderServer.Account account) {
        List<ProviderServer.Message> inbox = new ArrayList<>(account.messages);
        inbox.sort(Comparator.comparingLong((ProviderServer.Message message) -> message.time).reversed());
        JsonArray value = new JsonArray();
        for (ProviderServer.Message message : page(inbox, String.valueOf(MAIL_PAGE))) {
            value.add(obj("Id", message.id, "Subject", message.subject,
                    "From", obj("EmailAddress", obj("Name", message.fromName, "Address", message.fromAddress)),
                    "ReceivedDateTime", iso(message.time), "HasAttachments", !message.attachments.isEmpty(),
                    "IsRead", false, "BodyPreview", message.snippet(255)));
        }
        return json(obj("value", value));
    }

    private Reply attachments(ProviderServer.Account account, String messageId) {
        for (ProviderServer.Message message : account.messages) {
            if (message.id.equals(messageId)) {
                JsonArray files = new JsonArray();
                for (Map.Entry<String, byte[]> attachment : message.attachments.entrySet()) {
                    String type = URLConnection.guessContentTypeFromName(attachment.getKey());
                    files.add(obj("Name", attachment.getKey(), "ContentType", type != null ? type : "application/octet-stream",
                            "ContentBytes", Base64.getEncoder().encodeToString(attachment.getValue())));
                }
                JsonArray body = new JsonArray();
                body.add(obj("ContentType", "Text", "Content", message.body));
                return json(obj("body", body, "attachments", files));
            }
        }
        throw new Failure(404, "No message " + messageId);
    }

    // The identity server: its login page, and the gid it hands back exchanged for a token

    private Reply identity(Request request, String route) {
        Matcher m;
        if (route.equals("GET account/loginexternal")) {
            return loginPage(request.query, 200, "");
        }
        if (route.equals("POST account/loginexternal")) {
            Map<String, String> form = form(request.text());
            Organization organization = tenant(form.get("tenantId"));
            for (User user : users) {
                if (user.organization == organization && user.userName.equalsIgnoreCase(form.get("userName"))
                        && user.password.equals(form.get("password"))) {
                    String gid = new BigInteger(80, random).toString(16);
                    gids.put(gid, user);
                    String returnUrl = form.getOrDefault("returnURL", "");
                    return new Reply(302, "text/html; charset=utf-8", new byte[0],
                            returnUrl + (returnUrl.contains("?") ? "&" : "?") + "gid=" + gid);
                }
            }
            return loginPage(form, 401, "Invalid user name or password");
        }
        if ((m = match(route, "GET account/validategid/([0-9a-f]+)")) != null) {
            User user = gids.remove(m.group(1));
            if (user == null) {
                // a gid that is unknown or already used is answered, not refused: no token
                return json(obj("authResult", obj("authenticated", "false"), "accessToken", null));
            }
            return json(obj("authResult", obj("authenticated", "true", "returnURL", null, "providerName", user.organization.longName),
                    "accessToken", obj("accessToken", newToken(user), "userName", user.userName)));
        }
        return null;
    }

    private Organization tenant(String tenantId) {
        Organization organization = tenantId != null && tenantId.matches("\\d{1,9}") ? organization(Integer.parseInt(tenantId)) : null;
        if (organization == null || !organization.useIdentityServer) {
            throw new Failure(404, "Unknown tenant " + tenantId);
        }
        return organization;
    }

    private Reply loginPage(Map<String, String> fields, int code, String error) {
        Organization organization = tenant(fields.get("tenantId"));
        StringBuilder hidden = new StringBuilder();
        for (String name : new String[]{"tenantId", "returnURL", "errorURL", "uid"}) {
            hidden.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(escape(fields.getOrDefault(name, ""))).append("\">");
        }
        return html(code, "Sign in", "<h1>" + escape(organization.longName) + "</h1>"
                + (error.isEmpty() ? "" : "<p class=\"error\">" + escape(error) + "</p>")
                + "<form method=\"post\" action=\"loginexternal\">" + hidden
                + "<p><input name=\"userName\" placeholder=\"User name\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    // Helpers

    private Reply json(JsonElement value) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply html(int code, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
        return new Reply(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }

    /** A JSON object of name and value pairs. */
    private JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return fields;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small PDF with one page of text per argument. */
    static byte[] pdf(String... pages) {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        List<String> objects = new ArrayList<>(Arrays.asList("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length + " >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        for (int i = 0; i < pages.length; i++) {
            String text = "BT /F1 24 Tf 72 700 Td (" + pages[i].replaceAll("[()\\\\]", "") + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 64 by 64 PNG of one colour. */
    static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
