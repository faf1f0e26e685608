/*
 * Follows the first start from StartActivity to the InitService intent it starts, then runs that
 * service with Robolectric. While the test holds the lock on standIns.app, the brand table must
 * fill with the bundled brands. Once the lock is released and the service stops itself, brands,
 * cards and services must equal the server's lists. names reads one column of a content URI into a
 * set, so neither row order nor duplicate names affect the comparisons.
 */
package ru.ralrorel.multitoplivo.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.ralrorel.multitoplivo.activities.StartActivity;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class InitServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartSeedsTheBrandsBeforeTheServerAnswersThenTakesTheServersLists() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // getNextStartedService takes intents off the queue, so the loop passes over any other
        // service the start screen launched until it reaches InitService.
        Intent init = shadowOf(mApp).getNextStartedService();
        while (!InitService.class.getName().equals(init.getComponent().getClassName())) {
            init = shadowOf(mApp).getNextStartedService();
        }

        // The server takes no request while the test holds it, so what is there comes from the
        // bundled files.
        StandIns standIns = StandIns.start();
        InitService service;
        synchronized (standIns.app) {
            // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as a first
            // start.
            service = Robolectric.buildService(InitService.class, init).create().startCommand(0, 1).get();
            long deadline = System.currentTimeMillis() + 10000;
            // The loop sleeps without advancing the main looper, so the bundled brands have to be
            // written without help from the main thread; it gives up after 10 s, and the assertion
            // then fails.
            while (names(ToplivoContract.Brands.CONTENT_URI, "brand_name").isEmpty()
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(set("Лукойл", "Роснефть", "Газпромнефть", "Shell", "Татнефть", "Башнефть", "ТНК", "Трасса"),
                    names(ToplivoContract.Brands.CONTENT_URI, "brand_name"));
        }
        // Then the server's lists replace the bundled ones.
        while (!shadowOf(service).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(set("Северная", "ТопНефть", "Ладога"), names(ToplivoContract.Brands.CONTENT_URI, "brand_name"));
        assertEquals(set("Северная Плюс", "ТопКарта", "Дорожная"), names(ToplivoContract.Cards.CONTENT_URI, "card_name"));
        assertEquals(set("Мойка", "Кафе", "Шиномонтаж", "Банкомат"),
                names(ToplivoContract.Services.CONTENT_URI, "service_name"));
        // Takes the start screen through its remaining lifecycle.
        start.pause().stop().destroy();
    }

    private Set<String> names(Uri uri, String column) {
        Set<String> names = new HashSet<>();
        Cursor c = mApp.getContentResolver().query(uri, new String[]{column}, null, null, null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }
}
