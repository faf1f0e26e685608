/*
 * Provides a shared base for the app's screens: it builds the navigation drawer and action bar,
 * listens for local broadcasts, routes options-menu and drawer choices to other screens, and sends
 * SOS text messages to stored friends. onStart wires the drawer and creates a fresh SMS result
 * receiver each time the screen becomes visible, and onStop detaches them again, so drawer and
 * receiver state follow the start/stop cycle. A drawer tap only records the chosen item, and
 * navigation happens once the drawer has closed. The SOS path runs sendSos, SosBuilder,
 * onMessageCreated and sendSMS, whose sent and delivered reports update shared per-SOS counters
 * that decide which toast appears.
 */
package ru.ralrorel.multitoplivo.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.error.AccessDeniedException;
import ru.ralrorel.model.User;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.SettingsPart;
import ru.ralrorel.multitoplivo.common.ui.UiStateHandler;
import ru.ralrorel.multitoplivo.controllers.IntentHandler;
import ru.ralrorel.multitoplivo.controllers.SosBuilder;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.model.Friend;
import ru.ralrorel.multitoplivo.services.InitService;
import ru.ralrorel.multitoplivo.services.SyncService;
import ru.ralrorel.multitoplivo.storage.FriendsStorage;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.multitoplivo.ui.BaseAlertDialog;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.multitoplivo.views.ProfileInfoView;

/**
 * Subclasses choose their highlighted drawer item by overriding getMenuId. As a
 * SosBuilder.Callback it receives the built SOS text in onMessageCreated, and as a
 * UiStateHandler.Listener it forwards lifecycle steps to mUiStateHandler.
 */
public abstract class BaseActivity extends BaseActivityImpl implements SosBuilder.Callback, UiStateHandler.Listener {

    protected static final boolean DEBUG = LogUtils.DEBUG;

    /**
     * Uses the runtime subclass's simple name, so log lines name the concrete screen rather than
     * this base class.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Key under which drawerClickImpl passes the chosen drawer view id to MainActivity.
     */
    protected static final String EXTRA_MENU_ID = "extra_menu_id";

    private static final String STATE_LAST_ACTIVE    = "state_last_active";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; onStart compares the time since mLastActive
     * against it.
     */
    private static final long   ACTIVE_INTERVAL      = 86400000L;
    /**
     * Minimum gap in ms between forwarded drawer slide events, so a drag reports at most about ten
     * offsets per second.
     */
    private static final long   DRAWER_UPDATE        = 100L;

    /**
     * Registered with LocalBroadcastManager only between onResume and onPause; it delegates to
     * onLocalBroadcastReceive so subclasses can extend the handling.
     */
    protected BroadcastReceiver mReceiver;
    /**
     * Recreated in every onStart and dropped in onStop; it is registered with the system only once
     * sendSMS runs, which hasSmsReceiver records.
     */
    private   BroadcastReceiver smsReceiver;

    private boolean mTabletInLandscape;

    private DrawerLayout            mDrawerLayout;
    private View                    mDrawerView;
    private ActionBarDrawerToggle   mDrawerToggle;
    private CharSequence            currentTitle;
    private View                    currentCustomView;

    /**
     * Time of the last slide event passed to onNavigationDrawerSlide; starts at 0, so the first
     * slide event always gets through.
     */
    private long                    lastDrawerSlide;
    private List<View>              mLeftDrawerViews;
    private ProfileInfoView         profileInfoView;
    /**
     * Drawer item id waiting to be acted on after the drawer closes; -1 means nothing is pending.
     */
    private int                     touchedSlideViewId;

    private boolean                 hasDrawerLayout;
    private boolean                 hasSmsReceiver;

    protected AppPrefs              mPrefs;
    private long                    mLastActive;

    /**
     * Part counts for the current SOS, summed over all friends: onMessageCreated resets them,
     * sendSMS adds each recipient's parts to the total, and smsReceiver counts the reports.
     */
    private int                     mTotalParts;
    private int                     mSentSuccessParts;
    private int                     mSentFailedParts;
    private int                     mDeliveredSuccessParts;
    private int                     mDeliveredFailedParts;
    private ProgressDialog          mSosProgress;

    /**
     * Action bar navigation mode saved when the drawer opens and restored when it closes.
     */
    private int  currentNavigationMode;

    private UiStateHandler mUiStateHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) Log.d(TAG, "onCreate");

        // Created before anything else so the later lifecycle callbacks that forward to it always
        // find it set.
        mUiStateHandler = new UiStateHandler(this);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLocalBroadcastReceive(context, intent);
            }
        };

        mPrefs = new AppPrefs(this);

        // No drawer click is pending when the screen is created.
        touchedSlideViewId = -1;

        Configuration config = getResources().getConfiguration();
        // smallestScreenWidthDp only exists from API 13, so older devices are treated as phones. A
        // device with smallest width 600dp held in landscape gives true; the same device in
        // portrait gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
// Определим, к какой конфигурации мы относимся - телефон или таблетка в ландшафте.
            mTabletInLandscape = config.smallestScreenWidthDp >= 600 &&
                    config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            mTabletInLandscape = false;
        }
        if (DEBUG) Log.d(TAG, "isTabletInLandscape " + mTabletInLandscape);

// Включаем отладку для LoaderManager'ов.
        //noinspection ConstantConditions
        LoaderManager.enableDebugLogging(DEBUG);

// Стартуем InitService только из этих экранов.
        if (this instanceof StartActivity ||
            this instanceof MainActivity  ||
            this instanceof SearchActivity) {
                startInitService();
        }
        // Unlike InitService, the upload is requested from every screen's creation.
        SyncService.UploadData(this);

        // Restoring the saved time keeps rotation or recreation from resetting the inactivity
        // clock; a fresh screen starts counting from now.
        if (savedInstanceState != null) {
            mLastActive = savedInstanceState.getLong(STATE_LAST_ACTIVE);
        }
        else{
            mLastActive = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
// Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
// Pass any configuration change to the drawer toggle.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (DEBUG) Log.d(TAG, "onStart");

        // The comparison is strict: with mLastActive at 0, a start at 86,400,001 ms jumps back to
        // MainActivity, while exactly 86,400,000 does not. The rest of onStart still runs after
        // the jump is requested.
        if(System.currentTimeMillis() - mLastActive > ACTIVE_INTERVAL){
            MainActivity.clearTopAndStartActivity(this);
        }

        FuelAnalytics.onStart(this);

        // Drawer lookup only happens when a support action bar exists; otherwise hasDrawerLayout
        // keeps its earlier value, false on first start.
        if (getSupportActionBar() != null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerView = findViewById(R.id.left_drawer);
            hasDrawerLayout = mDrawerLayout != null;

            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        if (hasDrawerLayout) {
            // ActionBarDrawerToggle ties together the proper interactions
            // between the sliding drawer and the action bar app icon
            if (mDrawerToggle == null) {
                // The toggle is created once and reused across restarts; the listener itself is
                // attached again further down because onStop detaches it.
                mDrawerToggle = new ActionBarDrawerToggle(
                        this,                  /* host Activity */
                        mDrawerLayout,         /* DrawerLayout object */
                        R.drawable.ralrorel_ic_navigation_drawer, /* nav drawer icon to replace 'Up' caret */
                        R.string.drawer_open,  /* "open drawer" description */
                        R.string.drawer_close  /* "close drawer" description */
                        ) {

                    /** Called when a drawer has settled in a completely closed state. */
                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                        BaseActivity.this.onDrawerClosed();
                    }

                    /** Called when a drawer has settled in a completely open state. */
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        BaseActivity.this.onDrawerOpened();
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        super.onDrawerSlide(drawerView, slideOffset);
                        // On API 14 to 16 intermediate offsets are never forwarded, so
                        // onNavigationDrawerSlide there only gets the 0 and 1 from
                        // actionBarChanged. Elsewhere, with a forwarded event at t, an event at
                        // t+50 ms is skipped and one at t+120 ms is forwarded.
                        if (!hasActionBarBackgroundBug()) {
                            long current = System.currentTimeMillis();
                            if (current - lastDrawerSlide > DRAWER_UPDATE) {
                                onNavigationDrawerSlide(slideOffset);
                                lastDrawerSlide = current;
                            }
                        }
                    }
                };
            }

            // The drawer icon shows only when the subclass names a drawer item; with the default
            // -1 the home button is handled in onOptionsItemSelected instead.
            mDrawerToggle.setDrawerIndicatorEnabled(getMenuId() != -1);
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // The profile header is refreshed on every start so it matches the current sign-in
            // state.
            View profileView = mDrawerView.findViewById(R.id.menu_profile);
            profileInfoView = new ProfileInfoView(profileView, false);
            profileInfoView.setClickable(true);
            setupUserInfoInSlideMenu();

            // Only the views in this list receive the click listener and checked state; the SOS
            // item joins it only when available, so a hidden SOS view is never touched.
            mLeftDrawerViews = new ArrayList<View>();
            mLeftDrawerViews.add(mDrawerView.findViewById(R.id.menu_main));
            mLeftDrawerViews.add(mDrawerView.findViewById(R.id.menu_stations));
            mLeftDrawerViews.add(mDrawerView.findViewById(R.id.menu_evacuator));
            View menuSos = mDrawerView.findViewById(R.id.menu_sos);
            if (isSosAvailable()) {
                menuSos.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onSosLongClick();
                        return true;
                    }
                });
                mLeftDrawerViews.add(menuSos);
                menuSos.setVisibility(View.VISIBLE);
            }
            else{
                menuSos.setVisibility(View.GONE);
            }

            // Disabling the tapped view blocks repeat taps until drawerClickImpl enables it again.
            // Every listed item is then set checked or unchecked, so only the tapped one shows as
            // checked.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isEnabled()) {
                        v.setEnabled(false);
                        // The SOS item goes through onSosClick, which ends in the same
                        // onSlideMenuClick path with menu_sos.
                        if (v.getId() == R.id.menu_sos){
                            onSosClick();
                        }
                        else{
                            onSlideMenuClick(v.getId());
                        }
                        for (View view : mLeftDrawerViews) {
                            boolean checked = view.getId() == v.getId();
                            if (view instanceof ToggleButton) {
                                ((ToggleButton) view).setChecked(checked);
                            }
                        }
                    }
                }
            };
            // Each start enables all items again, since a tapped one may still be disabled, and
            // checks only the one equal to getMenuId; with -1 none is checked.
            for (View menu : mLeftDrawerViews) {
                menu.setEnabled(true);
                menu.setOnClickListener(onClickListener);
                boolean checked = menu.getId() == getMenuId();
                if (menu instanceof ToggleButton) {
                    ((ToggleButton) menu).setChecked(checked);
                }
            }
        }

        // Stays false until sendSMS registers the receiver; onStop reads it to decide whether to
        // unregister.
        hasSmsReceiver = false;
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // One report arrives per message part. The success toast shows when successes
                // equal the total: two friends with two parts each give a total of 4, and the
                // toast appears on the fourth success.
                if (action.equals("ru.ralrorel.action.SMS_SENT")) {
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            mSentSuccessParts++;
                            if (mSentSuccessParts == mTotalParts) {
                                if (DEBUG) Log.d(TAG, "SMS_SENT RESULT_OK");
                                Toast.makeText(getBaseContext(), R.string.sos_send_success, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // The failure cases have no break between them, so generic failure, no
                        // service and null PDU all continue down to the radio-off branch. Each
                        // logs its own line and those below it, then counts one failure. The
                        // failure toast shows for each failure past half the total: with 4 parts,
                        // the third and fourth failures each show it, since 3 and 4 exceed 2.0.
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            String code = intent.getStringExtra("errorCode");
                            if (code != null) {
                                if (DEBUG) Log.w(TAG, String.format("SMS_SENT RESULT_ERROR_GENERIC_FAILURE %s", code));
                            }
                            else{
                                if (DEBUG) Log.w(TAG, String.format("SMS_SENT RESULT_ERROR_GENERIC_FAILURE"));
                            }
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            if (DEBUG) Log.w(TAG, "SMS_SENT RESULT_ERROR_NO_SERVICE");
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            if (DEBUG) Log.w(TAG, "SMS_SENT RESULT_ERROR_NULL_PDU");
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            if (DEBUG) Log.w(TAG, "SMS_SENT RESULT_ERROR_RADIO_OFF");
                            mSentFailedParts++;
                            if (mSentFailedParts > mTotalParts / 2f) {
                                Toast.makeText(getBaseContext(), R.string.sos_send_failed, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } else if (action.equals("ru.ralrorel.action.SMS_DELIVERED")) {
                    // Delivery reports follow the same thresholds, with RESULT_CANCELED counted as
                    // a failure; other result codes change no counter.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            mDeliveredSuccessParts++;
                            if (mDeliveredSuccessParts == mTotalParts) {
                                if (DEBUG) Log.d(TAG, "SMS_DELIVERED RESULT_OK");
                                Toast.makeText(getBaseContext(), R.string.sos_deliver_success, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case Activity.RESULT_CANCELED:
                            if (DEBUG) Log.w(TAG, "SMS_DELIVERED RESULT_CANCELED");
                            mDeliveredFailedParts++;
                            if (mDeliveredFailedParts > mTotalParts / 2f) {
                                Toast.makeText(getBaseContext(), R.string.sos_deliver_failed, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * An AccessDeniedException leaves the user null, and null is what the profile view then
     * receives. Called from onStart and on each user_info_changed broadcast.
     */
    private void setupUserInfoInSlideMenu() {
        if (profileInfoView != null) {
            UserAuthenticator userAuthenticator = new UserAuthenticator(BaseActivity.this);
            User user = null;
            try {
                user = userAuthenticator.getUser();
            } catch (AccessDeniedException ignore) {

            }
            profileInfoView.setupInfo(user);
        }
    }

    /**
     * True for SDK_INT from 14 through 16 inclusive.
     */
    protected boolean hasActionBarBackgroundBug() {
        // API 14-16
        return Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DEBUG) Log.d(TAG , "onResume");
        // Three separate filters share one receiver; the single unregisterReceiver in onPause
        // removes all of them, so broadcasts sent while paused do not reach this screen.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(mReceiver, new IntentFilter("toplivo.user_info_changed"));
        lbm.registerReceiver(mReceiver, new IntentFilter("ru.ralrorel.open_url"));
        lbm.registerReceiver(mReceiver, new IntentFilter("ru.ralrorel.show_profile"));
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mUiStateHandler.onResumeFragments();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DEBUG) Log.d(TAG , "onPause");
        mUiStateHandler.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore the inactivity clock after recreation.
        outState.putLong(STATE_LAST_ACTIVE, mLastActive);
        mUiStateHandler.onSaveInstanceState();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (DEBUG) Log.d(TAG , "onStop");

        // Unregistering only when sendSMS registered the receiver; once it is dropped, reports for
        // an SOS sent before the stop no longer reach the counters.
        if (hasSmsReceiver) unregisterReceiver(smsReceiver);
        smsReceiver = null;

        // The user leaves the screen now; the next start measures the 24 hours from here.
        mLastActive = System.currentTimeMillis();

        // The listener is attached again in the next onStart.
        if (hasDrawerLayout) mDrawerLayout.setDrawerListener(null);

        FuelAnalytics.onStop(this);
    }

    @Override
    protected void onDestroy() {
        mUiStateHandler.onDetachOrDestroy();

        super.onDestroy();
    }

    /**
     * Actions without a match and null actions are ignored. open_url passes its "url" extra to
     * viewIntent, and show_profile is handled like a drawer tap on the profile item. Subclasses
     * may override this and call super.
     */
    protected void onLocalBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (DEBUG) Log.d(TAG, String.format("receiver action %s", action));
            if (action.equals("toplivo.user_info_changed")) {
                setupUserInfoInSlideMenu();
            } else if (action.equals("ru.ralrorel.open_url")) {
                String url = intent.getStringExtra("url");
                viewIntent(url);
            } else if (action.equals("ru.ralrorel.show_profile")) {
                onSlideMenuClick(R.id.menu_profile);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Every screen gets the same default menu; subclasses can add items after calling super.
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // When the drawer indicator is enabled, the toggle consumes the home tap and opens or
        // closes the drawer; otherwise home finishes the screen. Each other item is skipped when
        // the current screen is already that destination.
        if (mDrawerToggle == null || !mDrawerToggle.onOptionsItemSelected(item)) {
            switch(item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.menu_settings:
                    if (!(this instanceof SettingsActivity)) {
                        launchSettings(SettingsPart.ALL);
                    }
                    break;
                case R.id.menu_search:
                    if (!(this instanceof SearchActivity)) {
                        startActivity(SearchActivity.getIntent(this));
                    }
                    break;
                case R.id.menu_help:
                    if (!(this instanceof HelpActivity)) {
                        startActivity(HelpActivity.getIntent(this));
                    }
                    break;
                case R.id.menu_about:
                    if (!(this instanceof AboutActivity)) {
                        startActivity(AboutActivity.getIntent(this));
                    }
                    break;
                default:
                    // Item ids not listed here go to the superclass, whose result is returned.
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The hook runs before the default preparation; on pre-Honeycomb devices actionBarChanged
        // calls it directly instead.
        onPrepareOptionsMenuCompat();
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onPrepareOptionsMenuCompat() {
    };

    /**
     * If the drawer is open, only the id is recorded and navigation waits for onDrawerClosed; if
     * it is closed, as for a broadcast or an SOS click with the drawer shut, navigation happens at
     * once.
     */
    protected void onSlideMenuClick(int viewId) {
        touchedSlideViewId = viewId;
        if (isDrawerOpened()) {
            mDrawerLayout.closeDrawers();
        }
        else{
            drawerClickImpl();
        }
    }

    /**
     * Puts back the title, custom view and navigation mode saved in onDrawerOpened, then runs any
     * pending drawer click; without a support action bar neither happens.
     */
    private void onDrawerClosed() {
        if (DEBUG) Log.d(TAG, String.format("#actionbar onDrawerClosed"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(currentTitle);
            if (currentCustomView != null) {
                getSupportActionBar().setCustomView(currentCustomView);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
            if (currentNavigationMode != ActionBar.NAVIGATION_MODE_STANDARD) {
                getSupportActionBar().setNavigationMode(currentNavigationMode);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
            actionBarChanged(false);
            drawerClickImpl();
        }
    }

    /**
     * Saves the current title, custom view and navigation mode, then shows the default label in
     * standard mode while the drawer is open.
     */
    private void onDrawerOpened() {
        if (DEBUG) Log.d(TAG, String.format("#actionbar onDrawerOpened"));
        if (getSupportActionBar() != null) {
            currentCustomView = getSupportActionBar().getCustomView();
            if (currentCustomView != null) {
                getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
            currentNavigationMode = getSupportActionBar().getNavigationMode();
            if (currentNavigationMode != ActionBar.NAVIGATION_MODE_STANDARD) {
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
            currentTitle = getSupportActionBar().getTitle();
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.activity_label_default);

            actionBarChanged(true);
        }
    }

    /**
     * Tapping the current screen's own item only re-enables it; any other item brings MainActivity
     * forward with clear-top and single-top, carrying the item id. The id is then reset to -1 so
     * the click runs only once.
     */
    private void drawerClickImpl() {
        if (touchedSlideViewId != -1) {
            if (touchedSlideViewId != getMenuId()) {
                Intent intent = MainActivity.getIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(EXTRA_MENU_ID, touchedSlideViewId);
                startActivity(intent);
            }
            // Enables the view the click listener disabled, so the item can be tapped again.
            findViewById(touchedSlideViewId).setEnabled(true);
            touchedSlideViewId = -1;
        }
    }

    /**
     * Hook for subclasses; offset 0 means fully closed and 1 fully open.
     */
    protected void onNavigationDrawerSlide(float slideOffset) {
        if (DEBUG) {
            Log.d(TAG, String.format("#actionbar onNavigationDrawerSlide offset={%f}", slideOffset));
        }
    }

    /**
     * Reports the settled state as offset 1 or 0, then refreshes the menu: from Honeycomb
     * invalidateOptionsMenu leads to onPrepareOptionsMenu, which calls the compat hook, while
     * older versions call the hook directly.
     */
    private void actionBarChanged(boolean opened) {
        onNavigationDrawerSlide(opened ? 1f : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }
        else{
            onPrepareOptionsMenuCompat();
        }
    }

    /**
     * False when the screen has no drawer.
     */
    protected boolean isDrawerOpened() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerView);
    }

    /**
     * -1 means no drawer item belongs to this screen; subclasses override it to return their
     * item's view id.
     */
    public int getMenuId() {
        return -1;
    }

    private void startInitService() {
        // Only starts the service when it is not already running.
        if (!InitService.isServiceRunning(this, InitService.class)) {
            Intent intent = InitService.getIntent(getApplicationContext());
            startService(intent);
        }
    }

    public boolean isTabletInLandscape() {
        return mTabletInLandscape;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A null intent is ignored. An intent no app can handle is logged to analytics instead of
        // being started, and a NullPointerException from the start is caught and logged with the
        // screen's TAG.
        if (intent != null) {
            if (IntentHandler.couldResolveIntent(this, intent)) {
                try {
                    super.startActivityForResult(intent, requestCode);
                } catch (NullPointerException e) {
                    FuelAnalytics.logException(new AppException(String.format("startActivityForResult TAG=%s intent=%s", TAG, intent), e));
                }
            }
            else{
                FuelAnalytics.logException(new AppException(String.format("startActivityForResult TAG=%s could not resolve intent=%s", TAG, intent)));
            }
        }
    }

    /**
     * Opens the address in an app that handles ACTION_VIEW, going through handleIntent's resolve
     * check.
     */
    protected void viewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        handleIntent(intent);
    }

    /**
     * Shows a toast instead of starting when no installed app can handle the intent.
     */
    public void handleIntent(Intent intent) {
        if(IntentHandler.couldResolveIntent(this, intent)){
            startActivity(intent);
        }
        else{
            Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 11 the pre-Honeycomb settings screen is used; both receive the same part.
     */
    protected void launchSettings(SettingsPart part) {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            intent = SettingsActivityPreHoneycomb.getIntent(this, part);
        }
        else{
            intent = SettingsActivity.getIntent(this, part);
        }
        startActivity(intent);
    }

    public void sendSos() {
        // With no stored friends only an informational dialog appears. Otherwise the confirmation
        // preference decides whether a dialog asks first or the message is sent at once.
        FriendsStorage friendsStorage = new FriendsStorage(this);
        List<Friend> friends = friendsStorage.read();
        if (friends.size() == 0) {
            BaseAlertDialog.newInstance(this)
                    .setTitle(R.string.sos_msg_friends)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        else{
            if (mPrefs.getSosConfirm()) {
                BaseAlertDialog.newInstance(this)
                        .setMessage(R.string.sos_msg_confirm)
                        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendSosInternal();
                            }
                        })
                        .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
            else{
                sendSosInternal();
            }
        }
    }

    private void sendSosInternal() {
        if (DEBUG) Log.d(TAG, "sendSosInternal");

        // The progress dialog is created once and reused across sends; onMessageCreated dismisses
        // it.
        if (mSosProgress == null) {
            mSosProgress = new ProgressDialog(this);
            mSosProgress.setMessage(getString(R.string.progress_sos_send));
        }
        mSosProgress.show();

        new SosBuilder(this).buildSosMessage(this, false);
    }

    @Override
    public void onMessageCreated(final String message) {
        // The body runs on the UI thread because the counters, receiver and dialog are touched
        // here. Friends are read again at send time, and their number is logged as the event's
        // friends_count.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FriendsStorage friendsStorage = new FriendsStorage(BaseActivity.this);
                List<Friend> friends = friendsStorage.read();

                Map<String,String> params = new HashMap<String, String>();
                params.put("friends_count", String.valueOf(friends.size()));
                FuelAnalytics.logEvent("Emergency", "sos_sent", params);

                // The result counters cover this SOS alone, all friends' parts together.
                mTotalParts = mSentSuccessParts = mSentFailedParts = mDeliveredSuccessParts = mDeliveredFailedParts = 0;
                for (Friend f : friends) {
                    sendSMS(f.getMainPhone(), message);
                }

                // Dismissed once all messages are handed to SmsManager, not when they are
                // delivered.
                if (mSosProgress != null) {
                    mSosProgress.dismiss();
                }
            }
        });
    }

    private void sendSMS(String phoneNumber, String message) {
        // Both actions are registered on every call, and the flag lets onStop unregister.
        // divideMessage splits long text into parts, and one sent and one delivery PendingIntent
        // is built per part to match the part list. In debug builds the counters and intents are
        // prepared but nothing is sent, so no reports arrive.
        hasSmsReceiver = true;
        registerReceiver(smsReceiver, new IntentFilter("ru.ralrorel.action.SMS_SENT"));
        registerReceiver(smsReceiver, new IntentFilter("ru.ralrorel.action.SMS_DELIVERED"));

        if (DEBUG) Log.d(TAG, String.format("sendSMS phone %s message %s", phoneNumber, message));

        SmsManager sms = SmsManager.getDefault();
        ArrayList<String> parts = sms.divideMessage(message);
        mTotalParts += parts.size();

        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliverIntents = new ArrayList<PendingIntent>();
        for (String s: parts) {
            sentIntents.add(PendingIntent.getBroadcast(this, 0, new Intent("ru.ralrorel.action.SMS_SENT"), 0));
            deliverIntents.add(PendingIntent.getBroadcast(this, 0, new Intent("ru.ralrorel.action.SMS_DELIVERED"), 0));
        }

        if (DEBUG) {
            Log.w(TAG, "sms sendMultipartTextMessage, no real message sent");
        }
        else{
            sms.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, deliverIntents);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // The title goes to the support action bar rather than the window title.
        getSupportActionBar().setTitle(titleId);
    }

    public boolean isSosAvailable() {
        // Debug builds show SOS even on devices without telephony.
        return DEBUG || hasTelephony();
    }

    public void onSosClick() {
        onSlideMenuClick(R.id.menu_sos);
    }

    public void onSosLongClick() {
        // With quick send enabled a long press sends straight away through sendSos; otherwise it
        // acts like a normal tap.
        if (mPrefs.getSosQuickSend()){
            sendSos();
        }
        else{
            onSosClick();
        }
    }

    private boolean hasTelephony() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public void onPauseBeforeSaveState() {
    }

    /**
     * False before the handler exists.
     */
    protected boolean isViewInForeground() {
        return mUiStateHandler != null && mUiStateHandler.isViewInForeground();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // onTrimMemory does not exist before Ice Cream Sandwich, so TRIM_MEMORY_COMPLETE stands
            // in for the most severe level.
            onTrimMemoryImpl(TRIM_MEMORY_COMPLETE);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        onTrimMemoryImpl(level);
    }

    /**
     * Both memory callbacks end here; at this level it only logs the level.
     */
    private void onTrimMemoryImpl(int level) {
        if (DEBUG) Log.v(TAG, String.format("onTrimMemoryImpl level=%d", level));
    }
}
