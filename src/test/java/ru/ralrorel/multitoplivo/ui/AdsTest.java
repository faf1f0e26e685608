/*
 * Every test starts StandIns and marks external storage as mounted. Each activity built through
 * build is recorded, and tearDown destroys it, puts StandIns back online and resets the SKU to
 * unowned. mainFromTheFirstStart picks the fuel at list position 2, submits, and builds the
 * MainActivity that submitting started. started and contentService take intents off Robolectric's
 * queues, so each call uses up what it passes over. ContentService is never run on its own:
 * runContentService builds and starts it from the queued intent. openFiles lists this process's
 * open file descriptors to show that ad images are closed after reading.
 */
package ru.ralrorel.multitoplivo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.BillingStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandIns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.api.Api;
import ru.ralrorel.model.Ad;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.MainActivity;
import ru.ralrorel.multitoplivo.activities.SplashPageActivity;
import ru.ralrorel.multitoplivo.activities.StartActivity;
import ru.ralrorel.multitoplivo.services.ContentService;
import ru.ralrorel.multitoplivo.storage.AdStore;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;

/**
 * The ads on the main screen, from the first start: the banner and splash that ContentService
 * fetches from the stand-in server, the splash once a day, and the ad-removal offer, whose purchase
 * the store stand-in leaves unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String AD_SKU = "ru.ralrorel.toplivo.inapp.adsoff";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every activity built through build, so tearDown can finish those a test leaves running.
     */
    private final List<ActivityController<?>> mBuilt = new ArrayList<>();
    private StandIns mStandIns;

    @Before
    public void setUp() throws Exception {
        mStandIns = StandIns.start();
        // the device's storage, where AdStore keeps the images
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        // Undoes setOnline(false) from the offline test.
        mStandIns.setOnline(true);
        BillingStore.setOwnedForTest(AD_SKU, false);
        for (ActivityController<?> c : mBuilt) {
            // Activities a test already destroyed are skipped, so none is taken through destroy
            // twice.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    private <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before it is recorded.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mBuilt.add(controller);
        return controller;
    }

    /** The next activity the app started of the given type, or null. */
    private Intent started(Class<?> type) {
        // Idling first lets activity starts posted to the main looper reach the queue before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            // Intents with no component, such as the banner's ACTION_VIEW, are passed over instead
            // of being compared.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /** The first start as a user makes it (a fuel, then submit): the main screen it opens. */
    private ActivityController<MainActivity> mainFromTheFirstStart() {
        StartActivity start = build(StartActivity.class, new Intent(mApp, StartActivity.class)).get();
        start.findViewById(R.id.start_fuel_type).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks position 2 of the fuel dialog's list with a null view, using that row's item id.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        start.findViewById(R.id.start_submit).performClick();
        // The intent for the main screen that submit started, taken from the queue.
        return build(MainActivity.class, started(MainActivity.class));
    }

    /** The next ContentService the app started (other services are passed over), or null. */
    private Intent contentService() {
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ContentService.class.getName())) return i;
        }
        return null;
    }

    /** The files under the folder that this process holds open. */
    private static List<String> openFiles(File folder) throws IOException {
        List<String> open = new ArrayList<>();
        // Each entry under /proc/self/fd is a symbolic link to the file it holds open, so this
        // check only works where that folder exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String file = Files.readSymbolicLink(fd.toPath()).toString();
                // The folder is compared by its canonical path, since the link targets are
                // resolved paths.
                if (file.startsWith(folder.getCanonicalPath())) open.add(file);
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    /** Runs the ContentService the ad fragment started, as Android does. */
    private void runContentService() {
        Intent service = contentService();
        assertNotNull("no ad fetch started", service);
        // Flags 0 and start id 1, the same as a single start by the system.
        Robolectric.buildService(ContentService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void theBannerOpensItsAddressAndTheSplashShowsOnceADay() throws Exception {
        String adUrl = mStandIns.base + "/ad/11";
        // Gives the package manager an activity that handles viewing the ad address, so the
        // banner's click has somewhere to go.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)), browser);

        ActivityController<MainActivity> controller = mainFromTheFirstStart();
        final MainActivity main = controller.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        final ImageView banner = main.findViewById(R.id.banner_view);
        assertEquals(View.GONE, banner.getVisibility());

        DashboardTest.locate(main);
        // locate must run first, because a location is what queues the ContentService intent.
        runContentService();
        DashboardTest.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertNotNull(banner.getDrawable());
        // the image file it was read from is closed again
        assertEquals(List.of(), openFiles(mApp.getExternalFilesDir(null)));
        assertEquals(0xffffc107, ((ColorDrawable) banner.getBackground()).getColor());
        // While the app's own banner is shown, admob_view stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.admob_view).getVisibility());
        banner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The banner click must produce an ACTION_VIEW intent for the ad address registered above.
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(adUrl, view.getDataString());

        // the splash came with the banner: the next start of the main screen shows it, once that day
        DashboardTest.waitFor(() -> new AdStore(mApp).getSplash() != null);
        // Restarting the main screen is what makes it check for a splash to show.
        controller.pause().stop().restart().resume();
        Intent splashIntent = started(SplashPageActivity.class);
        assertNotNull(splashIntent);
        final SplashPageActivity splash = build(SplashPageActivity.class, splashIntent).get();
        DashboardTest.waitFor(() -> ((ImageView) splash.findViewById(R.id.splash_image)).getDrawable() != null);
        assertEquals(0xff3f51b5, ((ColorDrawable) splash.findViewById(R.id.splash_container).getBackground()).getColor());
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the splash's delay
        assertTrue(splash.isFinishing());
        // A second restart on the same day starts no splash.
        controller.pause().stop().restart().resume();
        assertNull(started(SplashPageActivity.class));
    }

    @Test
    public void withNoAdOfItsOwnTheAdMobViewTakesThePlace() {
        MainActivity main = mainFromTheFirstStart().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // what ContentService stores when the server has no ad: id -1, alive for an hour
        Ad none = new Gson().fromJson("{\"adsId\": -1}", Ad.class);
        // Loaded now with a one-hour lifetime, so the ad is still current when the main screen
        // reads it.
        none.setLoaded(System.currentTimeMillis());
        none.setLifetime(3600000L);
        new AdStore(mApp).setAd(none);
        // This broadcast is what makes the main screen read the store again and switch to
        // admob_view.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("ru.ralrorel.action.AD_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.admob_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.banner_view).getVisibility());
    }

    @Test
    public void anAdAskedForWithoutANetworkIsReportedFailed() throws Exception {
        mStandIns.setOnline(false);
        final Api api = Api.createInstance(mApp, false, false, true, null); // no token yet
        // A one-element array, so the listener inside the lambda can set a value the test reads.
        final Throwable[] failed = {null};
        // getAd is called off the main thread, and the test waits until adRequestFailed reports an
        // error.
        new Thread(() -> api.getAd(1, 55.75, 37.62, 0, "0,1080,1920,0", new Api.AdListener() {
            @Override public void adDeliver(int id, Ad ad) { }
            @Override public void adRequestFailed(int id, Throwable e) { failed[0] = e; }
        })).start();
        DashboardTest.waitFor(() -> failed[0] != null);
    }

    @Test
    public void theOfferedPurchaseEndsUnpaidAndTheAdsStayUntilTheStoreSaysPaid() throws Exception {
        ActivityController<MainActivity> controller = mainFromTheFirstStart();
        // The latest dialog after the first start is the ad-removal offer.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent purchase = started(StartActivity.class);
        assertNotNull(purchase);
        StartActivity billing = build(StartActivity.class, purchase).get();
        // The purchase screen finishes at once, and the stored flag stays unpaid.
        assertTrue(billing.isFinishing());
        assertFalse(new AppPrefs(mApp).isAdPurchased());

        // the ads stay: a place starts the ad fetch
        DashboardTest.locate(controller.get());
        assertNotNull(contentService());
        controller.pause().stop().destroy();
        while (contentService() != null) ; // the broadcast fix asked for it too

        // paid, as only a test can say: the next start finds it, and the main screen has no ads
        BillingStore.setOwnedForTest(AD_SKU, true);
        // A new start queries the store again, finds the SKU owned and saves that to AppPrefs
        // before the main screen opens.
        build(StartActivity.class, new Intent(mApp, StartActivity.class));
        ActivityController<MainActivity> paid = build(MainActivity.class, started(MainActivity.class));
        assertTrue(new AppPrefs(mApp).isAdPurchased());
        assertEquals(View.GONE, paid.get().findViewById(R.id.banner_view).getVisibility());
        DashboardTest.locate(paid.get());
        // With the ads paid for, a location no longer queues an ad fetch.
        assertNull(contentService());
    }
}
