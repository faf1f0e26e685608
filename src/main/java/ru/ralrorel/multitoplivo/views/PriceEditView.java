/*
 * Edit row for one fuel price, split into a whole-rubles field and a two-digit kopecks field, with
 * send, close and more buttons reported through Listener. setupView binds a Price: a valid stored
 * value becomes the field hints, otherwise both fields show a no-fuel hint. Typing brings back the
 * send button. Pressing send turns each field's text, or its hint when the field is empty, into a
 * Float. setListener must be called before any button is tapped, because every click handler calls
 * mListener directly.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.InputMismatchException;
import java.util.Locale;
import java.util.Scanner;

import ru.ralrorel.model.Price;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.multitoplivo.utils.ViewUtils;

public class PriceEditView extends LinearLayout {
    private static final String TAG = "PriceEditView";
    private static final boolean DEBUG = LogUtils.DEBUG;

    /**
     * Length in milliseconds of the send button's slide in and out.
     */
    private static final int SEND_DURATION = 1000;

    /**
     * Localized no-fuel text. It serves as a hint, as the value read from an empty field with no
     * hint, and as the marker of a missing price.
     */
    private String NO_VALUE_HINT;

    private TextView mFlavorNameView;
    private EditText mNumberView;
    private EditText mDecimalView;
    private View mSendView;
    private View mCloseView;

    private Price mPrice;

    private Listener mListener;


    public static interface Listener {
        public void onMoreClick (PriceEditView view, View moreBtn);
        public void onSendClick(PriceEditView view, Float price);
        public void onCloseClick();
    }

    /**
     * A period or comma typed at the end of the rubles field acts as a jump to kopecks. The
     * separator is deleted and, if digits precede it, focus moves to the decimal field. Example:
     * "45," becomes "45" with the cursor in kopecks, while a lone "," is just removed. The delete
     * re-enters this watcher, which then finds no separator.
     */
    TextWatcher mNumberWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            char[] lastchar = new char[1];
            int length = s.length();

            if (length > 0) {
                s.getChars(length-1, length, lastchar, 0);
                if (lastchar[0] == '.' || lastchar[0] == ',') {
                    s.delete(length - 1, length);
                    if (length > 1) {
                        mDecimalView.requestFocus();
                    }
                    if (DEBUG) {
                        Log.d(TAG, "afterTextChanged " + lastchar[0]);
                    }
                }
            }
            if (DEBUG) {
                Log.d(TAG, "afterTextChanged price " + s.toString());
            }
            showSendView();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore
        }
    };

    TextWatcher mDecimalWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore
        }

        @Override
        public void afterTextChanged(Editable s) {
            showSendView();
        }
    };

    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mListener.onCloseClick();
        }
    };

    public PriceEditView(Context context) {
        super(context);
        init(context);
    }

    public PriceEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        NO_VALUE_HINT = context.getString(R.string.hint_no_fuel);

        View view = LayoutInflater.from(context).inflate(R.layout.view_price_edit, this);
        mFlavorNameView = (TextView) view.findViewById(R.id.price_edit_flavor_name);
        mNumberView = (EditText) view.findViewById(R.id.price_number_editable);
        mDecimalView = (EditText) view.findViewById(R.id.price_decimal_editable);
        mSendView = view.findViewById(R.id.price_send);
        mCloseView = view.findViewById(R.id.price_close);

        // Passes the tapped button to onMoreClick, then hides the keyboard.
        view.findViewById(R.id.price_show_popup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onMoreClick(PriceEditView.this, v);
                hideSoftKeyboard();
            }
        });
        mSendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null when no price can be read; see getPriceFromUserInput.
                mListener.onSendClick(PriceEditView.this, getPriceFromUserInput());
            }
        });
        mCloseView.setOnClickListener(mCloseClickListener);

        // A tap on the row outside its clickable children closes the keyboard.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
            }
        });
    }

    private void showSendView() {
        if (DEBUG) {
            Log.v(TAG, "showSendView");
        }
        // Below API 12 the button only toggles visibility; from API 12 it slides using view
        // property animation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            mSendView.setVisibility(View.VISIBLE);
        } else {
            int translation = (int) mSendView.getTranslationX();
            if (translation != 0) {
                mSendView.animate().translationX(0).setDuration(SEND_DURATION);
            }
        }
    }

    private void hideSendView() {
        if (DEBUG) {
            Log.v(TAG, "hideSendView");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            mSendView.setVisibility(INVISIBLE);
        } else {
            // Shifts the button right by its own width.
            int width = mSendView.getWidth();
            mSendView.animate().translationX(width).setDuration(SEND_DURATION);
        }
    }

    /**
     * Only hides the send button. When isSent is false the button keeps its current state, so a
     * hidden button comes back only after the user types.
     */
    public void setupView (Price price, String flavorName, boolean isSent) {
        mPrice = price;
        mFlavorNameView.setText(flavorName);
        displayPrice(price.getValue());
        if (isSent) {
            hideSendView();
        }
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    /**
     * Focuses the kopecks field when the stored price is valid, otherwise the rubles field.
     * Returns whether the price has fuel; when it has none, nothing is focused.
     */
    public boolean setFocus() {
        boolean hasFuel = mPrice.hasFuel();
        if (DEBUG) {
            Log.v(TAG, String.format("setFocus hasFuel=%b", hasFuel));
        }
        if (hasFuel) {
            if (Price.isValidPrice(mPrice.getValue())) {
                showSoftKeyboard(mDecimalView);
            } else {
                showSoftKeyboard(mNumberView);
            }
        }
        return hasFuel;
    }

    private void displayPrice(float price) {
        // The watchers are detached so the setText calls below do not run showSendView; they are
        // attached again at the end.
        mNumberView.removeTextChangedListener(mNumberWatcher);
        mDecimalView.removeTextChangedListener(mDecimalWatcher);

        // A valid price changes only the hints and leaves any typed text in place; an invalid one
        // also clears both fields.
        if (Price.isValidPrice(price)) {
            String[] values = getPriceHints(price);
            mNumberView.setHint(values[0]);
            mDecimalView.setHint(values[1]);
        } else {
            mNumberView.setHint(NO_VALUE_HINT);
            mDecimalView.setHint(NO_VALUE_HINT);
            mNumberView.setText("");
            mDecimalView.setText("");
        }

        mNumberView.addTextChangedListener(mNumberWatcher);
        mDecimalView.addTextChangedListener(mDecimalWatcher);
    }

    /**
     * Splits a price into rubles and two-digit kopecks, rounding up only when the third decimal
     * fraction exceeds 0.5. Example: 45.678 gives rubles 45 and coin about 67.8; the fraction 0.8
     * > 0.5 makes kop 68, so the hints are "45" and "68". A price of 45.05 gives kop 5, which the
     * two-digit minimum formats as "05".
     */
    private String[] getPriceHints(float price) {
        String[] result = new String[2];
        int rubles = (int) (price / 1);
        double coin = ((price % 1) * 100);
        int kop;
        if (coin % 1 > 0.5) {
            kop = (int)(coin / 1) + 1;
        } else {
            kop = (int)(coin / 1);
        }
        result[0] = String.valueOf(rubles);
        NumberFormat df = NumberFormat.getInstance();
        df.setMinimumIntegerDigits(2);
        df.setMaximumIntegerDigits(2);
        result[1] = df.format(kop);
        return result;
    }

    /**
     * Joins "rubles.kopecks" from text or hints and parses it with the US locale, so the period is
     * the decimal separator. Example: empty fields with hints "45" and "68" give "45.68", then
     * 45.68f. Returns null when both parts are the no-fuel marker. It also returns null when the
     * text is not a float, after logging the InputMismatchException.
     */
    private Float getPriceFromUserInput() {
        String number = readValueFromView(mNumberView);
        String decimal = readValueFromView(mDecimalView);
        String priceText = String.format("%s.%s", number, decimal);

        if (DEBUG) {
            Log.v(TAG, String.format("getPriceFromUserInput input=%s", priceText));
        }

        Float price = null;
        if (!number.equals(NO_VALUE_HINT) || !decimal.equals(NO_VALUE_HINT)) {
            Scanner s = new Scanner(priceText);
            s.useLocale(Locale.US);
            try {
                price = s.nextFloat();
            } catch (InputMismatchException exc) {
                FuelAnalytics.logException(exc);
            }
        }
        return price;
    }

    /**
     * Typed text wins over the hint. With neither, the no-fuel marker is returned so the caller
     * can detect a missing value.
     */
    private String readValueFromView(EditText field) {
        String value;
        CharSequence v = field.getText();
        CharSequence h = field.getHint();
        if (v != null && v.length() > 0) {
            value = v.toString();
        } else if (h != null && h.length() > 0) {
            value = h.toString();
        } else {
            value = NO_VALUE_HINT;
        }
        return value;
    }

    private static class SoftInputResultReceiver extends ResultReceiver {
        public SoftInputResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (DEBUG) {
                Log.v(TAG, String.format("onReceiveResult resultCode=%d", resultCode));
            }
        }
    }

    /**
     * Focus is requested at once, but the keyboard is shown 200 ms later and the cursor then moves
     * to the end of the text.
     */
    private void showSoftKeyboard(View v) {                        
        if (DEBUG) {
            Log.v(TAG, String.format("showSoftKeyboard"));
        }
        v.requestFocus();

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(v, 0);
                    if (v instanceof  EditText) {
                        EditText et = (EditText) v;
                        et.setSelection(et.getText().length()); // доехать до конца
                    }
                }
            }
        }, 200);
    }

    public void hideSoftKeyboard() {
        if (DEBUG) {
            Log.v(TAG, String.format("hideSoftKeyboard"));
        }
        // Hides the keyboard for both fields, since either may hold focus.
        ViewUtils.hideKeyboard(mNumberView, new SoftInputResultReceiver(getHandler()));
        ViewUtils.hideKeyboard(mDecimalView, new SoftInputResultReceiver(getHandler()));
    }

    public Price getPrice() {
        return mPrice;
    }
}
