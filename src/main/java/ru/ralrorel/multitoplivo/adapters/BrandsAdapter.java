/*
 * Filtering calls runQueryOnBackgroundThread, and the adapter swaps in the cursor it returns. Each
 * row binds a TextView to the brand name, and getBrand turns a row back into a Brand through the
 * same BrandStorage.
 */
package ru.ralrorel.multitoplivo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import ru.ralrorel.model.Brand;
import ru.ralrorel.multitoplivo.storage.BrandStorage;

/**
 * Brand suggestions for an AutoCompleteTextView: the brands table filtered by the typed text,
 * matched in brand_name_lower. A chosen row gives the brand's name as the field's text.
 */
public class BrandsAdapter extends ResourceCursorAdapter {

    private final BrandStorage mStorage;

    public BrandsAdapter(Context context, int layoutRes) {
        // Starts with no cursor and no flags; the first filter supplies the cursor.
        super(context, layoutRes, null, 0);
        mStorage = BrandStorage.newInstance(context);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Lower-cased to match the lower-case column; a null constraint becomes empty, giving
        // "%%", which matches every brand.
        String text = constraint == null ? "" : constraint.toString().toLowerCase();
        // The text is a bound argument, but a % or _ typed by the user still acts as a LIKE
        // wildcard.
        return mStorage.query("brand_name_lower LIKE ?", new String[] { "%" + text + "%" });
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return mStorage.createFromCursor(cursor).getName();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(convertToString(cursor));
    }

    public Brand getBrand(int position) {
        // getItem moves the cursor to that position and returns it.
        Cursor cursor = (Cursor) getItem(position);
        return mStorage.createFromCursor(cursor);
    }
}
