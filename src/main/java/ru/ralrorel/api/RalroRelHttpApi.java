/*
 * Builds the backend API's endpoint URIs as Android Uri objects, each by appending path segments
 * and query parameters to a fixed base. The constructor picks the base from the test-server flag.
 * getInstance stores the newest instance in a static field that the static helpers (Auth,
 * appendTokenToUri) read, so getInstance must run before any of them. The instance builders are
 * package-private except authUri and averagePrices. None of them attaches a token; callers add it
 * with appendTokenToUri or appendTokenToJson.
 */
package ru.ralrorel.api;

import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.model.AuthProvider;

public class RalroRelHttpApi {
    /**
     * Sent as cat_id by getBrands.
     */
    public static final String CATEGORY_ID_STATIONS = "98";

    private static final String TAG = RalroRelHttpApi.class.getSimpleName();
    private static RalroRelHttpApi sInstance;

    /** A token is passed as get parameter. */
    private static final String PARAM_TOKEN = "token";
    /** Maximum object count in server's response. */
    private static final int PARAM_REVIEWS_LIMIT = 20;
    public static final int PARAM_STATIONS_LIMIT = 20;

    private static final String AUTH = "auth";

    private String api;
    private String apiUnsecured;
    private Uri mApiUri;
    /**
     * Parsed from apiUnsecured, whereas mApiUri is parsed from api; it has package visibility.
     */
    Uri mMarkersUri;

    public static RalroRelHttpApi getInstance(boolean useTestServer,
            boolean isShowLogs) {
        // Each call builds a new instance and replaces the static one, so helpers that read
        // sInstance see the settings of the latest call.
        sInstance = new RalroRelHttpApi(useTestServer, isShowLogs);
        return sInstance;
    }

    private boolean mIsShowLogs;

    /**
     * Static accessors for the auth callback addresses, read from the latest instance made by
     * getInstance. Each one joins the unsecured base and a fixed suffix by plain string
     * concatenation, without Uri encoding.
     */
    public static class Auth {

        public static String getApiUnsecured() {
            return RalroRelHttpApi.sInstance.apiUnsecured;
        }

        public static String getAuthSuccess() {
            return RalroRelHttpApi.sInstance.apiUnsecured + "/auth/success";
        }

        public static String getAuthError() {
            return RalroRelHttpApi.sInstance.apiUnsecured + "/auth/error";
        }

    }

    /** A token is passed as get parameter. */
    public static Uri appendTokenToUri(Uri uri, String token) {
        // Delegates with useVolley false, so logging, when enabled, goes out at debug level.
        return appendTokenToUri(uri, token, false);
    }

    /** A token is passed as get parameter. */
    public static Uri appendTokenToUri(Uri uri, String token, boolean useVolley) {
        // appendQueryParameter encodes the token, so a value like "a b" becomes token=a%20b; any
        // existing query is kept, and token is added after it.
        Uri tokenUri = uri.buildUpon().appendQueryParameter(PARAM_TOKEN, token).build();
        // Reads the latest instance's log flag; useVolley only chooses verbose over debug level.
        if (sInstance.mIsShowLogs) {
            // The token itself is kept out of the log
            String msg = String.format("appendTokenToUri useVolley=%b uri=%s ",
                    useVolley, uri);
            if (useVolley) {
                Log.v(TAG, msg);
            } else {
                Log.d(TAG, msg);
            }
        }

        return tokenUri;
    }

    /**
     * Writes the token into the given object under "token" and returns that same object; an
     * existing token key is replaced.
     */
    public static JSONObject appendTokenToJson(JSONObject json, String token)
            throws JSONException {
        json.put(PARAM_TOKEN, token);
        return json;
    }

    private RalroRelHttpApi(boolean useTestServer, boolean isShowLogs) {
        // In both branches api and apiUnsecured end up equal; the test branch appends /api/3 to
        // the configured or default host.
        if (useTestServer) {
            // The setting "ralrorel.server" (a stand-in's base address) replaces the test host.
            api = System.getProperty("ralrorel.server", "http://api-test.backend.example") + "/api/3";
            apiUnsecured = api;
        } else {
            api = "https://api.backend.example/api/3";
            apiUnsecured = "https://api.backend.example/api/3";
        }
        mApiUri = Uri.parse(api);
        mMarkersUri = Uri.parse(apiUnsecured);
        mIsShowLogs = isShowLogs;
    }

    /**
     * Each builder starts a fresh Builder from the parsed base, so the stored Uri is never
     * changed. For example, clientId "x" gives base/rand?client_id=x.
     */
    Uri apiTokenRand(String clientId) {
        return mApiUri.buildUpon().appendPath("rand")
                .appendQueryParameter("client_id", clientId).build();
    }

    Uri apiTokenInit(String rand, String deviceId, String hash) {
        return mApiUri.buildUpon().appendPath("init")
                .appendQueryParameter("rand", rand)
                .appendQueryParameter("device_id", deviceId)
                .appendQueryParameter("hash", hash).build();
    }

    /**
     * This shares the vfkey name with objectsUri, as setListFieldsUri shares flkey with it.
     */
    Uri setFilterUri(String keyJson, String keyHash) {
        return mApiUri.buildUpon().appendPath("sf")
                .appendQueryParameter("vf", keyJson)
                .appendQueryParameter("vfkey", keyHash).build();
    }

    Uri setListFieldsUri(String keyJson, String keyHash) {
        return mApiUri.buildUpon().appendPath("set").appendPath("flds")
                .appendQueryParameter("flist", keyJson)
                .appendQueryParameter("flkey", keyHash).build();
    }

    /**
     * limit is always PARAM_STATIONS_LIMIT (20) and only skip varies. For example, lat 55.75, lng
     * 37.62 and skip 40 give gnp?lat=55.75&lng=37.62&limit=20&skip=40&vfkey=…&flkey=…, with the
     * doubles written by String.valueOf.
     */
    Uri objectsUri(double lat, double lng, int skip, String vfkey, String flkey) {
        return mApiUri.buildUpon().appendPath("gnp")
                .appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lng", String.valueOf(lng))
                .appendQueryParameter("limit", String.valueOf(PARAM_STATIONS_LIMIT))
                .appendQueryParameter("skip", String.valueOf(skip))
                .appendQueryParameter("vfkey", vfkey)
                .appendQueryParameter("flkey", flkey).build();
    }

    /**
     * poiId becomes one encoded path segment, so a slash inside it is escaped and does not add a
     * level.
     */
    Uri objectUri(String poiId) {
        return mApiUri.buildUpon().appendPath("pi").appendPath(poiId)
                .build();
    }

    /**
     * reva is always 1; the float coordinates are printed by String.valueOf(float), so 55.75f
     * gives "55.75".
     */
    Uri addressSearchUri(float lat, float lng, String query) {
        return mApiUri.buildUpon().appendPath("geo").appendPath("search")
                .appendQueryParameter("q", query)
                .appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lng", String.valueOf(lng))
                .appendQueryParameter("reva", "1").build();
    }

    Uri priceLogUri(String poiId, int fuelTypeId) {
        return mApiUri.buildUpon().appendPath("fuel").appendPath("pricelog")
                .appendPath(poiId)
                .appendQueryParameter("fuelid", String.valueOf(fuelTypeId))
                .build();
    }

    /**
     * Pages hold PARAM_REVIEWS_LIMIT (20) items and utime is always 1. For example, poiId "7" with
     * skip 20 gives poi/get/comments/7?limit=20&skip=20&utime=1.
     */
    Uri getReviews(String poiId, int skip) {
        return mApiUri.buildUpon().appendPath("poi").appendPath("get")
                .appendPath("comments").appendPath(poiId)
                .appendQueryParameter("limit", String.valueOf(PARAM_REVIEWS_LIMIT))
                .appendQueryParameter("skip", String.valueOf(skip))
                .appendQueryParameter("utime", "1").build();
    }

    Uri getUserRating(String poiId) {
        return mApiUri.buildUpon().appendPath("poi").appendPath("get")
                .appendPath("rating").appendPath(poiId)
                .appendQueryParameter("utime", "1").build();
    }

    Uri getUserInfo() {
        return mApiUri.buildUpon().appendPath("user").appendPath("me")
                .build();
    }

    Uri postUserName() {
        return mApiUri.buildUpon().appendPath("user").appendPath("set")
                .appendPath("name").build();
    }

    Uri postFeedback(String poiId) {
        return mApiUri.buildUpon().appendPath("fuel").appendPath("feedback2")
                .appendPath(poiId).build();
    }

    Uri postPrice(String poiId) {
        return mApiUri.buildUpon().appendPath("fuel").appendPath("setprice")
                .appendPath(poiId).build();
    }

    Uri postStation() {
        return mApiUri.buildUpon().appendPath("create").appendPath("poi")
                .build();
    }

    Uri postReview(String poiId) {
        return mApiUri.buildUpon().appendPath("poi").appendPath("add")
                .appendPath("review").appendPath(poiId).build();
    }

    /**
     * Parses api again instead of using mApiUri; both come from the same string, so the base is
     * the same.
     */
    Uri postAndroidToken() {
        return Uri.parse(api).buildUpon().appendPath(AUTH)
                .appendPath("android").build();
    }

    Uri postRegBySms() {
        return Uri.parse(api).buildUpon().appendPath("user")
                .appendPath("regbysms").build();
    }

    Uri postSmsCode() {
        return Uri.parse(api).buildUpon().appendPath("user")
                .appendPath("checksmscode").build();
    }

    /**
     * Maps each listed provider to a short path code under auth on the unsecured base; GITHUB, for
     * example, gives auth/gh/mobi. A constant that is not listed leaves authProvider as the empty
     * string.
     */
    public Uri authUri(AuthProvider provider) {
        String authProvider = "";
        switch (provider) {
        case VK:
            authProvider = "vk";
            break;
        case FACEBOOK:
            authProvider = "fb";
            break;
        case GITHUB:
            authProvider = "gh";
            break;
        case GOOGLE:
            authProvider = "gl";
            break;
        case TWITTER:
            authProvider = "tw";
            break;
        }
        return Uri.parse(apiUnsecured).buildUpon().appendPath(AUTH)
                .appendPath(authProvider).appendPath("mobi").build();
    }

    /**
     * objectId is a single path segment; the add and remove builders differ only in the second
     * segment.
     */
    Uri postStationFavAdd(String objectId) {
        return Uri.parse(api).buildUpon().appendPath("user")
                .appendPath("add").appendPath("favorite").appendPath(objectId)
                .build();
    }

    Uri postStationFavRemove(String objectId) {
        return Uri.parse(api).buildUpon().appendPath("user")
                .appendPath("remove").appendPath("favorite").appendPath(objectId)
                .build();
    }

    Uri getStationsFav() {
        return mApiUri.buildUpon().appendPath("user").appendPath("list")
                .appendPath("favorite").build();
    }

    /**
     * dateInMillis is sent as newest in decimal, so 0 gives newest=0; cat_id is always
     * CATEGORY_ID_STATIONS.
     */
    Uri getBrands(long dateInMillis) {
        return mApiUri.buildUpon().appendPath("get").appendPath("brands")
                .appendQueryParameter("cat_id", CATEGORY_ID_STATIONS)
                .appendQueryParameter("newest", String.valueOf(dateInMillis))
                .build();
    }

    Uri cardsUri(long dateInMillis) {
        return mApiUri.buildUpon().appendPath("get").appendPath("fuelcards2")
                .appendQueryParameter("newest", String.valueOf(dateInMillis))
                .build();
    }

    Uri getServices(long dateInMillis) {
        return mApiUri.buildUpon().appendPath("get").appendPath("services")
                .appendQueryParameter("newest", String.valueOf(dateInMillis))
                .build();
    }

    /**
     * radius and fuelTypeId are written as decimal integers, with fuelTypeId sent under defFuelId.
     */
    public Uri averagePrices(float lat, float lng, int fuelTypeId, int radius) {
        return mApiUri.buildUpon().appendPath("get").appendPath("average")
                .appendPath("fuelprices")
                .appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lng", String.valueOf(lng))
                .appendQueryParameter("defFuelId", String.valueOf(fuelTypeId))
                .appendQueryParameter("radius", String.valueOf(radius))
                .build();
    }

    Uri getNews(float lat, float lng, int id) {
        return mApiUri.buildUpon().appendPath("ralrorel").appendPath("news")
                .appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lng", String.valueOf(lng))
                .appendQueryParameter("newsId", String.valueOf(id)).build();
    }

    /**
     * Same query as getNews, but under the news2 segment.
     */
    Uri getNewsTest(float lat, float lng, int id) {
        return mApiUri.buildUpon().appendPath("ralrorel").appendPath("news2")
                .appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lng", String.valueOf(lng))
                .appendQueryParameter("newsId", String.valueOf(id)).build();
    }

    /**
     * ads is appended as given, encoded, after adsId.
     */
    Uri getAds(float lat, float lng, int id, String ads) {
        return mApiUri.buildUpon().appendPath("ralrorel").appendPath("ads")
                .appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lng", String.valueOf(lng))
                .appendQueryParameter("adsId", String.valueOf(id))
                .appendQueryParameter("ads", ads).build();
    }

    /**
     * leg and comp are fixed at 0 and 1; geom true sends geom=1 and false sends geom=0. loc is
     * encoded as a query value.
     */
    Uri routeUri(String loc, boolean geom) {
        return mApiUri.buildUpon().appendPath("route")
                .appendQueryParameter("loc", loc)
                .appendQueryParameter("leg", "0")
                .appendQueryParameter("geom", geom ? "1" : "0")
                .appendQueryParameter("comp", "1").build();
    }
}
