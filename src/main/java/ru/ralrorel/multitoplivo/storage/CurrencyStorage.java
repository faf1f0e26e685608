/*
 * Maps Currency objects to rows of the currencies content URI. Each insert records in a text flag
 * whether the currency is the default. The lookups by id and by default flag return the first
 * matching row, or throw NotFoundException instead of returning null. The two getObjects overloads
 * return raw cursors over the same projection.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import ru.ralrorel.model.Currency;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;

public class CurrencyStorage extends FetchedObjectStorage<Currency> {

    public CurrencyStorage(ContentResolver cr) {
        super(ToplivoContract.Currencies.CONTENT_URI, cr);
    }
    
    /**
     * Matches the literal flag value written by newCreate. The loop breaks after the first row, so
     * if several rows are flagged, only the first one the provider returns is used.
     */
    public Currency getDefault() throws NotFoundException {
    	
    	String where = "currency_default =? ";
    	String[] selectionArgs = { "default" };
    	
    	Cursor data = mContentResolver.query(mContentUri, projection(), where, selectionArgs, null);
        Currency object = null;
        
        if (data.moveToFirst()) {
            do {
            	object = createFromCursor(data);
                break;
            } while (data.moveToNext());
        }
        data.close();
        
        if (object != null) {
        	return object;
        } else {
        	throw new NotFoundException("default currency not found");
        } 
    }
    
    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getObjects() { 
    	return getObjects(null, null);
    }
    
    /**
     * Looks up by the string currency_id; for example, "1" finds the currency that newCreate
     * flagged as default. An unknown id raises NotFoundException with the id in its message.
     */
    public Currency getById(String id) throws NotFoundException {

        String where = "currency_id =? ";
        String[] selectionArgs = new String[] { id };

        Cursor data = getObjects(where, selectionArgs);
        Currency object = null;

        if (data.moveToFirst()) {
            do {
                object = createFromCursor(data);
                break;
            } while (data.moveToNext());
        }
        data.close();

        if (object != null) {
            return object;
        } else {
            throw new NotFoundException(String.format("currency id %s not found", id));
        }
    }
    
    private Cursor getObjects(String where, String[] selectionArgs) {
    	return mContentResolver.query(mContentUri, projection(), where, selectionArgs, null);
    }

	@Override
	protected String[] projection() {
		return Query.PROJECTION;
	}

	@Override
	protected ContentProviderOperation newCreate(Currency object) {
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(mContentUri);
		String id = object.getId();
		op.withValue("currency_id", id);
		// deleteOutdated compares this timestamp to remove currencies that a later insert did not
		// refresh.
		op.withValue("updated", System.currentTimeMillis());
		op.withValue("currency_code", object.getCode());
		op.withValue("currency_name", object.getName());
		// the currency with id "1" is marked as the default one
		if (id.equals("1")) {
			op.withValue("currency_default", "default");
		} else {
			op.withValue("currency_default", "");
		}
		return op.build();
	}

	@Override
	public Currency createFromCursor(Cursor data) {
		String id = data.getString(Query.CURRENCY_ID);
		String code = data.getString(Query.CURRENCY_CODE);
		String name = data.getString(Query.CURRENCY_NAME);
		return new Currency(id, code, name);
	}
	
	private interface Query {

		String[] PROJECTION = {
				"_id",
				"currency_id",
				"updated",
				"currency_code",
				"currency_name"
		};

		/**
		 * The indexes skip position 2, which holds updated, so CURRENCY_CODE=3 and
		 * CURRENCY_NAME=4. The timestamp is fetched but not read into Currency.
		 */
		int CURRENCY_ID = 1;
		int CURRENCY_CODE = 3;
		int CURRENCY_NAME = 4;

	}

}
