/*
 * Holds athletes, codes, tokens, activities and uploads only in memory, with one lock serving a
 * request at a time, so a restart forgets all of them but the saved files.
 */
package stravaserver;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Strava's sign-in and API v3, which can't be had here. It answers what the app's
 * strava.StravaClient and StravaWebView ask: the authorize page (a form naming the athlete, whose
 * Authorize sends the browser to the redirect address with a code), the token exchange and
 * refresh, the athlete, the activity list, uploads (GPX or FIT) and their status, an activity and
 * its streams. Activities come only from what was uploaded; the uploaded files are kept in the
 * data folder given at its start. Run: StravaServer DATA_DIR [port] (default 8081, 0 = free).
 */
public class StravaServer {
    static final long TOKEN_LIFE = 6 * 3600;

    static class Activity {
        long id, athlete, start;
        String name, description, type;
        List<double[]> points = new ArrayList<>();   // seconds from start, lat, lon, altitude, heart rate, distance
        double distance, ascent;
    }

    static class Upload {
        long id, athlete, activity;
        String file, error;
    }

    final File dir;
    final HttpServer http;
    final Map<String, Long> athleteByName = new HashMap<>(), codes = new HashMap<>(), refreshTokens = new HashMap<>();
    final Map<String, long[]> accessTokens = new HashMap<>();   // athlete, expires at
    final Map<Long, String[]> athletes = new HashMap<>();
    final Map<Long, Activity> activities = new HashMap<>();
    final Map<Long, Upload> uploads = new HashMap<>();
    long nextId = 1000;

    public StravaServer(File dir, int port) throws IOException {
        this.dir = dir;
        new File(dir, "uploads").mkdirs();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            try {
                synchronized (this) {
                    serve(ex);
                }
            }
            catch (Exception e) {
                send(ex, 500, "{\"message\":\"" + e + "\"}");
            }
        });
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        StravaServer s = new StravaServer(new File(args.length > 0 ? args[0] : "strava-data"), args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("strava server: http://127.0.0.1:" + s.port());
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text != null)
            for (String pair : text.split("&"))
                if (pair.contains("="))
                    map.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        return map;
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    long nextId() { return ++nextId; }

    void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        // Unlike Strava, client_id, scope and approval_prompt go unchecked and no sign-in is
        // asked; the form only takes a name.
        if (path.equals("/oauth/mobile/authorize") || path.equals("/oauth/authorize")) {
            send(ex, 200, "<html><body><h2>Authorize sTracks</h2><form action=\"/oauth/approve\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + query.get("redirect_uri") + "\">"
                    + "First name <input name=\"firstname\"><br>Last name <input name=\"lastname\"><br>"
                    + "<input type=\"submit\" value=\"Authorize\"></form>"
                    + "<a href=\"" + query.get("redirect_uri") + "?error=access_denied\">Cancel</a></body></html>");
            return;
        }
        if (path.equals("/oauth/approve")) {
            String name = query.getOrDefault("firstname", "") + " " + query.getOrDefault("lastname", "");
            Long athlete = athleteByName.get(name);
            if (athlete == null) {
                athlete = nextId();
                athleteByName.put(name, athlete);
                athletes.put(athlete, new String[] { query.getOrDefault("firstname", ""), query.getOrDefault("lastname", "") });
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, athlete);
            // The redirect always carries an empty state and these three scopes, whatever the app
            // sent; Strava echoes state and grants the scopes the athlete accepted.
            ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "?state=&code=" + code + "&scope=" + URLEncoder.encode("read,activity:read_all,activity:write", "UTF-8"));
            send(ex, 302, "");
            return;
        }
        if (path.equals("/oauth/token") && method.equals("POST")) {
            Map<String, String> params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // client_id and client_secret are ignored, unlike Strava; remove makes each code and
            // refresh token work once.
            Long athlete = "authorization_code".equals(params.get("grant_type")) ? codes.remove(params.get("code"))
                    : "refresh_token".equals(params.get("grant_type")) ? refreshTokens.remove(params.get("refresh_token")) : null;
            if (athlete == null) {
                send(ex, 400, "{\"message\":\"Bad Request\",\"errors\":[{\"resource\":\"Application\",\"field\":\"" + params.get("grant_type") + "\",\"code\":\"invalid\"}]}");
                return;
            }
            String access = UUID.randomUUID().toString().replace("-", ""), refresh = UUID.randomUUID().toString().replace("-", "");
            long expires = Instant.now().getEpochSecond() + TOKEN_LIFE;
            accessTokens.put(access, new long[] { athlete, expires });
            refreshTokens.put(refresh, athlete);
            send(ex, 200, "{\"token_type\":\"Bearer\",\"expires_at\":" + expires + ",\"expires_in\":" + TOKEN_LIFE
                    + ",\"refresh_token\":" + quote(refresh) + ",\"access_token\":" + quote(access) + ",\"athlete\":" + athleteJson(athlete) + "}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        long[] token = auth == null ? null : accessTokens.get(auth.replace("Bearer ", ""));
        if (token == null || token[1] < Instant.now().getEpochSecond()) {
            send(ex, 401, "{\"message\":\"Authorization Error\",\"errors\":[{\"resource\":\"Athlete\",\"field\":\"access_token\",\"code\":\"invalid\"}]}");
            return;
        }
        long athlete = token[0];
        String[] parts = path.split("/");
        if (path.equals("/api/v3/athlete"))
            send(ex, 200, athleteJson(athlete));
        else if (path.equals("/api/v3/athlete/activities")) {
            // page, per_page, before and after are ignored: every activity of the athlete comes
            // back at once, newest first, where Strava pages them.
            List<Activity> list = new ArrayList<>();
            for (Activity a : activities.values())
                if (a.athlete == athlete)
                    list.add(a);
            list.sort((a, b) -> Long.compare(b.start, a.start));
            StringBuilder s = new StringBuilder("[");
            for (Activity a : list)
                s.append(s.length() > 1 ? "," : "").append(activityJson(a));
            send(ex, 200, s + "]");
        }
        else if (path.equals("/api/v3/uploads") && method.equals("POST"))
            send(ex, 201, uploadJson(upload(athlete, ex), true));
        else if (parts.length == 5 && parts[3].equals("uploads") && uploads.containsKey(Long.parseLong(parts[4])) && uploads.get(Long.parseLong(parts[4])).athlete == athlete)
            send(ex, 200, uploadJson(uploads.get(Long.parseLong(parts[4])), false));
        else if (parts.length >= 5 && parts[3].equals("activities") && activities.containsKey(Long.parseLong(parts[4])) && activities.get(Long.parseLong(parts[4])).athlete == athlete) {
            Activity a = activities.get(Long.parseLong(parts[4]));
            // Any longer path under the activity gets streams, and keys and key_by_type are
            // ignored: all five streams always come keyed by type.
            send(ex, 200, parts.length == 5 ? activityJson(a) : streamsJson(a));
        }
        else
            send(ex, 404, "{\"message\":\"Record Not Found\",\"errors\":[{\"resource\":\"Resource\",\"field\":\"path\",\"code\":\"not found\"}]}");
    }

    String athleteJson(long id) {
        String[] names = athletes.get(id);
        return "{\"id\":" + id + ",\"firstname\":" + quote(names[0]) + ",\"lastname\":" + quote(names[1]) + "}";
    }

    static String activityJson(Activity a) {
        Instant start = Instant.ofEpochSecond(a.start);
        double[] last = a.points.get(a.points.size() - 1);
        // moving_time equals elapsed_time, and start_date_local uses this machine's time zone, not
        // the activity's as on Strava.
        return "{\"id\":" + a.id + ",\"name\":" + quote(a.name) + ",\"description\":" + quote(a.description) + ",\"type\":" + quote(a.type)
                + ",\"start_date\":" + quote(start.toString()) + ",\"start_date_local\":" + quote(start.atZone(ZoneId.systemDefault()).toLocalDateTime() + "Z")
                + ",\"distance\":" + a.distance + ",\"moving_time\":" + (long) last[0] + ",\"elapsed_time\":" + (long) last[0]
                + ",\"total_elevation_gain\":" + a.ascent + ",\"manual\":false}";
    }

    static String streamsJson(Activity a) {
        String[] keys = { "time", "latlng", "altitude", "heartrate", "distance" };
        StringBuilder s = new StringBuilder("{");
        for (int k = 0; k < keys.length; k++) {
            s.append(k > 0 ? "," : "").append(quote(keys[k])).append(":{\"data\":[");
            for (int i = 0; i < a.points.size(); i++) {
                double[] pt = a.points.get(i);
                s.append(i > 0 ? "," : "").append(k == 0 ? "" + (long) pt[0] : k == 1 ? "[" + pt[1] + "," + pt[2] + "]"
                        : k == 3 ? "" + (int) pt[4] : "" + pt[k == 2 ? 3 : 5]);
            }
            s.append("],\"series_type\":\"time\",\"original_size\":").append(a.points.size()).append("}");
        }
        return s + "}";
    }

    /** The answer to the upload itself says it is being processed; later ones give the outcome. */
    static String uploadJson(Upload u, boolean first) {
        String status = first ? "Your activity is still being processed."
                : u.error != null ? "There was an error processing your activity." : "Your activity is ready.";
        return "{\"id\":" + u.id + ",\"id_str\":\"" + u.id + "\",\"external_id\":" + quote(u.file) + ",\"error\":" + quote(first ? null : u.error)
                + ",\"status\":" + quote(status) + ",\"activity_id\":" + (first || u.error != null ? "null" : "" + u.activity) + "}";
    }

    /** Saves the file and makes the activity from it. */

    Upload upload(long athlete, HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = "";
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0)
                continue;
            String headers = part.substring(0, head), value = part.substring(head + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            }
            else
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        Upload u = new Upload();
        u.id = nextId();
        u.athlete = athlete;
        u.file = fileName;
        String format = fields.getOrDefault("data_type", "");
        // Only gpx and fit are taken, while Strava also accepts tcx and gzipped files; the
        // activity is made during the upload, so only the first answer says it is processing.
        if (file == null || !(format.equals("gpx") || format.equals("fit"))) {
            u.error = "Invalid data_type or missing file";
        }
        else {
            Files.write(new File(dir, "uploads/" + u.id + "." + format).toPath(), file);
            Activity a = new Activity();
            try {
                if (format.equals("gpx"))
                    readGpx(file, a);
                else
                    readFit(file, a);
            }
            catch (Exception e) {
                a.points.clear();
            }
            for (Activity other : activities.values())
                if (other.athlete == athlete && !a.points.isEmpty() && other.start == a.start)
                    u.error = fileName + " duplicate of activity " + other.id;
            if (a.points.isEmpty())
                u.error = fileName + " could not be parsed: no track points";
            if (u.error == null) {
                a.id = u.activity = nextId();
                a.athlete = athlete;
                a.name = fields.getOrDefault("name", "");
                a.description = fields.getOrDefault("description", "");
                String t = fields.getOrDefault("activity_type", "ride");
                // Only the first letter is raised, so "virtualride" becomes "Virtualride", not
                // Strava's "VirtualRide".
                a.type = t.isEmpty() ? "Ride" : Character.toUpperCase(t.charAt(0)) + t.substring(1);
                activities.put(a.id, a);
            }
        }
        uploads.put(u.id, u);
        return u;
    }

    /** Adds a point: time in seconds since the epoch, lat, lon, altitude, heart rate. */
    static void add(Activity a, long time, double lat, double lon, double alt, double hr) {
        if (a.points.isEmpty())
            a.start = time;
        else {
            double[] last = a.points.get(a.points.size() - 1);
            // Distance comes from a flat approximation on a 6371 km sphere and ascent adds every
            // rise unsmoothed, so both can differ from Strava's.
            double dlat = Math.toRadians(lat - last[1]), dlon = Math.toRadians(lon - last[2]) * Math.cos(Math.toRadians(lat));
            a.distance += 6371000 * Math.sqrt(dlat * dlat + dlon * dlon);
            a.ascent += Math.max(0, alt - last[3]);
        }
        a.points.add(new double[] { time - a.start, lat, lon, alt, hr, a.distance });
    }

    static void readGpx(byte[] data, Activity a) throws Exception {
        NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data)).getElementsByTagName("trkpt");
        for (int i = 0; i < points.getLength(); i++) {
            Element pt = (Element) points.item(i);
            add(a, Instant.parse(text(pt, "time")).getEpochSecond(), Double.parseDouble(pt.getAttribute("lat")),
                    Double.parseDouble(pt.getAttribute("lon")), Double.parseDouble("0" + text(pt, "ele")), Double.parseDouble("0" + text(pt, "hr")));
        }
    }

    static String text(Element e, String tag) {
        NodeList list = e.getElementsByTagNameNS("*", tag);
        if (list.getLength() == 0)
            list = e.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    static void readFit(byte[] data, Activity a) {
        double semicircle = 180.0 / (1L << 31);
        new Decode().read(new ByteArrayInputStream(data), mesg -> {
            if (mesg.getNum() != MesgNum.RECORD)
                return;
            RecordMesg r = new RecordMesg(mesg);
            if (r.getPositionLat() == null || r.getTimestamp() == null)
                return;
            Float alt = r.getEnhancedAltitude() != null ? r.getEnhancedAltitude() : r.getAltitude();
            add(a, r.getTimestamp().getDate().getTime() / 1000, r.getPositionLat() * semicircle, r.getPositionLong() * semicircle,
                    alt != null ? alt : 0, r.getHeartRate() != null ? r.getHeartRate() : 0);
        });
    }
}
