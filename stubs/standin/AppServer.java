/*
 * Stand-in for the app's server, which can't be reached here: the API at {base}/api/3 that
 * ru.ralrorel.api.RalroRelHttpApi builds its Uris for and Api, ApiRequest, RalroRelAuthenticator
 * and UserAuthenticator talk to. It serves the endpoints the code calls from data it holds, seeded
 * from server.json beside it, and computes every answer from the request; what the app posts is
 * kept and shows up in later answers. StandIns mounts it on 127.0.0.1.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class AppServer implements HttpHandler {
    public static final String PATH = "/api/3";

    static final int OK = 0, WRONG_CLIENT = 7003, WRONG_HASH = 7004, WRONG_PARAMS = 7007,
            NO_OBJECT = 7009, NO_FILTER = 7101, NOT_LOGGED = 7203, GEOCODE_FAILED = 7020;

    /** What one token holds: its filters and the user signed in with it. */
    private static class Session {
        final Map<String, JsonArray> filters = new HashMap<>();
        final Map<String, String[]> fields = new HashMap<>();
        String user;
    }

    private final JsonObject mSeed;
    private final String mBase;
    private final SecureRandom mRandom = new SecureRandom();
    private final Set<String> mRands = new HashSet<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    /** Users by key ("phone:...", "google:..."), each {name, favObjs}. */
    private final Map<String, JsonObject> mUsers = new HashMap<>();
    /** Pending SMS sign-ins by phone: {code, token}. */
    private final Map<String, String[]> mSmsCodes = new HashMap<>();
    private final Map<String, JsonObject> mStations = new HashMap<>();
    /** Price logs by station id, then fuel id: {date, userName, value, user}, oldest first. */
    private final Map<String, Map<String, List<JsonObject>>> mPrices = new HashMap<>();
    /** Reviews and faults by station id, oldest first. */
    private final Map<String, List<JsonObject>> mReviews = new HashMap<>();
    private final List<JsonObject> mFaults = new ArrayList<>();
    private final long mStarted = System.currentTimeMillis();
    private int mNextId = 1;

    AppServer(String base) throws IOException {
        mBase = base;
        try (InputStreamReader r = new InputStreamReader(
                AppServer.class.getResourceAsStream("server.json"), StandardCharsets.UTF_8)) {
            mSeed = JsonParser.parseReader(r).getAsJsonObject();
        }
        seed();
    }

    /** Back to the seed: what was posted (stations, prices, reviews, faults) is forgotten. */
    public synchronized void reset() {
        mStations.clear();
        mPrices.clear();
        mReviews.clear();
        mFaults.clear();
        seed();
    }

    private void seed() {
        long hour = 3600 * 1000L;
        for (JsonElement e : mSeed.getAsJsonArray("stations")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject st = newStation(s.get("_id").getAsString(), s.get("name").getAsString(),
                    s.get("lat").getAsDouble(), s.get("lng").getAsDouble(), s.get("address").getAsString());
            st.addProperty("brand", s.get("brand").getAsInt());
            st.addProperty("_state", s.has("state") ? s.get("state").getAsInt() : 0);
            st.addProperty("emphasis", s.has("emphasis") ? s.get("emphasis").getAsInt() : 0);
            st.add("phones", s.get("phones"));
            st.addProperty("page", s.get("page").getAsString());
            ex(st).add("fuel_cards", s.get("cards"));
            ex(st).add("services", s.get("services"));
            for (Map.Entry<String, JsonElement> p : s.getAsJsonObject("prices").entrySet()) {
                ex(st).getAsJsonArray("fuels").add(Integer.parseInt(p.getKey()));
                if (p.getValue().isJsonNull()) ex(st).getAsJsonObject("fuelx").add(p.getKey(), new JsonObject());
                else addPrice(st, p.getKey(), p.getValue().getAsFloat(), null, mStarted - 5 * hour);
            }
        }
        for (JsonElement e : mSeed.getAsJsonArray("reviews")) {
            JsonObject r = e.getAsJsonObject();
            addReview(mStations.get(r.get("station").getAsString()), r.get("user").getAsString(),
                    null, r.get("rate").getAsFloat(), r.get("msg").getAsString(), mStarted - 24 * hour);
        }
    }

    String evacUid() {
        return mSeed.get("evac_uid").getAsString();
    }

    /** The code the stand-in "sent" by SMS to the phone, for a test or the start to type in. */
    public synchronized String smsCode(String phone) {
        String[] pending = mSmsCodes.get(phone);
        return pending == null ? null : pending[0];
    }

    /** The faults stored for the station, oldest first, for a test or the start to look at. */
    public synchronized List<JsonObject> faults(String stationId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject f : mFaults) if (f.get("station").getAsString().equals(stationId)) found.add(f);
        return found;
    }

    /**
     * The hash the app sends in init and checksmscode: SHA-256 of the UTF-8 text, as lower-case hex.
     */
    static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                JsonObject body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    q.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
            String path = ex.getRequestURI().getPath().substring(PATH.length());
            String[] seg = path.replaceAll("^/+", "").split("/");
            if (seg[0].equals("brand") && seg.length == 4) {
                JsonObject brand = find(mSeed.getAsJsonArray("brands"), "code", seg[2]);
                if (session(q) == null || brand == null) reply(ex, 404, "text/plain", new byte[0]);
                else reply(ex, 200, "image/png", png(brand.get("color").getAsString(), 32, 32));
                return;
            }
            if (seg[0].equals("img") && seg.length == 2) {
                JsonObject ad = find(mSeed.getAsJsonArray("ads"), "adsId", seg[1]);
                if (ad == null) reply(ex, 404, "text/plain", new byte[0]);
                else reply(ex, 200, "image/png", png(ad.get("bgcolor").getAsString(),
                        Math.min(Integer.parseInt(q.getOrDefault("w", "320")), 2048),
                        Math.min(Integer.parseInt(q.getOrDefault("h", "50")), 2048)));
                return;
            }
            if (seg[0].equals("auth") && seg.length == 3) {
                webSignIn(ex, seg[1], q.get("token"));
                return;
            }
            JsonObject out = new JsonObject();
            out.addProperty("err", OK);
            int err = route(seg, q, out);
            out.addProperty("err", err);
            reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JsonObject out = new JsonObject();
            out.addProperty("err", WRONG_PARAMS);
            reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Serves one JSON endpoint: fills out and returns the error code. */
    private int route(String[] seg, Map<String, String> q, JsonObject out) {
        String p = String.join("/", seg);
        if (p.equals("rand")) {
            if (!mSeed.get("client_id").getAsString().equals(q.get("client_id"))) return WRONG_CLIENT;
            String rand = randomHex(8);
            mRands.add(rand);
            out.addProperty("rand", rand);
            return OK;
        }
        if (p.equals("init")) {
            String rand = q.get("rand"), device = q.get("device_id");
            if (rand == null || device == null || !mRands.remove(rand)) return WRONG_CLIENT;
            if (!hash(device + rand).equals(q.get("hash"))) return WRONG_HASH;
            String token = randomHex(16);
            mSessions.put(token, new Session());
            out.addProperty("token", token);
            return OK;
        }
        if (p.equals("user/checksmscode")) return checkSmsCode(q);
        Session s = session(q);
        if (s == null) return WRONG_CLIENT;
        JsonObject user = s.user == null ? null : mUsers.get(s.user);
        JsonObject st = seg.length > 1 ? mStations.get(seg[seg.length - 1]) : null;
        switch (seg.length > 1 && st != null ? p.substring(0, p.lastIndexOf('/')) : p) {
            case "sf":
                s.filters.put(need(q, "vfkey"), JsonParser.parseString(need(q, "vf")).getAsJsonArray());
                return OK;
            case "set/flds":
                s.fields.put(need(q, "flkey"), need(q, "flist").split(","));
                return OK;
            case "gnp":
                return nearest(s, q, out);
            case "pi":
                out.add("obj", colored(st.deepCopy()));
                return OK;
            case "geo/search":
                return search(q, out);
            case "fuel/pricelog":
                JsonArray logs = new JsonArray();
                for (JsonObject log : prices(st, need(q, "fuelid"))) logs.add(strip(log, "user"));
                out.add("list", logs);
                return OK;
            case "poi/get/comments":
                List<JsonObject> all = mReviews.getOrDefault(st.get("_id").getAsString(), new ArrayList<>());
                JsonArray page = new JsonArray();
                int skip = Integer.parseInt(need(q, "skip")), limit = Integer.parseInt(need(q, "limit"));
                for (int i = all.size() - 1 - skip; i >= 0 && page.size() < limit; i--) {
                    JsonObject review = strip(all.get(i), "user_key");
                    // utime=1 asks for unix seconds
                    if ("1".equals(q.get("utime"))) review.addProperty("date", review.get("date").getAsLong() / 1000);
                    page.add(review);
                }
                out.add("list", page);
                return OK;
            case "poi/get/rating":
                if (user == null) return NOT_LOGGED;
                JsonObject rating = new JsonObject();
                rating.addProperty("val", 0);
                for (JsonObject r : mReviews.getOrDefault(st.get("_id").getAsString(), new ArrayList<>())) {
                    if (s.user.equals(str(r, "user_key"))) rating.add("val", r.get("rate"));
                }
                out.add("user_rating", rating);
                return OK;
            case "fuel/setprice":
                String fuel = need(q, "fuelid");
                if (!ex(st).getAsJsonArray("fuels").contains(JsonParser.parseString(fuel))) {
                    ex(st).getAsJsonArray("fuels").add(Integer.parseInt(fuel));
                }
                addPrice(st, fuel, Float.parseFloat(need(q, "price")), s.user, System.currentTimeMillis());
                return OK;
            case "poi/add/review":
                addReview(st, user == null ? "Гость" : user.get("name").getAsString(), s.user,
                        Float.parseFloat(need(q, "rate")), need(q, "msg"), System.currentTimeMillis());
                return OK;
            case "fuel/feedback2":
                return fault(st, q, s);
            case "create/poi":
                double lat = Double.parseDouble(need(q, "lat")), lng = Double.parseDouble(need(q, "lng"));
                JsonObject place = nearestPlace(lat, lng);
                JsonObject created = newStation("n" + mNextId++, need(q, "name"), lat, lng,
                        place == null ? "" : place.get("address").getAsString());
                created.addProperty("creator", s.user);
                out.addProperty("_id", created.get("_id").getAsString());
                return OK;
            case "user/me":
                if (user == null) return NOT_LOGGED;
                out.add("user", userInfo(s.user, user));
                return OK;
            case "user/set/name":
                if (user == null) return NOT_LOGGED;
                user.addProperty("name", need(q, "name"));
                return OK;
            case "user/regbysms":
                String phone = need(q, "phone");
                if (!phone.matches("\\+?[0-9]{10,15}")) return WRONG_PARAMS;
                mSmsCodes.put(phone, new String[] {String.format("%04d", mRandom.nextInt(10000)), q.get("token")});
                return OK;
            case "auth/android":
                signIn(s, "google:" + need(q, "email"), q.get("email").replaceAll("@.*", ""));
                need(q, "accessToken");
                return OK;
            case "get/brands":
                return list(mSeed.getAsJsonArray("brands"), q, out);
            case "get/fuelcards2":
                return list(mSeed.getAsJsonArray("cards"), q, out);
            case "get/services":
                return list(mSeed.getAsJsonArray("services"), q, out);
            case "get/average/fuelprices":
                return average(q, out);
            case "ralrorel/news":
            case "ralrorel/news2":
                int last = Integer.parseInt(need(q, "newsId"));
                for (JsonElement e : mSeed.getAsJsonArray("news")) {
                    if (e.getAsJsonObject().get("newsId").getAsInt() > last) {
                        out.add("news", e);
                        break;
                    }
                }
                return OK;
            case "ralrorel/ads":
                return ad(q, out);
            default:
                // An unknown station: 7009 to a GET, 7007 to a post (the app drops that upload).
                return seg.length > 1 && (seg[0].equals("pi") || p.startsWith("fuel/pricelog")
                        || p.startsWith("poi/get")) ? NO_OBJECT : WRONG_PARAMS;
        }
    }

    private JsonObject newStation(String id, String name, double lat, double lng, String address) {
        JsonObject st = new JsonObject();
        st.addProperty("_id", id);
        st.addProperty("cat_id", 98);
        st.addProperty("lat", lat);
        st.addProperty("lng", lng);
        st.addProperty("_mtime", System.currentTimeMillis());
        st.addProperty("name", name);
        st.addProperty("address", address);
        st.addProperty("brand", -1);
        st.addProperty("_state", 0);
        st.addProperty("_rating", 0f);
        st.addProperty("_comm_cnt", 0);
        st.addProperty("emphasis", 0);
        st.add("phones", new JsonArray());
        st.addProperty("page", "");
        JsonObject ex = new JsonObject();
        ex.add("fuels", new JsonArray());
        ex.add("fuel_cards", new JsonArray());
        ex.add("services", new JsonArray());
        ex.addProperty("fuel_currency", "1");
        ex.add("fuelx", new JsonObject());
        st.add("_ex", ex);
        mStations.put(id, st);
        return st;
    }

    private static JsonObject ex(JsonObject st) {
        return st.getAsJsonObject("_ex");
    }

    /** Logs a price and makes it the station's current one; a value of 0 or less means no fuel. */
    private void addPrice(JsonObject st, String fuel, float value, String userKey, long date) {
        JsonObject log = new JsonObject();
        log.addProperty("date", date);
        log.addProperty("userName", userKey == null ? "" : mUsers.get(userKey).get("name").getAsString());
        log.addProperty("value", value);
        log.addProperty("user", userKey);
        prices(st, fuel).add(log);
        JsonObject price = new JsonObject();
        price.addProperty("price", value);
        price.addProperty("date", date);
        ex(st).getAsJsonObject("fuelx").add(fuel, price);
        st.addProperty("_mtime", date);
    }

    private List<JsonObject> prices(JsonObject st, String fuel) {
        return mPrices.computeIfAbsent(st.get("_id").getAsString(), k -> new HashMap<>())
                .computeIfAbsent(fuel, k -> new ArrayList<>());
    }

    /**
     * Colours the prices of a station (or a copy of one) against the mean price of that fuel at
     * all stations: 1 below it, 2 above it, 0 at it.
     */
    private JsonObject colored(JsonObject st) {
        JsonObject fuelx = (JsonObject) get(st, "_ex.fuelx");
        for (Map.Entry<String, JsonElement> e : fuelx == null ? new JsonObject().entrySet() : fuelx.entrySet()) {
            JsonObject price = e.getValue().getAsJsonObject();
            if (!price.has("price") || price.get("price").getAsFloat() <= 0) continue;
            float sum = 0, n = 0;
            for (JsonObject other : mStations.values()) {
                JsonElement p = get(other, "_ex.fuelx." + e.getKey() + ".price");
                if (p != null && p.getAsFloat() > 0) {
                    sum += p.getAsFloat();
                    n++;
                }
            }
            int c = Float.compare(price.get("price").getAsFloat(), sum / n);
            price.addProperty("color", c < 0 ? 1 : c > 0 ? 2 : 0);
        }
        return st;
    }

    /** Stores a review and updates the station's rating (the mean of its rates) and count. */
    private void addReview(JsonObject st, String name, String userKey, float rate, String msg, long date) {
        JsonObject r = new JsonObject();
        r.addProperty("user", name);
        r.addProperty("user_key", userKey);
        r.addProperty("date", date);
        r.addProperty("rate", rate);
        r.addProperty("msg", msg);
        r.add("responses", new JsonArray());
        List<JsonObject> list = mReviews.computeIfAbsent(st.get("_id").getAsString(), k -> new ArrayList<>());
        list.add(r);
        float sum = 0;
        for (JsonObject o : list) sum += o.get("rate").getAsFloat();
        st.addProperty("_rating", sum / list.size());
        st.addProperty("_comm_cnt", list.size());
        st.addProperty("_mtime", Math.max(date, st.get("_mtime").getAsLong()));
    }

    /**
     * Stores a fault and applies what it reports: a brand and name (1), a place (2), no station or
     * closed (3, 4), services (5), fuel cards (6); another (7) is only stored.
     */
    private int fault(JsonObject st, Map<String, String> q, Session s) {
        int code = Integer.parseInt(need(q, "code"));
        if (code < 1 || code > 7) return WRONG_PARAMS;
        JsonObject f = new JsonObject();
        for (Map.Entry<String, String> e : q.entrySet()) f.addProperty(e.getKey(), e.getValue());
        f.remove("token");
        f.addProperty("station", st.get("_id").getAsString());
        f.addProperty("user", s.user);
        mFaults.add(f);
        switch (code) {
            case 1:
                st.addProperty("name", need(q, "name"));
                JsonObject brand = find(mSeed.getAsJsonArray("brands"), "name", need(q, "brand"));
                st.addProperty("brand", brand == null ? -1 : brand.get("code").getAsInt());
                break;
            case 2:
                st.addProperty("lat", Double.parseDouble(need(q, "lat")));
                st.addProperty("lng", Double.parseDouble(need(q, "lng")));
                break;
            case 3:
            case 4:
                st.addProperty("_state", -1);
                break;
            case 5:
            case 6:
                JsonArray ids = new JsonArray();
                for (String id : need(q, code == 5 ? "services" : "fuel_cards").split(",")) {
                    if (!id.isEmpty()) ids.add(Integer.parseInt(id.trim()));
                }
                ex(st).add(code == 5 ? "services" : "fuel_cards", ids);
                break;
        }
        st.addProperty("_mtime", System.currentTimeMillis());
        return OK;
    }

    /**
     * GET gnp: the stations that pass the token's content filter vfkey, nearest to lat/lng first,
     * from skip on, at most limit, each with the id, position and the fields of filter flkey.
     */
    private int nearest(Session s, Map<String, String> q, JsonObject out) {
        JsonArray filter = s.filters.get(q.get("vfkey"));
        String[] fields = s.fields.get(q.get("flkey"));
        if (filter == null || fields == null) return NO_FILTER;
        final double lat = Double.parseDouble(need(q, "lat")), lng = Double.parseDouble(need(q, "lng"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject st : mStations.values()) {
            if (matches(st, filter)) found.add(st);
        }
        found.sort(Comparator.comparingDouble(st -> distance(st, lat, lng)));
        int skip = Integer.parseInt(need(q, "skip")), limit = Integer.parseInt(need(q, "limit"));
        JsonArray list = new JsonArray();
        for (int i = skip; i < found.size() && list.size() < limit; i++) {
            JsonObject st = found.get(i), item = new JsonObject();
            for (String key : new String[] {"_id", "lat", "lng", "_mtime"}) item.add(key, st.get(key));
            for (String field : fields) copy(st, item, field.trim());
            list.add(colored(item));
        }
        out.add("list", list);
        return OK;
    }

    /** A filter is a list of conditions, any of which may hold; each maps a field to a value or {"$in":[..]}. */
    private static boolean matches(JsonObject st, JsonArray filter) {
        for (JsonElement c : filter) {
            boolean all = true;
            for (Map.Entry<String, JsonElement> e : c.getAsJsonObject().entrySet()) {
                JsonElement have = get(st, e.getKey());
                JsonArray want = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject().getAsJsonArray("$in") : null;
                if (want == null) {
                    want = new JsonArray();
                    want.add(e.getValue());
                }
                JsonArray values = have == null ? new JsonArray() : have.isJsonArray() ? have.getAsJsonArray() : new JsonArray();
                if (have != null && !have.isJsonArray()) values.add(have);
                boolean any = false;
                for (JsonElement v : values) {
                    for (JsonElement w : want) any |= v.getAsString().equals(w.getAsString());
                }
                all &= any;
            }
            if (all) return true;
        }
        return false;
    }

    private static JsonElement get(JsonObject o, String path) {
        JsonElement e = o;
        for (String part : path.split("\\.")) {
            if (e == null || !e.isJsonObject()) return null;
            e = e.getAsJsonObject().get(part);
        }
        return e;
    }

    /** Copies the field at a dotted path from one object into the same path of another. */
    private static void copy(JsonObject from, JsonObject to, String path) {
        JsonElement value = get(from, path);
        if (value == null) return;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!to.has(parts[i])) to.add(parts[i], new JsonObject());
            to = to.getAsJsonObject(parts[i]);
        }
        to.add(parts[parts.length - 1], value.deepCopy());
    }

    /** Metres between a station and a point (haversine). */
    private static double distance(JsonObject st, double lat, double lng) {
        return distance(st.get("lat").getAsDouble(), st.get("lng").getAsDouble(), lat, lng);
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The app's fuel group of each fuel id (regular and premium flavours), as its Fuel class has them. */
    private static final Map<String, String> GROUPS = Map.of("3", "2", "4", "2", "8", "7", "9", "7",
            "11", "10", "12", "10", "14", "13", "15", "13");

    /** GET get/average/fuelprices: the mean current price of each fuel group at the stations in the radius. */
    private int average(Map<String, String> q, JsonObject out) {
        double lat = Double.parseDouble(need(q, "lat")), lng = Double.parseDouble(need(q, "lng"));
        double radius = Double.parseDouble(need(q, "radius"));
        Map<String, float[]> sums = new HashMap<>();
        for (JsonObject st : mStations.values()) {
            if (distance(st, lat, lng) > radius) continue;
            for (Map.Entry<String, JsonElement> e : ex(st).getAsJsonObject("fuelx").entrySet()) {
                JsonElement price = e.getValue().getAsJsonObject().get("price");
                float value = price == null ? 0 : price.getAsFloat();
                if (value <= 0) continue;
                float[] sum = sums.computeIfAbsent(GROUPS.getOrDefault(e.getKey(), e.getKey()), k -> new float[2]);
                sum[0] += value;
                sum[1]++;
            }
        }
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, float[]> e : sums.entrySet()) {
            JsonObject avg = new JsonObject();
            avg.addProperty("avg", Math.round(e.getValue()[0] / e.getValue()[1] * 100) / 100f);
            obj.add(e.getKey(), avg);
        }
        out.add("obj", obj);
        return OK;
    }

    /** GET geo/search: the known places whose address holds q, nearest to lat/lng first. */
    private int search(Map<String, String> q, JsonObject out) {
        final double lat = Double.parseDouble(need(q, "lat")), lng = Double.parseDouble(need(q, "lng"));
        String text = need(q, "q").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : mSeed.getAsJsonArray("places")) {
            if (e.getAsJsonObject().get("address").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                found.add(e.getAsJsonObject());
            }
        }
        if (found.isEmpty()) return GEOCODE_FAILED;
        found.sort(Comparator.comparingDouble(p -> distance(p, lat, lng)));
        JsonArray list = new JsonArray();
        for (JsonObject p : found) list.add(p);
        out.add("list", list);
        return OK;
    }

    private JsonObject nearestPlace(double lat, double lng) {
        JsonObject best = null;
        for (JsonElement e : mSeed.getAsJsonArray("places")) {
            if (best == null || distance(e.getAsJsonObject(), lat, lng) < distance(best, lat, lng)) {
                best = e.getAsJsonObject();
            }
        }
        return best;
    }

    /** GET ralrorel/ads: the next ad of the asked type after adsId, or adsId -1 (none) for an hour. */
    private int ad(Map<String, String> q, JsonObject out) {
        int last = Integer.parseInt(need(q, "adsId"));
        String[] spec = need(q, "ads").split(",");
        JsonObject first = null, next = null;
        for (JsonElement e : mSeed.getAsJsonArray("ads")) {
            JsonObject a = e.getAsJsonObject();
            if (!a.get("type").getAsString().equals(spec[0])) continue;
            if (first == null) first = a;
            if (next == null && a.get("adsId").getAsInt() > last) next = a;
        }
        JsonObject ad = new JsonObject();
        if (first == null) {
            ad.addProperty("adsId", -1);
            ad.addProperty("lifetime", 3600);
        } else {
            ad = (next != null ? next : first).deepCopy();
            // a banner (type 0) is a strip of the screen's width, a splash fills the screen
            String size = spec.length < 3 ? "" : "?w=" + spec[1] + "&h="
                    + (spec[0].equals("0") ? Integer.parseInt(spec[1]) * 50 / 320 : Integer.parseInt(spec[2]));
            ad.addProperty("image", mBase + PATH + "/img/" + ad.get("adsId").getAsInt() + size);
            ad.addProperty("url", mBase + ad.get("url").getAsString());
            ad.remove("type");
        }
        out.add("obj", ad);
        return OK;
    }

    /** A list endpoint: the items modified after "newest" (all of them are, from the server's start). */
    private int list(JsonArray items, Map<String, String> q, JsonObject out) {
        JsonArray list = new JsonArray();
        if (Long.parseLong(need(q, "newest")) < mStarted) {
            for (JsonElement e : items) list.add(strip(e.getAsJsonObject(), "color"));
        }
        out.add("list", list);
        return OK;
    }

    /**
     * POST user/checksmscode: the code sent to the phone, with the hash of the token that asked for
     * it, the phone and the code, signs that token in as the phone's user.
     */
    private int checkSmsCode(Map<String, String> q) {
        String phone = need(q, "phone");
        String[] pending = mSmsCodes.get(phone);
        if (pending == null || !pending[0].equals(q.get("code"))) return WRONG_PARAMS;
        if (!hash(pending[1] + phone + pending[0]).equals(q.get("hash"))) return WRONG_HASH;
        Session s = mSessions.get(pending[1]);
        if (s == null) return WRONG_CLIENT;
        mSmsCodes.remove(phone);
        signIn(s, "phone:" + phone, need(q, "name"));
        return OK;
    }

    private void signIn(Session s, String key, String name) {
        JsonObject user = mUsers.computeIfAbsent(key, k -> {
            JsonObject u = new JsonObject();
            u.add("favObjs", new JsonArray());
            return u;
        });
        if (name != null && !name.isEmpty()) user.addProperty("name", name);
        s.user = key;
    }

    /** GET auth/{provider}/mobi?token=: a web sign-in that ends at auth/success, or auth/error. */
    private void webSignIn(HttpExchange ex, String provider, String token) throws IOException {
        Session s = token == null ? null : mSessions.get(token);
        if (provider.equals("success") || provider.equals("error")) {
            reply(ex, 200, "text/html; charset=utf-8", ("<html><body>" + provider + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (s != null) signIn(s, provider + ":" + token, provider);
        ex.getResponseHeaders().add("Location", mBase + PATH + "/auth/" + (s == null ? "error" : "success"));
        reply(ex, 302, "text/plain", new byte[0]);
    }

    /** The user's name, rating and counts, computed from what they posted. */
    private JsonObject userInfo(String key, JsonObject user) {
        int comments = 0, prices = 0, created = 0;
        for (List<JsonObject> list : mReviews.values()) {
            for (JsonObject r : list) if (key.equals(str(r, "user_key"))) comments++;
        }
        for (Map<String, List<JsonObject>> byFuel : mPrices.values()) {
            for (List<JsonObject> list : byFuel.values()) {
                for (JsonObject p : list) if (key.equals(str(p, "user"))) prices++;
            }
        }
        for (JsonObject st : mStations.values()) if (key.equals(str(st, "creator"))) created++;
        JsonObject info = new JsonObject();
        info.add("name", user.get("name"));
        info.addProperty("rating", comments + prices + 5 * created);
        JsonObject cnt = new JsonObject();
        cnt.addProperty("comments", comments);
        cnt.addProperty("fuel_prices", prices);
        cnt.addProperty("new_objs", created);
        info.add("cnt", cnt);
        info.add("favObjs", user.get("favObjs"));
        return info;
    }

    private Session session(Map<String, String> q) {
        return q.get("token") == null ? null : mSessions.get(q.get("token"));
    }

    private static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException("no " + key);
        return v;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject strip(JsonObject o, String key) {
        JsonObject copy = o.deepCopy();
        copy.remove(key);
        return copy;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", mRandom.nextInt(256)));
        return sb.toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** A solid PNG of the colour (hex without '#'), for brand icons and ad images. */
    static byte[] png(String color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(color, 16)).getRGB();
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
