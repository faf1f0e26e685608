/*
 * Opens settings from MainActivity's menu, drives each preference's dialog through the preference
 * list, and checks both the value stored in FuelPrefs or SettingsPrefs and the summary shown.
 * setUp seeds the fuel card and service storages and makes Google's navigator resolvable, so the
 * lists have known entries. Every activity built goes into mBuilt in order, so the second one,
 * index 1, is the SettingsActivity that the test recreates, and tearDown closes them all. Finally
 * the stations page's map is checked for the tiles of the chosen map.
 */
package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.StandIns;

import ru.ralrorel.model.Card;
import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Service;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.SettingsPart;
import ru.ralrorel.multitoplivo.map.model.MapProvider;
import ru.ralrorel.multitoplivo.storage.CardStorage;
import ru.ralrorel.multitoplivo.storage.ServiceStorage;
import ru.ralrorel.multitoplivo.storage.preferences.FuelPrefs;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.ui.ToplivoMapOverlay;
import ru.ralrorel.utils.NaviUtils;

/**
 * Settings: opened from the menu, each choice stored where the screens read it; the map part.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept in build order, so index 0 is MainActivity and index 1 is SettingsActivity in the first
     * test.
     */
    private final List<ActivityController<?>> mBuilt = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // The reference data InitService keeps: fuel cards and station services.
        CardStorage.newInstance(mApp).addAll(new Card[]{new Card(1, "Лукойл Ликард"), new Card(4, "Shell Euroshell")});
        ServiceStorage.newInstance(mApp).addAll(new Service[]{new Service(2, "Кафе"), new Service(5, "Шиномонтаж")});
        // Google's navigator is installed.
        Intent google = NaviUtils.googleIntent(new MapPoint(0f, 0f));
        // The resolve info is registered for the exact intent NaviUtils.googleIntent builds, so
        // package manager queries for it find the navigator installed.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "Navigator";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(google, info);
    }

    @Test
    public void menuSettingsOpensEveryPartAndStoresTheChoices() {
        MainActivity main = build(MainActivity.class, MainActivity.getIntent(mApp));
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = build(SettingsActivity.class, next);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.activity_content);
        for (String key : Arrays.asList("pref_fueltype", "pref_map", "pref_navigation_app", "pref_fav_cards",
                "pref_filter_services", "pref_fav_brands", "pref_track_mode", "ad_purshased")) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // Preferences are clicked through this ListView by their adapter position, not called
        // directly.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

        // Fuel: ДТ, group 2.
        choose(list, fragment, "pref_fueltype", 4);
        assertEquals(2, FuelPrefs.newInstance(mApp).getSelectedGroupId());
        // The summary changes along with the stored value, so the same choice is checked twice.
        assertEquals("ДТ", fragment.findPreference("pref_fueltype").getSummary().toString());

        // Map: OpenStreetMap, provider 10.
        choose(list, fragment, "pref_map", 3);
        SettingsPrefs prefs = new SettingsPrefs(mApp);
        assertEquals(10, prefs.getMapProvider());
        assertEquals("OpenStreetMap", fragment.findPreference("pref_map").getSummary().toString());

        // Navigator: Google, the installed one, after "ask".
        choose(list, fragment, "pref_navigation_app", 1);
        assertEquals(1, prefs.getNavigationApp());

        // Favourite cards: both, ticked in the multi-choice list.
        click(list, fragment, "pref_fav_cards");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each item click toggles a tick in the multi-choice list; the clicks only take effect in
        // storage once OK is pressed.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cards are stored by their codes as strings, not by name.
        assertEquals(new HashSet<>(Arrays.asList("1", "4")), prefs.getFavCards());
        assertEquals("Shell Euroshell, Лукойл Ликард", fragment.findPreference("pref_fav_cards").getSummary().toString());

        // Services: the second one listed (ServiceStorage keeps its list for a minute, so it may be
        // another test's).
        // The first one ticked, then cancelled: the next opening starts without it.
        click(list, fragment, "pref_filter_services");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView services = (ListView) dialog.findViewById(R.id.service_picker_list);
        shadowOf(Looper.getMainLooper()).idle();
        // The list's rows exist only after the idle on the line before has laid them out;
        // getChildAt would return null otherwise.
        services.getChildAt(0).performClick();
        // Cancel discards the tick, which the next opening has to show by starting from the stored
        // selection.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(list, fragment, "pref_filter_services");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        services = (ListView) dialog.findViewById(R.id.service_picker_list);
        shadowOf(Looper.getMainLooper()).idle();
        // The item is read from the adapter rather than assumed, since the listed services may be
        // another test's.
        Service picked = (Service) services.getAdapter().getItem(1);
        services.getChildAt(1).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(picked.getCode()))), prefs.getFilterServices());
        assertEquals(picked.getName(), fragment.findPreference("pref_filter_services").getSummary().toString());
        assertTrue(prefs.hasFilter());
        // The first one ticked too, the screen turned: the dialog shows both and OK stores both.
        click(list, fragment, "pref_filter_services");
        services = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.service_picker_list);
        shadowOf(Looper.getMainLooper()).idle();
        services.getChildAt(0).performClick();
        // Index 1 is the SettingsActivity; recreate runs the destroy and create of a turned
        // screen, and the dialog has to come back with its ticks.
        mBuilt.get(1).recreate();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        services = (ListView) dialog.findViewById(R.id.service_picker_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckedTextView) services.getChildAt(0)).isChecked());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the service picked earlier and the newly ticked one are stored.
        assertEquals(2, prefs.getFilterServices().size());

        // The stations page's map shows the chosen map's tiles.
        MainActivity stations = build(MainActivity.class,
                MainActivity.getIntent(mApp).putExtra("extra_menu_id", R.id.menu_stations));
        ToplivoMapOverlay map = (ToplivoMapOverlay) stations.getSupportFragmentManager().findFragmentByTag("fragment_map");
        // The tile provider is a private field, read by reflection and compared with
        // MapProvider.OPENSTREET.
        assertEquals(MapProvider.OPENSTREET, (int) ReflectionHelpers.getField(map.getMapPackFragment(), "mTileProvider"));
    }

    @Test
    public void mapPartOpensTheMapListOnBothScreens() {
        // The pre-Honeycomb twin inflates the same xml/preferences and casts pref_fav_cards to its
        // own class.
        build(SettingsActivity.class, SettingsActivity.getIntent(mApp, SettingsPart.MAP));
        assertMapListShown();
        build(SettingsActivityPreHoneycomb.class, SettingsActivityPreHoneycomb.getIntent(mApp, SettingsPart.MAP));
        assertMapListShown();
    }

    private static void assertMapListShown() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Five map entries are expected in the list on both screens.
        assertEquals(5, dialog.getListView().getCount());
        // Dismissed so that the next screen's dialog is the one that getLatestDialog returns.
        dialog.dismiss();
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mBuilt.add(controller);
        return controller.get();
    }

    /** Their receivers stay in LocalBroadcastManager's process-wide instance until they stop. */
    @After
    public void tearDown() {
        // Reversing the built order is not needed; each controller is taken through pause, stop
        // and destroy.
        for (ActivityController<?> c : mBuilt) c.pause().stop().destroy();
    }

    private void click(ListView list, PreferenceFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        int position = -1;
        // Matched by identity on the Preference; the loop does not stop early, and a key not found
        // leaves position at -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) position = i;
        }
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(ListView list, PreferenceFragment fragment, String key, int item) {
        click(list, fragment, key);
        // clickOnItem picks the entry and closes the dialog; the idle then runs the preference's
        // change handling before the stored value is read.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
