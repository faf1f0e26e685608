/*
 * Robolectric tests of the launch flow: the first start's fuel choice leading to the main screen
 * with help on top, a second start going straight to main, paging through help, and drawer items
 * returning to main with their id. Screens are built through build(), which records each
 * controller so tearDown can take it down. started() advances the main looper a second and drains
 * the application's queue of started activities in start order. firstStart() is shared by two
 * tests: it picks the third fuel entry and submits.
 */
package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;

/**
 * The start: the first start's fuel choice, the main screen with help on top, help's pages, the
 * second start, and the drawer's navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Started activities are read from the application, so starts made by any screen land in one
     * queue.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> mBuilt = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    private <T extends Activity> ActivityController<T> build(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        mBuilt.add(controller);
        return controller;
    }

    /** Receivers stay in LocalBroadcastManager's process-wide instance until their screens pause. */
    @After
    public void tearDown() {
        // Pause, stop and destroy follow the lifecycle order for every screen built, whether it
        // finished or not.
        for (ActivityController<?> c : mBuilt) c.pause().stop().destroy();
    }

    /** The activities started since the last call, in the order they were started. */
    private List<Intent> started() {
        // A second of looper time lets delayed starts happen before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Intent> intents = new ArrayList<>();
        // The queue hands out the latest start first, so each intent goes to the front: main then
        // help come out as help, main and end up as [main, help].
        for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            intents.add(0, i);
        }
        return intents;
    }

    private static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent i : intents) names.add(i.getComponent().getClassName());
        return names;
    }

    private StartActivity firstStart() {
        StartActivity start = build(StartActivity.class).get();
        // performClick returns true only when the view has a click listener.
        assertTrue(start.findViewById(R.id.start_fuel_type).performClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, 2, list.getItemIdAtPosition(2)); // АИ-92, id 7
        start.findViewById(R.id.start_submit).performClick();
        return start;
    }

    @Test
    public void firstStartChoosesAFuelThenOpensMainWithHelpOnTop() {
        StartActivity start = firstStart();
        // The fuel is stored by its id, as a string.
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(mApp).getString("pref_fueltype", null));
        assertEquals("АИ-92", ((TextView) start.findViewById(R.id.block_title_type)).getText().toString());
        // Help is started after main, so it opens on top of it.
        assertEquals(Arrays.asList(MainActivity.class.getName(), HelpActivity.class.getName()), names(started()));
        assertTrue(start.isFinishing());
        assertFalse(new AppPrefs(mApp).isFirstStart());
    }

    @Test
    public void secondStartGoesStraightToMain() {
        firstStart();
        started();
        // After the first start the stored version is no longer the new-installation marker, which
        // makes the next start a second one.
        assertTrue(new AppPrefs(mApp).getAppVersion() != AppPrefs.NEW_INSTALLATION);

        StartActivity second = build(StartActivity.class).get();
        // No submit button, because the fuel-choice layout is never shown.
        assertNull(second.findViewById(R.id.start_submit));
        assertEquals(Arrays.asList(MainActivity.class.getName()), names(started()));
        assertTrue(second.isFinishing());
    }

    @Test
    public void helpPagesPageAndFinish() {
        HelpActivity help = build(HelpActivity.class).get();
        View back = help.findViewById(R.id.help_nav_back);
        View next = help.findViewById(R.id.help_nav_next);
        View finish = help.findViewById(R.id.help_nav_finish);
        TextView number = help.findViewById(R.id.help_page_number);
        assertEquals(View.GONE, back.getVisibility());
        // Nine pages; eight next clicks, each with a second of looper time, reach the last one.
        assertEquals("1 из 9", number.getText().toString());
        for (int i = 0; i < 8; i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("9 из 9", number.getText().toString());
        assertEquals(View.VISIBLE, back.getVisibility());
        // On the last page back shows and next hides.
        assertEquals(View.GONE, next.getVisibility());
        finish.performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void drawerItemsComeBackToMainWithTheirId() {
        ActivityController<MainActivity> controller = build(MainActivity.class);
        MainActivity main = controller.get();
        assertEquals(R.id.menu_main, main.getMenuId());

        main.findViewById(R.id.menu_evacuator).performClick();
        Intent intent = started().get(0);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.id.menu_evacuator, intent.getIntExtra("extra_menu_id", -1));
        // Exactly these flags: clear-top with single-top brings back the existing main screen,
        // which gets the intent as a new intent, as controller.newIntent does here.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        controller.newIntent(intent);
        assertEquals(R.id.menu_evacuator, main.getMenuId());
        assertEquals("Эвакуатор", main.getActionBar().getTitle().toString());

        // The profile header goes the same way and opens the profile screen.
        main.findViewById(R.id.profile_signup).performClick();
        // The header first returns to main; main then starts ProfileActivity, and its menu id
        // stays the evacuator one.
        controller.newIntent(started().get(0));
        assertEquals(Arrays.asList(ProfileActivity.class.getName()), names(started()));
        assertEquals(R.id.menu_evacuator, main.getMenuId());

        // The main screen's own 24-hour return starts nothing.
        MainActivity.clearTopAndStartActivity(main);
        assertTrue(started().isEmpty());
    }
}
