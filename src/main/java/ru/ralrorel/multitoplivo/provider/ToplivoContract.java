/*
 * Defines the public contract of the app's content provider: its authority, the base and per-table
 * content URIs, helpers that build or take apart item URIs, and the column names of each table.
 * The package-private column interfaces are mixed into the public table classes together with
 * BaseColumns, so each table class exposes its own columns plus _ID, and those extending Columns
 * also expose UPDATED. The id-reading helpers assume URIs shaped the way the builders here make
 * them.
 */
package ru.ralrorel.multitoplivo.provider;

import android.app.SearchManager;
import android.net.Uri;
import android.provider.BaseColumns;

public class ToplivoContract {

    /**
     * Path segments used in URIs; PATH_PLACES is also used as a table name in the history-trimming
     * SQL.
     */
    private static final String PATH_UPLOADS = "uploads";
    private static final String PATH_PLACES = "places";
    private static final String PATH_STATIONS = "stations";
    private static final String PATH_FRIENDS = "friends";
    private static final String PATH_INFO = "with_info";

    /**
     * Brands, cards, services and currencies extend Columns and so also carry the UPDATED column.
     */
    interface BrandsColumns extends Columns {
        static final String BRAND_ID = "brand_id";
        static final String BRAND_NAME = "brand_name";
        static final String BRAND_NAME_LOWER = "brand_name_lower";
        static final String BRAND_ICON = "brand_icon";
        static final String BRAND_ICON_REQUESTED = "brand_icon_requested";
    }

    interface CardsColumns extends Columns {
        static final String CARD_ID = "card_id";
        static final String CARD_NAME = "card_name";
    }

    interface ServicesColumns extends Columns {
        String SERVICE_ID = "service_id";
        String SERVICE_NAME = "service_name";
    }

    interface CurrencyColumns extends Columns {
        static final String CURRENCY_ID = "currency_id";
        static final String CURRENCY_NAME = "currency_name";
        static final String CURRENCY_CODE = "currency_code";
        static final String CURRENCY_DEFAULT = "currency_default";
    }

    /**
     * One row per table name, recording when that table was last refreshed; it has no UPDATED
     * column.
     */
    interface LastUpdatedColumns {
        String TABLE_NAME = "tableName";
        String TABLE_UPDATED = "tableUpdated";
    }

    interface StationsColumns extends Columns {

        String NAME = "station_name";
        String LAT = "station_lat";
        String LNG = "station_lng";
        String ADDRESS = "station_address";
        String BRAND_ID = "station_brand_id";
        String EMPHASIS = "station_emphasis";
        String RATING = "station_rating";
        String REVIEWS_COUNT = "station_reviews_count";
        String CURRENCY = "station_currency";
        String PRICELIST = "station_pricelist";
        String SERVICES = "station_services";
        String FUELS = "station_fuels";
        String STATE = "station_state";
        String TASKS = "station_tasks";
        String MODIFIED = "station_modified";
        String STATION_ID = "station_id";
        String DISTANCE = "station_distance";
    }

    interface PlacesColumns {

        /**
         * The address and icon use the SearchManager suggestion column names, so a places cursor
         * can be handed directly to search suggestions.
         */
        String PLACE_ADDRESS = "suggest_text_1";
        String PLACE_ICON = "suggest_icon_1";
        String PLACE_LAT = "place_lat";
        String PLACE_LNG = "place_lng";
        String PLACE_UPDATED = "place_updated";
        String PLACE_CATEGORY = "place_category";
    }

    interface UploadColumns {

        String UPLOAD_CATEGORY = "upload_category";
        String UPLOAD_DESCRIPTION = "upload_description";
        String UPLOAD_STATION_ID = "upload_station_id";
        String UPLOAD_JSON_CONTENT = "upload_json_content";
        String UPLOAD_ATTEMPTS = "upload_attempts";
        String UPLOAD_STATUS = "upload_status";
        String UPLOAD_CREATED = "upload_created";
    }

    interface FriendsColumns {

        String FRIEND_NAME = "friend_name";
        String FRIEND_PHONE = "friend_phone";
    }

    public interface Columns {
        public static final String UPDATED = "updated";
    }

    public static final String CONTENT_AUTHORITY = "ru.ralrorel.multitoplivo.provider";

    /**
     * Every URI in the contract starts from this base, so changing the authority changes all of
     * them.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static class Brands implements BrandsColumns, BaseColumns {

        static final String PATH = "brands";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

        /**
         * Appends the id as one path segment, giving brands/{id}.
         */
        static Uri buildItemUri(String brandId) {
            return CONTENT_URI.buildUpon().appendPath(brandId).build();
        }
    }

    public static class Cards implements CardsColumns, BaseColumns {

        static final String PATH = "cards";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

        static Uri buildItemUri(String cardId) {
            return CONTENT_URI.buildUpon().appendPath(cardId).build();
        }
    }

    public static class Services implements ServicesColumns, BaseColumns {

        static final String PATH = "services";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    }

    public static class Currencies implements CurrencyColumns, BaseColumns {

        static final String PATH = "currencies";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

        static Uri buildItemUri(String currencyId) {
            return CONTENT_URI.buildUpon().appendPath(currencyId).build();
        }
    }

    public static class LastUpdated implements LastUpdatedColumns, BaseColumns {

        static final String PATH = "lastupdated";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

        public static Uri buildItemUri(String tableName) {
            return CONTENT_URI.buildUpon().appendPath(tableName).build();
        }
    }

    public static class Stations implements StationsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STATIONS).build();

        static Uri buildItemUri(String stationId) {
            return CONTENT_URI.buildUpon().appendPath(stationId).build();
        }

        /**
         * Gives stations/with_info.
         */
        public static Uri buildWithInfoUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_INFO).build();
        }

        /**
         * Gives stations/{id}/cards, the cards of a single station.
         */
        public static Uri buildCardsDirUri(String stationId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(stationId)
                    .appendPath(Cards.PATH)
                    .build();
        }

        /**
         * Segment 0 is "stations", so index 1 holds the id for both item URIs and cards-directory
         * URIs.
         */
        public static String getStationId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static class Places implements PlacesColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PLACES).build();
        /**
         * Uses the standard SearchManager query path, so the search framework's suggestion queries
         * reach the places data.
         */
        public static final Uri SUGGEST_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY)
                .build();

        public static Uri buildItemUri(String placeId) {
            return CONTENT_URI.buildUpon().appendPath(placeId).build();
        }

        /**
         * Expects places/{id}; index 1 is the id.
         */
        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * @param historyLimit Maximum number of items to store in the search history.
         * @return a {@code WHERE} clause that stores up to {@code historyLimit} most
         * recent suggestions and removes the remaining.
         */
        public static String truncateHistorySelection(int historyLimit) {
            // LIMIT -1 OFFSET n makes SQLite skip the n newest rows by PLACE_UPDATED and return
            // the ids of all the rest. For example, with a limit of 10 and 15 rows, it selects the
            // 5 oldest ids, so deleting with this clause keeps the 10 newest places.
            return String.format(BaseColumns._ID + " IN ("
                                         + "SELECT " + BaseColumns._ID + " FROM " + PATH_PLACES
                                         + " ORDER BY " + PlacesColumns.PLACE_UPDATED + " DESC"
                                         + " LIMIT -1 OFFSET " + String.valueOf(historyLimit)
                                         + ")");
        }

    }

    public static class Uploads implements UploadColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_UPLOADS).build();

        public static Uri buildItemUri(String entryId) {
            return CONTENT_URI.buildUpon().appendPath(entryId).build();
        }

        /**
         * Expects uploads/{id}; index 1 is the id.
         */
        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static class Friends implements FriendsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FRIENDS).build();

    }
}
