/*
 * Asks IconBuilder twice for the list marker of one station whose brand is stored without an icon,
 * and counts the bitmaps the callback delivers in mIcons. A background call to ApiFactory's
 * getBrandsSync runs first, while the main looper keeps being advanced. The first request must
 * deliver two markers and store an icon whose request time is not earlier than the call. The
 * second request must deliver exactly one more marker and leave the stored request time as it was.
 * awaitMarkers is the only wait, and it also keeps the main looper moving.
 */
package ru.ralrorel.multitoplivo.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.model.Brand;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.model.BrandWithIcon;
import ru.ralrorel.multitoplivo.storage.BrandStorage;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class IconBuilderTest {

    /**
     * Written by the callback and read by awaitMarkers and the final size check, in the order the
     * markers arrive; a new test instance starts it empty.
     */
    private final List<Bitmap> mIcons = new ArrayList<>();

    @Test
    public void aBrandIconOlderThanADayIsFetchedAgainAndTheMarkerRebuiltAFreshOneIsKept() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        BrandStorage brands = BrandStorage.newInstance(app);
        // The id is the same as the station's brand, 2, so getBrandWithIcon(2) below reads the row
        // that the fetched icon is written to.
        brands.addAll(new Brand[]{new Brand(2, "ТопНефть")});
        Station station = new Station("s1", 55.76, 37.61, "Тверская ул., 8", 0, new Brand(2, "ТопНефть"), "АЗС", 0, 0);
        IconBuilder.Callback callback = new IconBuilder.Callback() {
            @Override
            public void markerFetched(IconTask task, Station station, Bitmap bitmap) {
                mIcons.add(bitmap);
            }
        };

        // The app has talked to its server (icons are asked for with its token).
        Thread handshake = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiFactory.getInstance().getBrandsSync();
            }
        });
        handshake.start();
        // The thread is joined in 20 ms slices with the main looper idled in between, so anything
        // the handshake posts to the main thread still runs while the test waits.
        while (handshake.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            handshake.join(20);
        }

        // The brand has no icon yet: the marker comes at once, then again with the server's icon.
        long before = System.currentTimeMillis();
        IconBuilder.getListBitmap(app, station, callback);
        // Two markers: the one built at once without an icon, then the one rebuilt with the
        // server's icon.
        awaitMarkers(2);
        BrandWithIcon stored = brands.getBrandWithIcon(2);
        assertNotNull(stored.getIcon());
        assertTrue(stored.getIconRequested() >= before);

        // A day has not passed: the stored icon is used as it is.
        IconBuilder.getListBitmap(app, station, callback);
        awaitMarkers(3);
        // The sleep and the idle give a late extra marker time to arrive, so that a size of 3
        // shows there was no second fetch.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mIcons.size());
        // An unchanged request time shows that no new icon request was recorded.
        assertEquals(stored.getIconRequested(), brands.getBrandWithIcon(2).getIconRequested());
    }

    /**
     * Polls for up to 10 s, sleeping 20 ms and then advancing the main looper 20 ms each round. It
     * stops early once the count is reached, and then asserts the exact count, so too many markers
     * fail as well.
     */
    private void awaitMarkers(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (mIcons.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(count, mIcons.size());
    }
}
