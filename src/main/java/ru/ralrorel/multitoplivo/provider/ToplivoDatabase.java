/*
 * Defines and builds the local SQLite schema: lookup tables for brands, cards, services and
 * currencies, a stations table with a link table from stations to cards, places for search
 * suggestions, and tables for uploads, friends and per-table update times. Two views join stations
 * to their currency and brand names and expose places with a search-suggestion id column. An
 * upgrade drops every object and rebuilds it through onCreate, so no data survives a version
 * change. Foreign keys are switched on whenever the database is opened, so the cascade from
 * stations to their card links takes effect.
 */
package ru.ralrorel.multitoplivo.provider;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;

public class ToplivoDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "toplivo.db";
	/**
	 * Changing this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
	 * wipes and recreates the whole schema.
	 */
	private static final int DATABASE_VERSION = 84;

	/**
	 * Table names are package-visible so ToplivoProvider can build its selections on them.
	 */
	interface Tables {
		String STATIONS = "stations";

		String UPLOADS = "uploads";

		String FRIENDS = "friends";

		String LASTUPDATED = "lastupdated";

		String BRANDS = "brands";

		String CARDS = "cards";

		String SERVICES = "services";

		String STATIONS_CARDS = "stations_cards";

		/**
		 * Join source for a station's cards. A left outer join keeps every link row even when no
		 * cards row matches, and the card columns are then null. Both sides have a card_id column,
		 * so the provider maps that column to the cards table.
		 */
		String STATIONS_JOIN_CARDS = STATIONS_CARDS + " LEFT OUTER JOIN " + CARDS + " ON " + STATIONS_CARDS + "." + StationsCards.CARD_ID + " = " + CARDS + "."
		+ StationsCards.CARD_ID;

		String PLACES = "places";

		String CURRENCY = "currency";

	}

	/**
	 * Column names of the link table, public so other classes can fill ContentValues for it.
	 */
	public interface StationsCards {
		String CARD_ID = "card_id";

		String STATION_ID = "station_id";

	}

	private interface References {
		String STATION_ID = "REFERENCES " + Tables.STATIONS + "(station_id)";
	}

	interface Views {

		String STATIONS = "view_stations";

		String PLACES = "view_places";

	}

	/**
	 * This name must match the drop in onUpgrade, or the index would outlive an upgrade.
	 */
	interface Indexes {
		String STATIONS_PLACE = "index_stations_place";
	}

	public ToplivoDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Each tableName has at most one row; inserting a name that already exists replaces the
		// old row instead of failing.
		db.execSQL("create table " + Tables.LASTUPDATED + "( " + BaseColumns._ID + " integer primary key, tableName TEXT NOT NULL, "
		+ "tableUpdated INTEGER NOT NULL, UNIQUE (tableName) ON CONFLICT REPLACE)");

		// brand_id is unique with no conflict clause, so a second insert of the same brand fails.
		// The provider's insertOrUpdate relies on that failure to switch to an update. Cards and
		// services below follow the same pattern.
		db.execSQL("CREATE TABLE " + Tables.BRANDS + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,brand_id TEXT NOT NULL,"
		+ "updated INTEGER NOT NULL,brand_name TEXT NOT NULL,brand_name_lower TEXT NOT NULL,"
		+ "brand_icon BLOB,brand_icon_requested INTEGER,UNIQUE (brand_id))");

		db.execSQL("CREATE TABLE " + Tables.CARDS + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,card_id TEXT NOT NULL,"
		+ "updated INTEGER NOT NULL,card_name TEXT NOT NULL,UNIQUE (card_id))");

		db.execSQL("CREATE TABLE " + Tables.SERVICES + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,service_id TEXT NOT NULL,"
		+ "updated INTEGER NOT NULL,service_name TEXT NOT NULL, UNIQUE (service_id))");

		db.execSQL("CREATE TABLE " + Tables.CURRENCY + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,currency_id TEXT NOT NULL,"
		+ "updated INTEGER NOT NULL,currency_code TEXT NOT NULL,currency_name TEXT NOT NULL,"
		+ "currency_default TEXT,UNIQUE (currency_id) ON CONFLICT REPLACE)");

		// A new row with an existing station_id replaces the stored row instead of failing.
		db.execSQL("CREATE TABLE " + Tables.STATIONS + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,station_id TEXT NOT NULL,"
		+ "updated INTEGER NOT NULL,station_modified INTEGER,station_state INTEGER,"
		+ "station_lat REAL NOT NULL,station_lng REAL NOT NULL,station_address TEXT NOT NULL,"
		+ "station_distance INTEGER NOT NULL,station_brand_id INTEGER,station_name TEXT NOT NULL,"
		+ "station_currency TEXT NOT NULL,station_pricelist TEXT,station_fuels TEXT,station_services"
		+ " TEXT,station_rating REAL,station_reviews_count INTEGER,station_tasks INTEGER,station_emphasis"
		+ " INTEGER,UNIQUE (station_id) ON CONFLICT REPLACE)");

		// use stations.station_id!
		db.execSQL("CREATE TABLE " + Tables.STATIONS_CARDS + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + StationsCards.STATION_ID + " TEXT NOT NULL,"
		+ StationsCards.CARD_ID + " TEST NOT NULL," + " FOREIGN KEY(" + StationsCards.STATION_ID + ") REFERENCES " + Tables.STATIONS + "(station_id"
		+ ") ON DELETE CASCADE" + " UNIQUE (" + StationsCards.STATION_ID + ", " + StationsCards.CARD_ID + ") ON CONFLICT REPLACE)");

		// suggest_text_1 uses the search-suggestion column name. The same text may appear once per
		// place_category, and a repeat replaces the older row.
		db.execSQL("CREATE TABLE " + Tables.PLACES + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,suggest_text_1 TEXT NOT NULL,"
		+ "suggest_icon_1, place_category TEXT NOT NULL,place_lat REAL NOT NULL,place_lng"
		+ " REAL NOT NULL,place_updated INTEGER NOT NULL, UNIQUE (suggest_text_1, place_category"
		+ ") ON CONFLICT REPLACE)");

		// _id is exposed twice, the second time under SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
		// so a chosen suggestion carries its row id.
		db.execSQL("CREATE VIEW " + Views.PLACES + " AS SELECT " + BaseColumns._ID + ", " + BaseColumns
		._ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID + ", suggest_text_1, suggest_icon_1, place_category"
		+ ", place_lat, place_lng, place_updated FROM " + Tables.PLACES);

		// Left joins keep stations whose currency or brand is unknown, with null names. _id here
		// is the text station_id rather than the integer row id, so cursors over this view are
		// keyed by station id. Grouping by station_id leaves one row per station.
		db.execSQL("create view " + Views.STATIONS + " AS SELECT " + Tables.STATIONS + ".station_id AS _id, " + Tables.STATIONS + "."
		+ "station_id, station_modified, station_state, station_lat, station_lng"
		+ ", station_address, station_distance, station_brand_id, brand_name, station_name"
		+ ", currency_id, currency_code, currency_name, station_pricelist, "
		+ "station_fuels, station_services, station_rating, station_reviews_count, "
		+ "station_tasks, station_emphasis FROM " + Tables.STATIONS + " LEFT JOIN " + Tables.CURRENCY + " ON " + Tables.STATIONS + "."
		+ "station_currency=" + Tables.CURRENCY + ".currency_id LEFT JOIN " + Tables.BRANDS + " ON " + Tables.STATIONS + "."
		+ "station_brand_id=" + Tables.BRANDS + ".brand_id GROUP BY " + Tables.STATIONS + ".station_id");

		db.execSQL("CREATE INDEX " + Indexes.STATIONS_PLACE + " ON " + Tables.STATIONS + "(station_lat,station_lng)");

		// Uploads has no unique constraint, so every insert adds a new row.
		db.execSQL("CREATE TABLE " + Tables.UPLOADS + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,upload_created INTEGER NOT NULL,"
		+ "upload_category INTEGER NOT NULL,upload_status INTEGER NOT NULL,upload_station_id TEXT NOT NULL,"
		+ "upload_json_content TEXT,upload_description TEXT,upload_attempts TEXT NOT NULL" + ")");

		db.execSQL("CREATE TABLE " + Tables.FRIENDS + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,friend_name TEXT NOT NULL,"
		+ "friend_phone TEXT NOT NULL" + ")");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The link table is dropped before stations, which it references. prices, markers and
		// index_markers are dropped if present even though onCreate never creates them.
		db.execSQL("DROP INDEX IF EXISTS " + Indexes.STATIONS_PLACE);
		db.execSQL("DROP VIEW IF EXISTS " + Views.STATIONS);
		db.execSQL("DROP VIEW IF EXISTS " + Views.PLACES);
		db.execSQL("DROP TABLE IF EXISTS " + "prices");
		db.execSQL("DROP TABLE IF EXISTS " + "markers");
		db.execSQL("DROP INDEX IF EXISTS " + "index_markers");
		db.execSQL("DROP TABLE IF EXISTS " + Tables.SERVICES);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.FRIENDS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.UPLOADS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.STATIONS_CARDS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.STATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.PLACES);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.LASTUPDATED);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.BRANDS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CARDS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CURRENCY);

		// No rows are migrated; after any version change every table starts empty.
		onCreate(db);

	}

	/**
	 * Setting this here, before the schema is used, makes ON DELETE CASCADE from stations to
	 * stations_cards take effect.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// onConfigure is not called before Jelly Bean
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// onOpen runs after any create or upgrade transaction has ended, and foreign_keys
			// cannot be changed inside a transaction.
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/**
	 * Removes the database file. An open helper must be closed first, as the provider's
	 * deleteDatabase does.
	 */
	public static void deleteDatabase(Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}

}
