/*
 * Stores fuel stations behind the Stations content URI and rebuilds Station objects from rows
 * joined with brand, currency and service data. Parsed station contracts enter through bulkInsert,
 * which first prunes outdated rows when a day has passed since the last clean-up recorded in
 * LastRequestStore. It then batches one insert per station plus one per card. Fuels and prices are
 * kept as Gson JSON and services as a joined string, and createFromCursor decodes them again with
 * help from ServiceStorage. update and updateDistanceInStorage rewrite rows in place and then
 * notify observers of the stations URI; the latter fills in each station's distance from a
 * selected point.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralrorel.model.Brand;
import ru.ralrorel.model.Currency;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Price;
import ru.ralrorel.model.Service;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.PreHoneycombUtils;
import ru.ralrorel.parsers.StationParser;

public class StationStorage extends FetchedObjectStorage<Station> {

    private static final String TAG = "StationStorage";
    /**
     * Shared by all instances and created lazily by getGson.
     */
    private static Gson sGson;
    private static Type sListOfFuelsType;
    private static Type sListOfPricesType;

    /**
     * Resolves the service codes stored on each station row into Service objects.
     */
    private ServiceStorage mServiceStorage;


    public StationStorage(Context context, ServiceStorage serviceStorage) {
        super(ToplivoContract.Stations.CONTENT_URI, context.getContentResolver());
        mServiceStorage = serviceStorage;

        if (DEBUG) {
            // The interval is one day, so bulkInsert prunes at most once a day and drops rows
            // older than a day.
            STORE_CLEAN_UP_INTERVAL = DateUtils.DAY_IN_MILLIS;
        } else {
            STORE_CLEAN_UP_INTERVAL = DateUtils.DAY_IN_MILLIS;
        }
        String objectName = StationStorage.class.getSimpleName();
        // The last clean-up time is kept under the class name, so every StationStorage reads and
        // writes the same record.
        mLastRequestStore = new LastRequestStore(objectName, context.getContentResolver());
    }


    @Override
    protected String[] projection() {
        return Query.PROJECTION;
    }

    @Override
    protected ContentProviderOperation newCreate(Station object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void update(Station object) {
        super.update(object);
        // Tells observers of the stations URI to reload once the base class has applied the update
        // built by newUpdate.
        notifyDataSetChanged();
    }

    @Override
    protected ContentProviderOperation newUpdate(Station station) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ToplivoContract.Stations.CONTENT_URI);
        // Matches on station_id rather than the row _id; only fuels, price list, review count and
        // modification time are rewritten.
        builder.withSelection("station_id =?", new String[]{station.getId()});
        builder.withValue("station_fuels", encodeFuels(station.getFuels()));
        builder.withValue("station_pricelist", encodePrices(station.getPricesMap()));
        builder.withValue("station_reviews_count", station.getReviewsCount());
        builder.withValue("station_modified", System.currentTimeMillis());
        return builder.build();
    }

    @Override
    public Station createFromCursor(Cursor c) {
        String id = c.getString(Query.ID);
        float lat = c.getFloat(Query.LAT);
        float lng = c.getFloat(Query.LNG);
        String address = c.getString(Query.ADDRESS);
        int distance = c.getInt(Query.DISTANCE);

        int brandId = c.getInt(Query.BRAND_ID);
        Brand brand = null;
        // A brand id of -1 marks a station with no brand, which leaves brand null and the brand
        // name column unread.
        if (brandId != -1) {
            String brandName = c.getString(Query.BRAND_NAME);
            brand = new Brand(brandId, brandName);
        }

        String name = c.getString(Query.NAME);
        float rating = c.getFloat(Query.RATING);
        int reviewsCount = c.getInt(Query.REVIEWS_COUNT);


        Station s = new Station(id, lat, lng, address, distance, brand, name, rating, reviewsCount);

        long modified = c.getLong(Query.MODIFIED);
        s.setModified(modified);

        int state = c.getInt(Query.STATE);
        s.setState(state);

        String curId = c.getString(Query.CURRENCY_ID);
        String curCode = c.getString(Query.CURRENCY_CODE);
        String curName = c.getString(Query.CURRENCY_NAME);
        s.setCurrency(new Currency(curId, curCode, curName));

        // Price list and fuels hold the JSON written by encodePrices and encodeFuels.
        String priceList = c.getString(Query.PRICELIST);
        parsePrices(s, priceList);

        String fuels = c.getString(Query.FUELS);
        parseFuels(s, fuels);

        String services = c.getString(Query.SERVICES);
        // With no services value the service list is not set at all. Otherwise the string is split
        // by PreHoneycombUtils and each part is parsed as an int, where a non-numeric part throws
        // NumberFormatException. Only codes known to ServiceStorage become Service objects.
        if (services != null) {
            Set<String> stringSet = PreHoneycombUtils.stringToSet(services);
            Set<Integer> set = new HashSet<Integer>();
            for (String string : stringSet) {
                set.add(Integer.parseInt(string));
            }
            List<Service> serviceList = mServiceStorage.getAvailable(set);
            s.setServiceList(serviceList);
        }

        int tasks = c.getInt(Query.TASKS);
        s.setTasks(tasks);

        int emphasis = c.getInt(Query.EMPHASIS);
        s.setEmphasis(emphasis);

        return s;
    }


    /**
     * Prunes old rows at most once per STORE_CLEAN_UP_INTERVAL, then inserts the parsed stations.
     */
    public void bulkInsert(List<StationParser.Contract> results) {
        long currentCleanUp = System.currentTimeMillis();
        long intervalFromLastCleanup = System.currentTimeMillis() - mLastRequestStore.getLastRequest();
        if (DEBUG) {
            Log.v(TAG, String.format("bulkInsert intervalFromLastCleanup=%d", intervalFromLastCleanup));
        }
        // Example: if the last clean-up was 30 hours ago, the interval of 108000000 ms exceeds the
        // 86400000 ms day. Rows older than now minus one day are then handed to deleteOutdated and
        // now is recorded. If it was 5 hours ago, pruning is skipped.
        if (STORE_CLEAN_UP_INTERVAL < intervalFromLastCleanup) {
            long threshold = currentCleanUp - STORE_CLEAN_UP_INTERVAL;
            // Pruning runs before the batch is built, so the stations inserted below are not part
            // of that delete.
            deleteOutdated(threshold);
            mLastRequestStore.setLastRequest(currentCleanUp);
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        for (StationParser.Contract contract : results) {
            insert(batch, contract);
        }
        // All station and card inserts go to exec as one batch.
        exec(batch);
    }


    public Station getStation(String stationId) throws NotFoundException {
        if (stationId == null) {
            NotFoundException e = new NotFoundException("getStation stationId == null");
            FuelAnalytics.logException(e);
        }

        Station station = null;

        // Looks the row up by _id through the URI that carries the joined info columns.
        String selection = "_id =? ";
        String[] selectionArgs = new String[]{stationId};
        Uri uri = ToplivoContract.Stations.buildWithInfoUri();
        Cursor data = mContentResolver.query(uri, Query.PROJECTION, selection, selectionArgs, null);
        if (data.moveToFirst()) {
            // Exactly one row is required. More than one is reported to analytics and then treated
            // like no row, so the call throws NotFoundException.
            if (data.getCount() == 1) {
                station = createFromCursor(data);
            } else {
                AppException e = new AppException("getStations " + stationId + " count = " + data.getCount());
                FuelAnalytics.logException(e);
            }
        }
        data.close();
        if (station == null) {
            throw new NotFoundException("getStation " + stationId + " not found");
        }
        return station;
    }


    public void updateDistanceInStorage(Mappable selectedPoint) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        // Reads every station's id and coordinates, with no filter.
        Cursor data = mContentResolver.query(mContentUri, StationsDistanceUpdate.PROJECTION, null, null, null);
        float selectedLat = selectedPoint.getLat();
        float selectedLng = selectedPoint.getLng();

        if (data.moveToFirst()) {
            do {
                String stationId = data.getString(StationsDistanceUpdate.ID);
                float lat = data.getFloat(StationsDistanceUpdate.LAT);
                float lng = data.getFloat(StationsDistanceUpdate.LNG);

                float[] distanceResults = new float[1];
                // distanceBetween writes the distance in meters into results[0]; the cast
                // truncates, so 1234.9 m is stored as 1234.
                Location.distanceBetween(selectedLat, selectedLng, lat, lng, distanceResults);
                int distance = (int) distanceResults[0];

                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ToplivoContract.Stations.CONTENT_URI);
                builder.withSelection("station_id =?", new String[]{stationId});
                builder.withValue("station_distance", distance);
                batch.add(builder.build());

            } while (data.moveToNext());
        }
        data.close();

        // Each station gets one update in a single batch; with no rows the batch is empty but
        // observers are still notified.
        exec(batch);
        notifyDataSetChanged();
    }


    private interface StationsDistanceUpdate {
        String[] PROJECTION = {BaseColumns._ID, "station_id", "station_lat", "station_lng"};
        /**
         * Positions in this PROJECTION; ID is station_id at 1, the column the update selects on.
         */
        int ID = 1;
        int LAT = 2;
        int LNG = 3;
    }

    public interface Query {
        String[] PROJECTION = {
                BaseColumns._ID,
                "station_id",
                "station_modified",
                "station_state",
                "station_lat",
                "station_lng",
                "station_address",
                "station_distance",
                "station_brand_id",
                "brand_name",
                "station_name",
                "currency_id",
                "currency_code",
                "currency_name",
                "station_pricelist",
                "station_fuels",
                "station_services",
                "station_rating",
                "station_reviews_count",
                "station_tasks",
                "station_emphasis"
        };

        /**
         * Each constant is its column's position in PROJECTION, starting with station_id at 1; _ID
         * at 0 has none, so adding or moving a column means renumbering these.
         */
        int ID = 1;
        int MODIFIED = 2;
        int STATE = 3;
        int LAT = 4;
        int LNG = 5;
        int ADDRESS = 6;
        int DISTANCE = 7;
        int BRAND_ID = 8;
        int BRAND_NAME = 9;
        int NAME = 10;
        int CURRENCY_ID = 11;
        int CURRENCY_CODE = 12;
        int CURRENCY_NAME = 13;
        int PRICELIST = 14;
        int FUELS = 15;
        int SERVICES = 16;
        int RATING = 17;
        int REVIEWS_COUNT = 18;
        int TASKS = 19;
        int EMPHASIS = 20;
    }


    /**
     * Adds the station row and then one row per card under that station's cards URI, so a station
     * and its cards are applied in the same exec.
     */
    private void insert(ArrayList<ContentProviderOperation> batch, StationParser.Contract contract) {
        if (DEBUG) {
            Log.v(TAG, String.format("insert %s", contract.getAddress()));
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ToplivoContract.Stations.CONTENT_URI);
        String id = contract.getId();
        builder.withValue("station_id", id);
        long now = System.currentTimeMillis();
        // updated is the local insert time, while station_modified comes from the parsed data.
        builder.withValue("updated", now);

        builder.withValue("station_modified", contract.getModified());
        builder.withValue("station_lat", contract.getLat());
        builder.withValue("station_lng", contract.getLng());
        builder.withValue("station_address", contract.getAddress());
        builder.withValue("station_brand_id", contract.getBrandId());
        builder.withValue("station_name", contract.getName());
        String currencyId = contract.getCurrencyId();
        if (currencyId == null) {
            currencyId = "1";
        }
        builder.withValue("station_currency", currencyId);
        // The distance stays NOT_VALID_DISTANCE until updateDistanceInStorage fills it.
        builder.withValue("station_distance", NOT_VALID_DISTANCE);

        String fuelsJs = encodeFuels(contract.getFuels());
        builder.withValue("station_fuels", fuelsJs);

        String pricesJs = encodePrices(contract.getPricesMap());
        builder.withValue("station_pricelist", pricesJs);

        // Services are flattened into one string by PreHoneycombUtils, and createFromCursor splits
        // it back with stringToSet.
        String servicesAsString = PreHoneycombUtils.setToString(contract.getServices());
        builder.withValue("station_services", servicesAsString);
        builder.withValue("station_rating", contract.getRatingTotal());
        builder.withValue("station_reviews_count", contract.getReviewsCount());
        builder.withValue("station_state", contract.getState());
        builder.withValue("station_emphasis", contract.getEmphasis());
        batch.add(builder.build());

        for (String card : contract.getCards()) {
            builder = ContentProviderOperation.newInsert(ToplivoContract.Stations.buildCardsDirUri(id));
            builder.withValue("station_id", id);
            builder.withValue("card_id", card);
            batch.add(builder.build());
        }
    }


    private void parseFuels(Station station, String json) {
        // Expects the JSON array that encodeFuels wrote; each byte id is added to the station.
        Set<Byte> fuels = getGson().fromJson(json, getListOfFuelsType());
        for (Byte fuelId : fuels) {
            station.addFuel(fuelId);
        }
    }

    private String encodeFuels(Set<Byte> fuels) {
        return getGson().toJson(fuels, getListOfFuelsType());
    }


    private void parsePrices(Station station, String json) {
        List<Price> prices = getGson().fromJson(json, getListOfPricesType());
        for (Price p : prices) {
            station.setPrice(p);
        }
    }

    /**
     * SparseArray values are walked in ascending key order and written as a plain JSON list;
     * parsePrices feeds them back one by one through setPrice.
     */
    private String encodePrices(SparseArray<Price> pricesMap) {
        ArrayList<Price> priceArrayList = new ArrayList<Price>();
        for (int i = 0; i < pricesMap.size(); i++) {
            Price p = pricesMap.valueAt(i);
            if (DEBUG) Log.v(TAG, String.format("encodePrices price=%s", p));
            priceArrayList.add(p);
        }
        return getGson().toJson(priceArrayList, getListOfPricesType());
    }


    /**
     * Lazily creates the single Gson instance reused by every encode and parse call.
     */
    private Gson getGson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }

    private Type getListOfFuelsType() {
        if (sListOfFuelsType == null) {
            // The anonymous TypeToken subclass keeps the Set<Byte> element type that erasure would
            // drop, so Gson builds Byte values; the type is cached after the first call.
            sListOfFuelsType = new TypeToken<Set<Byte>>() {
            }.getType();
        }
        return sListOfFuelsType;
    }


    private Type getListOfPricesType() {
        if (sListOfPricesType == null) {
            // Same pattern, capturing List<Price> so Gson rebuilds Price objects.
            sListOfPricesType = new TypeToken<List<Price>>() {
            }.getType();
        }
        return sListOfPricesType;
    }


    private void notifyDataSetChanged() {
        if (DEBUG) Log.d(TAG, "notifyDataSetChanged");
        // Observers registered on the stations URI are told to reload, with no observer excluded.
        mContentResolver.notifyChange(mContentUri, null);
    }

    /**
     * Serves as both the age limit for pruning and the minimum gap between clean-ups; it is set
     * once in the constructor.
     */
    private final long STORE_CLEAN_UP_INTERVAL;

    /**
     * Reads and records the last clean-up time through the content resolver.
     */
    private LastRequestStore mLastRequestStore;


    /**
     * Written as station_distance for new rows; -1 cannot be a real distance in meters.
     */
    private static final int NOT_VALID_DISTANCE = -1;
}
