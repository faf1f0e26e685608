/*
 * Drives the main screen's station card and the dialogs it opens (price list, price edit, price
 * history, reviews, navigator choice) in Robolectric, against the server whose base URL the system
 * property named by StandIns.SETTING gives. setUp resets the app's static singletons, picks fuel
 * "1" in the default preferences, builds MainActivity and runs the services it started, so each
 * test begins like a fresh process. A test seeds a station with stored(), opens it with card(),
 * then drives the UI. waitFor() lets the main looper idle while background threads answer, and
 * call() reads the server directly to check what was uploaded.
 */
package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.app.IntentService;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import java.util.concurrent.Callable;

import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.User;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.services.SyncService;
import ru.ralrorel.multitoplivo.storage.ServiceStorage;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;
import ru.ralrorel.multitoplivo.views.PriceEditView;
import ru.ralrorel.utils.NaviUtils;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import standin.StandIns;

/**
 * The station screens as the main screen opens them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

    /**
     * Rebuilt for every test in setUp; the screen-turn tests use it to pause, resume or recreate
     * the activity.
     */
    private ActivityController<MainActivity> mController;
    /**
     * Reassigned after mController.recreate(), because the old instance is destroyed and its
     * fragment manager no longer holds the dialogs.
     */
    private MainActivity mActivity;
    /**
     * Token from signIn(); call() adds it to server queries so the server answers for the
     * signed-in user.
     */
    private String mToken;

    /**
     * The order matters: the singletons are reset and the preference written before the activity
     * is built, because the activity reads them while it is created.
     */
    @Before
    public void setUp() throws Exception {
        // Brings up the server; call() and the app's network code both reach it.
        StandIns.start();
        // each test is a new start of the app's process: its singletons start afresh
        fresh(StationFetcher.class, "sInstance", null);
        // Nulling the static cache makes the next access build it again, so no entry is left from
        // the previous test.
        fresh(ServiceStorage.class, "sCache", null);
        // MtLocationManager's constructor is private, so reflection makes a new instance instead
        // of nulling the field; near() then sends fixes to that new instance through
        // getInstance().
        java.lang.reflect.Constructor<MtLocationManager> c = MtLocationManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        fresh(MtLocationManager.class, "sInstance", c.newInstance());
        // the user's fuel, chosen at the first start: gas
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_fueltype", "1").commit();
        // setup() runs the activity through create, start and resume, so every view and fragment
        // of the first screen exists when this returns.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // The activity starts services while it is created; they are handled here so that
        // reference data is in storage before any test opens a station.
        runServices();
    }

    @Test
    public void selectingStationShowsItsDetailsPricesServicesAndCards() throws Exception {
        // The fix must be in place before the card opens, because the card measures its distance
        // from it.
        near(55.771, 37.591);
        final View view = card("s5", "Ленинградка");
        // the chosen group's price (gas, 28.90), the station's four services, its two cards, its phone
        waitFor(() -> text(view.findViewById(R.id.fuel_price_regular), R.id.price_value).startsWith("28"));
        // Before the first frame, the services container still holds no child views.
        view.getViewTreeObserver().dispatchOnPreDraw(); // the first frame lays the services out
        waitFor(() -> ((ViewGroup) view.findViewById(R.id.station_services)).getChildCount() == 4);
        // A comma shows that more than one card name is listed.
        assertTrue(text(view, R.id.station_fuelcards).contains(","));
        waitFor(() -> view.findViewById(R.id.station_phone).isEnabled());
        // A station with a phone enables the phone button; station "s5" leaves the page button
        // disabled.
        assertFalse(view.findViewById(R.id.station_page).isEnabled());
        // the distance from the fix: its number and its unit each in their own text style
        final TextView distance = (TextView) view.findViewById(R.id.i_station_distance);
        waitFor(() -> distance.getText() instanceof Spanned);
        // Two spans: one styles the number and one styles the unit.
        assertEquals(2, ((Spanned) distance.getText()).getSpans(0, distance.length(), TextAppearanceSpan.class).length);
    }

    @Test
    public void priceListAndHistoryShowTheServersPrices() throws Exception {
        card("s5", "Ленинградка").findViewById(R.id.price_show_others).performClick();
        final DialogFragment list = (DialogFragment) fragment("fragment_price_list");
        final LinearLayout prices = (LinearLayout) list.getView().findViewById(R.id.price_list);
        // The rows are added once the prices arrive from the server, so the count is read only
        // after the first child appears.
        waitFor(() -> prices.getChildCount() > 0);
        // a row for each fuel the station sells (gas, diesel, AI-92, AI-95), under its group's header;
        // "show all" lists every fuel
        assertEquals(4, count(prices, PriceEditView.class));
        assertTrue(shadowOf(list.getDialog()).getTitle().toString().contains("Ленинградка"));
        list.getView().findViewById(R.id.price_list_show_all).performClick();
        // "show all" adds rows for fuels the station does not sell, taking the count from 4 to 10.
        assertEquals(10, count(prices, PriceEditView.class));
        // The fuel id is cast to byte because row() compares it with the tag as a Byte.
        PriceEditView gas = row(prices, (byte) 1);
        // The server price shows as a hint, so the field stays empty until the user types.
        assertEquals("28", ((EditText) gas.findViewById(R.id.price_number_editable)).getHint().toString());

        // the row's menu: price history, GET fuel/pricelog
        LinearLayout log = history(list, gas);
        waitFor(() -> log.getChildCount() > 0);
        assertTrue(text(log.getChildAt(0), R.id.log_price).startsWith("28"));
        // another app on top and back: the loaded log stays
        mController.pause().resume();
        assertTrue(log.getChildCount() > 0);
        // a fuel nobody priced: the empty view, also when another app came on top while it loaded
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds the AsyncTask's work until runAll(), so the history load is
        // still pending while the activity pauses and resumes, and it finishes only afterwards.
        ShadowPausedAsyncTask.overrideExecutor(background);
        LinearLayout none = history(list, row(prices, (byte) 14));
        mController.pause().resume();
        background.runAll();
        // The empty view is a sibling of the log, so it is found through the log's parent.
        View empty = ((View) none.getParent()).findViewById(R.id.price_log_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, none.getChildCount());
    }

    @Test
    public void removingAFuelConfirmedAfterTheScreenTurnsDoesNotCrash() throws Exception {
        card("s5", "Ленинградка").findViewById(R.id.price_show_others).performClick();
        // The list is opened and filled like in the previous test before a row's menu is used.
        final LinearLayout prices = (LinearLayout) fragment("fragment_price_list").getView().findViewById(R.id.price_list);
        waitFor(() -> prices.getChildCount() > 0);
        row(prices, (byte) 1).findViewById(R.id.price_show_popup).performClick();
        // "No fuel" does not remove anything yet: it opens a confirmation dialog, which is
        // answered only after the screen turns.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_price_no_fuel, 0);
        idle();
        // recreate() destroys the activity and restores its fragments. The confirm dialog is then
        // found again through two nested child fragment managers, because the old references are
        // gone.
        mActivity = mController.recreate().get();
        Fragment controller = fragment("fragment_price_list").getChildFragmentManager()
                .findFragmentByTag("fragment_price_edit_controller");
        ((AlertDialog) ((DialogFragment) controller.getChildFragmentManager().findFragmentByTag("fragment_confirm"))
                .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // No upload is pending afterwards.
        assertEquals(0, new UploadsStorage(mActivity).getPending().size());
    }

    @Test
    public void signedInUserNearStationSendsPriceAndSeesIt() throws Exception {
        mToken = signIn(mActivity);
        near(55.771, 37.591);
        PriceEditView regular = editPrice(card("s3", "Садовом"));
        // Typing "31" and "45" into the two fields makes the price 31.45, which the server log is
        // checked for below.
        type(regular, "31", "45");
        regular.findViewById(R.id.price_send).performClick();
        idle();
        // The send only puts the price in the upload queue; running the services started by the
        // send uploads it.
        runServices();
        waitFor(() -> call("fuel/pricelog/s3?fuelid=1&token=" + mToken).toString().contains("31.45"));

        // the station shows the new price
        mActivity.selectStation("s3");
        final View card = fragment("fragment_item_station").getView();
        waitFor(() -> text(card.findViewById(R.id.fuel_price_regular), R.id.price_value).startsWith("31"));
    }

    @Test
    public void priceFromFarAwayOrWithoutSignInIsNotSent() throws Exception {
        // not signed in: the sign-in screen is asked for, nothing is queued
        near(55.771, 37.591);
        PriceEditView regular = editPrice(card("s3", "Садовом"));
        // Nothing is queued without a signed-in user.
        type(regular, "30", "10");
        regular.findViewById(R.id.price_send).performClick();
        idle();
        // The price is kept back and the profile screen is started for a result instead.
        Intent signIn = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(ProfileActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(0, new UploadsStorage(mActivity).getPending().size());

        // signed in, but the last fix is over 50 km away
        mToken = signIn(mActivity);
        // 56.5° is 0.729° north of the station's latitude, about 81 km at about 111 km per degree,
        // which is beyond the 50 km limit.
        near(56.5, 37.591);
        // The same row, with its typed price, is sent again without reopening the dialog.
        regular.findViewById(R.id.price_send).performClick();
        idle();
        assertEquals(mActivity.getString(R.string.msg_distance_price_edit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, new UploadsStorage(mActivity).getPending().size());
    }

    @Test
    public void reviewsListTheServersReviewsAndPageIn() throws Exception {
        mToken = signIn(mActivity);
        UploadsStorage uploads = new UploadsStorage(mActivity);
        // 22 reviews are two more than a first page of 20, so a second page is needed.
        for (int i = 0; i < 22; i++) uploads.postReview("s6", 4, "Отзыв " + i, "Ладога");
        // UploadData starts the upload service; runServices then runs it so the reviews reach the
        // server before the list asks for them.
        SyncService.UploadData(mActivity);
        runServices();
        ListView list = reviews(card("s6", "Марьино"));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20);
        // the first page; the rows near the end load the next
        assertEquals(20, realRows(list));
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.review_text).startsWith("Отзыв "));
        // Asking the adapter for row 19, the last of the first page, triggers the load of the next
        // page.
        list.getAdapter().getView(19, null, list);
        waitFor(() -> realRows(list) == 22);
    }

    @Test
    public void reviewWithRatingAndTextIsStoredAndListedOtherwiseRefused() throws Exception {
        mToken = signIn(mActivity);
        ListView list = reviews(card("s1", "Северная"));
        // Station "s1" already has at least two reviews on the server.
        waitFor(() -> list.getAdapter() != null && realRows(list) >= 2);
        DialogFragment reviews = (DialogFragment) fragment("fragment_reviews");
        reviews.getView().findViewById(R.id.reviews_add).performClick();
        idle();
        AlertDialog add = (AlertDialog) ((DialogFragment) reviews.getChildFragmentManager()
                .findFragmentByTag("review_add_dialog")).getDialog();
        // The same button is clicked three times, so the checks below depend on the order of the
        // inputs.
        Button send = add.getButton(AlertDialog.BUTTON_POSITIVE);
        // the rating is asked for first, then the text
        ((EditText) add.findViewById(R.id.review_add_text)).setText("Хороший кофе");
        send.performClick();
        // Text without a rating is refused with the rating message.
        assertEquals(mActivity.getString(R.string.reviews_should_add_rating), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.review_add_text)).setText("");
        ((RatingBar) add.findViewById(R.id.review_add_rating)).setRating(4);
        send.performClick();
        // A rating without text is refused with the text message.
        assertEquals(mActivity.getString(R.string.reviews_should_add_review), ShadowToast.getTextOfLatestToast());
        // Neither refused review reached the upload queue.
        assertEquals(0, new UploadsStorage(mActivity).getPending().size());

        ((EditText) add.findViewById(R.id.review_add_text)).setText("Хороший кофе");
        send.performClick();
        idle();
        assertEquals(mActivity.getString(R.string.msg_review_send_success), ShadowToast.getTextOfLatestToast());
        // The review shows at the top of the list at once, before it is uploaded.
        assertEquals("Хороший кофе", text(list.getAdapter().getView(0, null, list), R.id.review_text));
        runServices();
        // Only after runServices does the review reach the server, where it is found on the first
        // page of 20.
        waitFor(() -> call("poi/get/comments/s1?skip=0&limit=20&token=" + mToken).toString().contains("Хороший кофе"));
    }

    @Test
    public void navigateOpensTheChosenNavigator() throws Exception {
        // The expected intent is built by the same NaviUtils call for the station's point, so the
        // two can be compared by their data.
        Intent google = NaviUtils.googleIntent(new MapPoint(55.73, 37.65));
        // Registering a ResolveInfo for this intent makes the package manager find an app for it.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(google, new ResolveInfo());
        card("s4", "Северная №2").findViewById(R.id.content_station_navigate).performClick();
        DialogFragment choose = (DialogFragment) fragment("dialog_navi_choose");
        choose.getDialog().findViewById(R.id.navi_google).performClick();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(google.getData(), started.getData());
        // The destination coordinates go into the URI's daddr parameter.
        assertTrue(started.getDataString().contains("daddr=55.73"));
    }

    /** The station's details card, as a tap on it in the map or the list opens it. */
    private View card(String stationId, String title) throws Exception {
        // The station must be in storage before selectStation, or the card has nothing to show.
        stored(mActivity, stationId);
        mActivity.selectStation(stationId);
        final View view = fragment("fragment_item_station").getView();
        // Waiting for the title makes sure the station data, not an empty card, is showing.
        waitFor(() -> text(view, R.id.i_station_title).contains(title));
        return view;
    }

    /** A tap on the card's regular price: PriceView's "edit_price" opens the price edit dialog. */
    private PriceEditView editPrice(View card) throws Exception {
        final View price = card.findViewById(R.id.fuel_price_regular);
        // A click before the price has loaded would open the editor without a price.
        waitFor(() -> text(price, R.id.price_value).length() > 0);
        price.performClick();
        final PriceEditView regular = (PriceEditView) fragment("fragment_price_edit").getView()
                .findViewById(R.id.price_edit_regular);
        // getPrice() stays null until the dialog has loaded the row's price.
        waitFor(() -> regular.getPrice() != null);
        return regular;
    }

    /**
     * Fills the whole and fractional fields of the row's price.
     */
    private static void type(PriceEditView row, String rubles, String kopecks) {
        ((EditText) row.findViewById(R.id.price_number_editable)).setText(rubles);
        ((EditText) row.findViewById(R.id.price_decimal_editable)).setText(kopecks);
    }

    /** The price row's menu, "price history": the history dialog's log. */
    private LinearLayout history(DialogFragment list, PriceEditView row) {
        row.findViewById(R.id.price_show_popup).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_price_history, 0);
        // Idling commits the fragment transaction that the menu action started.
        idle();
        // The history dialog is the child of the first fragment in the price list's own child
        // manager.
        Fragment history = list.getChildFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("fragment_price_history");
        return (LinearLayout) ((DialogFragment) history).getDialog().findViewById(R.id.price_log);
    }

    private ListView reviews(View card) throws Exception {
        card.findViewById(R.id.station_item_reviews).performClick();
        final DialogFragment reviews = (DialogFragment) fragment("fragment_reviews");
        waitFor(() -> reviews.getChildFragmentManager().findFragmentByTag("fragment_review_list") != null);
        // The list fragment is added asynchronously, so it is looked up again after the wait.
        return ((ListFragment) reviews.getChildFragmentManager().findFragmentByTag("fragment_review_list")).getListView();
    }

    /** Stores the station as the app's list and map downloads do (StationFetcher, off the main thread). */
    static void stored(final Context context, final String stationId) throws Exception {
        // A one-element array lets the lambda hand its result back to this thread.
        final Object[] result = new Object[1];
        // fetchItem runs on its own thread while waitFor keeps idling the main looper, so work the
        // fetch posts to the main thread can still run.
        Thread fetch = new Thread(() -> result[0] = StationFetcher.getInstance(context).fetchItem(stationId));
        fetch.start();
        waitFor(() -> !fetch.isAlive());
        // A null result means the station was not fetched.
        assertTrue(result[0] != null);
    }

    /** The last location fix. */
    private static void near(double lat, double lng) {
        // The provider name does not matter here; only the coordinates are read.
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        MtLocationManager.getInstance().onLocationChanged(fix);
    }

    /**
     * Sets a static field, private or not, to the given value; null makes the class build a new
     * one on next use.
     */
    static void fresh(Class<?> type, String field, Object instance) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, instance);
    }

    /**
     * Runs the services the app started (InitService's reference data, SyncService's upload
     * queue) as Android does, off the main thread.
     */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        // The queue is polled again after every service, so services started while another one
        // runs are also handled.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            final Intent intent = i;
            // The class named in the intent's component must extend IntentService.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            final IntentService service = Robolectric.buildService(type, intent).create().get();
            // getDeclaredMethod finds only a method declared by the class itself, so each service
            // class must declare onHandleIntent.
            final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // The handler runs on its own thread, as an IntentService runs it off the main thread,
            // while waitFor keeps the main looper running.
            Thread run = new Thread(() -> {
                try {
                    handle.invoke(service, intent);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            run.start();
            waitFor(() -> !run.isAlive());
        }
    }

    /**
     * A user signed in with a Google account on the server stand-in; the app keeps the token and the
     * user as its sign-in does.
     */
    static String signIn(Context context) throws Exception {
        // The server hands out a random value first; the init call must prove it knows that value.
        String rand = call("rand?client_id=YOUR_APP_ID").getString("rand");
        // The hash is the lowercase SHA-256 hex of the device id "test" followed by the random
        // value, and it returns the session token.
        String token = call("init?device_id=test&rand=" + rand + "&hash=" + sha256("test" + rand)).getString("token");
        call("auth/android?email=tester@example.com&accessToken=a&token=" + token);
        // The token is stored under the key the app reads, and the user is set through
        // UserAuthenticator, so the app acts as signed in without showing its sign-in screen.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("user_token", token).commit();
        new UserAuthenticator(context).setUser(new User("tester", 0), 1);
        return token;
    }

    static JSONObject call(String path) throws Exception {
        // Every path is relative to the server's "/api/3/" root.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(StandIns.SETTING) + "/api/3/" + path).openConnection();
        // For a 4xx or 5xx answer, HttpURLConnection's getInputStream throws, so a failed call
        // fails the test.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String sha256(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Every byte becomes two lowercase hex digits: 0x0a gives "0a" and -1 gives "ff". The 32
        // bytes of the digest make 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static int count(ViewGroup group, Class<?> type) {
        int n = 0;
        // Only direct children are counted; group headers and other view types are skipped.
        for (int i = 0; i < group.getChildCount(); i++) if (type.isInstance(group.getChildAt(i))) n++;
        return n;
    }

    private static PriceEditView row(ViewGroup group, byte fuelId) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // The tag must be a Byte, because an Integer tag with the same value is not equal to
            // it.
            if (v instanceof PriceEditView && Byte.valueOf(fuelId).equals(v.getTag(R.id.tag_fuel_id))) return (PriceEditView) v;
        }
        // A missing row fails the test here with the fuel id, instead of as a later
        // NullPointerException.
        throw new AssertionError("no row for fuel " + fuelId);
    }

    private static int realRows(ListView list) {
        ListAdapter a = list.getAdapter();
        // With a header or footer (such as a loading row), the ListView wraps the adapter in a
        // HeaderViewListAdapter, so the wrapped adapter gives the count of reviews alone.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
    }

    private Fragment fragment(String tag) {
        // Idling first commits any pending fragment transaction, so a dialog shown by a click just
        // before is found.
        idle();
        Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the failure message, so a missing or wrong fragment is named.
        assertTrue(tag, f instanceof DialogFragment);
        return f;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs every message queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's background work (server calls, loaders) ends. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 10 s, and the check runs every 20 ms, so up to about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            // The condition is checked before the deadline, so one that becomes true in the last
            // round still passes.
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the background threads time to run between rounds.
            Thread.sleep(20);
        }
    }
}
