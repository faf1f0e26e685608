/*
 * Maps Card objects to rows of the cards content URI, storing id, name and an updated timestamp.
 * Cards are read back either from the whole table or from the card list under a given station's
 * URI.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import ru.ralrorel.model.Card;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;

public class CardStorage extends FetchedObjectStorage<Card> {

	public static CardStorage newInstance(Context context) {
		return new CardStorage(context.getContentResolver());
	}

	private CardStorage(ContentResolver cr) {
		super(ToplivoContract.Cards.CONTENT_URI, cr);
	}

	@Override
	protected String[] projection() {
		return Query.PROJECTION;
	}

	@Override
	protected ContentProviderOperation newCreate(Card object) {
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(mContentUri);
		op.withValue("card_id", object.getId());
		op.withValue("updated", System.currentTimeMillis());
		op.withValue("card_name", object.getName());
		return op.build();
	}

	@Override
	public Card createFromCursor(Cursor data) {
		int id = data.getInt(Query.ID);
		String name = data.getString(Query.NAME);
		return new Card(id, name);
	}

	/**
	 * Reads the cards listed under the station's cards URI, drops rows with no card_name, and
	 * sorts the result in Card's natural order, so Card has to stay Comparable.
	 */
	public List<Card> getAvailableForStation(String stationId) {
		String where = "card_name NOT NULL";
		List<Card> list = query(ToplivoContract.Stations.buildCardsDirUri(stationId), Query.PROJECTION, where, null);
		Collections.sort(list);
		return list;
	}

	private interface Query {
		/**
		 * ID=1 and NAME=2 are the positions of card_id and card_name in this array.
		 */
		String[] PROJECTION = { "_id", "card_id", "card_name", };

		int ID = 1;
		int NAME = 2;
	}

}
