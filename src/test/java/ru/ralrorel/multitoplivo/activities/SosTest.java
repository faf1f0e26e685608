/*
 * Robolectric tests of the SOS feature: friends added by hand and from the device's contacts, the
 * SOS text sent to each with a map link, a blank name refused, the accident instructions and the
 * message preview. Every test depends on setUp. It empties the shared record of sent texts, swaps
 * SmsManager's process-wide default for one backed by RecordingSmsManager, turns on telephony,
 * registers Contacts under the contacts authority, and feeds MtLocationManager a fix at 55.75,
 * 37.62, the numbers the map link must carry. Tests press views, read the newest dialog through
 * shadows, and idle the main looper between steps so listeners and posted work run.
 */
package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.storage.FriendsStorage;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import standin.StandIns;

/** SOS: friends typed in and picked from contacts, the texts sent to them, the message preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SosTest.RecordingSmsManager.class)
public class SosTest {

    /**
     * Robolectric's SmsManager keeps only the last text and has no SMS service to divide one;
     * this one keeps each and divides as a radio does for Cyrillic (67 characters a part).
     */
    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager {
        /**
         * Static, so it outlives each test, which is why setUp clears it; each entry is
         * {destination, whole text}, in the order the app sent them.
         */
        static final List<String[]> sSent = new ArrayList<>();

        /**
         * Cuts the text into 67-character pieces, the last one shorter: 150 characters give pieces
         * of 67, 67 and 16. An empty text gives an empty list.
         */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 67) {
                parts.add(text.substring(i, Math.min(text.length(), i + 67)));
            }
            return parts;
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String destination, String sc, ArrayList<String> parts,
                ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
            // The base shadow still keeps its own record; joining the parts lets the tests compare
            // the whole message however it was divided.
            super.sendMultipartTextMessage(destination, sc, parts, sent, delivered);
            sSent.add(new String[] {destination, String.join("", parts)});
        }
    }

    /** The device's contacts: Ann with one phone, Bob with two. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Uri, selection and sort are ignored, so every query sees all three rows. Values are
            // placed by position, so the app's projection must have five columns in this order,
            // and MatrixCursor throws on a row of any other length.
            MatrixCursor c = new MatrixCursor(projection);
            String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            c.addRow(new Object[] {1, "+7 916 111-11-11", "Ann", "ann", phone});
            // The last two rows share a name and key, one person with two numbers, so the picker
            // lists two entries for three rows.
            c.addRow(new Object[] {2, "+7 916 222-22-22", "Bob", "bob", phone});
            c.addRow(new Object[] {3, "+7 916 333-33-33", "Bob", "bob", phone});
            return c;
        }

        /**
         * Writes and type lookups do nothing; the tests only read contacts.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        RecordingSmsManager.sSent.clear();
        // SmsManager keeps its default instance for the process: one made here has this shadow
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE",
                SmsManager.getSmsManagerForContextAndSubscriptionId(null, Integer.MAX_VALUE));
        // A phone: SOS needs telephony, as the drawer checks
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Registered under ContactsContract.AUTHORITY, so the app's queries on contacts uris are
        // answered by Contacts.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        // The fix goes straight to the singleton, so screens have a place without any location
        // provider.
        MtLocationManager.getInstance().onLocationChanged(fix);
    }

    /** Idles the main looper while background work (loaders, geocoding) finishes. */
    private static void settle(int seconds) throws InterruptedException {
        // Twenty rounds, each moving the looper clock by seconds × 50 ms and sleeping 50 ms of
        // real time: settle(6) moves the clock 6 s while background threads get about 1 s to post
        // their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 50L));
            Thread.sleep(50);
        }
    }

    /**
     * Idling after the click runs the button's listener and anything it posts before the caller
     * asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void friendsTypedAndPickedFromContactsEachGetTheSosWithTheMapLink() throws Exception {
        // The drawer's SOS item comes back to the main screen, which opens the SOS screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The click starts MainActivity again; handing that intent back through newIntent makes
        // the main screen start SosActivity, which is read as the next started activity.
        main.get().findViewById(R.id.menu_sos).performClick();
        main.newIntent(shadowOf(main.get()).getNextStartedActivity());
        Intent toSos = shadowOf(main.get()).getNextStartedActivity();
        SosActivity sos = Robolectric.buildActivity(SosActivity.class, toSos).setup().get();
        sos.findViewById(R.id.sos_settings).performClick();
        Intent next = shadowOf(sos).getNextStartedActivity();
        SosSettingsActivity settings = Robolectric.buildActivity(SosSettingsActivity.class, next).setup().get();

        // A friend added by hand: name and number are typed into the dialog and kept with the
        // positive button.
        settings.findViewById(R.id.sos_friends_manually).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) add.findViewById(R.id.friend_name)).setText("Mom");
        ((TextView) add.findViewById(R.id.friend_phone)).setText("+79160000000");
        click(add, DialogInterface.BUTTON_POSITIVE);

        settings.findViewById(R.id.sos_friends_contacts).performClick();
        settle(1);
        // Three rows but two people, so two entries; the chooser's item 1 then takes the third
        // row's number.
        AlertDialog contacts = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(contacts).getAdapter().getCount());
        shadowOf(contacts).clickOnItem(1); // Bob has two phones: a chooser asks which
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle(1);
        assertEquals(4, ((android.widget.ListView) settings.findViewById(android.R.id.list)).getCount());

        // Sending asks for confirmation first, and only the positive button starts it.
        sos.findViewById(R.id.sos_send).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(6); // the address lookup finds none and times out after 5 s

        List<String[]> sent = RecordingSmsManager.sSent;
        // One text per friend, in the order they were added: the typed friend, then the contact.
        assertEquals(2, sent.size());
        // the plain number is the address, as SmsManager takes it
        assertEquals("+79160000000", sent.get(0)[0]);
        // The contact's number is sent with the spaces and dash it has in the provider row.
        assertEquals("+7 916 333-33-33", sent.get(1)[0]);
        for (String[] sms : sent) {
            // Every text starts with the template string and holds the link made from setUp's fix.
            assertTrue(sms[1], sms[1].startsWith(sos.getString(R.string.sos_msg)));
            assertTrue(sms[1], sms[1].contains("http://maps.google.com/maps?f=q&t=m&q=55.75,37.62"));
        }
    }

    @Test
    public void withoutFriendsADialogExplainsAndNothingIsSent() throws Exception {
        // A fresh app has no friends stored, so sending stops at a dialog that explains why.
        SosActivity sos = Robolectric.setupActivity(SosActivity.class);
        sos.findViewById(R.id.sos_send).performClick();
        settle(6);
        assertEquals(sos.getString(R.string.sos_msg_friends),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Nothing reached the SMS shadow.
        assertTrue(RecordingSmsManager.sSent.isEmpty());
    }

    @Test
    public void aFriendWithoutANameIsRefusedAndTheDialogStays() {
        SosSettingsActivity settings = Robolectric.setupActivity(SosSettingsActivity.class);
        settings.findViewById(R.id.sos_friends_manually).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) add.findViewById(R.id.friend_name)).setText("  ");
        ((TextView) add.findViewById(R.id.friend_phone)).setText("+79160000000");
        // A name made only of spaces is treated as no name.
        click(add, DialogInterface.BUTTON_POSITIVE);

        // The refusal shows the friend_name string as a toast, leaves the dialog open and stores
        // nothing.
        assertEquals(settings.getString(R.string.friend_name), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        assertTrue(new FriendsStorage(settings).read().isEmpty());
    }

    @Test
    public void theAccidentButtonOpensTheInstructions() {
        SosActivity sos = Robolectric.setupActivity(SosActivity.class);
        sos.findViewById(R.id.sos_accident).performClick();
        Intent next = shadowOf(sos).getNextStartedActivity();
        SosAccidentActivity accident = Robolectric.buildActivity(SosAccidentActivity.class, next).setup().get();
        // The instructions page is the fragment in activity_content, and its first child holds the
        // text.
        ViewGroup page = (ViewGroup) accident.getSupportFragmentManager().findFragmentById(R.id.activity_content).getView();
        assertEquals(accident.getString(R.string.sos_accident_text), ((TextView) page.getChildAt(0)).getText().toString());
    }

    @Test
    public void thePreviewSavesTheTemplateAndFillsItsPlaceholders() throws Exception {
        SosSettingsActivity settings = Robolectric.setupActivity(SosSettingsActivity.class);
        settings.findViewById(R.id.sos_message).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The message editor is a second SosSettingsActivity, started from the first with the
        // intent the first one sent.
        SosSettingsActivity message = Robolectric.buildActivity(SosSettingsActivity.class, next).setup().get();

        ((TextView) message.findViewById(R.id.sos_msg)).setText("Помогите! {coordinates}");
        // One click on the coordinates switch; the value stored after it is checked below as
        // false.
        message.findViewById(R.id.sos_coordinates).performClick();
        message.findViewById(R.id.sos_msg_show_preview).performClick();
        // The looper is moved 6 s so any background work behind the preview can finish.
        settle(6);

        String preview = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The preview fills {coordinates} from the setUp fix and ends with that fix's map link.
        assertTrue(preview, preview.startsWith("Помогите! 55.75"));
        assertTrue(preview, preview.endsWith("http://maps.google.com/maps?f=q&t=m&q=55.75,37.62"));
        AppPrefs prefs = new AppPrefs(message);
        // The template is stored as typed, with the placeholder left unfilled.
        assertEquals("Помогите! {coordinates}", prefs.getSosMessage());
        assertEquals(false, prefs.getIncludeCoordinates());
    }
}
