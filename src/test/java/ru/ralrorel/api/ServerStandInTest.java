/*
 * Runs the app's Api against the servers that StandIns starts, which setUp launches before it
 * fetches the Api from ApiFactory. One test performs the handshake, sets a fields filter and a
 * content filter, then asks for stations and checks their order and prices. The other drives two
 * refusals: one through the blocking path, which throws and also writes the code into a holder,
 * and one through the queued path, which ends in onError. Blocking calls go through inBackground,
 * which keeps pumping the main looper from the test thread so replies can reach the waiting
 * worker.
 */
package ru.ralrorel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.StationFilter;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.parsers.StationParser;
import ru.ralrorel.parsers.UserResponse;
import ru.ralrorel.utils.ObjectHolder;
import standin.StandIns;

/**
 * The app's Api, as ApiFactory creates it with the setting on, against the server stand-in.
 * Blocking calls run on a worker thread, as in the app, while the main looper delivers Volley's
 * replies.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {
    private Api mApi;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        mApi = ApiFactory.getOrCreateInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void handshakeGivesATokenThenNearestStationsComeFirstWithPrices() throws Exception {
        final double lat = 55.7601, lng = 37.6140;
        final ObjectHolder<Integer> err = new ObjectHolder<>(null);
        final ObjectHolder<JSONObject> result = new ObjectHolder<>(null);
        inBackground(() -> {
            // The fields filter is built from the single byte 11, and the first station's price is
            // read below under the same key 11.
            mApi.setFieldsFilter(new StationFilter("fields_filter", FilterBuilder.buildFields(new byte[] {11})));
            // The content filter is registered under the name "ALL" with four empty sets and both
            // flags false; getStations on the next line refers to it by that name.
            mApi.addContentFilter(new StationFilter("ALL", FilterBuilder.buildFilter(Collections.<String>emptySet(),
                    Collections.<String>emptySet(), Collections.<String>emptySet(), Collections.<String>emptySet(),
                    false, false)), err, result);
            mApi.getStations(lat, lng, 0, "ALL", "fields_filter", err, result);
            return null;
        });
        // A token exists only if the handshake ran during the calls above.
        assertNotNull(mApi.returnAnyToken());
        assertEquals(0, (int) err.param);

        JSONArray list = result.param.getJSONArray("list");
        assertTrue(list.length() > 2);
        // Because last starts at -1, the first distance always passes; each later station must be
        // no closer than the one before, so the list comes nearest first.
        float last = -1;
        for (int i = 0; i < list.length(); i++) {
            StationParser.Contract station = new StationParser().parse(list.getJSONObject(i));
            float[] distance = new float[1];
            // distanceBetween writes the distance in metres into distance[0].
            Location.distanceBetween(lat, lng, station.getLat(), station.getLng(), distance);
            assertTrue(distance[0] >= last);
            last = distance[0];
            if (i == 0) {
                assertEquals("s1", station.getId());
                assertEquals(55.4f, station.getPricesMap().get(11).getValue(), 0.001f);
            }
        }
    }

    @Test
    public void refusedRequestsEndInTheErrorPaths() throws Exception {
        // A blocking request with a filter the token never set: 7101 comes back as the exception.
        final ObjectHolder<Integer> err = new ObjectHolder<>(null);
        // inBackground must throw here, so reaching fail() means the refused call returned
        // normally.
        try {
            inBackground(() -> {
                mApi.getStations(55.75, 37.62, 0, "NEVER_SET", "fields_filter", err, new ObjectHolder<JSONObject>(null));
                return null;
            });
            fail();
        } catch (ResultWithErrorException e) {
            // The blocking path stores the refusal code in err before it throws, so both the
            // exception and the code are checked.
            assertEquals(7101, (int) err.param);
        }

        // A queued request for the user while nobody is signed in: 7203 reaches onError.
        final ObjectHolder<Throwable> error = new ObjectHolder<>(null);
        // getUserInfo does not block, so it runs on the test thread and its answer arrives through
        // the main looper.
        mApi.getUserInfo(new ApiCallback<Integer, UserResponse>() {
            @Override
            public void onComplete(Integer code, UserResponse obj) {
                fail();
            }

            @Override
            public void onError(Integer code, Throwable e) {
                error.param = e;
            }
        });
        // This allows up to 500 rounds of idle with a 10 ms sleep each, about 5 s, and stops as
        // soon as onError has stored something.
        for (int i = 0; i < 500 && error.param == null; i++) idle();
        assertTrue(error.param instanceof ResultWithErrorException);
        assertTrue(error.param.getMessage().endsWith("code=7203"));
    }

    /** Runs a blocking call off the main thread and lets the main looper run until it ends. */
    private static <T> T inBackground(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(call);
            // This allows up to 1000 rounds of 10 ms, about 10 s; the assertion after the loop
            // turns a call that never ended into a failure instead of a hang.
            for (int i = 0; i < 1000 && !future.isDone(); i++) idle();
            assertTrue(future.isDone());
            try {
                return future.get();
            } catch (java.util.concurrent.ExecutionException e) {
                // The failure is unwrapped from the ExecutionException so callers catch the
                // worker's own exception, for example the ResultWithErrorException above.
                throw (Exception) e.getCause();
            }
        } finally {
            // The shutdown sits in finally so the worker thread ends even when the call threw or
            // the assertion failed.
            executor.shutdown();
        }
    }

    /**
     * Runs everything queued on the main looper, then sleeps 10 ms so the worker and network
     * threads can post more replies.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
