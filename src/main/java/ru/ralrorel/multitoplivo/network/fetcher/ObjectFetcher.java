/*
 * Keeps one local store of reference objects, chosen by type, filled and fresh. fetch first seeds
 * the store from bundled data when no request time has been recorded, then calls the api when the
 * last recorded time is older than the update interval. Both paths go through save, which adds the
 * list, deletes outdated entries and records the time in a LastRequestStore keyed by the type's
 * name. makeRequest uses the api result as soon as the call returns, so fetch works on the calling
 * thread until then.
 */
package ru.ralrorel.multitoplivo.network.fetcher;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.ralrorel.api.Api;
import ru.ralrorel.model.Currency;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.storage.BrandStorage;
import ru.ralrorel.multitoplivo.storage.CardStorage;
import ru.ralrorel.multitoplivo.storage.CurrencyStorage;
import ru.ralrorel.multitoplivo.storage.FetchedObjectStorage;
import ru.ralrorel.multitoplivo.storage.LastRequestStore;
import ru.ralrorel.multitoplivo.storage.ServiceStorage;
import ru.ralrorel.multitoplivo.storage.SpecialStorage;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.parsers.BrandListResponse;
import ru.ralrorel.parsers.CardListResponse;
import ru.ralrorel.parsers.ListResponse;
import ru.ralrorel.parsers.ServiceListResponse;

public class ObjectFetcher<T> {
    
    public static enum ObjectType {
        BRAND, CARD, SERVICE, CURRENCY, SPECIAL
    }
    
    private static final boolean DEBUG = LogUtils.DEBUG;
    
    private FetchedObjectStorage<T> mStorage;
    private LastRequestStore mLastRequestStore;
    private Context mContext;
    private ObjectType mType;
    private final long mUpdateInterval;
    private boolean isFetching;

    /**
     * Raw-typed factory: each enum constant is paired with its own storage and the element type
     * follows that storage, so callers must use the matching type. BRAND, CARD and SERVICE
     * storages come from newInstance, CURRENCY and SPECIAL are built on the content resolver.
     */
    public static ObjectFetcher newInstance(Context context, ObjectType type) {
        ObjectFetcher fetcher = null;
        switch (type) {
        case BRAND:
            fetcher = new ObjectFetcher<>(context, type, BrandStorage.newInstance(context));
            break;
        case CARD:
            fetcher = new ObjectFetcher<>(context, type, CardStorage.newInstance(context));
            break;
        case SERVICE:
            fetcher = new ObjectFetcher<>(context, type, ServiceStorage.newInstance(context));
            break;
        case CURRENCY:
            fetcher = new ObjectFetcher<>(context, type, new CurrencyStorage(context.getContentResolver()));
            break;
        case SPECIAL:
            fetcher = new ObjectFetcher<>(context, type, new SpecialStorage(context.getContentResolver()));
            break;
        }
        return fetcher;
    }

    private ObjectFetcher(Context context, ObjectType type,
            FetchedObjectStorage<T> storage) {
        mContext = context;
        mType = type;
        mStorage = storage;
        mLastRequestStore = new LastRequestStore(type.name(), context.getContentResolver());
        // One minute (60,000 ms) in debug builds, one day (86,400,000 ms) otherwise.
        mUpdateInterval = DEBUG ? DateUtils.MINUTE_IN_MILLIS : DateUtils.DAY_IN_MILLIS;
    }

    public void fetch() {
        long lastRequest = mLastRequestStore.getLastRequest();
        // 0 means no save has ever stamped a time, so the store has never been filled.
        if (lastRequest == 0) {
            readFromResources();
        }
        
        // lastRequest is still the value read before seeding, so after a first-run seed 0 +
        // 86,400,000 is below the current time and the api is asked too; with a request stamped an
        // hour ago, 3,600,000 ms plus a day still lies ahead and nothing is fetched.
        boolean shouldUpdate = mUpdateInterval + lastRequest < System.currentTimeMillis();
        
        if (shouldUpdate) {
            makeRequest();
        }
    }

    private void readFromResources() {
        Gson gson = new Gson();
        
        switch (mType) {
        case BRAND:
            BrandListResponse brandListResponse = gson.fromJson(
                    readRawRes(R.raw.preloaded_brands),
                    BrandListResponse.class);
            // The unchecked cast relies on the factory having paired this type with the storage
            // for that element class.
            save(mStorage, (T[]) brandListResponse.getList());
            break;
        case CARD:
            CardListResponse cardListResponse = gson.fromJson(
                    readRawRes(R.raw.preloaded_cards),
                    CardListResponse.class);
            save(mStorage, (T[]) cardListResponse.getList());
            break;
        case SERVICE:
            ServiceListResponse serviceListResponse = gson.fromJson(
                    readRawRes(R.raw.preloaded_services),
                    ServiceListResponse.class);
            save(mStorage, (T[]) serviceListResponse.getList());
            break;
        case CURRENCY:
            Currency[] currencies = readRawCurrencies();
            save(mStorage, (T[]) currencies);
            break;
        }
    }

    /**
     * Lines are joined without newline characters; on an IOException the text read so far is
     * returned and the reader is still closed.
     */
    private String readRawRes(int id) {
        Resources res = mContext.getResources();
        InputStream inputStream = res.openRawResource(id);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream));
        StringBuilder total = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            if (DEBUG) e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) {
            }
        }
        return total.toString();
    }
    
    private Currency[] readRawCurrencies() {
        String[] ids = mContext.getResources().getStringArray(R.array.currency_ids);
        String[] codes = mContext.getResources().getStringArray(R.array.currency_codes);
        String[] names = mContext.getResources().getStringArray(R.array.currency_names);
        
        // The three arrays are read in parallel by index, so they must be the same length; entry i
        // of each forms one Currency.
        if (ids.length != codes.length || codes.length != names.length) {
            throw new RuntimeException("readRawCurrencies ids != codes != names");
        }
        
        ArrayList<Currency> currenciesList = new ArrayList<Currency>();
        for (int i = 0; i < ids.length; i++) {
            Currency c = new Currency(ids[i], codes[i], names[i]);
            currenciesList.add(c);
        }
        
        Currency[] currencies = new Currency[currenciesList.size()];
                currenciesList.toArray(currencies);
        return currencies;
    }

    private void makeRequest() {
        // Skips the request while one from this instance is still in progress; the flag is reset
        // once the call has returned.
        if (!this.isFetching) {
            isFetching = true;
            Api api = ApiFactory.getInstance();
            ListResponse<T> result = null;

            switch (mType) {
            case BRAND:
                result = (ListResponse<T>) api.getBrandsSync();
                break;
            case CARD:
                result = (ListResponse<T>) api.getCardsSync();
                break;
            case SERVICE:
                result = (ListResponse<T>) api.getServicesSync();
                break;
            }
            // Only a non-null successful response is saved; otherwise the stamp is untouched, so
            // the next fetch tries again.
            if (result != null && result.isSuccess()) {
                save(mStorage, result.getList());
            }
            isFetching = false;
        }
    }

    private void save(FetchedObjectStorage<T> storage, T[] list) {
        // Taken before addAll and given to both deleteOutdated and the last-request store, so both
        // use the same moment.
        long updateStarted = System.currentTimeMillis();
        storage.addAll(list);
        storage.deleteOutdated(updateStarted);
        mLastRequestStore.setLastRequest(updateStarted);
    }

}
