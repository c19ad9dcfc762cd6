// Stand-in for the fleet backend's data: users, company, vehicles, trailers, parts, policies and
// work orders loaded from a data file (data/users.json), plus everything the app posts, kept in
// memory. Backend serves it over HTTP; files it hands out are stored uploads or PDFs built here.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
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

class Store {
    /** Keys of a data-file user that are the server's own and never sent to the app. */
    private static final List<String> PRIVATE_USER_KEYS = Arrays.asList("login", "password", "active", "vehicleId",
            "cycleRule", "subscriptions", "settings", "signedPolicies", "lastLoadAlertTime", "ratings", "fmcsa",
            "logStatus", "chatToken");

    final JsonObject data;
    final List<JsonObject> users, vehicles, trailers, fleetManagers, parts, policies, workOrders;
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, Object[]> files = new HashMap<>();
    final Map<Long, TreeMap<String, JsonObject>> logs = new HashMap<>();
    final Map<Long, List<JsonObject>> pendingLogs = new HashMap<>(), reassignedLogs = new HashMap<>();
    final List<JsonObject> history = new ArrayList<>(), inspections = new ArrayList<>(), eldDocuments = new ArrayList<>(),
            unidentifiedLogs = new ArrayList<>(), coDriverRequests = new ArrayList<>();
    private long mSeq = 1000;
    /** The stand-in's own address (http://127.0.0.1:port), which the app's backend.host setting names. */
    String host = "";

    Store(String dataJson) {
        data = JsonParser.parseString(dataJson).getAsJsonObject();
        users = list("users");
        vehicles = list("vehicles");
        trailers = list("trailers");
        fleetManagers = list("fleetManagers");
        parts = list("parts");
        policies = list("policies");
        workOrders = list("workOrders");
        // daily logs the fleet already holds for its drivers (idDriver, day, status, entries)
        for (JsonObject log : list("dailyLogs")) {
            saveLog(num(log, "idDriver"), log, str(log, "status") == null ? "COMPLETE" : str(log, "status"));
        }
        // files the fleet already holds (photos of inspections, receipts): name -> base64 JPEG ("" = not ready yet)
        if (data.has("files")) {
            for (Map.Entry<String, JsonElement> file : data.getAsJsonObject("files").entrySet()) {
                files.put(file.getKey(), new Object[]{"image/jpeg", Base64.getDecoder().decode(file.getValue().getAsString())});
            }
        }
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> result = new ArrayList<>();
        if (data.has(key)) {
            for (JsonElement e : data.getAsJsonArray(key)) {
                result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    long nextId() {
        return ++mSeq;
    }

    // ---- sessions

    JsonObject userByLogin(String login) {
        for (JsonObject u : users) {
            if (login.equalsIgnoreCase(str(u, "login")) || login.equalsIgnoreCase(str(u, "email"))) {
                return u;
            }
        }
        return null;
    }

    boolean hasSession(JsonObject user) {
        return sessions.containsValue(num(user, "id"));
    }

    /** Ends the user's earlier sessions and opens a new one. */
    String openSession(JsonObject user) {
        sessions.values().removeIf(id -> id == num(user, "id"));
        String token = UUID.randomUUID().toString();
        sessions.put(token, num(user, "id"));
        return token;
    }

    JsonObject userByToken(String token) {
        Long id = token == null ? null : sessions.get(token);
        return id == null ? null : byId(users, "id", id);
    }

    // ---- lookups and the views the app reads

    static JsonObject byId(List<JsonObject> list, String key, long id) {
        for (JsonObject o : list) {
            if (num(o, key) == id) {
                return o;
            }
        }
        return null;
    }

    static JsonObject byId(List<JsonObject> list, String key, String id) {
        for (JsonObject o : list) {
            if (o.has(key) && o.get(key).getAsString().equals(id)) {
                return o;
            }
        }
        return null;
    }

    static long num(JsonObject o, String key) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static boolean flag(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }

    static boolean matches(String query, JsonObject o, String... keys) {
        for (String key : keys) {
            String value = str(o, key);
            if (value != null && value.toLowerCase().contains(query.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    static boolean hasRole(JsonObject user, String role) {
        for (JsonElement r : user.getAsJsonArray("roles")) {
            if (r.getAsString().equalsIgnoreCase(role)) {
                return true;
            }
        }
        return false;
    }

    static String name(JsonObject user) {
        return str(user, "firstName") + " " + str(user, "lastName");
    }

    JsonArray array(JsonObject owner, String key) {
        if (!owner.has(key) || !owner.get(key).isJsonArray()) {
            owner.add(key, new JsonArray());
        }
        return owner.getAsJsonArray(key);
    }

    /** The User the app gets from GET login. */
    JsonObject userView(JsonObject user) {
        JsonObject view = user.deepCopy();
        for (String key : PRIVATE_USER_KEYS) {
            view.remove(key);
        }
        view.add("company", data.get("company"));
        JsonObject vehicle = byId(vehicles, "vehicleId", num(user, "vehicleId"));
        for (JsonObject v : vehicles) {
            // a co-driver drives the truck that took him on
            if (vehicle == null && array(v, "codriverIds").contains(user.get("id"))) {
                vehicle = v;
            }
        }
        if (vehicle != null) {
            view.add("vehicleOfDriver", vehicleView(vehicle));
        }
        JsonArray mechanicVehicles = new JsonArray();
        for (JsonObject v : vehicles) {
            if (hasRole(user, "MECHANIC") && !flag(v, "isDummyVehicle")) {
                mechanicVehicles.add(vehicleView(v));
            }
            if (flag(v, "isDummyVehicle")) {
                view.add("dummyVehicle", vehicleView(v));
            }
        }
        view.add("vehiclesOfMechanic", mechanicVehicles);
        return view;
    }

    JsonObject userBrief(JsonObject user) {
        JsonObject brief = new JsonObject();
        for (String key : new String[]{"id", "firstName", "lastName", "email", "phone"}) {
            brief.add(key, user.get(key));
        }
        return brief;
    }

    JsonObject vehicleView(JsonObject vehicle) {
        JsonObject view = vehicle.deepCopy();
        view.remove("codriverIds");
        view.remove("offsetValue");
        JsonArray attached = new JsonArray();
        for (JsonObject t : trailers) {
            if (num(t, "vehicleIdPub") == num(vehicle, "vehicleId")) {
                attached.add(t);
            }
        }
        view.add("trailers", attached);
        JsonArray codrivers = new JsonArray();
        for (JsonElement id : array(vehicle, "codriverIds")) {
            JsonObject u = byId(users, "id", id.getAsLong());
            if (u != null) {
                codrivers.add(userBrief(u));
            }
        }
        view.add("codrivers", codrivers);
        return view;
    }

    JsonObject workOrderView(JsonObject order) {
        JsonObject view = order.deepCopy();
        JsonObject vehicle = byId(vehicles, "vehicleId", num(order, "idVehicle"));
        if (vehicle != null) {
            view.add("vehicle", vehicleView(vehicle));
        }
        JsonObject trailer = byId(trailers, "trailerId", num(order, "trailerId"));
        if (trailer != null) {
            view.add("trailer", trailer);
        }
        if (order.has("inspection")) {
            view.getAsJsonObject("inspection").addProperty("pdfLink", pdfFile("workorder-" + num(order, "id") + ".pdf",
                    "Work order " + num(order, "id") + " report", "Vehicle: " + (vehicle == null ? "" : str(vehicle, "name")),
                    "State: " + str(order, "state"), "Description: " + str(order, "description")));
        }
        // the receipts and the inspection's photos, which the app loads by their links as they are:
        // in full, on this host, as the fleet's file host gives them
        JsonArray files = new JsonArray();
        files.addAll(array(view, "files"));
        if (view.has("inspection")) {
            files.addAll(array(view.getAsJsonObject("inspection"), "files"));
            for (JsonElement condition : array(view.getAsJsonObject("inspection"), "conditions")) {
                files.addAll(array(condition.getAsJsonObject(), "files"));
            }
        }
        for (JsonElement file : files) {
            String link = str(file.getAsJsonObject(), "link");
            if (link != null && link.startsWith("/")) {
                file.getAsJsonObject().addProperty("link", host + link);
            }
        }
        return view;
    }

    // ---- daily logs and the documents made from them

    TreeMap<String, JsonObject> logsOf(long driverId) {
        return logs.computeIfAbsent(driverId, k -> new TreeMap<>());
    }

    List<JsonObject> queue(Map<Long, List<JsonObject>> queues, long driverId) {
        return queues.computeIfAbsent(driverId, k -> new ArrayList<>());
    }

    /** Stores the driver's log for its day, keeping the id the day already has. */
    String saveLog(long driverId, JsonObject log, String status) {
        JsonObject old = logsOf(driverId).get(str(log, "day"));
        String id = old != null ? str(old, "id") : String.valueOf(nextId());
        log.addProperty("id", id);
        log.addProperty("status", status);
        log.addProperty("idDriver", driverId);
        logsOf(driverId).put(str(log, "day"), log);
        return id;
    }

    /** The day's entries with these put in, the parts of the day's own entries that they overlap cut out. */
    static JsonArray cutIn(JsonArray day, JsonArray entries) {
        List<JsonObject> result = new ArrayList<>();
        day.forEach(e -> result.add(e.getAsJsonObject()));
        for (JsonElement e : entries) {
            long start = num(e.getAsJsonObject(), "startTime"), end = num(e.getAsJsonObject(), "endTime");
            for (JsonObject own : new ArrayList<>(result)) {
                if (num(own, "startTime") < end && num(own, "endTime") > start) {
                    result.remove(own);
                    if (num(own, "startTime") < start) {
                        result.add(piece(own, "endTime", start));
                    }
                    if (num(own, "endTime") > end) {
                        result.add(piece(own, "startTime", end));
                    }
                }
            }
            result.add(e.getAsJsonObject());
        }
        result.sort(Comparator.comparingLong(o -> num(o, "startTime")));
        JsonArray array = new JsonArray();
        result.forEach(array::add);
        return array;
    }

    private static JsonObject piece(JsonObject entry, String key, long time) {
        JsonObject piece = entry.deepCopy();
        piece.addProperty(key, time);
        return piece;
    }

    JsonObject findLog(long driverId, String id) {
        for (JsonObject log : logsOf(driverId).values()) {
            if (id.equals(str(log, "id"))) {
                return log;
            }
        }
        return null;
    }

    JsonObject logDocument(JsonObject log) {
        boolean complete = "COMPLETE".equals(str(log, "status"));
        JsonObject user = byId(users, "id", num(log, "idDriver"));
        return document(Long.parseLong(str(log, "id")), str(log, "day"), null, str(log, "cycleRule"),
                complete ? "DAILY_LOG" : "INCOMPLETE_DAILY_LOG",
                pdfFile("dailylog-" + str(log, "id") + ".pdf", "Daily log " + str(log, "day"),
                        "Driver: " + (user == null ? "" : name(user)), "Vehicle: " + str(log, "vehilceName"),
                        "Status: " + str(log, "status"), "Entries: " + array(log, "dailyLogEntries").size()));
    }

    JsonObject document(long id, String day, Long time, String cycleRule, String type, String link) {
        JsonObject doc = new JsonObject();
        doc.addProperty("id", id);
        doc.addProperty("date", day);
        doc.addProperty("link", link);
        doc.addProperty("time", time);
        doc.addProperty("cycleRule", cycleRule);
        JsonObject docType = new JsonObject();
        docType.addProperty("name", type);
        doc.add("type", docType);
        return doc;
    }

    /** The driver's daily logs and inspections as documents. */
    JsonArray lastDocuments(long driverId) {
        JsonArray result = new JsonArray();
        for (JsonObject log : logsOf(driverId).values()) {
            result.add(logDocument(log));
        }
        for (JsonObject inspection : inspections) {
            if (num(inspection, "driverId") == driverId) {
                String type = str(inspection, "type") == null ? "DVIR" : str(inspection, "type");
                result.add(document(num(inspection, "id"), str(inspection, "day"), inspection.has("time") ? num(inspection, "time") : null, null, type,
                        str(inspection, "pdfLink")));
            }
        }
        return result;
    }

    // ---- files

    /** Keeps the bytes under a unique name and returns the link the app prefixes with the file host. */
    String putFile(String name, String contentType, byte[] bytes) {
        String stored = nextId() + "-" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        files.put(stored, new Object[]{contentType, bytes});
        return "/files/" + stored;
    }

    String pdfFile(String name, String... lines) {
        files.put(name, new Object[]{"application/pdf", pdf(lines)});
        return "/files/" + name;
    }

    /** A one-page PDF showing the given lines. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 72 740 Td");
        for (String line : lines) {
            text.append(" (").append(String.valueOf(line).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") '");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        Map<Integer, Integer> offsets = new LinkedHashMap<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.put(i, out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets.values()) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
