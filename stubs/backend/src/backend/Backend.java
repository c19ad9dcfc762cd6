// Stand-in for the fleet backend the app talks to (the REST API of services/network/remote/* under
// .../mobile/api/, and the file host its links point at). A small HTTP server on 127.0.0.1 over
// an in-memory Store seeded from a data file; it keeps what the app posts and answers reads from it.
// Alone: java -cp <classes>:gson.jar backend.Backend [port] [data file]; in tests: start()/stop().
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend {
    /** Where the app's base URL puts the API; paths outside it (files, /vehicle/...) are served as well. */
    public static final String API_PATH = "/mobile/api/";
    public static final String DEFAULT_DATA = "stubs/backend/data/users.json";

    private static final String TOKEN_HEADER = "FleetmgRestToken";
    private final Gson mGson = new Gson();
    private final Store mStore;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final List<Route> mRoutes = new ArrayList<>();
    private final List<String[]> mReceived = new ArrayList<>();
    private volatile boolean mOffline;
    private final byte[] mChatKey = java.util.UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    /** Serves the default data file (or the one the system property backend.data names). */
    public Backend(int port) throws IOException {
        this(port, defaultData());
    }

    public Backend(int port, String dataJson) throws IOException {
        mStore = new Store(dataJson);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mStore.host = "http://127.0.0.1:" + getPort();
        routes();
    }

    public static String defaultData() throws IOException {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", DEFAULT_DATA))), StandardCharsets.UTF_8);
    }

    public Backend start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Changes the stored data in place, as the fleet's own side would (e.g. a work order edited there). */
    public synchronized void edit(Consumer<JsonObject> change) {
        change.accept(mStore.data);
    }

    /** While offline, every connection is dropped unanswered, as when the device has no network. */
    public void setOffline(boolean offline) {
        mOffline = offline;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * The bodies received for a method and path, oldest first; the path is relative to the API
     * ("login", "vehicle/assign/10") or the route's pattern ("vehicle/assign/{vehicleIdPub}").
     * A multipart body is given as JSON: each text part by name, each file part as
     * {"fileName","contentType","size"} in an array under its name.
     */
    public synchronized List<String> received(String method, String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] r : mReceived) {
            if (r[0].equalsIgnoreCase(method) && (r[1].equals(path) || r[2].equals(path))) {
                bodies.add(r[3]);
            }
        }
        return Collections.unmodifiableList(bodies);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Backend backend = args.length > 1
                ? new Backend(port, new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8))
                : new Backend(port);
        backend.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.getPort() + API_PATH
                + " (run the app with -Dbackend.host=http://127.0.0.1:" + backend.getPort() + ")");
    }

    // ---- HTTP plumbing

    private interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method, pattern;
        final boolean anonymous;
        final Handler handler;

        Route(String method, String pattern, boolean anonymous, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.anonymous = anonymous;
            this.handler = handler;
        }
    }

    private static final class Part {
        String name, fileName, contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One request: its path variables, query, body and (when signed in) its user. */
    private final class Call {
        final HttpExchange exchange;
        final Map<String, String> vars = new HashMap<>(), query = new HashMap<>();
        final List<Part> parts = new ArrayList<>();
        String body = "";
        JsonObject user;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonElement json() {
            return parse(body);
        }

        JsonObject obj() {
            JsonElement json = json();
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        JsonArray array() {
            JsonElement json = json();
            return json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        }

        /** A JSON string body (the app posts ids as such), or the raw text. */
        String text() {
            JsonElement json = json();
            return json.isJsonPrimitive() ? json.getAsString() : body;
        }

        long userId() {
            return Store.num(user, "id");
        }

        Part part(String name) {
            for (Part p : parts) {
                if (p.name.equals(name)) {
                    return p;
                }
            }
            return null;
        }

        /** Stores every file part under the given name; returns fileName -> link. */
        Map<String, String> keepFiles(String name) {
            Map<String, String> links = new HashMap<>();
            for (Part p : parts) {
                if (p.name.equals(name) && p.fileName != null) {
                    links.put(p.fileName, mStore.putFile(p.fileName, p.contentType, p.data));
                }
            }
            return links;
        }
    }

    private static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return new Reply(status, error);
    }

    private static JsonElement parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return JsonNull.INSTANCE;
        }
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return new JsonPrimitive(text);
        }
    }

    private void on(String method, String pattern, Handler handler) {
        mRoutes.add(new Route(method, pattern, false, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (mOffline) {
            exchange.close();
            return;
        }
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (reply.body instanceof Object[]) {
            type = (String) ((Object[]) reply.body)[0];
            bytes = (byte[]) ((Object[]) reply.body)[1];
        } else {
            bytes = (reply.body == null ? "{}" : mGson.toJson(reply.body)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply dispatch(HttpExchange exchange) throws Exception {
        String raw = exchange.getRequestURI().getRawPath();
        raw = raw.startsWith(API_PATH) ? raw.substring(API_PATH.length()) : raw.replaceFirst("^/+", "");
        List<String> segments = new ArrayList<>();
        for (String s : raw.split("/")) {
            segments.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
        }
        String path = String.join("/", segments);
        Call call = new Call(exchange);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                call.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(call.header("Content-Type"));
        if (contentType.startsWith("multipart/")) {
            call.body = parseMultipart(body, contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), call.parts);
        } else {
            call.body = new String(body, StandardCharsets.UTF_8);
        }
        Route route = null;
        for (Route r : mRoutes) {
            if (r.method.equals(exchange.getRequestMethod()) && bind(r.pattern, segments, call.vars)) {
                route = r;
                break;
            }
        }
        mReceived.add(new String[]{exchange.getRequestMethod(), path, route == null ? path : route.pattern, call.body});
        if (route == null) {
            return error(404, "No such endpoint: " + exchange.getRequestMethod() + " " + path);
        }
        if (!route.anonymous) {
            call.user = mStore.userByToken(call.header(TOKEN_HEADER));
            if (call.user == null) {
                return error(401, "Not signed in");
            }
        }
        Object result = route.handler.handle(call);
        return result instanceof Reply ? (Reply) result : new Reply(200, result);
    }

    private static boolean bind(String pattern, List<String> segments, Map<String, String> vars) {
        String[] parts = pattern.split("/");
        if (parts.length != segments.size()) {
            return false;
        }
        Map<String, String> bound = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("{")) {
                bound.put(parts[i].substring(1, parts[i].length() - 1), segments.get(i));
            } else if (!parts[i].equals(segments.get(i))) {
                return false;
            }
        }
        vars.putAll(bound);
        return true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into parts; returns the JSON summary kept as the received body. */
    private String parseMultipart(byte[] body, String boundary, List<Part> parts) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JsonObject summary = new JsonObject();
        for (String chunk : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            Part part = new Part();
            for (String line : chunk.substring(0, headerEnd).trim().split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    part.name = line.replaceFirst(".*\\bname=\"([^\"]*)\".*", "$1");
                    part.fileName = line.contains("filename=") ? line.replaceFirst(".*filename=\"([^\"]*)\".*", "$1") : null;
                } else if (line.toLowerCase().startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            String content = chunk.substring(headerEnd + 4);
            part.data = content.substring(0, Math.max(0, content.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
            if (part.fileName == null) {
                summary.add(part.name, parse(part.text()));
            } else {
                JsonObject file = new JsonObject();
                file.addProperty("fileName", part.fileName);
                file.addProperty("contentType", part.contentType);
                file.addProperty("size", part.data.length);
                if (!summary.has(part.name)) {
                    summary.add(part.name, new JsonArray());
                }
                summary.getAsJsonArray(part.name).add(file);
            }
        }
        return mGson.toJson(summary);
    }

    private static JsonObject object(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v instanceof JsonElement ? (JsonElement) v : new Gson().toJsonTree(v));
        }
        return o;
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        return select(items, o -> true, o -> o);
    }

    /** The views of the items that pass the test. */
    private static JsonArray select(Iterable<JsonObject> items, Predicate<JsonObject> test, Function<JsonObject, JsonElement> view) {
        JsonArray result = new JsonArray();
        for (JsonObject item : items) {
            if (test.test(item)) {
                result.add(view.apply(item));
            }
        }
        return result;
    }

    private String chatToken(JsonObject user) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        JsonObject payload = object("grants", object("identity", Store.num(user, "id") + "_" + Store.name(user)),
                "iat", System.currentTimeMillis() / 1000);
        String content = head + "." + b64.encodeToString(mGson.toJson(payload).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mChatKey, "HmacSHA256"));
        return content + "." + b64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- the endpoints

    private void routes() {
        final Store s = mStore;
        final JsonObject data = s.data;

        // Sign-in and the user
        mRoutes.add(new Route("POST", "login", true, c -> {
            String auth = String.valueOf(c.header("Authorization"));
            String[] credentials = auth.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                    : new String[]{""};
            JsonObject user = s.userByLogin(credentials[0]);
            if (user == null || credentials.length < 2 || !credentials[1].equals(Store.str(user, "password"))) {
                return error(401, "Wrong login or password");
            }
            if (user.has("active") && !Store.flag(user, "active")) {
                return error(410, "The account is deactivated");
            }
            if (s.hasSession(user) && !Store.flag(c.obj(), "isNeedNewToken")) {
                return new Reply(208, new JsonObject());
            }
            return new Reply(201, object("token", s.openSession(user), "requiredELD", Store.flag(user, "requiredELD"),
                    "isSuspended", Store.flag(data.getAsJsonObject("company"), "suspended")));
        }));
        on("GET", "login", c -> s.userView(c.user));
        on("GET", "user", c -> s.userView(c.user));
        on("POST", "logout", c -> {
            s.sessions.remove(c.header(TOKEN_HEADER));
            return null;
        });
        on("POST", "loginEvent", c -> null);
        on("POST", "user/authenticateFleetManager", c -> {
            JsonObject fm = Store.byId(s.fleetManagers, "email", String.valueOf(Store.str(c.obj(), "email")));
            boolean ok = fm != null && Store.str(fm, "password") != null && Store.str(fm, "password").equals(Store.str(c.obj(), "password"));
            return object("status", ok ? 1 : 0);
        });
        on("GET", "user/getCycleRule", c -> c.user.get("cycleRule"));
        on("GET", "user/lastAlertTime", c -> object("lastLoadAlertTime", c.user.get("lastLoadAlertTime")));
        on("POST", "user/saveAlertTime", c -> {
            c.user.add("lastLoadAlertTime", c.obj().get("lastLoadAlertTime"));
            return null;
        });
        on("GET", "subscriptions", c -> c.user.get("subscriptions"));
        mRoutes.add(new Route("GET", "version", true, c -> data.get("version")));
        mRoutes.add(new Route("POST", "recovery", true, c -> {
            if (!"passwordrecovery".equals(c.header("FleetmgPasswordRecovery"))) {
                return error(401, "Not a password recovery request");
            }
            String email = String.valueOf(Store.str(c.obj(), "emailJson"));
            return Store.byId(s.users, "email", email) == null ? error(404, "No user with the e-mail " + email) : null;
        }));
        on("POST", "activity/sync", c -> null);
        on("GET", "rating/{appType}", c -> lastRating(c.user, c.vars.get("appType")));
        on("POST", "rating", c -> {
            s.array(c.user, "ratings").add(c.obj());
            return null;
        });

        // Daily logs
        on("GET", "dailyLog", c -> array(s.logsOf(c.userId()).values()));
        on("POST", "dailyLog", c -> object("id", s.saveLog(c.userId(), c.obj(), "COMPLETE")));
        on("GET", "incompleteDailyLogs", c -> select(s.logsOf(c.userId()).values(),
                log -> "INCOMPLETE".equals(Store.str(log, "status")), log -> log));
        on("POST", "incompleteDailyLogs", c -> {
            for (JsonElement log : c.array()) {
                s.saveLog(c.userId(), log.getAsJsonObject(), "INCOMPLETE");
            }
            return null;
        });
        on("GET", "pendingDailyLogs", c -> array(s.queue(s.pendingLogs, c.userId())));
        on("POST", "pendingDailyLogs", c -> approveLog(c));
        on("POST", "assignDailyLog", c -> {
            JsonObject log = c.obj();
            String id = String.valueOf(s.nextId());
            log.addProperty("id", id);
            log.addProperty("status", "PENDING");
            log.addProperty("assignerId", c.userId());
            log.addProperty("assignerName", Store.name(c.user));
            log.addProperty("assignerRole", "DRIVER");
            // the app names the assigner in idDriver and the co-driver in the entries' driverId
            JsonArray entries = s.array(log, "dailyLogEntries");
            if (entries.size() > 0 && Store.num(entries.get(0).getAsJsonObject(), "driverId") > 0) {
                log.addProperty("idDriver", Store.num(entries.get(0).getAsJsonObject(), "driverId"));
            }
            // the co-driver gets his day with the stretch cut in; the stretch is kept for the assigner's side
            log.add("reassignedEntries", entries);
            JsonObject day = s.logsOf(Store.num(log, "idDriver")).get(Store.str(log, "day"));
            if (day != null) {
                log.add("dailyLogEntries", Store.cutIn(s.array(day, "dailyLogEntries"), entries));
            }
            s.queue(s.pendingLogs, Store.num(log, "idDriver")).add(log);
            return object("action", "ASSIGNED", "annotation", log.get("annotation"), "id", id);
        });
        on("GET", "reassignedLogs", c -> {
            JsonArray result = array(s.queue(s.reassignedLogs, c.userId()));
            s.queue(s.reassignedLogs, c.userId()).clear();
            return result;
        });
        on("POST", "dailyLogHistory", c -> {
            for (JsonElement h : c.array()) {
                s.history.add(h.getAsJsonObject());
            }
            return c.array();
        });
        on("POST", "resync", c -> {
            JsonArray result = new JsonArray();
            for (JsonElement id : c.array()) {
                JsonObject log = s.findLog(c.userId(), id.getAsString());
                if (log != null) {
                    JsonObject doc = s.logDocument(log);
                    doc.addProperty("asyncDocCreated", true);
                    doc.addProperty("asyncDocCreationInProgress", false);
                    result.add(doc);
                }
            }
            return result;
        });

        // Positions, alerts, settings
        on("POST", "coordinates", c -> null);
        on("POST", "alerts", c -> null);
        on("POST", "updateEldUsedDate", c -> null);
        on("GET", "settings", c -> s.array(c.user, "settings"));
        on("POST", "settings", c -> {
            c.user.add("settings", c.array());
            return null;
        });
        on("GET", "settings/additionalRules", c -> object("showOW", Store.flag(data, "showOW")));

        // Inspections and what is sent on to the authorities
        on("POST", "inspection", c -> {
            JsonObject inspection = parse(c.part("inspection").text()).getAsJsonObject();
            Map<String, String> links = c.keepFiles("files");
            List<JsonElement> fileLists = new ArrayList<>();
            fileLists.add(s.array(inspection, "files"));
            for (JsonElement condition : s.array(inspection, "conditions")) {
                fileLists.add(s.array(condition.getAsJsonObject(), "files"));
            }
            for (JsonElement list : fileLists) {
                for (JsonElement file : list.getAsJsonArray()) {
                    String link = links.get(Store.str(file.getAsJsonObject(), "fileName"));
                    if (link != null) {
                        file.getAsJsonObject().addProperty("link", link);
                    }
                }
            }
            long id = s.nextId();
            inspection.addProperty("id", id);
            inspection.addProperty("driverId", c.userId());
            inspection.addProperty("pdfLink", s.pdfFile("inspection-" + id + ".pdf", Store.str(inspection, "type")
                    + " inspection " + Store.str(inspection, "day"), "Driver: " + Store.name(c.user),
                    "Defects: " + s.array(inspection, "conditions").size()));
            s.inspections.add(inspection);
            return object("id", String.valueOf(id));
        });
        on("POST", "sendToEmail", c -> null);
        on("POST", "sendToFax", c -> null);
        on("POST", "dailyLogs/sendLogsToFMCSA", c -> {
            JsonObject log = c.obj().has("todayDailyLog") ? c.obj().getAsJsonObject("todayDailyLog") : new JsonObject();
            c.user.add("fmcsa", object("driverId", c.userId(), "vehicleId", log.get("idVehicle"), "day", log.get("day"),
                    "originalName", "logs-" + Store.str(log, "day") + ".csv", "serverName", "fmcsa-" + s.nextId() + ".csv",
                    "response", "ACCEPTED", "responseMessage", c.obj().get("outputFileComment"),
                    "updateDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()),
                    "dtcmType", c.obj().has("dataTransferOption") ? c.obj().get("dataTransferOption") : new JsonPrimitive(0)));
            return null;
        });
        on("GET", "fmcsaResponse", c -> c.user.get("fmcsa"));
        on("GET", "advancedInspection", c -> data.get("advancedDvir"));

        // Accidents, fuel, connection logs, malfunctions
        on("POST", "uploadAccident", c -> {
            c.keepFiles("files");
            return null;
        });
        on("POST", "accident", c -> null);
        on("POST", "accident911", c -> null);
        on("POST", "fuel", c -> {
            c.keepFiles("files");
            return null;
        });
        on("GET", "v1/states", c -> object("data", data.get("jurisdictions")));
        on("POST", "reportMalfunction", c -> {
            for (Part p : c.parts) {
                if (p.fileName != null) {
                    s.putFile(p.fileName, p.contentType, p.data);
                }
            }
            return null;
        });
        on("POST", "mobileLog", c -> {
            c.keepFiles("file");
            c.user.addProperty("logStatus", "COMPLETED");
            return null;
        });
        on("GET", "mobileLog/logStatus", c -> object("data", c.user.has("logStatus") ? Store.str(c.user, "logStatus") : "COMPLETED",
                "message", "", "status", 200));

        // Driver's documents, policies, signature, files
        on("GET", "dailyDocuments", c -> select(s.eldDocuments, doc -> Store.num(doc, "driverId") == c.userId(), doc -> {
            JsonObject view = doc.deepCopy();
            view.add("type", object("name", doc.get("type")));
            return view;
        }));
        on("POST", "dailyDocuments", c -> {
            JsonObject doc = parse(c.part("description").text()).getAsJsonObject();
            String id = String.valueOf(s.nextId());
            doc.addProperty("id", id);
            doc.addProperty("driverId", c.userId());
            Part photo = c.part("document");
            if (photo != null) {
                doc.addProperty("link", s.putFile(photo.fileName, photo.contentType, photo.data));
            }
            s.eldDocuments.add(doc);
            return object("id", id);
        });
        on("DELETE", "dailyDocuments/{documentId}", c -> {
            JsonObject doc = Store.byId(s.eldDocuments, "id", c.vars.get("documentId"));
            return doc != null && s.eldDocuments.remove(doc) ? null : error(404, "No such document");
        });
        on("GET", "lastDocuments", c -> s.lastDocuments(c.userId()));
        on("POST", "lastDocuments", c -> {
            if (Store.str(c.obj(), "day") != null) {
                s.saveLog(c.userId(), c.obj(), "INCOMPLETE");
            }
            return s.lastDocuments(c.userId());
        });
        on("GET", "document/getPolicies", c -> select(s.policies, policy -> true, policy -> {
            JsonObject view = policy.deepCopy();
            String id = Store.str(policy, "id");
            view.addProperty("link", s.pdfFile("policy-" + id + ".pdf", Store.str(policy.getAsJsonObject("type"), "fullName"),
                    Store.str(data.getAsJsonObject("company"), "name")));
            view.addProperty("signed", s.array(c.user, "signedPolicies").contains(new JsonPrimitive(id)));
            return view;
        }));
        on("POST", "document/signPolicy/{documentId}", c -> {
            String id = c.vars.get("documentId");
            if (Store.byId(s.policies, "id", id) == null) {
                return error(404, "No such policy");
            }
            if (!s.array(c.user, "signedPolicies").contains(new JsonPrimitive(id))) {
                s.array(c.user, "signedPolicies").add(id);
            }
            return null;
        });
        on("POST", "signature", c -> {
            Part image = c.part("signature");
            if (image == null) {
                return error(400, "No signature part");
            }
            c.user.addProperty("signatureLink", s.putFile("signature-" + c.userId() + ".png", image.contentType, image.data));
            return null;
        });
        on("GET", "files/{name}", c -> {
            Object[] file = s.files.get(c.vars.get("name"));
            // a file with no bytes yet is still being made: 202, as the app expects for documents not ready
            return file == null ? error(404, "No such file") : ((byte[]) file[1]).length == 0 ? new Reply(202, null) : new Reply(200, file);
        });

        // Work orders and parts
        on("GET", "workOrder", c -> select(s.workOrders,
                order -> !"APPROVED".equals(Store.str(order, "state")) && !"CLOSED".equals(Store.str(order, "state")), s::workOrderView));
        on("GET", "workOrder/{status}", c -> select(s.workOrders,
                order -> c.vars.get("status").equals(Store.str(order, "state")), s::workOrderView));
        on("POST", "workOrder", c -> {
            JsonObject posted = parse(c.part("workOrder").text()).getAsJsonObject();
            JsonObject order = Store.byId(s.workOrders, "id", Store.num(posted, "id"));
            if (order == null) {
                order = new JsonObject();
                order.addProperty("id", posted.has("id") ? Store.num(posted, "id") : s.nextId());
                s.workOrders.add(order);
            }
            for (Map.Entry<String, JsonElement> field : posted.entrySet()) {
                if (!field.getKey().equals("files") && !field.getValue().isJsonNull()) {
                    order.add(field.getKey(), field.getValue());
                }
            }
            for (Map.Entry<String, String> file : c.keepFiles("files").entrySet()) {
                s.array(order, "files").add(object("fileName", file.getKey(), "fileType",
                        file.getKey().matches(".*\\.jpe?g") ? "Image" : "Sound", "link", file.getValue()));
            }
            return null;
        });
        on("GET", "workordersForApprove", c -> select(s.workOrders, order -> "COMPLETED".equals(Store.str(order, "state"))
                && Store.num(order, "idVehicle") == Store.num(c.user, "vehicleId"), s::workOrderView));
        on("POST", "approveRejectWorkorder", c -> {
            JsonObject order = Store.byId(s.workOrders, "id", Store.num(c.obj(), "workOrderId"));
            if (order == null) {
                return error(404, "No such work order");
            }
            boolean approve = Store.flag(c.obj(), "approve");
            order.addProperty("state", approve ? "APPROVED" : "IN_PROGRESS");
            if (!approve) {
                order.add("note", c.obj().get("reason"));
            }
            return null;
        });
        on("GET", "parts/search/{searchString}", c -> select(s.parts,
                part -> Store.matches(c.vars.get("searchString"), part, "partName"), part -> part));
        on("POST", "parts/add", c -> addParts(c));

        // Vehicles, trailers, co-drivers
        on("GET", "vehicle/search/{searchString}", c -> {
            JsonArray found = select(s.vehicles, v -> !Store.flag(v, "isDummyVehicle")
                    && Store.matches(c.vars.get("searchString"), v, "name", "vin") && driverOf(Store.num(v, "vehicleId"), c.userId()) == null,
                    s::vehicleView);
            return object("count", found.size(), "vehicles", found);
        });
        on("PUT", "vehicle/assign/{vehicleIdPub}", c -> {
            JsonObject vehicle = Store.byId(s.vehicles, "vehicleId", c.vars.get("vehicleIdPub"));
            if (vehicle == null) {
                return error(404, "No such vehicle");
            }
            c.user.add("vehicleId", vehicle.get("vehicleId"));
            return s.vehicleView(vehicle);
        });
        on("POST", "declineVehicle", c -> {
            c.user.remove("vehicleId");
            return null;
        });
        on("POST", "vehicle/saveDebug", c -> null);
        on("POST", "vehicle/saveOdometerOffset", c -> {
            JsonObject vehicle = Store.byId(s.vehicles, "vehicleId", Store.num(c.obj(), "vehicleId"));
            if (vehicle == null) {
                return error(404, "No such vehicle");
            }
            vehicle.add("offsetValue", c.obj().get("offsetValue"));
            return null;
        });
        on("GET", "vehicle/getOdometerOffset/{vehicleId}", c -> {
            JsonObject vehicle = Store.byId(s.vehicles, "vehicleId", c.vars.get("vehicleId"));
            return vehicle == null ? error(404, "No such vehicle")
                    : object("vehicleId", vehicle.get("vehicleId"), "offsetValue", vehicle.has("offsetValue") ? vehicle.get("offsetValue") : new JsonPrimitive(0));
        });
        on("PUT", "trailer/assign/{trailerIdPub}", c -> moveTrailer(c, Store.num(c.user, "vehicleId")));
        on("PUT", "trailer/remove/{trailerIdPub}", c -> moveTrailer(c, -1));
        on("GET", "trailer/search/{searchString}", c -> {
            JsonArray found = select(s.trailers, t -> Store.matches(c.vars.get("searchString"), t, "name", "vin")
                    && (Store.num(t, "vehicleIdPub") == -1 || Store.num(t, "vehicleIdPub") == Store.num(c.user, "vehicleId")), t -> t);
            return object("count", found.size(), "trailers", found);
        });
        on("GET", "user/search/{searchString}", c -> select(s.users, u -> Store.hasRole(u, "DRIVER") && Store.num(u, "id") != c.userId()
                        && Store.matches(c.vars.get("searchString"), u, "firstName", "lastName", "email", "login"),
                u -> object("userId", u.get("id"), "firstName", u.get("firstName"), "lastName", u.get("lastName"))));
        on("GET", "vehicle/drivers/{vehicleId}", c -> driversOf(c));
        on("GET", "vehicle/drivers/{vehicleId}/{date}", c -> driversOf(c));
        on("GET", "vehicle/pendingCoDriverRequest", c -> coDriverRequests(c));
        on("PUT", "vehicle/assignCoDriver", c -> {
            JsonObject request = c.obj();
            request.addProperty("assignerId", c.userId());
            s.coDriverRequests.add(request);
            return null;
        });
        on("PUT", "vehicle/coDriverApproval", c -> answerCoDriver(c, "PENDING", true));
        on("PUT", "vehicle/coDriverReject", c -> answerCoDriver(c, "PENDING", false));
        on("PUT", "vehicle/deleteCoDriver", c -> answerCoDriver(c, "DELETE", true));
        on("PUT", "vehicle/rejectDelete", c -> answerCoDriver(c, "DELETE", false));

        // Chat, firmware
        on("GET", "chat/isChatEnabled", c -> Store.flag(data, "chatEnabled") ? object("status", "0", "value", "Chat is enabled")
                : object("status", "255", "value", "Chat is not enabled for your company"));
        on("GET", "chat/getFms", c -> select(s.fleetManagers, fm -> true, fm -> {
            JsonObject view = fm.deepCopy();
            view.remove("password");
            return view;
        }));
        on("POST", "chat/createToken", c -> {
            c.user.addProperty("chatToken", chatToken(c.user));
            return object("token", Store.str(c.user, "chatToken"));
        });
        on("POST", "chat/addMemeberToChannel", c -> {
            try {
                Class.forName("com.twilio.chat.ChatStore").getMethod("addMember", String.class, String.class)
                        .invoke(null, Store.str(c.obj(), "channelName"), Store.str(c.obj(), "userId"));
            } catch (ClassNotFoundException e) {
                // No chat service in this process: the request is only recorded.
            }
            return null;
        });
        on("GET", "firmware/latestVersion", c -> {
            JsonObject latest = null;
            for (JsonElement f : data.getAsJsonArray("firmware")) {
                JsonObject fw = f.getAsJsonObject();
                if (String.valueOf(c.query.get("deviceType")).equalsIgnoreCase(Store.str(fw, "deviceType"))
                        && (latest == null || Store.num(fw, "version") > Store.num(latest, "version"))) {
                    latest = fw;
                }
            }
            return latest == null ? error(404, "No firmware for " + c.query.get("deviceType")) : latest;
        });
        on("GET", "activity/isfirmwareUpdateNeeded", c -> object("id", c.userId(), "prime8FirmwareUpdateNeeded", Store.flag(data, "firmwareUpdateNeeded")));
        on("GET", "activity/isfirmwareUpdateNeeded/{deviceName}", c -> {
            for (JsonElement f : data.getAsJsonArray("firmware")) {
                JsonObject fw = f.getAsJsonObject();
                if (c.vars.get("deviceName").toUpperCase().startsWith(String.valueOf(Store.str(fw, "deviceType")).toUpperCase())) {
                    return object("id", fw.get("id"), "isfirmwareUpdateNeeded", Store.flag(data, "firmwareUpdateNeeded"),
                            "firmwareVersion", Store.str(fw, "version"), "firmwareName", fw.get("fileName"), "updatedDate", fw.get("updatedDate"));
                }
            }
            return object("isfirmwareUpdateNeeded", false);
        });
        on("POST", "unidentifiedDriverLog", c -> {
            for (JsonElement log : c.array()) {
                if (!log.getAsJsonObject().has("id")) {
                    log.getAsJsonObject().addProperty("id", String.valueOf(s.nextId()));
                }
                s.unidentifiedLogs.add(log.getAsJsonObject());
            }
            return null;
        });
        on("POST", "unidentifiedLogs", c -> select(s.unidentifiedLogs,
                log -> String.valueOf(Store.str(log, "eldAuthValue")).equals(Store.str(c.obj(), "eldAuthValue")), log -> log));
    }

    private JsonObject lastRating(JsonObject user, String appType) {
        JsonObject last = new JsonObject();
        for (JsonElement r : mStore.array(user, "ratings")) {
            if (appType.equals(Store.str(r.getAsJsonObject(), "appType"))) {
                last = r.getAsJsonObject();
            }
        }
        return last;
    }

    /**
     * Approves or rejects a log a co-driver assigned; approving moves the stretch to this driver's day,
     * rejecting gives it back to the assigner's.
     */
    private Object approveLog(Call c) {
        JsonObject request = c.obj();
        JsonObject log = Store.byId(mStore.queue(mStore.pendingLogs, c.userId()), "id", String.valueOf(Store.str(request, "externalId")));
        if (log == null) {
            return error(404, "No such pending log");
        }
        mStore.queue(mStore.pendingLogs, c.userId()).remove(log);
        boolean approve = Store.flag(request, "approve");
        long assignerId = Store.num(log, "assignerId");
        JsonObject assignerLog = mStore.logsOf(assignerId).get(Store.str(log, "day"));
        JsonArray stretch = log.remove("reassignedEntries").getAsJsonArray();
        if (assignerLog != null) {
            // approved, the assigner is off duty over the stretch; rejected, she drove it again
            JsonArray cut = stretch;
            if (approve) {
                cut = new JsonArray();
                for (JsonElement entry : stretch) {
                    cut.add(object("driverState", "OFF_DUTY", "startTime", entry.getAsJsonObject().get("startTime"),
                            "endTime", entry.getAsJsonObject().get("endTime")));
                }
            }
            assignerLog.add("dailyLogEntries", Store.cutIn(mStore.array(assignerLog, "dailyLogEntries"), cut));
            mStore.queue(mStore.reassignedLogs, assignerId).add(assignerLog);
        }
        if (!approve) {
            return null;
        }
        JsonObject mine = mStore.logsOf(c.userId()).get(Store.str(log, "day"));
        if (mine == null) {
            mine = log;
            mStore.saveLog(c.userId(), mine, "INCOMPLETE");
        } else {
            mine.add("dailyLogEntries", Store.cutIn(mStore.array(mine, "dailyLogEntries"), mStore.array(log, "dailyLogEntries")));
        }
        mine.add("annotation", request.get("annotation"));
        mine.add("logSigningLocation", request.get("location"));
        return object("link", mStore.logDocument(mine).get("link"));
    }

    /** Replaces the order's parts, taking the change in quantity out of the inventory. */
    private Object addParts(Call c) {
        JsonObject request = c.obj();
        JsonObject order = Store.byId(mStore.workOrders, "id", Store.num(request, "workorderId"));
        if (order == null) {
            return error(404, "No such work order");
        }
        Map<Long, Long> change = new HashMap<>();
        for (JsonElement p : mStore.array(request, "parts")) {
            change.merge(Store.num(p.getAsJsonObject(), "id"), Store.num(p.getAsJsonObject(), "orderedQty"), Long::sum);
        }
        for (JsonElement p : mStore.array(order, "parts")) {
            change.merge(Store.num(p.getAsJsonObject(), "id"), -Store.num(p.getAsJsonObject(), "orderedQty"), Long::sum);
        }
        for (Map.Entry<Long, Long> e : change.entrySet()) {
            JsonObject part = Store.byId(mStore.parts, "id", e.getKey());
            if (part != null && Store.num(part, "partsInInventory") < e.getValue()) {
                return object("status", 202, "message", "Only " + Store.num(part, "partsInInventory") + " of "
                        + Store.str(part, "partName") + " left in the inventory");
            }
        }
        for (Map.Entry<Long, Long> e : change.entrySet()) {
            JsonObject part = Store.byId(mStore.parts, "id", e.getKey());
            if (part != null) {
                part.addProperty("partsInInventory", Store.num(part, "partsInInventory") - e.getValue());
            }
        }
        order.add("parts", mStore.array(request, "parts"));
        return object("status", 200, "message", "Parts saved");
    }

    private Object moveTrailer(Call c, long vehicleId) {
        JsonObject trailer = Store.byId(mStore.trailers, "trailerId", c.vars.get("trailerIdPub"));
        if (trailer == null) {
            return error(404, "No such trailer");
        }
        trailer.addProperty("vehicleIdPub", vehicleId);
        return trailer;
    }

    /** The driver, other than the caller, who has the vehicle assigned. */
    private JsonObject driverOf(long vehicleId, long exceptUserId) {
        for (JsonObject u : mStore.users) {
            if (Store.num(u, "vehicleId") == vehicleId && Store.num(u, "id") != exceptUserId) {
                return u;
            }
        }
        return null;
    }

    /** The vehicle's other drivers: the one it is assigned to and its co-drivers. */
    private JsonArray driversOf(Call c) {
        JsonObject vehicle = Store.byId(mStore.vehicles, "vehicleId", c.vars.get("vehicleId"));
        return select(vehicle == null ? Collections.<JsonObject>emptyList() : mStore.users, u -> Store.num(u, "id") != c.userId()
                && (mStore.array(vehicle, "codriverIds").contains(u.get("id")) || Store.num(u, "vehicleId") == Store.num(vehicle, "vehicleId")),
                mStore::userBrief);
    }

    /**
     * The caller's co-drivers (no status) and the requests other drivers sent to the caller
     * (PENDING to join, DELETE to leave).
     */
    private JsonArray coDriverRequests(Call c) {
        JsonArray result = new JsonArray();
        JsonObject own = Store.byId(mStore.vehicles, "vehicleId", Store.num(c.user, "vehicleId"));
        if (own != null) {
            for (JsonElement id : mStore.array(own, "codriverIds")) {
                JsonObject u = Store.byId(mStore.users, "id", id.getAsLong());
                result.add(object("vehicleId", own.get("vehicleId"), "name", Store.name(u), "coDriverId", u.get("id"),
                        "codriverEmail", u.get("email")));
            }
        }
        for (JsonObject request : mStore.coDriverRequests) {
            if (Store.num(request, "driverId") != c.userId()) {
                continue;
            }
            JsonObject assigner = Store.byId(mStore.users, "id", Store.num(request, "assignerId"));
            JsonObject vehicle = Store.byId(mStore.vehicles, "vehicleId", Store.num(request, "vehicleIdPub"));
            result.add(object("coDriverAssignmentStatus", request.get("coDriverStatus"), "coDriverId", c.userId(),
                    "assignerId", assigner.get("id"), "assignerName", Store.name(assigner), "assignerEmail", assigner.get("email"),
                    "assignerRole", "DRIVER", "assignerVehicleId", Store.num(request, "vehicleIdPub"),
                    "assignerVehicleName", vehicle == null ? null : vehicle.get("name"), "vehicleId", Store.num(request, "vehicleIdPub"),
                    "name", vehicle == null ? null : vehicle.get("name")));
        }
        return result;
    }

    /** Answers a co-driver request of the given kind for the vehicle; approving joins or leaves it. */
    private Object answerCoDriver(Call c, String kind, boolean approve) {
        JsonObject answer = c.obj();
        JsonObject request = null;
        for (JsonObject r : mStore.coDriverRequests) {
            if (Store.num(r, "driverId") == c.userId() && kind.equals(Store.str(r, "coDriverStatus")) && Store.num(r, "vehicleIdPub") == Store.num(answer, "vehicleIdPub")) {
                request = r;
            }
        }
        JsonObject vehicle = Store.byId(mStore.vehicles, "vehicleId", Store.num(answer, "vehicleIdPub"));
        if (request == null || vehicle == null) {
            return error(404, "No such co-driver request");
        }
        mStore.coDriverRequests.remove(request);
        JsonArray codrivers = mStore.array(vehicle, "codriverIds");
        JsonPrimitive me = new JsonPrimitive(c.userId());
        if (approve && kind.equals("PENDING") && !codrivers.contains(me)) {
            codrivers.add(me);
        } else if (approve && kind.equals("DELETE")) {
            codrivers.remove(me);
            if (Store.num(c.user, "vehicleId") == Store.num(vehicle, "vehicleId")) {
                c.user.remove("vehicleId");
            }
        }
        return mStore.vehicleView(vehicle);
    }
}
