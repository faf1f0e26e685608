/*
 * Reads and writes the service catalogue, a numeric code and a name per row, under the Services
 * content URI, and puts a one-minute static cache in front of the inherited read. The cache is
 * shared by all instances and only ever holds non-empty results. getAvailable filters the cached
 * or freshly read list by a set of codes.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.ralrorel.model.Service;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;

public class ServiceStorage extends FetchedObjectStorage<Service> {

    public static ServiceStorage newInstance(Context context) {
        return new ServiceStorage(context);
    }

    private ServiceStorage(Context context) {
        super(ToplivoContract.Services.CONTENT_URI, context.getContentResolver());
    }

    @Override
    public List<Service> read() {
        List<Service> services = getCache().get();
        // A miss covers the first call, an expired entry, and any earlier empty read, since empty
        // lists are never stored.
        boolean no_cache = services == null;
        if (no_cache) {
            services = super.read();
            if (services.size() > 0) {
                getCache().put(services);
            }
        }
        return services;
    }

    @Override
    protected String[] projection() {
        return Query.PROJECTION;
    }

    @Override
    protected ContentProviderOperation newCreate(Service object) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(mContentUri);
        // The service code goes into service_id, and updated records the insert time.
        builder.withValue("service_id", object.getCode());
        long now = System.currentTimeMillis();
        builder.withValue("updated", now);
        String title = object.getName();
        builder.withValue("service_name", title);
        return builder.build();
    }

    @Override
    public Service createFromCursor(Cursor data) {
        // Index 1 is service_id, not _id, following Query.PROJECTION.
        int code = data.getInt(Query.QUERY_ID);
        String name = data.getString(Query.QUERY_NAME);
        return new Service(code, name);
    }

    /**
     * Keeps services in the order read() returns them; codes in ids with no matching service are
     * dropped, and an empty set gives an empty list.
     */
    public List<Service> getAvailable(Set<Integer> ids) {
        List<Service> availableList = new ArrayList<Service>();
        Collection<Service> serviceList = read();
        for (Service s : serviceList) {
            if (ids.contains(s.getCode())) {
                availableList.add(s);
            }
        }
        return availableList;
    }


    private ServicesCache getCache() {
        // Created on first use and then shared through the static field by every instance.
        if (sCache == null) {
            sCache = new ServicesCache();
        }
        return sCache;
    }

    private static ServicesCache sCache;

    private static class ServicesCache {

        /**
         * An entry is served for one minute after put.
         */
        private static final long LIFETIME = DateUtils.MINUTE_IN_MILLIS;
        private List<Service> mServices;
        private long mLastUpdate;

        private void put(List<Service> services) {
            mServices = services;
            mLastUpdate = System.currentTimeMillis();
        }

        private List<Service> get() {
            List<Service> services = null;
            long expireTime = mLastUpdate + LIFETIME;
            long now = System.currentTimeMillis();
            // Before any put mLastUpdate is 0, so expireTime is 60000, far below now, and null is
            // returned. After a put at time T the list is returned until now passes T + 60000.
            if (expireTime - now >= 0) {
                services = mServices;
            }
            return services;
        }
    }

    private interface Query {
        String[] PROJECTION = {
                BaseColumns._ID,
                "service_id",
                "service_name"
        };

        int QUERY_ID = 1;
        int QUERY_NAME = 2;
    }
}
