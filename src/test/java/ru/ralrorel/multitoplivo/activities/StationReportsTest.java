package ru.ralrorel.multitoplivo.activities;

import static ru.ralrorel.multitoplivo.activities.StationScreensTest.fresh;
import static ru.ralrorel.multitoplivo.activities.StationScreensTest.idle;
import static ru.ralrorel.multitoplivo.activities.StationScreensTest.runServices;
import static ru.ralrorel.multitoplivo.activities.StationScreensTest.signIn;
import static ru.ralrorel.multitoplivo.activities.StationScreensTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.caldarix.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;


import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.adapters.BrandsAdapter;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.storage.ServiceStorage;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.ui.FaultsFragment;
import ru.ralrorel.multitoplivo.ui.ToplivoMapOverlay;
import ru.ralrorel.multitoplivo.views.StationView;
import standin.StandIns;

/**
 * Fault reports from the details card, a station added from the map's long press, and favourite
 * brands, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StationReportsTest {

    /**
     * Kept to read back what the server stored and to reset it after each test.
     */
    private StandIns mStandIns;
    private ActivityController<MainActivity> mController;
    /**
     * Controllers other than main's; rotated() takes the last one added.
     */
    private final List<ActivityController<?>> mOthers = new ArrayList<>();
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mStandIns = StandIns.start();
        // a new start of the app's process: no place known yet, the services read afresh
        fresh(ServiceStorage.class, "sCache", null);
        // The constructor is private; a new instance replaces the singleton so no fix from an
        // earlier test is known.
        java.lang.reflect.Constructor<MtLocationManager> c = MtLocationManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        fresh(MtLocationManager.class, "sInstance", c.newInstance());
        // commit writes synchronously, so the main screen reads fuel type "1" when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_fueltype", "1").commit();
        // the drawer's stations item: the map and the list
        Intent stations = MainActivity.getIntent(RuntimeEnvironment.getApplication()).putExtra("extra_menu_id", R.id.menu_stations);
        // The extra opens main on the stations item, as the drawer does.
        mController = Robolectric.buildActivity(MainActivity.class, stations).setup();
        mActivity = mController.get();
        runServices();
        signIn(mActivity);
    }

    /**
     * The screens stop hearing the device's fixes; what these tests post (faults, a station)
     * is not for the other tests' answers.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> c : mOthers) c.pause().stop().destroy();
        // Main goes last, after the screens opened on top of it.
        mController.pause().stop().destroy();
        mStandIns.app.reset();
    }

    @Test
    public void eachKindOfFaultFromTheCardIsStoredByTheServer() throws Exception {
        // The fix is at latitude 55.8; the place fault sent later must carry a latitude starting
        // with it.
        fix(55.8, 37.54);
        stored(mActivity, "s5");
        mActivity.selectStation("s5");
        final View card = fragment(mActivity, "fragment_item_station").getView();
        // The title holds the station's name only once its details have loaded.
        waitFor(() -> ((TextView) card.findViewById(R.id.i_station_title)).getText().toString().contains("Ленинградка"));
        card.findViewById(R.id.station_fault).performClick();
        idle();
        // The fault button starts FaultsActivity for a result with request code 5; its intent is
        // reused for every kind below.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        Intent faults = started.intent;

        // brand and name
        FaultsFragment f = faults(faults, R.id.fault_brand);
        AlertDialog d = dialog(f, "FaultBrandDialog");
        ((EditText) d.findViewById(R.id.edit_name)).setText("Ладога Ленинградка");
        // the brand is suggested from the brands table as the user types
        final AutoCompleteTextView brand = d.findViewById(R.id.edit_brand);
        brand.setText("лад");
        // The brands adapter filters as the text changes, and "лад" matches one brand.
        waitFor(() -> brand.getAdapter().getCount() == 1);
        assertEquals("Ладога", ((BrandsAdapter) brand.getAdapter()).getBrand(0).getName());
        brand.setText("Ладога");
        sent(f, d);
        // services: the station's own, as checked
        f = faults(faults, R.id.fault_services);
        sent(f, dialog(f, "FaultServicesDialog"));
        // cards: one ticked
        f = faults(faults, R.id.fault_fuelcards);
        // The fuel cards dialog is a list, and item 0 is ticked.
        d = dialog(f, "showFaultFuelcards");
        d.getListView().performItemClick(null, 0, 0);
        sent(f, d);
        // closed and no station, without a comment
        f = faults(faults, R.id.fault_closed);
        sent(f, dialog(f, "FaultWithInfoDialog"));
        f = faults(faults, R.id.fault_no_station);
        sent(f, dialog(f, "FaultWithInfoDialog"));
        // another, with a comment
        f = faults(faults, R.id.fault_another);
        d = dialog(f, "FaultWithInfoDialog");
        ((EditText) d.findViewById(R.id.fault_info)).setText("Нет подъезда");
        sent(f, d);
        // the place: the map's centre, confirmed
        f = faults(faults, R.id.fault_place);
        // The place editor is a dialog fragment under the faults fragment; its save asks for
        // confirmation in a nested ConfirmDialog, whose positive button sends the place fault.
        DialogFragment place = (DialogFragment) f.getChildFragmentManager().findFragmentByTag("fault_place");
        place.getDialog().findViewById(R.id.edit_place_save).performClick();
        idle();
        dialog(place, "ConfirmDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFaultSent(f);

        runServices();
        List<JsonObject> stored = mStandIns.app.faults("s5");
        StringBuilder codes = new StringBuilder();
        for (JsonObject o : stored) codes.append(o.get("code").getAsString());
        // Seven reports give seven characters, so each code is one character, read in the order
        // the reports were sent.
        assertEquals("1564372", codes.toString());
        assertEquals("Ладога", stored.get(0).get("brand").getAsString());
        // Indexes follow the order sent: 2 is the cards report, 3 the closed one with an empty
        // comment, 5 the one with a comment and 6 the place.
        assertEquals("1,2,3", stored.get(2).get("fuel_cards").getAsString());
        assertEquals("", stored.get(3).get("comment").getAsString());
        assertEquals("Нет подъезда", stored.get(5).get("comment").getAsString());
        assertTrue(stored.get(6).get("lat").getAsString().startsWith("55.8"));
        // Uploaded reports leave no pending entries.
        assertEquals(0, new UploadsStorage(mActivity).getPending().size());
    }

    @Test
    public void anotherFaultWithoutACommentIsRefused() throws Exception {
        stored(mActivity, "s2");
        FaultsFragment f = faults(FaultsActivity.getIntent(mActivity, "s2"), R.id.fault_another);
        AlertDialog d = dialog(f, "FaultWithInfoDialog");
        // Pressing positive with an empty comment, for the kind that needs one, is refused.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The refusal shows a toast, keeps the dialog open, does not finish the screen and queues
        // nothing.
        assertEquals(mActivity.getString(R.string.msg_info_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertFalse(f.getActivity().isFinishing());
        assertEquals(0, new UploadsStorage(mActivity).getPending().size());
        // a space is a comment
        ((EditText) d.findViewById(R.id.fault_info)).setText(" ");
        sent(f, d);
    }

    @Test
    public void faultDialogsRebuiltByARotationKeepWhatTheUserChanged() throws Exception {
        stored(mActivity, "s5");
        FaultsFragment f = faults(FaultsActivity.getIntent(mActivity, "s5"), R.id.fault_brand);
        ((EditText) dialog(f, "FaultBrandDialog").findViewById(R.id.edit_name)).setText("Ладога Ленинградка");
        // The text typed in the brand dialog survives the rebuilt activity.
        f = rotated();
        assertEquals("Ладога Ленинградка", ((EditText) dialog(f, "FaultBrandDialog").findViewById(R.id.edit_name)).getText().toString());

        f = faults(FaultsActivity.getIntent(mActivity, "s5"), R.id.fault_fuelcards);
        dialog(f, "showFaultFuelcards").getListView().performItemClick(null, 0, 0);
        f = rotated();
        AlertDialog d = dialog(f, "showFaultFuelcards");
        // The ticked card survives too, and the report sent from the rebuilt dialog carries it.
        assertTrue(d.getListView().isItemChecked(0));
        sent(f, d);
        runServices();
        assertEquals("1,2,3", mStandIns.app.faults("s5").get(0).get("fuel_cards").getAsString());
    }

    /** The last faults screen, as turning the device rebuilds it, its station loaded again. */
    private FaultsFragment rotated() throws Exception {
        // Recreating destroys and rebuilds the activity; the new fragment's station is null until
        // it loads again, hence the wait.
        FaultsActivity activity = (FaultsActivity) mOthers.get(mOthers.size() - 1).recreate().get();
        final FaultsFragment f = (FaultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_content);
        waitFor(() -> f.getStation() != null);
        return f;
    }

    /**
     * Presses positive, lets the main looper run the send, then checks success and that the dialog
     * has closed.
     */
    private void sent(FaultsFragment f, Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFaultSent(f);
        assertFalse(d.isShowing());
    }

    /**
     * Success has three signs: the fault_success toast, the screen finishing, and
     * RESULT_FAULT_DID_SEND as its result.
     */
    private static void assertFaultSent(FaultsFragment f) {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fault_success), ShadowToast.getTextOfLatestToast());
        assertTrue(f.getActivity().isFinishing());
        assertEquals(FaultsActivity.RESULT_FAULT_DID_SEND, shadowOf(f.getActivity()).getResultCode());
    }

    /** FaultsActivity, as the card's broadcast starts it, with the fault kind tapped once the station has loaded. */
    private FaultsFragment faults(Intent intent, int kind) throws Exception {
        // Recorded in mOthers for tearDown and for rotated(); the kind is tapped only once the
        // station has loaded.
        ActivityController<FaultsActivity> c = Robolectric.buildActivity(FaultsActivity.class, intent).setup();
        mOthers.add(c);
        FaultsActivity activity = c.get();
        final FaultsFragment f = (FaultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_content);
        waitFor(() -> f.getStation() != null);
        f.getView().findViewById(kind).performClick();
        idle();
        return f;
    }

    /**
     * Dialog fragments are found in the parent's child fragment manager; a missing tag makes this
     * throw NullPointerException.
     */
    private static AlertDialog dialog(Fragment parent, String tag) {
        return (AlertDialog) ((DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void stationAddedAtTheMapsCentreIsFoundThere() throws Exception {
        // Fix and camera differ: the camera's centre, about 1.6 km from the fix, is where the
        // station is added.
        fix(55.7539, 37.6208);
        final ToplivoMapOverlay map = (ToplivoMapOverlay) mActivity.getSupportFragmentManager().findFragmentByTag("fragment_map");
        map.getMapPackFragment().changeCamera(55.7450, 37.6000, 15, 0, 0, false);
        idle();
        // a long press on the empty map, its menu's "add station"
        View mapView = map.getMapPackFragment().getView();
        // Down and up 1000 ms apart at (5, 5), with a second of looper time between them, so the
        // press counts as long and the context menu opens.
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.context_add_station).performClick();
        Fragment add = fragment(mActivity, "fragment_station_add");
        View send = add.getView().findViewById(R.id.station_add_send);

        // without a name: refused
        send.performClick();
        idle();
        assertEquals(mActivity.getString(R.string.msg_station_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(send.isEnabled());

        // the map's centre too far from the fix: refused, and the button takes a new tap
        ((EditText) add.getView().findViewById(R.id.station_add_brand)).setText("Новая АЗС");
        // The centre moves to latitude 57.0, about 139 km north of the fix, which the app refuses
        // after confirmation.
        map.getMapPackFragment().changeCamera(57.0, 37.6000, 15, 0, 0, false);
        idle();
        send.performClick();
        idle();
        dialog(add, "ConfirmDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(mActivity.getString(R.string.msg_distance_station_add),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(send.isEnabled());
        // Back at the first centre, the send goes through.
        map.getMapPackFragment().changeCamera(55.7450, 37.6000, 15, 0, 0, false);
        idle();

        send.performClick();
        idle();
        dialog(add, "ConfirmDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A successful send removes the add fragment.
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("fragment_station_add") == null);

        // the list around the fix finds it, and the map has it at the centre
        waitFor(() -> listTitles().toString().contains("Новая АЗС"));
        // Markers are read from the map pack's private mMarkers field; 1e-4 degrees is about 11 m
        // of latitude.
        waitFor(() -> {
            for (Marker m : ReflectionHelpers.<Map<?, Marker>>getField(map.getMapPackFragment(), "mMarkers").values()) {
                LatLng p = m.getPosition();
                if (Math.abs(p.latitude - 55.7450) < 1e-4 && Math.abs(p.longitude - 37.6000) < 1e-4) return true;
            }
            return false;
        });
    }

    @Test
    public void favouriteBrandsAreStoredAndTheBrandFilterKeepsToThem() throws Exception {
        ActivityController<BrandsActivity> c = Robolectric.buildActivity(BrandsActivity.class).setup();
        mOthers.add(c);
        BrandsActivity brands = c.get();
        // The brands list is the ListFragment in activity_content; tapping the brand's row stores
        // its id "3" as the only favourite.
        ListView list = ((android.support.v4.app.ListFragment) brands.getSupportFragmentManager()
                .findFragmentById(R.id.activity_content)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Ладога".equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        assertEquals(java.util.Collections.singleton("3"), new SettingsPrefs(brands).getFavBrands());

        // the main screen's list with the filter on, from a fix on Red Square: Ладога's stations
        mActivity.findViewById(R.id.stations_with_filter).performClick();
        fix(55.7539, 37.6208);
        waitFor(() -> listTitles().size() > 1);
        for (String title : listTitles()) assertTrue(title, title.startsWith("Ладога"));
    }

    /** A device fix; the list hears of stations stored, as Android tells a uri's descendants. */
    private static void fix(double lat, double lng) {
        final Application app = RuntimeEnvironment.getApplication();
        // notifyForDescendants is false, so this hears changes to the stations uri itself and
        // passes them on to the with-info uri a list may watch.
        app.getContentResolver().registerContentObserver(ToplivoContract.Stations.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                app.getContentResolver().notifyChange(ToplivoContract.Stations.buildWithInfoUri(), null);
            }
        });
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Time and elapsed realtime are set to now so the fix reads as current; simulateLocation
        // hands it to the registered listeners.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The titles of the list's station rows, brand first. */
    private List<String> listTitles() {
        ListView list = mActivity.findViewById(R.id.f_search_list);
        List<String> titles = new ArrayList<>();
        // A missing adapter gives an empty list; each row is built through getView and kept only
        // if it is a StationView.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof StationView) {
                titles.add(((TextView) row.findViewById(R.id.i_station_title)).getText().toString());
            }
        }
        return titles;
    }

    private static Fragment fragment(android.support.v4.app.FragmentActivity activity, String tag) {
        // Idling first commits pending fragment transactions; the tag becomes the assertion's
        // message.
        idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, f != null);
        return f;
    }

    /** Unlike StationScreensTest's, it moves the main looper's clock on, for the app's delayed posts. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Ten seconds of real time: each round moves the looper clock 100 ms, checks, then sleeps
        // 20 ms for background threads. The check comes before the time test, so a condition met
        // in the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
