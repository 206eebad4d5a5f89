// Stands in for the drivers' backend (https://ws.example:7529/... and :7537/..., "?operation=<name>"):
// replies are computed from stubs/data.json and from the state the requests build up.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Backend {

    /** One point of a started route; state is "open", "current", "visited" or "skipped". */
    public static class Point {
        public JsonObject site;
        public String state = "open";
        public boolean assistantTaken;
        public final List<JsonObject> pictures = new ArrayList<>(), signatures = new ArrayList<>(),
                scans = new ArrayList<>(), tamirs = new ArrayList<>();
        public JsonObject enter, exit, skip, reclamation, confirmation;

        boolean is(String s) { return state.equals(s); }
        boolean flag(String k) { return bool(site, k); }
        boolean assistant() { return flag("driverAssistant") && !assistantTaken; }
    }

    public static class Driver {
        public final String id;
        public final JsonObject data;
        public boolean started, answered, ended, rule168, rule168Done;
        public String rule168Start;
        public Integer km;
        public final Map<String, String> answers = new LinkedHashMap<>();
        public final Map<Integer, Point> points = new LinkedHashMap<>();
        public final List<JsonObject> loadings = new ArrayList<>(), unloadings = new ArrayList<>(),
                contEmpReports = new ArrayList<>(), locations = new ArrayList<>(), confirmations = new ArrayList<>();
        public final Set<Integer> reportedContractors = new HashSet<>();

        Driver(String id, JsonObject data) { this.id = id; this.data = data; }

        void begin() {
            started = true; ended = false; km = null; answers.clear(); points.clear();
            answered = !data.has("parameters") || data.getAsJsonArray("parameters").size() == 0;
            rule168 = bool(data, "rule168Due") && !rule168Done;   // a due break shows in getPoints from the start
            for (JsonElement e : data.getAsJsonArray("points")) {
                Point p = new Point();
                p.site = e.getAsJsonObject().deepCopy();
                points.put(p.site.get("id").getAsInt(), p);
            }
        }

        public Point current() {
            for (Point p : points.values()) if (p.is("current")) return p;
            return null;
        }

        Point next(Point except) {
            for (Point p : points.values()) if (p.is("open") && p != except) return p;
            return null;
        }

        long count(java.util.function.Predicate<Point> f) { return points.values().stream().filter(f).count(); }
    }

    private static JsonObject data;
    private static final Map<String, Driver> drivers = new HashMap<>();
    private static final Map<String, List<JsonObject>> received = new HashMap<>();

    public static synchronized Driver driver(String id) { load(); return drivers.get(id); }

    /** Every request received for the operation, in order (isOfflineData ones included). */
    public static synchronized List<JsonObject> received(String op) {
        return new ArrayList<>(received.getOrDefault(op, new ArrayList<>()));
    }

    public static synchronized JsonObject data() { load(); return data; }

    /** Reloads the data file (system property stubs.data, default stubs/data.json) and clears all state. */
    public static synchronized void reset() {
        try {
            String path = System.getProperty("stubs.data", "stubs/data.json");
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stubs data: " + e, e);
        }
        drivers.clear();
        received.clear();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("drivers").entrySet())
            drivers.put(e.getKey(), new Driver(e.getKey(), e.getValue().getAsJsonObject()));
    }

    private static void load() { if (data == null) reset(); }

    public static synchronized JsonObject handle(String op, JsonObject req) {
        load();
        received.computeIfAbsent(String.valueOf(op), k -> new ArrayList<>()).add(req);
        Driver d = drivers.get(str(req, "driverId"));
        if (d == null) return reply(false, "Unknown driver " + str(req, "driverId"));
        JsonObject r;
        try {
            r = operation(op, d, req);
        } catch (RuntimeException e) {   // a missing or mistyped request field
            r = reply(false, "Bad request for " + op + ": " + e);
        }
        r.addProperty("isReclamatePoDriver", bool(d.data, "isReclamatePoDriver"));
        r.addProperty("isPilotDriver", bool(d.data, "isPilotDriver"));
        r.add("serverVersion", data.get("serverVersion"));
        return r;
    }

    private static JsonObject operation(String op, Driver d, JsonObject req) {
        if (op == null) return reply(false, "No operation");
        switch (op) {
            case "startRoute": return startRoute(d);
            case "getTomorrow": {
                JsonObject r = reply(true, "Tomorrow's points");
                r.add("points", d.data.has("tomorrow") ? d.data.get("tomorrow").deepCopy() : new JsonArray());
                return r;
            }
            case "getLoadingContainers": {
                JsonObject r = reply(true, "Loading containers");
                r.add("containers", data.get("loadingContainers").deepCopy());
                return r;
            }
            case "updLoadingContainers": return containersReport(req, d.loadings, "Loading", data.getAsJsonArray("loadingContainers"));
            case "updUnloadingContainers": {   // what is unloaded was collected at the route's points
                JsonArray known = new JsonArray();
                for (Point p : d.points.values()) known.addAll(arr(p.site, "containers"));
                return containersReport(req, d.unloadings, "Unloading", known);
            }
            case "updateContEmployees": return contEmp(d, req);
            case "checkRule168": {
                d.rule168 = bool(d.data, "rule168Due") && !d.rule168Done;
                JsonObject r = reply(true, d.rule168 ? "A break is required" : "No break required");
                r.addProperty("rule168", d.rule168);
                return r;
            }
            case "updStartRule168":
                if (!d.rule168) return reply(false, "No break is required");
                d.rule168Start = str(req, "creationDateTime");
                return reply(true, "Break started");
            case "updRule168":
                if (d.rule168Start == null) return reply(false, "The break was not started");
                d.rule168 = false;
                d.rule168Done = true;
                return reply(true, "Break ended");
            case "reportLocation": {
                JsonObject loc = new JsonObject();
                for (String k : new String[]{"time", "lat", "lng", "accuracy", "speedMps"})
                    if (req.has(k)) loc.add(k, req.get(k));
                d.locations.add(loc);
                return reply(true, "Location received");
            }
            case "tamir": {
                Point p = d.points.get(num(req, "pointId", -1));
                if (p == null || !p.flag("isTamir")) return reply(false, "Not a tamir point: " + req.get("pointId"));
                p.tamirs.add(req);
                return reply(true, "Tamir status received");
            }
            case "confirmSite": return confirmSite(d, req);
        }
        if (op.equals("startRouteReplies")) return startRouteReplies(d, req);
        String refused = !d.started ? "Route not started" : d.ended ? "Route already ended" : null;
        if (refused == null && op.equals("getPoints")) return getPoints(d, req);   // also before the answers (offline copy)
        if (refused == null && !d.answered) refused = "Route questions not answered";
        if (refused != null) return reply(false, refused);
        switch (op) {
            case "endRoute": {
                d.ended = true;
                d.km = num(req, "kilometers", 0);
                JsonObject r = reply(true, "Route ended");
                r.addProperty("donePoints", d.count(p -> p.exit != null));
                r.addProperty("km", d.km);
                r.addProperty("noPic", d.count(p -> p.exit != null && p.pictures.isEmpty()));
                r.addProperty("barcodeReq", d.count(p -> p.is("visited") && p.flag("scanNeeded")));
                r.addProperty("barcodeScanned", d.count(p -> p.is("visited") && p.flag("scanNeeded")
                        && p.scans.stream().anyMatch(s -> !empty(str(s, "value")) && !bool(s, "noBarcode") && !bool(s, "cannotReadBarcode"))));
                return r;
            }
            case "skipPoint": return skipPoint(d, req);
        }
        Point p = d.points.get(num(req, "pointId", -1));
        if (p == null) return reply(false, "Point " + req.get("pointId") + " is not in the route");
        String cur = d.current() == null ? null : d.current().site.get("name").getAsString();
        switch (op) {
            case "enterPoint": {
                boolean already = p.is("current");
                if (!already && cur != null) return reply(false, "Already in point " + cur);
                if (!already && !p.is("open")) return reply(false, "Point already " + p.state);
                p.state = "current";
                p.assistantTaken |= p.flag("driverAssistant");
                p.enter = req;
                JsonObject r = withNext(d, reply(true, "Entered " + name(p)));
                r.add("curPoint", site(p));
                r.addProperty("alreadyInPoint", already);
                return r;
            }
            case "undoEnterPoint":
                if (!p.is("current")) return reply(false, "Not in point " + name(p));
                p.state = "open";
                p.enter = null;
                return withNext(d, reply(true, "Entry to " + name(p) + " undone"));
            case "signature": case "picture": case "scan": {
                if (!p.is("open") && !p.is("current")) return reply(false, "Point already " + p.state);
                if (!op.equals("scan") && empty(str(req, "rawData"))) return reply(false, "No " + op + " data");
                String barcode = str(p.site, "barcode"), value = str(req, "value");
                if (op.equals("scan") && !empty(value) && !empty(barcode) && !barcode.equals(value))
                    return reply(false, "Barcode " + value + " does not match the point");
                (op.equals("scan") ? p.scans : op.equals("picture") ? p.pictures : p.signatures).add(req);
                return reply(true, op + " received");
            }
            case "exitPoint": {
                if (!p.is("current")) return reply(false, "Not in point " + name(p));
                for (JsonElement c : arr(req, "containersList")) {
                    String id = str(c.getAsJsonObject(), "id");
                    if (!hasId(arr(p.site, "containers"), id)) return reply(false, "Container " + id + " is not at the point");
                }
                p.state = "visited";
                p.exit = req;
                return withNext(d, reply(true, "Exited " + name(p)));
            }
            case "takeAssistant": case "skipAssistant": {
                if (!p.assistant() || !p.is("open")) return reply(false, "No assistant offer open at " + name(p));
                if (op.equals("takeAssistant")) p.assistantTaken = true;
                else { p.state = "skipped"; p.skip = req; }
                return withNext(d, reply(true, (op.equals("takeAssistant") ? "Taken " : "Skipped ") + name(p)));
            }
            case "getPointPictures": {
                JsonArray pics = new JsonArray();
                for (JsonElement e : arr(p.site, "earlierPictures")) pics.add(pic(e.getAsString()));
                for (JsonObject e : p.pictures) pics.add(pic(str(e, "rawData")));
                JsonObject r = reply(true, pics.size() + " pictures");
                r.add("pictures", pics);
                return r;
            }
            case "reclamatePoint": {
                if (!bool(d.data, "isReclamatePoDriver")) return reply(false, "Not a reclamation driver");
                if (!p.is("open") && !p.is("current")) return reply(false, "Point already " + p.state);
                String scanned = str(req, "scanedBarcode"), barcode = str(p.site, "barcode");
                if (empty(scanned)) return reply(false, "No barcode");
                if (!empty(barcode) && !barcode.equals(scanned)) return reply(false, "Barcode " + scanned + " does not match the point");
                p.state = "visited";
                p.reclamation = req;
                return reply(true, "Point " + name(p) + " reclamated");
            }
        }
        return reply(false, "Unknown operation " + op);
    }

    private static JsonObject startRoute(Driver d) {
        boolean already = d.started && !d.ended;
        if (!already) d.begin();
        JsonObject r = reply(true, already ? "Already on route" : "Route started");
        r.add("route", d.data.get("route"));
        for (String k : new String[]{"dailySrvsTarget", "dailyWeightTarget", "isMaint"})
            if (d.data.has(k)) r.add(k, d.data.get(k));
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("lists").entrySet()) r.add(e.getKey(), e.getValue().deepCopy());
        if (d.data.has("contEmp")) {
            JsonArray cont = new JsonArray();
            for (JsonElement e : d.data.getAsJsonArray("contEmp"))
                if (!d.reportedContractors.contains(e.getAsJsonObject().get("id").getAsInt())) cont.add(e);
            r.add("contEmp", cont);
        }
        r.addProperty("repPoints", d.count(p -> p.exit != null));
        if (!d.answered || (d.data.has("parameters") && !already)) r.add("parameters", d.data.get("parameters").deepCopy());
        r.add("curPoint", d.current() == null ? JsonNull.INSTANCE : site(d.current()));
        return withNext(d, r);
    }

    private static JsonObject startRouteReplies(Driver d, JsonObject req) {
        if (!d.started || d.ended) return reply(false, "Route not started");
        if (d.answered) return reply(false, "Route questions already answered");
        JsonArray names = arr(req, "parameterNames"), values = arr(req, "parameterValues");
        if (names.size() != values.size()) return reply(false, "Names and values differ in number");
        Map<String, String> got = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++)
            got.put(names.get(i).getAsString(), values.get(i).isJsonNull() ? "" : values.get(i).getAsString());
        Map<String, String> answers = new LinkedHashMap<>(got);
        for (JsonElement e : d.data.getAsJsonArray("parameters")) {
            JsonObject q = e.getAsJsonObject();
            String v = got.remove(str(q, "name")), text = str(q, "text");
            if (v == null || v.trim().isEmpty()) {
                if (bool(q, "mandatory")) return reply(false, "Missing answer: " + text);
                continue;
            }
            if (num(q, "type", 1) == 2 && !v.trim().matches("-?\\d+")) return reply(false, "Not a number: " + text);
            if (arr(q, "values").size() > 0 && !arr(q, "values").contains(new JsonPrimitive(v)))
                return reply(false, "Not an allowed value: " + text);
        }
        if (!got.isEmpty()) return reply(false, "Unknown question " + got.keySet().iterator().next());
        d.answers.putAll(answers);
        d.answered = true;
        return withNext(d, reply(true, "Answers received"));
    }

    private static JsonObject getPoints(Driver d, JsonObject req) {
        JsonArray points = new JsonArray();
        for (Point p : d.points.values())
            if (bool(req, p.state) && (bool(req, "last") || !p.flag("last")) && (bool(req, "driverAssistant") || !p.assistant()))
                points.add(site(p));
        JsonObject r = reply(true, points.size() + " points");
        r.add("points", points);
        r.addProperty("totalPointsInPlan", d.points.size());
        r.addProperty("rule168", d.rule168);
        return r;
    }

    private static JsonObject skipPoint(Driver d, JsonObject req) {
        int kod = num(req, "reasonKod", 0);
        JsonObject lists = data.getAsJsonObject("lists");
        if (!hasKod(lists.getAsJsonArray("skipReasons"), kod) && !hasKod(lists.getAsJsonArray("skipReasonsWhileInPoint"), kod))
            return reply(false, "Unknown skip reason " + kod);
        if (bool(req, "skipAll")) {
            long n = 0;
            for (Point p : d.points.values()) if (p.is("open")) { p.state = "skipped"; p.skip = req; n++; }
            if (n == 0) return reply(false, "No open points to skip");
        } else {
            Point p = d.points.get(num(req, "pointId", -1));
            if (p == null) return reply(false, "Point " + req.get("pointId") + " is not in the route");
            if (!p.is("open") && !p.is("current")) return reply(false, "Point already " + p.state);
            if (lists.getAsJsonArray("skipReasonsRequiringPicture").contains(new JsonPrimitive(kod)) && p.pictures.isEmpty())
                return reply(false, "This reason needs a picture of " + name(p));
            if (arr(p.site, "skipReasonsRequiringSignature").contains(new JsonPrimitive(kod)) && p.signatures.isEmpty())
                return reply(false, "This reason needs a signature at " + name(p));
            p.state = "skipped";
            p.skip = req;
        }
        Point cur = d.current();
        JsonObject r = withNext(d, reply(true, "Skipped"));
        r.addProperty("isInPoint", cur != null);
        r.add("prevPoint", cur == null ? JsonNull.INSTANCE : site(cur));
        return r;
    }

    private static JsonObject containersReport(JsonObject req, List<JsonObject> into, String what, JsonArray known) {
        JsonArray cont = arr(req, "containers");
        if (cont.size() == 0) return reply(false, "No containers");
        for (JsonElement c : cont) {
            String id = str(c.getAsJsonObject(), "id");
            if (!hasId(known, id)) return reply(false, "Unknown container " + id);
        }
        if (empty(str(req, "sign"))) return reply(false, "Signature missing");
        into.add(req);
        return reply(true, what + " report received");
    }

    private static JsonObject contEmp(Driver d, JsonObject req) {
        int contId = num(req, "contId", -1);
        boolean known = false;
        for (JsonElement e : arr(d.data, "contEmp")) known |= e.getAsJsonObject().get("id").getAsInt() == contId;
        if (!known) return reply(false, "Unknown contractor " + contId);
        if (d.reportedContractors.contains(contId)) return reply(false, "Contractor " + contId + " already reported");
        if (bool(req, "noEmp") ? empty(str(req, "remark"))
                : empty(str(req, "firstName")) || empty(str(req, "lastName")) || num(req, "empId", 0) <= 0)
            return reply(false, "Report incomplete");
        d.reportedContractors.add(contId);
        d.contEmpReports.add(req);
        return reply(true, "Employee report received");
    }

    private static JsonObject confirmSite(Driver d, JsonObject req) {
        d.confirmations.add(req);
        int siteId = num(req, "siteId", -1);
        if (siteId == -1) return reply(true, "No site confirmed");
        Point p = d.points.get(siteId);
        if (p == null) return reply(false, "Site " + siteId + " is not in the route");
        p.confirmation = req;
        JsonObject r = reply(true, "Site " + name(p) + " confirmed");
        r.addProperty("curPointName", name(p));
        r.addProperty("curPointId", siteId);
        Point next = d.next(p);
        r.addProperty("nextPointName", next == null ? "" : name(next));
        if (next != null) {
            r.add("nextPointId", next.site.get("id"));
            if (next.site.has("lat")) r.add("nextPointLat", next.site.get("lat"));
            if (next.site.has("lng")) r.add("nextPointLng", next.site.get("lng"));
        }
        return r;
    }

    // ---- helpers

    private static JsonObject withNext(Driver d, JsonObject r) {
        Point next = d.next(null);
        r.add("nextPoint", next == null ? JsonNull.INSTANCE : site(next));
        r.addProperty("openPointsExist", next != null);
        return r;
    }

    /** The point as the client's jsonToSiteInfo reads it. */
    private static JsonObject site(Point p) {
        JsonObject s = p.site.deepCopy();
        s.remove("earlierPictures");
        s.addProperty("visited", p.is("visited"));
        s.addProperty("skipped", p.is("skipped"));
        s.addProperty("driverAssistant", p.assistant());
        return s;
    }

    private static JsonObject pic(String b64) { JsonObject o = new JsonObject(); o.addProperty("pic", b64); return o; }

    private static String name(Point p) { return str(p.site, "name"); }

    static JsonObject reply(boolean ok, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("ok", ok);
        r.addProperty("message", message);
        return r;
    }

    private static boolean hasKod(JsonArray a, int kod) {
        for (JsonElement e : a) if (kod != 0 && e.getAsJsonObject().get("kod").getAsInt() == kod) return true;
        return false;
    }

    private static boolean hasId(JsonArray a, String id) {
        for (JsonElement e : a) if (str(e.getAsJsonObject(), "id").equals(id)) return true;
        return false;
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    static int num(JsonObject o, String k, int def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
    }

    static boolean bool(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }
}
