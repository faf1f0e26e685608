/*
 * Maps Brand objects to rows of the brands content URI and back. Plain inserts and reads use a
 * projection of id and name. The BrandWithIcon path uses a wider projection that adds the icon
 * request value and the icon stored as PNG bytes. Updates are keyed by brand_id and accept only
 * BrandWithIcon, so a brand row is created by an insert first and filled with its icon later
 * through setBrandWithIcon.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ru.ralrorel.model.Brand;
import ru.ralrorel.multitoplivo.model.BrandWithIcon;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;

public class BrandStorage extends FetchedObjectStorage<Brand> {


	public static BrandStorage newInstance(Context context) {
		return new BrandStorage(context.getContentResolver());
	}

	private BrandStorage(ContentResolver cr) {
		super(ToplivoContract.Brands.CONTENT_URI, cr);
	}

	@Override
	protected String[] projection() {
		return Query.PROJECTION;
	}

	@Override
	protected ContentProviderOperation newCreate(Brand object) {
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(mContentUri);
		op.withValue("brand_id", object.getId());
		op.withValue("updated", System.currentTimeMillis());
		op.withValue("brand_name", object.getName());
		op.withValue("brand_name_lower", object.getName().toLowerCase());
		return op.build();
	}

	@Override
	protected ContentProviderOperation newUpdate(Brand object) {

		if (!(object instanceof BrandWithIcon)) {
			throw new UnsupportedOperationException();
		}

		BrandWithIcon bo = (BrandWithIcon) object;
		String strId = String.valueOf(bo.getId());

		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(mContentUri);
		op.withSelection("brand_id=?", new String[] { strId });
		op.withValue("brand_icon_requested", bo.getIconRequested());
		op.withValue("brand_icon", bitmapToBytes(bo.getIcon()));
		return op.build();
	}

	@Override
	public Brand createFromCursor(Cursor data) {
		int id = data.getInt(Query.ID);
		String name = data.getString(Query.NAME);
		return new Brand(id, name);
	}

	private BrandWithIcon parseBrandWithIcon(Cursor data) {
		int id = data.getInt(QueryWithIcon.ID);
		String name = data.getString(QueryWithIcon.NAME);
		long requested = data.getLong(QueryWithIcon.REQUESTED);
		Bitmap icon = bytesToBitmap(data.getBlob(QueryWithIcon.ICON));
		return new BrandWithIcon(id, name, requested, icon);
	}

	/**
	 * Encodes the bitmap as PNG. PNG is lossless, so the quality value of 100 does not change the
	 * output.
	 */
	private static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Null or zero-length blobs give a null bitmap without calling the decoder.
	 */
	private static Bitmap bytesToBitmap(byte[] bytes) {
		Bitmap bitmap = null;
		if (bytes != null && bytes.length > 0) {
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		return bitmap;
	}

	private static String makePlaceholders(int len) {
		if (len < 1) {
			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}

	/**
	 * Returns null when no row has this brand_id. If several rows match, the loop keeps the last
	 * one.
	 */
	public BrandWithIcon getBrandWithIcon(int id) {
		BrandWithIcon bo = null;
		String strId = String.valueOf(id);
		Cursor data = mContentResolver.query(mContentUri, QueryWithIcon.PROJECTION, "brand_id=?", new String[] { strId }, null);
		if (data.moveToFirst()) {
			do {
				bo = parseBrandWithIcon(data);
			} while (data.moveToNext());
		}
		data.close();
		return bo;
	}

	public void setBrandWithIcon(BrandWithIcon object) {
		update(object);
	}

	/**
	 * Returns the cursor without reading it, so the caller must close it.
	 */
	public Cursor query(String selection, String[] selectionArgs) {
		return mContentResolver.query(mContentUri, projection(), selection, selectionArgs, null);
	}

	/**
	 * The indexes point into PROJECTION, so ID=1 is brand_id and NAME=2 is brand_name. Reordering
	 * the array means changing these constants too.
	 */
	private interface Query {
		String[] PROJECTION = { "_id", "brand_id", "brand_name", "brand_name_lower", };

		int ID = 1;
		int NAME = 2;
	}

	/**
	 * REQUESTED=4 and ICON=5 are the positions of brand_icon_requested and brand_icon in this
	 * longer array.
	 */
	private interface QueryWithIcon {
		String[] PROJECTION = { "_id", "brand_id", "brand_name", "brand_name_lower",
				"brand_icon_requested", "brand_icon", };

		int ID = 1;
		int NAME = 2;
		int REQUESTED = 4;
		int ICON = 5;
	}

}
