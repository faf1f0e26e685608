/*
 * Lets the user enter a phone number as a country calling code plus a national number, and turns
 * that entry into a validated Phone. onActivityCreated builds a sorted region list from the ISO
 * countries, picks a starting region, and fills the code field. The code watcher maps a typed
 * calling code back to a region and its formatter. The number watcher mirrors typed characters
 * into mChars and rewrites the field with formatted text. getPhone reads mSelectedRegion and
 * mChars, so it is meaningful only after onActivityCreated.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ru.ralrorel.model.Phone;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.model.Region;

public class PhoneNumberFragment extends BaseFragment {

    /**
     * Absent when newInstance gets a null phone, which makes onActivityCreated detect the country
     * instead.
     */
    private static final String EXTRA_PHONE = "ru.ralrorel.multitoplivo.ui.EXTRA_PHONE";

    private PhoneNumberUtil mPhoneNumberUtil;

    private AsYouTypeFormatter mFormatter;

    private EditText mCodeView;

    private EditText mPhoneView;

    private CharSequence[] mRegionNames;

    private List<Region> mRegions;

    /**
     * Null when no region matches the code field; the number field is then disabled and getPhone
     * throws.
     */
    private Region mSelectedRegion;

    /**
     * Characters the user actually typed, without the formatter's separators; getPhone builds the
     * number from these, not from the field's text.
     */
    private ArrayList<Character> mChars;

    /**
     * Raised just before the fragment writes formatted text, so the watcher callbacks fired by
     * that setText skip tracking; afterTextChanged lowers it again.
     */
    private boolean isFormattedNumber;

    public static PhoneNumberFragment newInstance(Phone phone) {
        Bundle args = new Bundle();
        if (phone != null) {
            args.putParcelable(EXTRA_PHONE, phone);
        }
        PhoneNumberFragment fragment = new PhoneNumberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_number, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCodeView = (EditText) view.findViewById(R.id.signin_phone_code);
        mPhoneView = (EditText) view.findViewById(R.id.signin_phone);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPhoneNumberUtil = PhoneNumberUtil.getInstance();
        mChars = new ArrayList<Character>();
        isFormattedNumber = false;
        String[] regionCodes = Locale.getISOCountries();
        int length = regionCodes.length;
        mRegions = new ArrayList<Region>(length);
        mRegionNames = new CharSequence[length];
        for (String regionCode : regionCodes) {
            Locale locale = new Locale("", regionCode);
            String codeUpper = regionCode.toUpperCase();
            String name = locale.getDisplayCountry();
            mRegions.add(new Region(codeUpper, name));
        }
        // Sorted before mRegionNames is filled, so mRegionNames[i] names mRegions.get(i).
        Collections.sort(mRegions);
        for (int i = 0; i < mRegions.size(); i++) {
            Region r = mRegions.get(i);
            mRegionNames[i] = r.getName();
        }

        Phone phone = getArguments().getParcelable(EXTRA_PHONE);
        if (DEBUG) Log.v(TAG, String.format("onActivityCreated phone=%s", phone));
        // Fallback order is the Phone's country code, then the SIM's ISO country, then the default
        // locale's country, then its language; each step runs only when the previous one gave an
        // empty string.
        String currentCountryCode = "";
        if (phone != null) {
            currentCountryCode = phone.getCountryCode();
        } else {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                currentCountryCode = tm.getSimCountryIso();
            }
            if (currentCountryCode.equals("")) {
                Locale defaultLocale = Locale.getDefault();
                currentCountryCode = defaultLocale.getCountry();
                if (currentCountryCode.equals("")) {
                    currentCountryCode = defaultLocale.getLanguage();
                }
            }
        }
        // Region codes are stored upper case and compared with equals, so a lower-case value such
        // as a SIM ISO code would otherwise match nothing.
        currentCountryCode = currentCountryCode.toUpperCase();
        Region region = findRegionByRegionCode(currentCountryCode);
        if (DEBUG) {
            Log.v(TAG, String.format("onActivityCreated currentCountryCode=%s region=%s",
                    currentCountryCode, region));
        }
        // With no match, region is null: no formatter is made and the number field is disabled.
        setupRegion(region);
        setupCallingCode(region);

        // The watcher is attached before setText, so a saved number passes through mChars and is
        // formatted like typed input.
        mPhoneView.addTextChangedListener(mPhoneWatcher);
        if (phone != null) {
            mPhoneView.setText(phone.getNumber());
        }
    }

    private void setupRegion(Region region) {
        mSelectedRegion = region;
        if (region != null) {
            mFormatter = mPhoneNumberUtil.getAsYouTypeFormatter(region.getRegionCode());
        }
    }

    private void setupCallingCode(Region region) {
        boolean hasRegion = region != null;
        if (hasRegion) {
            // Detached while the field is filled in code, so writing the "+code" text does not
            // rerun the region lookup.
            mCodeView.removeTextChangedListener(mPhoneCodeWatcher);
            mCodeView.setText("+" + callingCodeForRegion(region));
            mCodeView.addTextChangedListener(mPhoneCodeWatcher);
        }
        mPhoneView.setEnabled(hasRegion);
    }

    /**
     * Joins mChars into the national number, builds a Phone with the region and its calling code,
     * and parses that Phone's string form against the region. A parse failure counts as invalid,
     * and AppException is thrown then or when no region is selected.
     */
    public Phone getPhone() throws AppException {
        if (mSelectedRegion == null) {
            throw new AppException("region not selected");
        }
        int callingCode = callingCodeForRegion(mSelectedRegion);
        StringBuilder numberBuilder = new StringBuilder();
        for (Character cr : mChars) {
            numberBuilder.append(cr);
        }
        Phone phone = new Phone(mSelectedRegion.getRegionCode(), callingCode, numberBuilder.toString());
        boolean isValidNumber;
        try {
            Phonenumber.PhoneNumber number = mPhoneNumberUtil.parse(phone.toString(), mSelectedRegion.getRegionCode());
            isValidNumber = mPhoneNumberUtil.isValidNumber(number);
        } catch (NumberParseException e) {
            if (DEBUG) Log.d(TAG, "parsePhoneNumber", e);
            isValidNumber = false;
        }
        if (!isValidNumber) {
            throw new AppException(String.format("not valid number = %s", phone));
        }
        return phone;
    }

    private int callingCodeForRegion(Region region) {
        return mPhoneNumberUtil.getCountryCodeForRegion(region.getRegionCode());
    }

    /**
     * One calling code maps to a single region code, even when several countries share it; a code
     * with no match in mRegions gives null.
     */
    private Region findRegionByCallingCode(int callingCode) {
        String regionCode = mPhoneNumberUtil.getRegionCodeForCountryCode(callingCode);
        return findRegionByRegionCode(regionCode);
    }

    private Region findRegionByRegionCode(String regionCode) {
        Region region;
        for (Iterator<Region> iterator = mRegions.iterator(); iterator.hasNext();) {
            region = iterator.next();
            if (region.getRegionCode().equals(regionCode)) {
                return region;
            }
        }
        return null;
    }

    private TextWatcher mPhoneCodeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Strips "+" and parses the rest, so "+7" gives 7 and its region. An empty or non-numeric
        // field throws NumberFormatException, leaving region null and disabling the number field.
        // mFormatter is replaced only when the region is not null.
        @Override
        public void afterTextChanged(Editable s) {
            Region region = null;
            try {
                int callingCode = Integer.parseInt(s.toString().replace("+", ""));
                if (DEBUG) Log.d(TAG, "mPhoneCodeWatcher " + callingCode);
                region = findRegionByCallingCode(callingCode);
            } catch (NumberFormatException e) {
            }
            setupRegion(region);
            boolean hasRegion = region != null;
            mPhoneView.setEnabled(hasRegion);
        }

    };

    private TextWatcher mPhoneWatcher = new TextWatcher() {

        // Appends the net inserted characters to the end of mChars; typing one digit gives count 1
        // and before 0, so that one digit is added.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isFormattedNumber) {
                int changed = count - before;
                if (changed > 0) {
                    CharSequence cs = s.subSequence(start, start + changed);
                    for (int i = 0; i < cs.length(); i++) {
                        mChars.add(cs.charAt(i));
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // For a shrinking edit, removes one trailing mChars entry per deleted character;
            // deleting one digit at start 5 gives changed -1 and the span [5,6).
            if (!isFormattedNumber) {
                int changed = after - count;
                if (changed < 0) {
                    CharSequence cs = s.subSequence(start, -changed + start);
                    if (mChars.size() > 0) {
                        // the shown text also holds formatting characters, so it can be longer than mChars
                        for (int i = cs.length() - 1; i >= 0 && mChars.size() > 0; i--) {
                            mChars.remove(mChars.size() - 1);
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clears the formatter and refeeds it the whole number: first "+" and the calling
            // code, so it formats in international form, then every tracked character. With
            // calling code 7, every "+7 " and then every "+7" is removed from the output, leaving
            // the national part. This setText re-enters the watcher, which only lowers the flag.
            if (isFormattedNumber) {
                isFormattedNumber = false;
            } else {
                if (mSelectedRegion != null) {
                    int callingCode = callingCodeForRegion(mSelectedRegion);
                    mFormatter.clear();
                    String formattedNumber = "";
                    if (mChars.size() > 0) {
                        String phoneCode = "+" + callingCode;
                        for (int i = 0; i < phoneCode.length(); i++) {
                            formattedNumber = mFormatter.inputDigit(phoneCode.charAt(i));
                        }
                        for (int i = 0; i < mChars.size(); i++) {
                            formattedNumber = mFormatter.inputDigit(mChars.get(i));
                        }
                        formattedNumber = formattedNumber.replace(phoneCode + " ", "");
                        formattedNumber = formattedNumber.replace(phoneCode, "");
                    }
                    isFormattedNumber = true;
                    mPhoneView.setText(formattedNumber);
                    mPhoneView.setSelection(mPhoneView.getText().length());
                }
            }
        }

    };

}
