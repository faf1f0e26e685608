/*
 * Builds a Contract from one station JSON object. The required keys come first, then optional
 * fields with defaults, then phones, and last the _ex block of fuels, cards, services and per-fuel
 * prices. The fuel set is filled before fuelx is walked, so a price that says a fuel is missing
 * can take that fuel out again. A Contract is filled only here, through its private fields, and
 * exposes them through getters. A JSONException from a required key or from a wrongly typed array
 * item aborts the whole station.
 */
package ru.ralrorel.parsers;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.ralrorel.model.Price;
import ru.ralrorel.model.Station;

/**
 * Reads one station of GET gnp ("list" items) or GET pi/{id} ("obj"). Keys, besides those the app
 * asks for in FilterBuilder.buildFields:
 * <pre>
 * {"_id":"s1", "lat":55.75, "lng":37.61, "_mtime":&lt;millis&gt;,
 *  "name":"..", "address":"..", "brand":12, "_state":0, "_rating":4.5, "_comm_cnt":3, "emphasis":0,
 *  "_ex":{"fuels":[2,3], "fuel_cards":[1,4], "services":[1,2], "fuel_currency":"1",
 *         "fuelx":{"2":{"price":52.3, "date":&lt;millis&gt;, "color":0}, ...}},
 *  "phones":["+7 495 000-00-00"], "page":"http://..."}
 * </pre>
 * "_id", "lat" and "lng" are required. A fuelx entry with a price above 0 is a price (color as in
 * Price.COLOR_*), one with 0 or less says the fuel is missing (it leaves getFuels()), one
 * without a price that the fuel is sold with its price unknown. phones and page come with pi/{id}
 * only.
 */
public class StationParser {

    public StationParser() {
    }

    public Contract parse(JSONObject json) throws JSONException {
        Contract c = new Contract();
        // These three use get*, which throws JSONException when the key is missing; everything
        // below uses opt* with a default.
        c.mId = json.getString("_id");
        c.mLat = json.getDouble("lat");
        c.mLng = json.getDouble("lng");
        c.mModified = json.optLong("_mtime", 0);
        c.mName = json.optString("name", "");
        c.mAddress = json.optString("address", "");
        // Absent keys fall back to the Station constants, e.g. a station without "brand" gets
        // Station.NO_BRAND.
        c.mBrandId = json.optInt("brand", Station.NO_BRAND);
        c.mState = json.optInt("_state", Station.STATE_OPENED);
        c.mRatingTotal = (float) json.optDouble("_rating", 0);
        c.mReviewsCount = json.optInt("_comm_cnt", 0);
        c.mEmphasis = json.optInt("emphasis", Station.NO_EMPHASIS);
        c.mPage = json.optString("page", "");

        JSONArray phones = json.optJSONArray("phones");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            c.mPhones.add(phones.getString(i));
        }

        JSONObject ex = json.optJSONObject("_ex");
        if (ex != null) {
            // Stays null when _ex or fuel_currency is absent, so callers must allow for null.
            c.mCurrencyId = ex.has("fuel_currency") ? ex.getString("fuel_currency") : null;
            JSONArray fuels = ex.optJSONArray("fuels");
            for (int i = 0; fuels != null && i < fuels.length(); i++) {
                // Fuel ids are cast to byte, which keeps only the low 8 bits, so ids must stay
                // within -128..127.
                c.mFuels.add((byte) fuels.getInt(i));
            }
            JSONArray cards = ex.optJSONArray("fuel_cards");
            for (int i = 0; cards != null && i < cards.length(); i++) {
                c.mCards.add(cards.getString(i));
            }
            JSONArray services = ex.optJSONArray("services");
            for (int i = 0; services != null && i < services.length(); i++) {
                c.mServices.add(services.getInt(i));
            }
            JSONObject fuelx = ex.optJSONObject("fuelx");
            if (fuelx != null) {
                // Keys are fuel ids as decimal text; a key that is not a number makes
                // Integer.parseInt throw NumberFormatException.
                Iterator<String> keys = fuelx.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    byte fuelId = (byte) Integer.parseInt(key);
                    Price price = parsePrice(fuelId, fuelx.getJSONObject(key));
                    // Every fuelx entry is stored, including no-fuel and no-value prices, so
                    // getPricesMap can hold fuels that getFuels lacks.
                    c.mPrices.put(fuelId, price);
                    if (!price.hasFuel()) {
                        // fuelId autoboxes to Byte, matching the set's Byte elements, so the
                        // remove finds the fuel; a fuel that is not in "fuels" is left as it is.
                        c.mFuels.remove(fuelId);
                    }
                }
            }
        }
        return c;
    }

    private Price parsePrice(byte fuelId, JSONObject json) {
        // The three outcomes are checked in order: no price key, then a price that
        // Price.isValidPrice rejects, then a real price with color and date defaults.
        if (!json.has("price")) {
            return Price.createWithoutValue(fuelId);
        }
        float value = (float) json.optDouble("price", 0);
        if (!Price.isValidPrice(value)) {
            return Price.createNoFuel(fuelId);
        }
        return Price.createWithValue(fuelId, value, json.optInt("color", Price.COLOR_DEFAULT),
                json.optLong("date", Price.UNKNOWN_DATE_MILLIS));
    }

    /**
     * A station as the server describes it.
     */
    public static class Contract {
        private String mId;
        private long mModified;
        private double mLat;
        private double mLng;
        private String mAddress;
        private int mBrandId;
        private String mName;
        private String mCurrencyId;
        /**
         * The getters below hand out these collections themselves, so any change a caller makes
         * shows in the Contract.
         */
        private Set<Byte> mFuels = new HashSet<>();
        /**
         * Keyed by the fuel id widened from byte to int.
         */
        private SparseArray<Price> mPrices = new SparseArray<>();
        private Set<Integer> mServices = new HashSet<>();
        private float mRatingTotal;
        private int mReviewsCount;
        /**
         * Station.STATE_OPENED when the reply has no _state.
         */
        private int mState;
        private int mEmphasis;
        /**
         * Card ids are kept as text and in reply order, duplicates included.
         */
        private List<String> mCards = new ArrayList<>();
        private List<String> mPhones = new ArrayList<>();
        private String mPage;

        public String getId() {
            return mId;
        }

        public long getModified() {
            return mModified;
        }

        public double getLat() {
            return mLat;
        }

        public double getLng() {
            return mLng;
        }

        public String getAddress() {
            return mAddress;
        }

        /**
         * -1 when the station has no brand.
         */
        public int getBrandId() {
            return mBrandId;
        }

        public String getName() {
            return mName;
        }

        public String getCurrencyId() {
            return mCurrencyId;
        }

        public Set<Byte> getFuels() {
            return mFuels;
        }

        public SparseArray<Price> getPricesMap() {
            return mPrices;
        }

        public Set<Integer> getServices() {
            return mServices;
        }

        public float getRatingTotal() {
            return mRatingTotal;
        }

        public int getReviewsCount() {
            return mReviewsCount;
        }

        public int getState() {
            return mState;
        }

        public int getEmphasis() {
            return mEmphasis;
        }

        public Iterable<String> getCards() {
            return mCards;
        }

        public Collection<String> getPhones() {
            return mPhones;
        }

        /**
         * The station's web page, "" when it has none.
         */
        public String getPage() {
            return mPage;
        }
    }
}
