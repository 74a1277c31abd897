package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (api.example, cdn.example, upgrade.example, downloads.example, the
 * other *.example hosts and the two cloudfront hosts the code names): a JDK HttpServer on port 80 and
 * an HttpsServer on port 443 of the address that the hosts file (-Djdk.net.hosts.file) gives for
 * api.example. It issues tokens and keeps in memory what the app sends (sleep reports with their
 * noise clips, events, lullaby favourites, shared sounds), answering from that; the lullaby
 * catalogue, the upgrade config and the sound and cover files come from its data folder
 * (-Dstub.data, default stubs/server-data). Purchase verification always answers unpaid.
 */
public class StubServer implements HttpHandler {

    /** What the server keeps for one user (the aid that asked for a token). */
    public static class User {
        final String aid;
        /** Sleep reports by their _id, as sent, each with the "noise" clips synced for it. */
        public final Map<Long, JsonObject> sections = new ConcurrentHashMap<>();
        final Map<String, byte[]> noiseFiles = new ConcurrentHashMap<>();
        /** Bodies sent to event/report, event/clock, basis/sleep_report_ex and trade/verify, by path. */
        public final Map<String, List<JsonObject>> events = new ConcurrentHashMap<>();
        public final Set<Long> favourites = ConcurrentHashMap.newKeySet();
        int favRevision;

        User(String aid) {
            this.aid = aid;
        }
    }

    private static final String INSTANCE_KEY = "stubserver.instance";
    private static final char[] PASSWORD = "stubserver".toCharArray();
    private static final int FAVORITE_CATEGORY = 3;
    private static final String[] NOTE_NAMES = {"useBathroom", "drinkWater", "love", "dream", "babyCare"};
    private static final String[] SECTION_KEYS = {"section_start_date", "section_end_date", "section_factors",
            "section_custom_factors", "section_ratings", "section_db_ver", "section_score", "app_vcode", "note",
            "note_other", "dur_goal", "dur_fall_sleep", "noise"};

    /** Issued tokens and the aid each was issued to. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Shared sound files by their SHA-1 (the fid). */
    private final Map<String, byte[]> sounds = new ConcurrentHashMap<>();
    /** The config basis/upgrade answers with, read from upgrade.json. */
    public final JsonObject upgrade;
    private final File data;
    private final byte[] cookieKey = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;

    private StubServer(File data) throws IOException {
        this.data = data;
        this.upgrade = readJson("upgrade.json");
        random.nextBytes(cookieKey);
    }

    /**
     * Starts the server once per JVM and returns the running one. A server that an earlier
     * Robolectric sandbox (another class loader) started is stopped first, since it holds the ports.
     */
    public static StubServer start() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object running = properties.get(INSTANCE_KEY);
            if (running instanceof StubServer) return (StubServer) running;
            try {
                if (running != null) running.getClass().getMethod("stop").invoke(running);
                StubServer server = new StubServer(new File(System.getProperty("stub.data", "stubs/server-data")));
                server.bind();
                properties.put(INSTANCE_KEY, server);
                return server;
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
    }

    public static void main(String[] args) {
        StubServer server = start();
        System.out.println("Stub server: http on " + server.http.getAddress() + ", https on " + server.https.getAddress());
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        System.getProperties().remove(INSTANCE_KEY, this);
    }

    private void bind() throws Exception {
        InetAddress address;
        try {
            address = InetAddress.getByName("api.example");
        } catch (UnknownHostException e) {
            address = InetAddress.getLoopbackAddress();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(data, "stub-server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, PASSWORD);
        // The first provider: Conscrypt under Robolectric (the JDK's own TLS fails to start beside it), else SunJSSE.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // Raw, since a path such as //basis/calendar_data would otherwise parse as a host.
            String path = URI.create(ex.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/")).getPath();
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path);
                return;
            }
            JsonElement out;
            synchronized (this) {
                out = answer(ex, path, body);
            }
            if (out == null) {
                send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
            } else if (out.isJsonPrimitive()) {
                send(ex, 200, "text/plain", out.getAsString().getBytes(StandardCharsets.UTF_8));
            } else {
                int code = out.getAsJsonObject().has("code") ? out.getAsJsonObject().get("code").getAsInt() : 200;
                send(ex, code == 401 ? 401 : 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The answer to a POST: a JSON object, a plain string (the token), or null for an unknown path. */
    private JsonElement answer(HttpExchange ex, String path, byte[] body) throws Exception {
        String token = ex.getRequestHeaders().getFirst("token");
        User user = token == null || !tokens.containsKey(token) ? null : users.get(tokens.get(token));
        boolean multipart = path.equals("/basis/sync_report") || path.equals("/sound/upload");
        JsonObject in = multipart ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (path.equals("/basis/init")) {
            String newToken = new BigInteger(130, random).toString(32);
            String aid = in.has("aid") ? in.get("aid").getAsString() : newToken;
            tokens.put(newToken, aid);
            users.computeIfAbsent(aid, User::new);
            return new JsonPrimitive(newToken);
        }
        if (path.equals("/trade/verify")) {
            if (user != null) record(user, path, in);
            JsonObject out = code(200);
            out.addProperty("status", 0);
            out.add("type", JsonNull.INSTANCE);
            out.add("sku", JsonNull.INSTANCE);
            return out;
        }
        if (user == null) return code(401);
        switch (path) {
            case "/basis/upgrade":
                return upgrade;
            case "/event/report":
            case "/event/clock":
            case "/basis/sleep_report_ex":
                record(user, path, in);
                return code(200);
            case "/basis/sleep_report": {
                JsonObject section = store(user, in);
                JsonObject out = code(200);
                out.add("tread", trend(user, date(section, section.get("section_end_date").getAsLong(), "yyyy-M")));
                return out;
            }
            case "/basis/sync_report":
                return syncReport(ex, user, body);
            case "/basis/delete_sections":
                return deleteSections(user, in.getAsJsonArray("sections"));
            case "/basis/delete_noises": {
                String name = in.get("filename").getAsString();
                boolean found = user.noiseFiles.remove(name) != null;
                for (JsonObject section : user.sections.values()) {
                    JsonArray noise = section.getAsJsonArray("noise");
                    for (int i = noise.size() - 1; i >= 0; i--) {
                        if (name.equals(noise.get(i).getAsJsonObject().get("file_name").getAsString())) {
                            noise.remove(i);
                            found = true;
                        }
                    }
                }
                return code(found ? 200 : 404);
            }
            case "/basis/digest": {
                JsonArray list = new JsonArray();
                for (JsonObject section : byStart(user)) {
                    JsonObject digest = new JsonObject();
                    digest.add("section_id", section.get("_id"));
                    digest.add("section_start_date", section.get("section_start_date"));
                    digest.add("section_end_date", section.get("section_end_date"));
                    list.add(digest);
                }
                return withData(list);
            }
            case "/basis/fetch_sections": {
                JsonArray list = new JsonArray();
                for (JsonElement wanted : in.getAsJsonArray("sections")) {
                    JsonObject section = find(user, wanted.getAsJsonObject());
                    if (section != null) list.add(sectionItem(section));
                }
                return withData(list);
            }
            case "/basis/calendar_data": {
                JsonArray list = new JsonArray();
                for (JsonObject section : byStart(user)) {
                    if (day(section).equals(in.get("date").getAsString())) list.add(sectionItem(section));
                }
                return withData(list);
            }
            case "/basis/calendar_digest": {
                JsonArray list = new JsonArray();
                for (JsonObject section : byStart(user)) {
                    JsonObject day = new JsonObject();
                    day.addProperty("date", day(section));
                    if (!list.contains(day)) list.add(day);
                }
                return withData(list);
            }
            case "/basis/year_tread":
                return withData(yearTrend(user));
            case "/sound/sullabies":
                return withData(soundCookie(user));
            case "/sound/query": {
                JsonArray list = new JsonArray();
                for (JsonElement fid : in.getAsJsonArray("sounds")) {
                    if (sounds.containsKey(fid.getAsString())) {
                        JsonObject found = new JsonObject();
                        found.add("fid", fid);
                        list.add(found);
                    }
                }
                return withData(list);
            }
            case "/sound/upload": {
                Map<String, List<Part>> parts = multipart(ex, body);
                byte[] file = parts.get("file_content").get(0).bytes;
                String fid = toHex(MessageDigest.getInstance("SHA-1").digest(file));
                sounds.put(fid, file);
                JsonObject out = code(200);
                out.addProperty("fid", fid);
                return out;
            }
            case "/sound/lullaby":
                return lullabies(user, in.has("ver") ? in.get("ver").getAsLong() : -1);
            case "/sound/lullaby_fav": {
                long id = in.get("id").getAsLong();
                boolean changed = in.get("fav").getAsBoolean() ? user.favourites.add(id) : user.favourites.remove(id);
                if (changed) user.favRevision++;
                return code(200);
            }
            default:
                return null;
        }
    }

    /** Keeps a sleep report under its _id, with the noise clips an earlier report of it had. */
    private JsonObject store(User user, JsonObject report) {
        JsonObject old = user.sections.get(report.get("_id").getAsLong());
        report.add("noise", old != null ? old.get("noise") : new JsonArray());
        user.sections.put(report.get("_id").getAsLong(), report);
        return report;
    }

    /** The stored section with the given section_id, or else with the same start and end dates. */
    private static JsonObject find(User user, JsonObject wanted) {
        if (wanted.has("section_id") && user.sections.containsKey(wanted.get("section_id").getAsLong())) {
            return user.sections.get(wanted.get("section_id").getAsLong());
        }
        for (JsonObject section : user.sections.values()) {
            if (section.get("section_start_date").equals(wanted.get("section_start_date"))
                    && section.get("section_end_date").equals(wanted.get("section_end_date"))) {
                return section;
            }
        }
        return null;
    }

    /**
     * Multipart fields "report" (a whole report, or the dates of one sent before), "noise" (the
     * clips' details) and "file_content" (the clips). Each clip goes to the report whose night holds
     * its create_date.
     */
    private JsonObject syncReport(HttpExchange ex, User user, byte[] body) {
        Map<String, List<Part>> parts = multipart(ex, body);
        for (Part file : parts.getOrDefault("file_content", new ArrayList<>())) user.noiseFiles.put(file.fileName, file.bytes);
        JsonArray clips = new JsonArray();
        for (Part noise : parts.getOrDefault("noise", new ArrayList<>())) {
            clips.addAll(JsonParser.parseString(noise.text()).getAsJsonObject().getAsJsonArray("noise"));
        }
        int code = 200;
        for (Part part : parts.getOrDefault("report", new ArrayList<>())) {
            JsonObject report = JsonParser.parseString(part.text()).getAsJsonObject();
            JsonObject section = report.has("_id") ? store(user, report) : find(user, report);
            if (section == null) {
                code = 404;
                continue;
            }
            JsonArray noise = section.getAsJsonArray("noise");
            for (JsonElement element : clips) {
                JsonObject clip = element.getAsJsonObject().deepCopy();
                String name = clip.get("file_name").getAsString();
                long created = clip.get("create_date").getAsLong();
                boolean known = false;
                for (JsonElement kept : noise) known |= name.equals(kept.getAsJsonObject().get("file_name").getAsString());
                if (!known && created >= section.get("section_start_date").getAsLong()
                        && created <= section.get("section_end_date").getAsLong()) {
                    clip.addProperty("file_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/noise/" + user.aid + "/" + name);
                    noise.add(clip);
                }
            }
        }
        return code(code);
    }

    /** Deletes the sections and their clips; "tread" is the month of the last one as it is now. */
    private JsonObject deleteSections(User user, JsonArray list) {
        String month = null;
        for (JsonElement element : list) {
            JsonObject wanted = element.getAsJsonObject();
            JsonObject section = find(user, wanted);
            if (section != null) {
                user.sections.remove(section.get("_id").getAsLong());
                for (JsonElement clip : section.getAsJsonArray("noise")) {
                    user.noiseFiles.remove(clip.getAsJsonObject().get("file_name").getAsString());
                }
            }
            month = date(section, wanted.get("section_end_date").getAsLong(), "yyyy-M");
        }
        JsonObject out = code(200);
        if (month != null) out.add("tread", trend(user, month));
        return out;
    }

    /** Month figures as the history's year chart reads them; a month without nights has an empty section_end. */
    private JsonObject trend(User user, String month) {
        long nights = 0, duration = 0, goal = 0, bedtime = 0, wake = 0;
        double score = 0;
        long[] notes = new long[NOTE_NAMES.length];
        for (JsonObject section : user.sections.values()) {
            long start = section.get("section_start_date").getAsLong();
            long end = section.get("section_end_date").getAsLong();
            if (!month.equals(date(section, end, "yyyy-M"))) continue;
            nights++;
            duration += end - start;
            goal += section.has("dur_goal") ? section.get("dur_goal").getAsLong() : 0;
            score += section.has("section_score") ? section.get("section_score").getAsDouble() : 0;
            int minute = minuteOfDay(section, start);
            // Bedtimes after midnight count as late evening, so 23:30 and 00:30 average to 00:00.
            bedtime += minute < 12 * 60 ? minute + 24 * 60 : minute;
            wake += minuteOfDay(section, end);
            if (section.has("note")) {
                for (JsonElement note : section.getAsJsonArray("note")) {
                    int id = note.getAsJsonObject().get("id").getAsInt();
                    if (id >= 1 && id <= NOTE_NAMES.length) notes[id - 1] += note.getAsJsonObject().get("cnt").getAsLong();
                }
            }
        }
        JsonObject trend = new JsonObject();
        trend.addProperty("date", month);
        trend.addProperty("duration", nights == 0 ? 0 : duration / nights);
        trend.addProperty("section_start", nights == 0 ? "" : hourMinute(bedtime / nights % (24 * 60)));
        trend.addProperty("section_end", nights == 0 ? "" : hourMinute(wake / nights));
        trend.addProperty("dur_goal", nights == 0 ? 0 : goal / nights);
        for (int i = 0; i < NOTE_NAMES.length; i++) trend.addProperty(NOTE_NAMES[i], notes[i]);
        trend.addProperty("section_score", nights == 0 ? 0 : score / nights);
        return trend;
    }

    /** The 12 months that end with the last one that holds a night, months without nights included. */
    private JsonArray yearTrend(User user) {
        TreeSet<Integer> months = new TreeSet<>();
        for (JsonObject section : user.sections.values()) {
            String[] month = date(section, section.get("section_end_date").getAsLong(), "yyyy-M").split("-");
            months.add(Integer.parseInt(month[0]) * 12 + Integer.parseInt(month[1]) - 1);
        }
        JsonArray list = new JsonArray();
        if (months.isEmpty()) return list;
        for (int month = months.last() - 11; month <= months.last(); month++) {
            list.add(trend(user, (month / 12) + "-" + (month % 12 + 1)));
        }
        return list;
    }

    /** A signed cookie for the sound files: Base64 of the three CloudFront cookie values. */
    private String soundCookie(User user) throws Exception {
        // The policy here holds only the aid and an expiry in seconds, whereas a CloudFront policy
        // is a Statement list whose entries give a Resource and a Condition such as DateLessThan
        // with AWS:EpochTime.
        JsonObject policy = new JsonObject();
        policy.addProperty("aid", user.aid);
        policy.addProperty("expires", System.currentTimeMillis() / 1000 + 3600);
        // URL-safe Base64 without padding turns + and / into - and _ and drops =, while
        // CloudFront's own encoding replaces + with -, = with _ and / with ~.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String policyText = base64.encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        // The signature is an HMAC-SHA256 under cookieKey, which is random per server start, where
        // CloudFront expects an RSA signature that it checks with the public key named by
        // CloudFront-Key-Pair-Id; the id sent here is a fixed string.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(cookieKey, "HmacSHA256"));
        JsonObject cookie = new JsonObject();
        cookie.addProperty("CloudFront-Key-Pair-Id", "stubserver");
        cookie.addProperty("CloudFront-Policy", policyText);
        cookie.addProperty("CloudFront-Signature", base64.encodeToString(mac.doFinal(policyText.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cookie.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The catalogue with the user's favourites in the favourite category. Its version moves with
     * each favourite change; a client that already holds this version gets empty data.
     */
    private JsonObject lullabies(User user, long clientVersion) throws IOException {
        JsonObject catalogue = readJson("lullabies.json");
        long version = catalogue.get("ver").getAsLong() * 1000 + user.favRevision;
        Set<Long> albums = new HashSet<>();
        for (JsonElement category : catalogue.getAsJsonArray("lullabies")) {
            JsonArray albumSet = category.getAsJsonObject().getAsJsonArray("albumSet");
            if (albumSet != null) for (JsonElement album : albumSet) albums.add(album.getAsJsonObject().get("album_id").getAsLong());
        }
        for (JsonElement element : catalogue.getAsJsonArray("lullabies")) {
            JsonObject category = element.getAsJsonObject();
            if (category.get("cate_id").getAsInt() != FAVORITE_CATEGORY) continue;
            JsonArray musicIds = new JsonArray(), albumIds = new JsonArray();
            for (long id : new TreeSet<>(user.favourites)) (albums.contains(id) ? albumIds : musicIds).add(id);
            category.add("musicSetId", musicIds);
            category.add("albumSetId", albumIds);
        }
        JsonObject out = new JsonObject();
        out.addProperty("ver", version);
        out.addProperty("data", clientVersion == version ? "" : catalogue.toString());
        return out;
    }

    /** A sleep report in the shape fetch_sections and calendar_data answer with. */
    private static JsonObject sectionItem(JsonObject section) {
        JsonObject item = new JsonObject();
        item.add("section_id", section.get("_id"));
        for (String key : SECTION_KEYS) if (section.has(key)) item.add(key, section.get(key));
        if (!item.has("section_factors")) item.addProperty("section_factors", "");
        item.add("content_file", section.get("content"));
        return item;
    }

    private static List<JsonObject> byStart(User user) {
        List<JsonObject> sections = new ArrayList<>(user.sections.values());
        sections.sort(Comparator.comparingLong(section -> section.get("section_start_date").getAsLong()));
        return sections;
    }

    private static void record(User user, String path, JsonObject body) {
        user.events.computeIfAbsent(path.substring(1), key -> new ArrayList<>()).add(body);
    }

    /** A night belongs to the day it ends on, in the time zone its report gives. */
    private static String day(JsonObject section) {
        return date(section, section.get("section_end_date").getAsLong(), "yyyy-MM-dd");
    }

    private static String date(JsonObject section, long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (section != null && section.has("timezone")) format.setTimeZone(TimeZone.getTimeZone(section.get("timezone").getAsString()));
        return format.format(new Date(millis));
    }

    private static int minuteOfDay(JsonObject section, long millis) {
        String[] time = date(section, millis, "H:m").split(":");
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    private static String hourMinute(long minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static JsonObject code(int code) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        return out;
    }

    private static JsonObject withData(Object data) {
        JsonObject out = code(200);
        if (data instanceof JsonElement) out.add("data", (JsonElement) data);
        else out.addProperty("data", (String) data);
        return out;
    }

    /** GET: a noise clip a user synced (/noise/<aid>/<file>), or a file of the data folder's files/. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] bytes = null;
        if (path.startsWith("/noise/")) {
            String[] parts = path.split("/", 4);
            User user = parts.length == 4 ? users.get(parts[2]) : null;
            if (user != null) bytes = user.noiseFiles.get(parts[3]);
        } else {
            File file = new File(new File(data, "files"), path);
            if (!path.contains("..") && file.isFile()) bytes = Files.readAllBytes(file.toPath());
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", bytes);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private JsonObject readJson(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(data, name).toPath());
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** One field of a multipart/form-data body. */
    private static class Part {
        String fileName;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, List<Part>> multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, List<Part>> parts = new HashMap<>();
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.fileName = attribute(headers, "filename");
            part.bytes = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            parts.computeIfAbsent(attribute(headers, "name"), key -> new ArrayList<>()).add(part);
            at = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
