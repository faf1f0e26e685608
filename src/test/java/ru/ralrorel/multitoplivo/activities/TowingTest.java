/*
 * Drives MainActivity opened on its towing page, and a direct ApiFactory call, against the towing
 * service that StandIns.start() brings up, and checks the orders that service records. setUp gives
 * the app a location fix before the activity is built, so an order carries those coordinates. The
 * tests fill in the date and time pickers and the phone fields, send through the towing menu item,
 * then wait about five seconds with settle() before reading the order list and the dialog or toast
 * shown.
 */
package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.Map;

import ru.ralrorel.api.AllEvacApi;
import ru.ralrorel.api.ApiCallback;
import ru.ralrorel.model.MapPoint;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.utils.UiUtils;
import standin.StandIns;

/** A towing order from the main screen's towing page, sent to the towing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TowingTest {

    private StandIns mStandIns;
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Each test reads the recorded order count first and compares against it, so orders left
        // from earlier tests do not matter.
        mStandIns = StandIns.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        // The fix comes before the activity is built, so the order's latitude is 55.75.
        MtLocationManager.getInstance().onLocationChanged(fix);
        Intent intent = MainActivity.getIntent(RuntimeEnvironment.getApplication())
                .putExtra("extra_menu_id", R.id.menu_evacuator);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mMain = mController.get();
    }

    /** Idles the main looper until the request has been answered (or 5 s have passed). */
    private static void settle() throws InterruptedException {
        // All 50 rounds always run: each one advances the looper's clock by 100 ms and sleeps 100
        // ms of real time while the request is answered on another thread, about 5 s in all.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private static Dialog pick(TextView field) {
        field.performClick();
        // Idling lets the click show its dialog before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anOrderWithADateATimeAndAPhoneReachesTheTowingServiceAndItsAnswerShows() throws Exception {
        int before = mStandIns.towing.orders().size();
        DatePickerDialog date = (DatePickerDialog) pick((TextView) mMain.findViewById(R.id.towing_date));
        date.updateDate(2027, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog time = (TimePickerDialog) pick((TextView) mMain.findViewById(R.id.towing_time));
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((TextView) mMain.findViewById(R.id.signin_phone_code)).setText("+7");
        ((TextView) mMain.findViewById(R.id.signin_phone)).setText("9161234567");

        // The send goes through the activity's options menu item, as a tap on it would.
        shadowOf(mMain).clickMenuItem(R.id.menu_towing_send);
        settle();

        assertEquals(before + 1, mStandIns.towing.orders().size());
        Map<String, String> order = mStandIns.towing.orders().get(before);
        // The "+" of the code is dropped and the code is joined to the number: "+7" and
        // "9161234567" give "79161234567".
        assertEquals("79161234567", order.get("phone_number"));
        assertEquals("55.75", order.get("lat"));
        long picked = new GregorianCalendar(2027, 0, 15, 10, 30).getTimeInMillis();
        // Only the first 16 characters, the picked day and 10:30, are compared, which leaves out
        // any seconds the date string carries.
        assertEquals("2027-01-15 10:30", order.get("date").substring(0, 16));
        assertEquals(UiUtils.formatDateFromMillis(mMain, picked) + " " + UiUtils.formatTimeFromMillis(mMain, picked),
                text(R.id.towing_date) + " " + text(R.id.towing_time));
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The service numbers orders from 1000, so with no earlier orders this one is 1001.
        assertEquals(mMain.getString(R.string.towing_success_order_number) + " " + (1000 + before + 1),
                ((TextView) answer.findViewById(R.id.towing_success_order_number)).getText().toString());
        assertTrue(answer.isShowing());
    }

    @Test
    public void anOrderAtAPlaceWithoutAnAddressIsSent() throws Exception {
        int before = mStandIns.towing.orders().size();
        // The null and empty fields give an order with no address text; only the point is sent.
        AllEvacApi.TowingRequest order = new AllEvacApi.TowingRequest("Иван", "79161234567",
                new MapPoint(55.75, 37.62), null, "", new GregorianCalendar(2027, 0, 15, 10, 30));
        final Object[] answer = {null};
        ApiFactory.getInstance().postTowingRequest(order, new ApiCallback<Integer, AllEvacApi.TowingResponse>() {
            // Either outcome is stored, so the assertion below can tell an answer from an error.
            @Override public void onComplete(Integer code, AllEvacApi.TowingResponse obj) { answer[0] = obj; }
            @Override public void onError(Integer code, Throwable e) { answer[0] = e; }
        });
        settle();

        assertTrue(answer[0] instanceof AllEvacApi.TowingResponse);
        assertEquals(before + 1, mStandIns.towing.orders().size());
        assertEquals("55.75", mStandIns.towing.orders().get(before).get("lat"));
    }

    @Test
    public void aPickerOpenWhileTheScreenTurnsSetsTheDateAndTheTime() throws Exception {
        long picked = new GregorianCalendar(2027, 0, 15, 10, 30).getTimeInMillis();
        pick((TextView) mMain.findViewById(R.id.towing_date));
        // The activity is recreated while the date picker is open; the restored picker must still
        // write to the new activity's field.
        mMain = mController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UiUtils.formatDateFromMillis(mMain, picked), text(R.id.towing_date));
        pick((TextView) mMain.findViewById(R.id.towing_time));
        mMain = mController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UiUtils.formatDateFromMillis(mMain, picked) + " " + UiUtils.formatTimeFromMillis(mMain, picked),
                text(R.id.towing_date) + " " + text(R.id.towing_time));
        // Confirming closes the restored time picker.
        assertFalse(time.isShowing());
    }

    @Test
    public void theAnswerToAnOrderLeftBehindShowsNothing() throws Exception {
        int before = mStandIns.towing.orders().size();
        ((TextView) mMain.findViewById(R.id.signin_phone_code)).setText("+7");
        ((TextView) mMain.findViewById(R.id.signin_phone)).setText("9161234567");
        shadowOf(mMain).clickMenuItem(R.id.menu_towing_send);
        // The activity is destroyed before the answer comes back; settle() then lets the answer
        // arrive without an activity to show it in.
        mController.pause().stop().destroy();
        settle();

        assertEquals(before + 1, mStandIns.towing.orders().size());
    }

    @Test
    public void anOrderWithoutAPhoneIsRefused() throws Exception {
        int before = mStandIns.towing.orders().size();
        // The phone fields are left empty.
        shadowOf(mMain).clickMenuItem(R.id.menu_towing_send);
        settle();

        assertEquals(mMain.getString(R.string.error_phone), ShadowToast.getTextOfLatestToast());
        // The refused order never reaches the towing service.
        assertEquals(before, mStandIns.towing.orders().size());
    }
}
