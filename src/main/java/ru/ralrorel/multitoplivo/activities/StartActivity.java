/*
 * Launch screen: on a fresh start it records the app version, then either writes the XML
 * preference defaults for a new install or updates stored defaults, and then either shows
 * FirstStartFragment on first start or goes on to MainActivity through submit. Meanwhile it asks
 * InAppBilling whether the ad purchase was made. When started through getBillingIntent it launches
 * the purchase flow if not purchased and finishes when the flow ends; otherwise it keeps the price
 * to pass on to MainActivity. InAppBilling follows the activity: onCreate at creation, activity
 * results forwarded, onDestroy at destruction.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import ru.ralrorel.multitoplivo.BuildConfig;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.InAppBilling;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.ui.FirstStartFragment;

public class StartActivity extends BaseActivity implements FirstStartFragment.FirstStartListener {

    private static final String EXTRA_START_PURCHASE = "extra_start_purchase";
    private static final String TAG_START = "tag_start";
    private static final String TAG = StartActivity.class.getSimpleName();

    /**
     * True only for intents from getBillingIntent; it makes submit finish instead of opening
     * MainActivity and keeps onSplashFinished from calling submit.
     */
    private boolean mStartedForInAppPurchase;

    // in-app billing
    private InAppBilling mBilling;
    /**
     * Set only by the billing callback on a normal start when the ad is not purchased, so a submit
     * that runs before the callback sends MainActivity no "sku" extra.
     */
    private String mAdPrice;

    public static Intent getBillingIntent(Context packageContext) {
        Intent i = new Intent(packageContext, StartActivity.class);
        i.putExtra(EXTRA_START_PURCHASE, true);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Bundle args = getIntent().getExtras();
        // A plain launch carries no extras and stays a normal start.
        if (args != null && args.containsKey(EXTRA_START_PURCHASE)) {
            mStartedForInAppPurchase = args.getBoolean(EXTRA_START_PURCHASE);
        }

        // Version and default handling runs once per launch, not on recreation.
        if (savedInstanceState == null) {
            boolean isNewInstallation = false;
            int oldVersionCode = mPrefs.getAppVersion();
            // NEW_INSTALLATION is the value getAppVersion gives when no version has been stored
            // yet.
            if (oldVersionCode == AppPrefs.NEW_INSTALLATION) isNewInstallation = true;
            if (DEBUG) {
                Log.v(TAG, String.format("onCreate isNewInstallation=%b", isNewInstallation));
            }
            if (isNewInstallation) {
                // With readAgain false, the XML defaults are written only if defaults have not
                // been set before.
                PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            } else {
                SettingsPrefs settingsStore = new SettingsPrefs(this);
                settingsStore.setUpdateDefaults();
            }
            // Stored after the check, so the next launch sees this version and takes the update
            // branch.
            mPrefs.setAppVersion(BuildConfig.VERSION_CODE);

            onSplashFinished();
        }


        // Billing is set up on every creation, recreation included, and torn down in onDestroy.
        mBilling = new InAppBilling(this);
        mBilling.onCreate();
        mBilling.checkAdPurchased(new InAppBilling.AdQueryInventoryCallback() {
            @Override
            public void onQueryFinished(String price, boolean isPurchased) {
                if (!isPurchased) {
                    if (mStartedForInAppPurchase) {
                        // Both outcomes of the purchase flow call submit, which finishes because
                        // this path is taken only when mStartedForInAppPurchase is true.
                        mBilling.launchAdPurchase(StartActivity.this, new InAppBilling.AdPurchaseFlowCallback() {
                            @Override
                            public void onPurchaseFinished() {
                                if (DEBUG) {
                                    Log.v(TAG, String.format("launchAdPurchase onPurchaseFinished"));
                                }
                                submit();
                            }

                            @Override
                            public void onFailure() {
                                if (DEBUG) {
                                    Log.v(TAG, String.format("launchAdPurchase onFailure"));
                                }
                                submit();
                            }
                        });
                    } else {
                        mAdPrice = price;
                    }
                }
            }

            @Override
            public void onFailure() {
                if (DEBUG) {
                    Log.v(TAG, String.format("checkAdPurchased onFailure"));
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        mBilling.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the billing helper consumes are not passed on to the base class.
        if (mBilling.handleActivityResult(requestCode, resultCode, data)) {
            if (DEBUG) Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onSplashFinished() {
        boolean appFirstStart = mPrefs.isFirstStart();
        if (appFirstStart) {
            // On first start an existing fragment with the tag is reused, so no duplicate is
            // created.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_START);
            if (fragment == null) {
                fragment = FirstStartFragment.newInstance();
            }
            // Not added to the back stack, so Back does not leave an empty container.
            replace(fragment, TAG_START, false);
        } else {
            if (!mStartedForInAppPurchase) {
                submit();
            }
        }
    }

    @Override
    public void submit() {
        if (mStartedForInAppPurchase) {
            finish();
        } else {
            Intent mainIntent = MainActivity.getIntent(StartActivity.this);
            // The price string travels to MainActivity under the "sku" key.
            if (mAdPrice != null) mainIntent.putExtra("sku", mAdPrice);
            startActivity(mainIntent);

            // The first-start flag is cleared here, and HelpActivity is started after MainActivity
            // so it opens on top of it.
            boolean appFirstStart = mPrefs.isFirstStart();
            if (appFirstStart) {
                mPrefs.setFirstStart();
                Intent helpIntent = HelpActivity.getIntent(this);
                startActivity(helpIntent);
            }

            finish();
        }
    }

    /**
     * Replaces the content of activity_content under the given tag, pushing to the back stack only
     * when asked.
     */
    private void replace(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_content, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }
}
