/*
 * Stores friends as rows with a name and a single phone in the friends content URI. Unlike the
 * storages that extend FetchedObjectStorage, it writes no updated timestamp. It supports deleting
 * one friend by row _id.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import ru.ralrorel.multitoplivo.model.Friend;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;

public class FriendsStorage extends ObjectStorage<Friend> {
	      
	public FriendsStorage(Context ctx) {
		super(ToplivoContract.Friends.CONTENT_URI, ctx.getContentResolver());
	}
	
	@Override
	protected String[] projection() {
		return Query.PROJECTION;
	}

	@Override
	protected ContentProviderOperation newCreate(Friend object) {
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(mContentUri);
		op.withValue("friend_name", object.getName());
		op.withValue("friend_phone", object.getMainPhone());
		return op.build();
	}
	
	@Override
	protected ContentProviderOperation newDelete(Friend object) {
		ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(mContentUri);
		op.withSelection("_id =?", new String[] {String.valueOf(object.getId())});
		return op.build();
	}
	
	@Override
	public Friend createFromCursor(Cursor data) {
		Friend friend = new Friend(data.getLong(Query.ID));
		friend.setName(data.getString(Query.NAME));
		friend.addPhone(data.getString(Query.PHONE));
		friend.setMainPhoneId(0);
		return friend;
	}
	
	private interface Query {

		String[] PROJECTION = {
				"_id",
				"friend_name",
				"friend_phone",
		};

		int ID = 0;
		int NAME = 1;
		int PHONE = 2;
	}

}
