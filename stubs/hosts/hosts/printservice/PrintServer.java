/*
 * Stand-in for the print service that the legacy print client (com.ralrolor.eprint.ppl.client)
 * talks to: user tags and their activation, directories, services, print jobs with their files,
 * sync and the directory graphics, as the client's XML envelopes over HTTP on 127.0.0.1, with its
 * state in memory. Paths under /gd/ are the enterprise server (the client appends /gd to the
 * enterprise address the user types), which has an HTTPS address of its own with a self-signed
 * certificate; all other paths are the public (PPL) server, over plain HTTP. Mail is not sent:
 * activation codes and job notices go to a mailbox that a test reads.
 */
package hosts.printservice;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import hosts.accesscontrol.AccessControlServer;

public class PrintServer {

    private static final String PPL = "PPL";
    private static final String ENTERPRISE = "ENTERPRISE";
    private static final String USER_TAG = "X-ePrint-UserTag";
    private static final long DAY = 24L * 60 * 60 * 1000;

    // Job status codes, numbered as the client's JobStatus
    public static final int CREATED = 1, IN_PROGRESS = 2, PROCESSING = 3, READY = 4, CANCELLED = 10, DENIED = 11, ABORTED = 12;

    private final HttpServer server;
    private final HttpsServer enterprise;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Map<String, Dir> dirs = new LinkedHashMap<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Map<String, List<String>> mailboxes = new HashMap<>();
    private final Set<String> trustedTokens = new HashSet<>();
    private final Set<String> disabledUsers = new HashSet<>();
    private int lastJobId = 1000;

    private static class Tag {
        final String id, realm;
        String email, code, next;
        boolean activated, expired;

        Tag(String id, String realm) {
            this.id = id;
            this.realm = realm;
        }
    }

    private static class Dir {
        final String id, type, name, display, title, text;
        final int rgb;
        String premium;
        final Map<String, String> capabilities = new LinkedHashMap<>();
        final Map<Integer, String> settings = new LinkedHashMap<>();
        final List<Svc> services = new ArrayList<>();

        Dir(String id, String type, String name, int rgb, String display, String title, String text) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.rgb = rgb;
            this.display = display;
            this.title = title;
            this.text = text;
        }
    }

    private static class Svc {
        String id, dir, name, display, street, city, country, phone, model, host;
        double lat, lon;
        boolean color, duplex, pull;
    }

    private static class Job {
        String id, dir, svc, email, password, label, message, releaseCode, settings;
        long timestamp;
        boolean notify;
        int status = CREATED;
        final Map<String, Content> files = new LinkedHashMap<>();
    }

    private static class Content {
        String name, status;
        long size = -1, receivedAt;
        byte[] data;
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    // Thrown with the reply the client gets when a request can't be served
    private static class Refused extends RuntimeException {
        final Reply reply;

        Refused(Reply reply) {
            this.reply = reply;
        }
    }

    private class Request {
        final String method, realm, text;
        final String[] path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            String raw = exchange.getRequestURI().getRawPath();
            realm = raw.startsWith("/gd/") ? ENTERPRISE : PPL;
            List<String> segments = new ArrayList<>();
            for (String segment : raw.substring(realm.equals(ENTERPRISE) ? 3 : 0).split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
                }
            }
            path = segments.toArray(new String[0]);
            method = exchange.getRequestMethod();
            query = form(exchange.getRequestURI().getRawQuery());
            headers = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
            text = new String(body, StandardCharsets.UTF_8);
        }

        String seg(int i) {
            return i < path.length ? path[i] : null;
        }

        boolean is(String method, int length) {
            return this.method.equals(method) && path.length == length;
        }

        String header(String name) {
            return headers.getFirst(name);
        }
    }

    public PrintServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        enterprise = AccessControlServer.https(0);
        enterprise.createContext("/", this::handle);
        seed();
    }

    public void start() {
        server.start();
        enterprise.start();
    }

    public void stop() {
        server.stop(0);
        enterprise.stop(0);
    }

    /** The public (PPL) server's base URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The enterprise server's address as the user types it (the client appends /gd). */
    public String enterpriseUrl() {
        return "https://127.0.0.1:" + enterprise.getAddress().getPort();
    }

    /** The last activation code mailed to this address and not yet used, or null. */
    public synchronized String activationCode(String email) {
        String code = null;
        for (Tag tag : tags.values()) {
            if (email.equals(tag.email) && tag.code != null) {
                code = tag.code;
            }
        }
        return code;
    }

    /** The mails sent to this address, oldest first. */
    public synchronized List<String> mails(String email) {
        return new ArrayList<>(mailboxes.getOrDefault(email, new ArrayList<>()));
    }

    /** A fast enrolment token that the server trusts from now on. */
    public synchronized void trustToken(String token) {
        trustedTokens.add(token);
    }

    /** Makes the server ask the client to renew this user tag on its next request. */
    public synchronized void expireUserTag(String userTag) {
        tags.get(userTag).expired = true;
    }

    public synchronized void disableUser(String email) {
        disabledUsers.add(email);
    }

    public synchronized int jobStatus(String jobId) {
        return jobs.get(jobId).status;
    }

    public synchronized void setJobStatus(String jobId, int status) {
        jobs.get(jobId).status = status;
    }

    /** A job the user sent earlier to a service, its file received and being processed; its id. */
    public synchronized String sent(String email, String dirId, String svcId, String fileName) {
        Job job = new Job();
        job.id = String.valueOf(++lastJobId);
        job.dir = dirId;
        job.svc = svcId;
        job.email = email;
        job.timestamp = System.currentTimeMillis();
        job.releaseCode = String.format("%06d", random.nextInt(1000000));
        job.status = PROCESSING;
        Content content = new Content();
        content.name = fileName;
        content.data = fileName.getBytes(StandardCharsets.UTF_8);
        content.size = content.data.length;
        content.status = "ACCEPTED";
        content.receivedAt = job.timestamp;
        job.files.put(fileName, content);
        jobs.put(job.id, job);
        return job.id;
    }

    /** The print settings a job was created with (copies, colour, quality, duplex, media, orientation, collate), or null. */
    public synchronized String jobSettings(String jobId) {
        return jobs.get(jobId).settings;
    }

    /** Gives the device of a service this address instead of the server's own. */
    public synchronized void setDeviceHost(String serviceId, String host) {
        for (Dir dir : dirs.values()) {
            Svc s = find(dir.services, serviceId);
            if (s != null) {
                s.host = host;
            }
        }
    }

    /** The bytes received for a file of a job, or null. */
    public synchronized byte[] uploadedFile(String jobId, String name) {
        Content file = jobs.get(jobId).files.get(name);
        return file != null ? file.data : null;
    }

    public static void main(String[] args) throws IOException {
        PrintServer printServer = new PrintServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        printServer.start();
        System.out.println(printServer.baseUrl());
    }

    private void seed() {
        Dir ppl = dir(new Dir("1", "PARTNER", "Public print locations", 0x1565C0, "ONCE", "Print location terms",
                "Jobs are kept for 24 hours. Show the release code at the counter to collect your prints."));
        // Premium flag 2: the directory is listed among the providers
        ppl.premium = "2";
        ppl.capabilities.put("FileTypesSupported", "pdf,doc,docx,xls,xlsx,ppt,pptx,jpg,jpeg,png,gif,bmp,txt,htm,html,rtf");
        ppl.capabilities.put("ExcludeFileTypesBeforeSubmission", "exe,apk");
        ppl.capabilities.put("JobMaximumFiles", "5");
        ppl.capabilities.put("JobMaximumFileSize", "10");
        service(ppl, "11", "Hotel Bellevue Business Center", "Lobby, ground floor", 47.3663, 8.5453, "Limmatquai 2", "Zurich", "Switzerland", "+41 44 200 00 01", "LaserJet M608", false, true, false);
        service(ppl, "12", "Copy Corner Cornavin", "Opposite the station", 46.2100, 6.1422, "Rue de Cornavin 7", "Geneva", "Switzerland", "+41 22 700 00 02", "Color LaserJet M555", true, true, false);
        service(ppl, "13", "Airport Lounge Printer", "Terminal 2, gate D", 51.4700, -0.4543, "Terminal 2", "London", "United Kingdom", "+44 20 7000 0003", "OfficeJet Pro 9010", true, false, false);

        Dir enterprise = dir(new Dir("2", ENTERPRISE, "Company printers", 0x2E7D32, "ALWAYS", "Printing policy",
                "Print only what you need. Confidential documents go to the secure release queue."));
        // mht: the form in which the client sends a mail body to an enterprise printer
        enterprise.capabilities.put("FileTypesSupported", "pdf,doc,docx,xls,xlsx,ppt,pptx,jpg,jpeg,png,gif,bmp,txt,rtf,htm,html,mht");
        enterprise.capabilities.put("JobMaximumFiles", "10");
        enterprise.capabilities.put("JobMaximumFileSize", "20");
        enterprise.capabilities.put("JobSettings", "22");
        // The file types of each print option, as the client matches its selection (".pdf,.txt,")
        enterprise.settings.put(2, ".pdf,.doc,.docx,.xls,.xlsx,.ppt,.pptx,.txt,.rtf,");
        enterprise.settings.put(4, ".pdf,.doc,.docx,.jpg,.jpeg,.png,.gif,.bmp,");
        enterprise.settings.put(16, ".pdf,.doc,.docx,");
        service(enterprise, "21", "Second floor printer", "Next to the kitchen", 47.3780, 8.5400, "Bahnhofplatz 1", "Zurich", "Switzerland", "+41 44 300 00 21", "Color LaserJet M776", true, true, false);
        service(enterprise, "22", "Secure release queue", "Release at any company printer", 47.3781, 8.5402, "Bahnhofplatz 1", "Zurich", "Switzerland", "+41 44 300 00 22", "LaserJet M611", false, true, true);
    }

    private Dir dir(Dir dir) {
        dirs.put(dir.id, dir);
        return dir;
    }

    private void service(Dir dir, String id, String name, String display, double lat, double lon, String street, String city,
            String country, String phone, String model, boolean color, boolean duplex, boolean pull) {
        Svc s = new Svc();
        s.id = id;
        s.dir = dir.id;
        s.name = name;
        s.display = display;
        s.lat = lat;
        s.lon = lon;
        s.street = street;
        s.city = city;
        s.country = country;
        s.phone = phone;
        s.model = model;
        s.color = color;
        s.duplex = duplex;
        s.pull = pull;
        dir.services.add(s);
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
            reply = refused.reply;
        } catch (RuntimeException e) {
            reply = envelope(500, "500", "Server error: " + e, null, null, null, null);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply route(Request r) {
        switch (r.path.length > 0 ? r.path[0] : "") {
            case "version":
                if (r.is("GET", 1)) {
                    return new Reply(200, "text/plain; charset=UTF-8", "1.0".getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "auth":
                return auth(r);
            case "directory":
                return directory(r);
            case "service":
                return service(r);
            case "job":
                return job(r);
            case "sync":
                if (r.is("GET", 1)) {
                    return sync(r);
                }
                break;
        }
        throw unknown(r);
    }

    private Reply auth(Request r) {
        String op = r.seg(1) != null ? r.seg(1) : "";
        if (r.is("PUT", 1)) {
            Tag tag = newTag(r.realm);
            return envelope(201, "0", "UserTag created", "11", tag.id, null, null);
        }
        if (op.equals("check") && r.is("GET", 2)) {
            Tag tag = user(r);
            return envelope(200, "0", "UserTag activated", "10", tag.id, tag, null);
        }
        if (op.equals("activate") && r.is("GET", 3)) {
            Tag tag = tags.get(r.header(USER_TAG));
            if (tag == null || !tag.realm.equals(r.realm)) {
                throw refuse(401, "Unknown UserTag");
            }
            String email = email(r.seg(2));
            tag.email = email;
            tag.code = String.format("%06d", random.nextInt(1000000));
            String template = r.query.get("verificationTemplate");
            mail(email, template != null ? template.replace("%ACTIVATIONCODE%", tag.code) : "Your activation code is " + tag.code);
            return envelope(200, "0", "Activation code sent to " + email, null, null, null, null);
        }
        if (op.equals("activate") && r.is("POST", 2)) {
            String[] pair;
            try {
                pair = new String(Base64.getMimeDecoder().decode(r.header("Authorization").trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (RuntimeException e) {
                pair = new String[0];
            }
            if (pair.length < 2) {
                throw refuse(400, "Malformed authorization");
            }
            Tag tag = tags.get(pair[0]);
            if (tag == null || !tag.realm.equals(r.realm) || tag.code == null) {
                throw refuse(403, "No activation was requested for this UserTag");
            }
            if (!tag.code.equals(pair[1].trim())) {
                throw refuse(401, "Wrong activation code");
            }
            tag.activated = true;
            tag.code = null;
            return envelope(200, "0", "UserTag activated", "10", tag.id, tag, null);
        }
        if (op.equals("create") && r.is("PUT", 3)) {
            String email = email(r.seg(2));
            String token = null;
            if (r.text.startsWith("token=")) {
                try {
                    token = new String(Base64.getMimeDecoder().decode(r.text.substring(6).trim()), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    token = null;
                }
            }
            if (token == null || !trustedTokens.contains(token)) {
                throw refuse(403, "No trusted relationship");
            }
            Tag tag = newTag(r.realm);
            tag.email = email;
            tag.activated = true;
            return envelope(201, "0", "UserTag created", "10", tag.id, tag, null);
        }
        if ((op.equals("renew") && r.is("PUT", 2)) || (op.equals("rollover") && r.is("POST", 2))) {
            Tag old = tags.get(r.header(USER_TAG));
            if (old == null || !old.realm.equals(r.realm) || !old.activated) {
                throw refuse(401, "Unknown UserTag");
            }
            if (op.equals("renew")) {
                old.next = newId();
                return envelope(201, "0", "UserTag renewed", "10", old.next, null, null);
            }
            String next = form(r.text).get("usertag");
            if (next == null || !next.equals(old.next)) {
                throw refuse(400, "Not the UserTag given by renew");
            }
            tags.remove(old.id);
            Tag tag = newTag(old.realm, next);
            tag.email = old.email;
            tag.activated = true;
            return envelope(200, "0", "UserTag rolled over", "10", tag.id, tag, null);
        }
        throw unknown(r);
    }

    private Reply directory(Request r) {
        if (r.is("GET", 1)) {
            // The directory list needs no UserTag; with a position each directory carries its nearest service
            Double lat = number(r.query.get("latitude")), lon = number(r.query.get("longitude"));
            StringBuilder body = new StringBuilder("<directories>");
            for (Dir dir : dirs.values()) {
                if (inRealm(dir, r.realm)) {
                    String nearest = null;
                    if (lat != null && lon != null && !dir.services.isEmpty()) {
                        List<Svc> near = sorted(dir.services, lat, lon);
                        nearest = serviceXml(near.get(0), r.realm, distance(near.get(0), lat, lon), 1, false);
                    }
                    body.append(directoryXml(dir, r.realm, nearest));
                }
            }
            return envelope(200, "0", "OK", null, null, null, body.append("</directories>").toString());
        }
        if ("settings".equals(r.seg(2)) && r.is("GET", 4)) {
            Tag tag = user(r);
            Dir dir = dir(r, r.seg(1));
            int mask = Integer.parseInt(r.seg(3));
            int bitmask = 0;
            StringBuilder types = new StringBuilder();
            for (Map.Entry<Integer, String> option : dir.settings.entrySet()) {
                if ((mask & option.getKey()) != 0) {
                    bitmask |= option.getKey();
                    types.append("<type mask=\"").append(option.getKey()).append("\">").append(x(option.getValue())).append("</type>");
                }
            }
            return envelope(200, "0", "OK", null, null, tag,
                    "<settings directory=\"" + dir.id + "\" bitmask=\"" + bitmask + "\">" + types + "</settings>");
        }
        throw unknown(r);
    }

    private Reply service(Request r) {
        if ("graphic".equals(r.seg(1)) && r.is("GET", 4)) {
            Dir dir = dirs.get(r.seg(2));
            int size = "i1".equals(r.seg(3)) ? 64 : "i2".equals(r.seg(3)) ? 32 : 0;
            if (dir == null || !inRealm(dir, r.realm) || size == 0) {
                return new Reply(404, "text/plain", "No such graphic".getBytes(StandardCharsets.UTF_8));
            }
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < size * size; i++) {
                image.setRGB(i % size, i / size, dir.rgb);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, "image/png", png.toByteArray());
        }
        if ("search".equals(r.seg(1)) && (r.is("GET", 3) || r.is("GET", 4))) {
            Tag tag = user(r);
            List<Svc> candidates = new ArrayList<>();
            if ("0".equals(r.seg(2))) {
                for (Dir dir : dirs.values()) {
                    if (inRealm(dir, r.realm)) {
                        candidates.addAll(dir.services);
                    }
                }
            } else {
                candidates.addAll(dir(r, r.seg(2)).services);
            }
            if (r.seg(3) != null) {
                Svc s = find(candidates, r.seg(3));
                if (s == null) {
                    throw refuse(404, "Unknown service " + r.seg(3));
                }
                return envelope(200, "0", "OK", null, null, tag, "<services>" + serviceXml(s, r.realm, null, 0, false) + "</services>");
            }
            return envelope(200, "0", "OK", null, null, tag, "<services>" + search(r, candidates) + "</services>");
        }
        throw unknown(r);
    }

    // The query as typed (its keywords joined by the spaces the client split it at) must occur as one phrase in the service's name, description or address; nearest first when a position is given
    private String search(Request r, List<Svc> candidates) {
        List<Svc> found = new ArrayList<>();
        String phrase = r.query.getOrDefault("keywords", "").replace(',', ' ').toLowerCase();
        for (Svc s : candidates) {
            if ((s.name + " " + s.display + " " + s.street + " " + s.city + " " + s.country).toLowerCase().contains(phrase)) {
                found.add(s);
            }
        }
        Double lat = number(r.query.get("latitude")), lon = number(r.query.get("longitude"));
        if (lat != null && lon != null) {
            found = sorted(found, lat, lon);
        } else {
            found.sort(Comparator.comparing(s -> s.name));
        }
        int max = r.query.containsKey("maxresults") ? Integer.parseInt(r.query.get("maxresults")) : found.size();
        boolean compact = "compact".equals(r.query.get("profile"));
        StringBuilder services = new StringBuilder();
        for (int i = 0; i < found.size() && i < max; i++) {
            Svc s = found.get(i);
            services.append(serviceXml(s, r.realm, lat != null && lon != null ? distance(s, lat, lon) : null, i + 1, compact));
        }
        return services.toString();
    }

    private Reply job(Request r) {
        Tag tag = user(r);
        if (r.method.equals("PUT") && (r.path.length == 2 || r.path.length == 3)) {
            return createJob(r, tag);
        }
        if (r.is("GET", 1)) {
            StringBuilder list = new StringBuilder("<jobs>");
            for (Job job : jobs.values()) {
                if (job.email.equals(tag.email) && inRealm(dirs.get(job.dir), r.realm)
                        && (job.password == null || job.password.equals(r.query.get("password")))) {
                    list.append(jobXml(finish(job), r.realm));
                }
            }
            return envelope(200, "0", "OK", null, null, tag, list.append("</jobs>").toString());
        }
        if ("process".equals(r.seg(1)) && r.is("GET", 3)) {
            Job job = job(r, tag, r.seg(2));
            if (job.status != CREATED && job.status != IN_PROGRESS) {
                return jobReply(409, "Job " + job.id + " can't be processed any more", job, r, tag);
            }
            job.status = PROCESSING;
            job.message = "Processing";
            return jobReply(200, "OK", job, r, tag);
        }
        if (r.path.length == 2) {
            Job job = job(r, tag, r.seg(1));
            switch (r.method) {
                case "GET":
                    return jobReply(200, "OK", finish(job), r, tag);
                case "POST":
                    if (job.status != CREATED && job.status != IN_PROGRESS) {
                        return jobReply(409, "Job " + job.id + " takes no more content", job, r, tag);
                    }
                    receive(job, r);
                    job.status = IN_PROGRESS;
                    job.message = "Content received";
                    return jobReply(200, "OK", job, r, tag);
                case "DELETE":
                    if (job.status != CREATED && job.status != IN_PROGRESS && job.status != PROCESSING) {
                        return jobReply(409, "Job " + job.id + " has already ended", job, r, tag);
                    }
                    job.status = CANCELLED;
                    job.message = "Cancelled";
                    return jobReply(200, "OK", job, r, tag);
            }
        }
        throw unknown(r);
    }

    private Reply createJob(Request r, Tag tag) {
        Dir dir = dir(r, r.seg(1));
        Svc service = r.seg(2) != null ? find(dir.services, r.seg(2)) : null;
        if (r.seg(2) != null && service == null) {
            throw refuse(404, "Unknown service " + r.seg(2));
        }
        Map<String, String> form = form(r.text);
        if (!form.containsKey("accepted")) {
            throw refuse(400, "The disclaimer of " + dir.name + " was not accepted");
        }
        Job job = new Job();
        Matcher file = Pattern.compile("\"([^\"]*)\"(?:/(\\d+))?").matcher(form.getOrDefault("filenames", ""));
        while (file.find()) {
            Content content = new Content();
            content.name = file.group(1);
            content.size = file.group(2) != null ? Long.parseLong(file.group(2)) : -1;
            job.files.put(content.name, content);
        }
        String maxFiles = dir.capabilities.get("JobMaximumFiles");
        if (job.files.isEmpty() || (maxFiles != null && job.files.size() > Integer.parseInt(maxFiles))) {
            throw refuse(400, job.files.isEmpty() ? "A job needs at least one file" : dir.name + " takes at most " + maxFiles + " files a job");
        }
        job.id = String.valueOf(++lastJobId);
        job.dir = dir.id;
        job.svc = service != null ? service.id : null;
        job.email = tag.email;
        job.password = form.get("password");
        job.label = form.get("label");
        job.settings = form.get("settings");
        job.notify = "t".equals(form.get("notifyemail"));
        job.timestamp = System.currentTimeMillis();
        job.releaseCode = String.format("%06d", random.nextInt(1000000));
        job.message = "Created";
        jobs.put(job.id, job);
        return jobReply(201, "Job created", job, r, tag);
    }

    // Stores the file parts of a multipart upload; the parameters part carries only print settings
    private void receive(Job job, Request r) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.header("Content-Type"));
        if (!boundary.find()) {
            throw refuse(400, "Not a multipart upload");
        }
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                Content content = job.files.computeIfAbsent(name.group(1), n -> new Content());
                content.name = name.group(1);
                content.data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                content.status = content.size < 0 || content.size == content.data.length ? "ACCEPTED" : "PARTIAL";
                content.size = content.data.length;
                content.receivedAt = System.currentTimeMillis();
            }
        }
    }

    // A processing job ends when it is next looked at: printed if a file could be printed
    private Job finish(Job job) {
        if (job.status == PROCESSING) {
            Dir dir = dirs.get(job.dir);
            // The maximum file size, in MB, holds for the job's files together, as the client counts them
            String maxSize = dir.capabilities.get("JobMaximumFileSize");
            long size = 0;
            for (Content file : job.files.values()) {
                size += file.data != null ? file.data.length : 0;
            }
            int printed = 0, denied = 0;
            for (Content file : job.files.values()) {
                String types = "," + dir.capabilities.getOrDefault("FileTypesSupported", "*") + ",";
                String extension = file.name.substring(file.name.lastIndexOf('.') + 1).toLowerCase();
                if (file.data == null) {
                    file.status = "IGNORED";
                } else if ((!types.contains(",*,") && !types.contains("," + extension + ","))
                        || (maxSize != null && size >= Long.parseLong(maxSize) << 20)) {
                    file.status = "DENIED";
                    denied++;
                } else if ("ACCEPTED".equals(file.status)) {
                    printed++;
                }
            }
            job.status = printed > 0 ? READY : denied > 0 ? DENIED : ABORTED;
            job.message = printed > 0 ? "Printed" : denied > 0 ? "The files can't be printed here" : "No content was received";
            if (job.notify) {
                mail(job.email, "Job " + job.id + ": " + job.message);
            }
        }
        return job;
    }

    private Reply sync(Request r) {
        Tag tag = user(r);
        Double lat = number(r.query.get("latitude")), lon = number(r.query.get("longitude"));
        StringBuilder body = new StringBuilder("<directories>");
        for (Dir dir : dirs.values()) {
            if (inRealm(dir, r.realm)) {
                body.append(directoryXml(dir, r.realm, null));
            }
        }
        body.append("</directories><services>");
        for (String key : r.query.getOrDefault("services", "").split(",")) {
            String[] ids = key.split("-", 2);
            Dir dir = dirs.get(ids[0]);
            Svc s = ids.length == 2 && dir != null && inRealm(dir, r.realm) ? find(dir.services, ids[1]) : null;
            if (s != null) {
                body.append(serviceXml(s, r.realm, lat != null && lon != null ? distance(s, lat, lon) : null, 0, false));
            }
        }
        body.append("</services><jobs>");
        for (Job job : jobs.values()) {
            if (job.email.equals(tag.email) && inRealm(dirs.get(job.dir), r.realm)) {
                body.append(jobXml(finish(job), r.realm));
            }
        }
        return envelope(200, "0", "OK", null, null, tag, body.append("</jobs>").toString());
    }

    // ------------------------------------------------------------------ state helpers

    private String newId() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }

    private Tag newTag(String realm) {
        return newTag(realm, newId());
    }

    private Tag newTag(String realm, String id) {
        Tag tag = new Tag(id, realm);
        tags.put(id, tag);
        return tag;
    }

    // The caller's activated UserTag; otherwise the refusal the client acts on
    private Tag user(Request r) {
        Tag tag = tags.get(r.header(USER_TAG));
        if (tag == null || !tag.realm.equals(r.realm) || !tag.activated) {
            throw new Refused(envelope(401, "401", "UserTag is not activated", null, null, null, null));
        }
        if (tag.expired) {
            throw new Refused(envelope(403, "403", "UserTag must be renewed", "15", null, null, null));
        }
        if (disabledUsers.contains(tag.email)) {
            throw new Refused(envelope(403, "1", "User is disabled", null, null, null, null));
        }
        return tag;
    }

    private Dir dir(Request r, String id) {
        Dir dir = dirs.get(id);
        if (dir == null || !inRealm(dir, r.realm)) {
            throw refuse(404, "Unknown directory " + id);
        }
        return dir;
    }

    private Job job(Request r, Tag tag, String id) {
        Job job = jobs.get(id);
        if (job == null || !job.email.equals(tag.email) || !inRealm(dirs.get(job.dir), r.realm)) {
            throw refuse(404, "Unknown job " + id);
        }
        if (job.password != null && !job.password.equals(r.query.get("password"))) {
            throw refuse(403, "Wrong job password");
        }
        return job;
    }

    private Svc find(List<Svc> services, String id) {
        for (Svc s : services) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    private static boolean inRealm(Dir dir, String realm) {
        return dir.type.equals(ENTERPRISE) == realm.equals(ENTERPRISE);
    }

    private String email(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw refuse(400, "Malformed e-mail address");
        }
        return email;
    }

    private void mail(String email, String text) {
        mailboxes.computeIfAbsent(email, e -> new ArrayList<>()).add(text);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Double number(String text) {
        return text != null ? Double.valueOf(text) : null;
    }

    // Metres along the earth's surface
    private static double distance(Svc s, double lat, double lon) {
        double dLat = Math.toRadians(s.lat - lat), dLon = Math.toRadians(s.lon - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(s.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static List<Svc> sorted(List<Svc> services, double lat, double lon) {
        List<Svc> list = new ArrayList<>(services);
        list.sort(Comparator.comparingDouble(s -> distance(s, lat, lon)));
        return list;
    }

    // ------------------------------------------------------------------ XML

    private String realmUrl(String realm) {
        return realm.equals(ENTERPRISE) ? enterpriseUrl() + "/gd" : baseUrl();
    }

    private Refused unknown(Request r) {
        return refuse(404, "Unknown request " + r.method + " /" + String.join("/", r.path));
    }

    private Refused refuse(int code, String message) {
        return new Refused(envelope(code, String.valueOf(code), message, null, null, null, null));
    }

    private Reply jobReply(int code, String message, Job job, Request r, Tag tag) {
        return envelope(code, code < 300 ? "0" : String.valueOf(code), message, null, null, tag, "<jobs>" + jobXml(job, r.realm) + "</jobs>");
    }

    // The response envelope; an activated enterprise user also gets the pull printers in the header
    private Reply envelope(int code, String status, String message, String type, String data, Tag user, String body) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><header version=\"1.0\">");
        xml.append("<status><code>").append(status).append("</code><message>").append(x(message)).append("</message></status><general>");
        if (type != null || data != null) {
            xml.append("<info>");
            if (type != null) {
                xml.append("<type>").append(type).append("</type>");
            }
            if (data != null) {
                xml.append("<data>").append(x(data)).append("</data>");
            }
            xml.append("</info>");
        }
        if (user != null && user.realm.equals(ENTERPRISE)) {
            xml.append("<secure>");
            for (Dir dir : dirs.values()) {
                for (Svc s : dir.services) {
                    if (s.pull && inRealm(dir, ENTERPRISE)) {
                        xml.append("<item id=\"").append(s.id).append("\" icon=\"").append(realmUrl(ENTERPRISE)).append("/service/graphic/")
                                .append(dir.id).append("/i2\" hash=\"").append(Integer.toHexString((s.dir + "-" + s.id).hashCode()))
                                .append("\">").append(x(s.name)).append("</item>");
                    }
                }
            }
            xml.append("</secure>");
        }
        xml.append("</general></header>");
        if (body != null) {
            xml.append("<body>").append(body).append("</body>");
        }
        xml.append("</response>");
        return new Reply(code, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String directoryXml(Dir dir, String realm, String service) {
        StringBuilder xml = new StringBuilder("<directory version=\"1\" id=\"").append(dir.id).append("\" type=\"").append(dir.type).append("\"");
        xml.append(dir.premium != null ? " premium=\"" + dir.premium + "\">" : ">");
        xml.append("<name>").append(x(dir.name)).append("</name><icon>").append(realmUrl(realm)).append("/service/graphic/").append(dir.id).append("/i1</icon>");
        xml.append("<capabilities>");
        for (Map.Entry<String, String> capability : dir.capabilities.entrySet()) {
            xml.append("<capability type=\"").append(capability.getKey()).append("\">").append(x(capability.getValue())).append("</capability>");
        }
        xml.append("</capabilities><disclaimers display=\"").append(dir.display).append("\"><disclaimer><title>").append(x(dir.title))
                .append("</title><text>").append(x(dir.text)).append("</text></disclaimer></disclaimers>");
        return xml.append(service != null ? service : "").append("</directory>").toString();
    }

    private String serviceXml(Svc s, String realm, Double distance, int rank, boolean compact) {
        StringBuilder xml = new StringBuilder("<service id=\"").append(s.id).append("\" directory=\"").append(s.dir).append("\">");
        xml.append("<name>").append(x(s.name)).append("</name><display>").append(x(s.display)).append("</display>");
        xml.append("<geolocation><latitude>").append(s.lat).append("</latitude><longitude>").append(s.lon).append("</longitude>");
        if (distance != null) {
            xml.append("<distancerank>").append(rank).append("</distancerank><distance>").append(Math.round(distance)).append("</distance>");
        }
        xml.append("</geolocation>");
        if (!compact) {
            xml.append("<sections><section type=\"ADDRESS\" title=\"Address\"><tag label=\"Street\">").append(x(s.street))
                    .append("</tag><tag label=\"City\">").append(x(s.city)).append("</tag><tag label=\"Country\">").append(x(s.country))
                    .append("</tag></section><section type=\"CONTACT\" title=\"Contact\"><tag label=\"Phone\">").append(x(s.phone))
                    .append("</tag></section></sections>");
            xml.append("<device><color>").append(s.color ? "yes" : "no").append("</color><duplex>").append(s.duplex ? "yes" : "no")
                    .append("</duplex><modelname>").append(x(s.model)).append("</modelname><type>0</type><mediasize>a4,letter</mediasize>")
                    .append("<network><host>").append(s.host != null ? s.host : realmUrl(realm)).append("</host><hoststatus>online</hoststatus><contentaccount>")
                    .append(s.dir).append("-").append(s.id).append("</contentaccount></network></device>");
            xml.append("<links><link type=\"phone\" data=\"").append(x(s.phone.replace(" ", ""))).append("\">").append(x(s.phone)).append("</link></links>");
        }
        return xml.append("</service>").toString();
    }

    private String jobXml(Job job, String realm) {
        Dir dir = dirs.get(job.dir);
        StringBuilder xml = new StringBuilder("<job id=\"").append(job.id).append("\" directory=\"").append(job.dir)
                .append("\" timestamp=\"").append(job.timestamp).append("\"");
        if (job.svc != null) {
            xml.append(" serviceid=\"").append(job.svc).append("\"");
        }
        xml.append("><status><code>").append(job.status).append("</code><message>").append(x(job.message)).append("</message></status>");
        xml.append("<release><type icon=\"").append(realmUrl(realm)).append("/service/graphic/").append(dir.id).append("/i2\"/>")
                .append("<code expiration=\"").append(job.timestamp + DAY).append("\" label=\"Release code\">").append(job.releaseCode)
                .append("</code><user label=\"User\">").append(x(job.email)).append("</user></release>");
        xml.append("<content>");
        if (job.label != null) {
            xml.append("<message>").append(x(job.label)).append("</message>");
        }
        xml.append("<files>");
        for (Content file : job.files.values()) {
            xml.append("<file");
            if (file.status != null) {
                xml.append(" status=\"").append(file.status).append("\" receivedat=\"").append(file.receivedAt).append("\"");
            }
            if (file.size >= 0) {
                xml.append(" size=\"").append(file.size).append("\"");
            }
            xml.append(">").append(x(file.name)).append("</file>");
        }
        xml.append("</files></content>");
        if (job.svc != null) {
            Svc target = find(dir.services, job.svc);
            // Suggested alternatives: the directory's other services, nearest to the chosen one first
            xml.append("<services>").append(serviceXml(target, realm, null, 0, false)).append("<suggestions>");
            for (Svc s : sorted(dir.services, target.lat, target.lon)) {
                if (s != target) {
                    xml.append(serviceXml(s, realm, distance(s, target.lat, target.lon), 0, false));
                }
            }
            xml.append("</suggestions></services>");
        }
        return xml.append("</job>").toString();
    }

    private static String x(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
