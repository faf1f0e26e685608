/*
 * Shows either a banner from the app's own ad feed or an AdMob ad, unless the user has bought ad
 * removal. Each onStart asks InAppBilling whether ads apply and stores the answer in mIsShowAd,
 * which gates resume, pause and stop handling. With ads on, it may offer ad removal, requests one
 * location fix and starts ContentService with it, and opens the splash ad at most once per day.
 * While resumed it listens for location updates and for the ad-loaded broadcast. The ad-loaded
 * handler shows the stored ad when it is alive and has an image, and AdMob otherwise. A banner
 * click sends its redirect URL as an open-url broadcast.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.caldarix.locationkit.LocationProvider;
import com.caldarix.locationkit.LocationReceiver;

import ru.ralrorel.model.Ad;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.SplashPageActivity;
import ru.ralrorel.multitoplivo.activities.StartActivity;
import ru.ralrorel.multitoplivo.controllers.InAppBilling;
import ru.ralrorel.multitoplivo.error.AlreadyInProgressException;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.services.ContentService;
import ru.ralrorel.multitoplivo.storage.AdStore;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;

public class AdViewFragment extends BaseFragment implements View.OnClickListener {

    private static final String EXTRA_AD_PRICE = "extra_ad_price";

    /**
     * Minimum gap between two splash ads; with the splash shown at time T, it is not shown again
     * at T+23h but is shown again at T+25h.
     */
    private static final long DISPLAY_SPLASH_AD_INTERVAL_MILLIS = AlarmManager.INTERVAL_DAY;

    public static final long LOAD_INTERVAL_MILLIS = AlarmManager.INTERVAL_HOUR;

    private static final int REQUEST_CODE_DISABLE_AD = 3;

    private LocationReceiver mReceiver;
    private DisplayMetrics mDisplayMetrics;

    private AppPrefs mPrefs;

    private AdView mAdMobView;
    private ImageView mBannerView;

    private DialogInterface mAdsOffDialog;

    /**
     * Set in every onStart; onResume, onPause and onStop act on the AdView and location request
     * only when it is true.
     */
    boolean mIsShowAd;

    /**
     * A null price is left out of the arguments, so getString returns null later and the
     * ad-removal offer is never shown.
     */
    public static AdViewFragment newInstance(String adPrice) {
        Bundle args = new Bundle();
        if (adPrice != null) {
            args.putString(EXTRA_AD_PRICE, adPrice);
        }
        AdViewFragment f = new AdViewFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_adview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdMobView = (AdView) getView(R.id.admob_view);
        mBannerView = (ImageView) getView(R.id.banner_view);
    }

    /**
     * onActivityCreated runs before onStart, so mPrefs and mDisplayMetrics are ready by the time
     * onStartWithAd and startContentService use them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPrefs = new AppPrefs(getActivity());
        mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
    }

    /**
     * The billing result is only logged; the next onStart reads the purchase state again through
     * InAppBilling, and that call decides whether ads stay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_DISABLE_AD:
                if (DEBUG) {
                    Log.v(TAG, String.format("onActivityResult requestCode=%d resultCode=%d", requestCode,
                            resultCode));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();
        InAppBilling billing = new InAppBilling(context);
        mIsShowAd = !billing.isAdPurchased();
        if (DEBUG) {
            Log.v(TAG, String.format("onStart mIsShowAd=%b", mIsShowAd));
        }
        if (mIsShowAd) {
            onStartWithAd(context);
        } else {
            onStartWithoutAd();
        }
    }

    private void onStartWithAd(final Context context) {
        String adPrice = getArguments().getString(EXTRA_AD_PRICE);
        boolean priceExists = adPrice != null;
        // The offer needs both a price argument and the isShowAdOffer preference.
        if (priceExists && mPrefs.isShowAdOffer()) {
            showAdsOffDialog(context, adPrice);
        }
        // Each onStart asks for one location fix. The receiver is cleared after the first fix, so
        // onStop cancels only a request that is still pending.
        mReceiver = LocationProvider.requestLocation(new LocationReceiver() {
            @Override
            public void onLocationChanged(Location l) {
                startContentService(l);
                mReceiver = null;
            }
        });

        final long lastShown = mPrefs.getLastSplashAd();
        // The timestamp is stored before startActivity and only once getIntent has succeeded, so
        // when getIntent throws an AppException the next onStart tries again.
        if (lastShown + DISPLAY_SPLASH_AD_INTERVAL_MILLIS < System.currentTimeMillis()) {
            try {
                Intent i = SplashPageActivity.getIntent(getActivity(), true);
                mPrefs.setLastSplashAd(System.currentTimeMillis());
                startActivity(i);
            } catch (AppException e) {
                if (DEBUG) {
                    Log.w(TAG, String.format("onStart"), e);
                }
            }
        }
    }

    private void onStartWithoutAd() {
        mAdMobView.setVisibility(View.GONE);
        mBannerView.setVisibility(View.GONE);
    }

    /**
     * Both actions registered here are the ones onBroadcastReceive handles below.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mIsShowAd) {
            mAdMobView.resume();
            registerReceiverOnResume(new IntentFilter("ru.ralrorel.location_update"));
            registerReceiverOnResume(new IntentFilter("ru.ralrorel.action.AD_LOADED"));
        }
    }

    @Override
    public void onPause() {
        if (mIsShowAd) {
            mAdMobView.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mIsShowAd && mReceiver != null) {
            LocationProvider.cancelRequest(mReceiver);
        }
        super.onStop();
    }

    /**
     * The AdView is destroyed even when ads were off for this session.
     */
    @Override
    public void onDestroy() {
        mAdMobView.destroy();
        super.onDestroy();
    }

    /**
     * Broadcasts that arrive after the fragment is detached are dropped; for example, a location
     * update starts ContentService with the new fix.
     */
    @Override
    public void onBroadcastReceive(String action, Intent intent) {
        if (getActivity() != null) {
            if (action.equals("ru.ralrorel.location_update")) {
                Location l = intent.getParcelableExtra("ru.ralrorel.extra.location");
                startContentService(l);
            } else if (action.equals("ru.ralrorel.action.AD_LOADED")) {
                AdStore store = new AdStore(getActivity());
                Ad ad = store.getAd();
                // The stored ad is used only if it exists, is alive and has an image URI;
                // otherwise the AdMob ad is requested.
                if (ad != null && ad.isAlive() && ad.hasImageUri()) {
                    ad.setBitmap(store.getAdImage());
                    showAd(ad);
                } else {
                    showAdMob();
                }
            } else {
                super.onBroadcastReceive(action, intent);
            }
        }
    }

    private void showAdMob() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        // If loadAd throws a NullPointerException, the method returns early and the AdMob view
        // keeps its current visibility.
        try {
            mAdMobView.loadAd(adRequest);
        } catch (NullPointerException e) {
            return;
        }
        mAdMobView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the AdMob view first, so at most one of the two ad views is visible after this call.
     */
    private void showAd(Ad ad) {
        mAdMobView.setVisibility(View.GONE);

        Bitmap bitmap = ad.getBitmap();
        if (bitmap == null) {
            mBannerView.setVisibility(View.GONE);
        } else {
            mBannerView.setVisibility(View.VISIBLE);
            mBannerView.setImageBitmap(bitmap);
            try {
                // The colour string is prefixed with '#', so "FF8800" becomes "#FF8800". A value
                // that Color.parseColor rejects leaves the previous background in place.
                int color = Color.parseColor("#" + ad.getBgcolor());
                mBannerView.setBackgroundColor(color);
            } catch (IllegalArgumentException e) {
                if (DEBUG) {
                    Log.e(TAG, String.format("setColor"), e);
                }
            }

            String redirectUrl = ad.getRedirectUrl();
            if (redirectUrl != null) {
                // The URL is stored as a view tag so that onClick can read it back without a
                // separate field.
                mBannerView.setTag(R.id.tag_redirect_url, redirectUrl);
                mBannerView.setOnClickListener(this);
                mBannerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (v.getId()) {
                            case R.id.banner_view:
                                ImageView iv = (ImageView) v;
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        iv.setColorFilter(null);
                                        break;
                                    case MotionEvent.ACTION_DOWN:
                                        int color = getResources().getColor(R.color.state_pressed_solid);
                                        iv.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                                        break;
                                }
                                break;
                        }
                        // Returning false leaves the event unconsumed, so the click listener still
                        // receives the tap after the pressed tint is applied.
                        return false;
                    }
                });
            } else {
                // An earlier ad's URL and click stay no longer.
                mBannerView.setTag(R.id.tag_redirect_url, null);
                mBannerView.setOnClickListener(null);
            }
        }
    }

    /**
     * Reads the redirect URL that showAd stored on the banner and sends it as a local open-url
     * broadcast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.banner_view:
                String redirectUrl = (String) v.getTag(R.id.tag_redirect_url);
                Context context = getActivity();
                Intent i = new Intent("ru.ralrorel.open_url");
                i.putExtra("url", redirectUrl);
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                break;
        }
    }

    /**
     * Passes the screen orientation and the pixel size from onActivityCreated to ContentService
     * along with the location.
     */
    private void startContentService(Location l) {
        int deviceOrientation = getResources().getConfiguration().orientation;
        int width = mDisplayMetrics.widthPixels;
        int height = mDisplayMetrics.heightPixels;
        try {
            Intent service = ContentService.getIntent(getActivity(), l, deviceOrientation, width, height);
            getActivity().startService(service);
        } catch (AlreadyInProgressException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mAdsOffDialog allows only one offer dialog at a time; both buttons clear it through
     * cancelAdsOffDialog so that the offer can appear again later.
     */
    private void showAdsOffDialog(final Context context, String price) {
        if (mAdsOffDialog != null) {
            if (DEBUG) {
                Log.w(TAG, "showAdsOffDialog dialog already shown");
            }
        } else {
            mAdsOffDialog = BaseAlertDialog
                    .newInstance(context).setTitle(R.string.message_ads_off)
                    .setMessage(getString(R.string.price) + ": " + price)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelAdsOffDialog(dialog);
                            // The billing screen is started for a result under
                            // REQUEST_CODE_DISABLE_AD, which onActivityResult consumes.
                            startActivityForResult(StartActivity.getBillingIntent(context), REQUEST_CODE_DISABLE_AD);
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelAdsOffDialog(dialog);
                        }
                    }).show();
        }
    }

    private void cancelAdsOffDialog(DialogInterface dialog) {
        dialog.cancel();
        mAdsOffDialog = null;
    }

}
