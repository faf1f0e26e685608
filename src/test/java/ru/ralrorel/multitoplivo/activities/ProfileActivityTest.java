/*
 * Drives ProfileActivity, SigninSmsActivity, SyncService and the SMS receiver under Robolectric
 * against a server that StandIns starts once for the class, and checks both the screens and the
 * authorization that UserAuthenticator stores. Server replies come back through the paused main
 * looper, so the tests poll with waitFor, which idles the looper and sleeps until a condition
 * holds or ten seconds pass. setUp and dropApi give each test its own Api, because ApiFactory
 * keeps a static instance. Helpers either sign a user in straight through the Api (signInBySms,
 * signedInProfile) or build SMS broadcasts from hand-made PDUs (smsReceived, deliverPdu).
 */
package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ralrorel.api.Api;
import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.model.AuthProvider;
import ru.ralrorel.model.Price;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.model.Upload;
import ru.ralrorel.multitoplivo.services.SyncService;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;
import ru.ralrorel.multitoplivo.ui.ProfileFragment;
import ru.ralrorel.multitoplivo.ui.SigninDialog;
import ru.ralrorel.multitoplivo.ui.SigninProvidersFragment;
import ru.ralrorel.multitoplivo.ui.UploadsFragment;
import ru.ralrorel.utils.ObjectHolder;
import standin.StandIns;

/**
 * Sign-in (SMS code, web), the profile, the upload queue and its sync, and the SMS receiver,
 * through ProfileActivity with the server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Shared by every test in the class and never restarted, so each test takes a fresh phone from
     * newPhone to keep its server-side user apart; sStandIns.app.smsCode(phone) gives the code
     * sent to that phone, or null before any request.
     */
    private static StandIns sStandIns;
    private Context mContext;

    /** Before the app is created, so that its Api is made for the stand-ins. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        sStandIns = StandIns.start();
    }

    /**
     * Robolectric makes a new application for each test, while the app keeps its Api for the
     * process: each test starts with a new Api over its application, as a new process would, and
     * leaves none behind, so that the next test's application makes its own.
     */
    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new application, so this context is only good for the
        // current test.
        mContext = RuntimeEnvironment.getApplication();
        // Clearing first makes getOrCreateInstance build a new Api for this application instead of
        // returning one bound to an earlier test's application.
        dropApi();
        ApiFactory.getOrCreateInstance(mContext);
    }

    @After
    public void dropApi() throws Exception {
        // Reflection on the private static field; if ApiFactory renames sInstance, every test
        // fails here with NoSuchFieldException.
        Field api = ApiFactory.class.getDeclaredField("sInstance");
        api.setAccessible(true);
        // A null target is correct for a static field; the next getOrCreateInstance call then has
        // to create a new instance.
        api.set(null, null);
    }

    @Test
    public void smsSignInWithTheCodeFromAnIncomingSmsShowsTheServersProfile() {
        // setup() runs create, start, resume and visible; with nobody signed in, the screen shows
        // the provider list that clickProvider searches.
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        clickProvider(profile.get(), AuthProvider.SMS);
        // The SMS sign-in is started for a result, and the same intent is used twice: to build the
        // sign-in screen and, later, to hand the result back.
        ShadowActivity.IntentForResult started = shadowOf(profile.get()).getNextStartedActivityForResult();
        assertEquals(SigninSmsActivity.class.getName(), started.intent.getComponent().getClassName());
        profile.pause().stop();

        SigninSmsActivity sms = Robolectric.buildActivity(SigninSmsActivity.class, started.intent).setup().get();
        // newPhone returns 11 digits starting with 7; substring(1) drops that digit because "+7"
        // goes into the country-code field.
        String phone = newPhone();
        ((EditText) sms.findViewById(R.id.signin_phone_code)).setText("+7");
        ((EditText) sms.findViewById(R.id.signin_phone)).setText(phone.substring(1));
        sms.findViewById(R.id.signin_get_sms_code).performClick();
        // The code request is asynchronous, so the test waits until the server holds a code for
        // the phone before it reads it.
        waitFor(() -> sStandIns.app.smsCode(phone) != null);
        String code = sStandIns.app.smsCode(phone);

        // The SMS arrives as the system delivers it; MessageReceiver takes the code out of it.
        mContext.sendBroadcast(smsReceived("Код для входа: " + code + ". Никому его не сообщайте"));
        // The code field exists only once the code screen has been shown, which happens here when
        // the broadcast's code arrives.
        waitFor(() -> sms.findViewById(R.id.signin_code) != null);
        assertEquals(code, ((EditText) sms.findViewById(R.id.signin_code)).getText().toString());
        ((EditText) sms.findViewById(R.id.signin_name)).setText("Иван");
        sms.findViewById(R.id.signin_send_sms_code).performClick();
        // A successful code check finishes the sign-in screen; the result code is read only after
        // that.
        waitFor(sms::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());

        // Each screen runs under its own controller, so the result has to be delivered by hand;
        // restart and resume then load the profile from the server.
        shadowOf(profile.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        profile.restart().resume();
        waitForProfile(profile.get());
        assertEquals("Иван", text(profile.get(), R.id.profile_name));
        assertEquals("Рейтинг: 0", text(profile.get(), R.id.profile_rating));
        // Row 0 of info_cnt_container is the reviews row; a new user has none.
        assertEquals("Отзывы (0)", text(row(profile.get(), 0), R.id.info_detail_name));
        assertTrue(new UserAuthenticator(mContext).isAuthorized());
    }

    @Test
    public void aMalformedPhoneNumberIsRefusedWithoutARequest() {
        // Built without an intent, because only the phone screen is needed.
        SigninSmsActivity sms = Robolectric.buildActivity(SigninSmsActivity.class).setup().get();
        ((EditText) sms.findViewById(R.id.signin_phone_code)).setText("+7");
        ((EditText) sms.findViewById(R.id.signin_phone)).setText("91612");
        sms.findViewById(R.id.signin_get_sms_code).performClick();
        idle();

        assertEquals(mContext.getString(R.string.error_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(sms.findViewById(R.id.signin_get_sms_code).isEnabled());
        // "791612" is the number the request would have carried, so a null code shows the server
        // was never asked.
        assertNull(sStandIns.app.smsCode("791612"));
        assertNull(new UserAuthenticator(mContext).getPhone());
    }

    @Test
    public void backFromTheCodeScreenLetsANewCodeBeRequested() {
        SigninSmsActivity sms = Robolectric.buildActivity(SigninSmsActivity.class).setup().get();
        String phone = newPhone();
        ((EditText) sms.findViewById(R.id.signin_phone_code)).setText("+7");
        ((EditText) sms.findViewById(R.id.signin_phone)).setText(phone.substring(1));
        View request = sms.findViewById(R.id.signin_get_sms_code);
        request.performClick();
        waitFor(() -> sStandIns.app.smsCode(phone) != null);
        // no SMS comes: the code screen shows after the wait
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, request.getVisibility());

        // Back on the code screen returns to the phone screen rather than finishing, which makes
        // the request button visible again.
        sms.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, request.getVisibility());
        assertTrue(request.isEnabled());
    }

    @Test
    public void leftWhileTheCodeIsRequestedTheUserCanRequestAgainOnReturn() {
        // the request is still on its way when the user leaves
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // With the paused executor, the code request's task is queued but never runs, so the
        // request stays in flight for the whole test.
        ActivityController<SigninSmsActivity> controller = Robolectric.buildActivity(SigninSmsActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.signin_phone_code)).setText("+7");
        ((EditText) controller.get().findViewById(R.id.signin_phone)).setText(newPhone().substring(1));
        View request = controller.get().findViewById(R.id.signin_get_sms_code);
        request.performClick();
        // The click disables the button while the request is in flight; because the task never
        // completes, only the lifecycle round trip on the next line can enable it again.
        assertFalse(request.isEnabled());

        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, request.getVisibility());
        assertTrue(request.isEnabled());
    }

    @Test
    public void theWebSignInsSuccessAddressSignsTheUserIn() throws Exception {
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        // No account picker answers on this device, so the Google account row is dropped.
        clickProvider(profile.get(), AuthProvider.ANDROID);
        // A position of -1 shows the ANDROID row was removed from the adapter after its click got
        // no account picker.
        assertEquals(-1, position(providers(profile.get()).getAdapter(), AuthProvider.ANDROID));

        clickProvider(profile.get(), AuthProvider.FACEBOOK);
        Fragment providersFragment = profile.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The sign-in dialog is added to the providers fragment's child manager under the tag
        // "DialogSignin", and not necessarily at once, hence the wait.
        waitFor(() -> providersFragment.getChildFragmentManager().findFragmentByTag("DialogSignin") != null);
        SigninDialog dialog = (SigninDialog) providersFragment.getChildFragmentManager().findFragmentByTag("DialogSignin");
        WebView webView = (WebView) dialog.getDialog().findViewById(R.id.signin_webView);
        // The page SigninDialog loaded; Robolectric's WebView fetches nothing, so the test does
        // the fetch itself.
        String page = shadowOf(webView).getLastLoadedUrl();

        // The WebView's part: the provider page, which the stand-in answers with a redirect.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed so that the Location header, the address the provider sends
        // back, can be handed to the WebViewClient as a real WebView would report it.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String next = connection.getHeaderField("Location");
        connection.disconnect();
        // The sign-in has to be completed by this onPageStarted call on the client with the
        // redirect address; nothing else reports it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, next, null);

        waitForProfile(profile.get());
        // profile_provider shows the name of the provider the user signed in with.
        assertEquals("Facebook", text(profile.get(), R.id.profile_provider));
        assertTrue(new UserAuthenticator(mContext).isAuthorized());
    }

    @Test
    public void aWebSignInPageThatFailsToLoadEndsWithTheSignInError() {
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        clickProvider(profile.get(), AuthProvider.FACEBOOK);
        Fragment providersFragment = current(profile.get());
        waitFor(() -> providersFragment.getChildFragmentManager().findFragmentByTag("DialogSignin") != null);
        SigninDialog dialog = (SigninDialog) providersFragment.getChildFragmentManager().findFragmentByTag("DialogSignin");
        WebView webView = (WebView) dialog.getDialog().findViewById(R.id.signin_webView);
        String page = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Start, then a host-lookup error, is the order a real WebView reports a page that cannot
        // be reached.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        idle();

        // After the error no progress dialog may be left showing, whatever dialogs were shown
        // before.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        assertEquals(mContext.getString(R.string.msg_sign_in_failed_general),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theProfileRenamesAndSignsOut() throws Exception {
        // Signed in through the Api directly, which skips the sign-in screens already covered
        // above.
        ActivityController<ProfileActivity> profile = signedInProfile("Иван");
        // Clicking the name shows the profile_name_edit field checked on the next lines.
        profile.get().findViewById(R.id.profile_name).performClick();
        EditText nameEdit = (EditText) profile.get().findViewById(R.id.profile_name_edit);
        assertEquals(View.VISIBLE, nameEdit.getVisibility());
        nameEdit.setText("Пётр");
        // IME_ACTION_DONE submits the new name; the label changes only after the server's reply,
        // hence the wait.
        nameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> "Пётр".equals(text(profile.get(), R.id.profile_name)));

        // Opened again, the profile shows the name the server now holds.
        ActivityController<ProfileActivity> again = Robolectric.buildActivity(ProfileActivity.class).setup();
        // A second, fresh activity reloads from the server, so its name shows what was stored
        // rather than what the first screen kept.
        waitForProfile(again.get());
        assertEquals("Пётр", text(again.get(), R.id.profile_name));

        // Logging out clears the stored authorization and swaps the content fragment for the
        // provider list.
        again.get().findViewById(R.id.profile_logout).performClick();
        idle();
        assertFalse(new UserAuthenticator(mContext).isAuthorized());
        assertTrue(again.get().getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof SigninProvidersFragment);
    }

    @Test
    public void aSignInAskedForByTheTokenGateReturnsToTheAskingScreen() {
        // The user is already signed in, so the activity only runs the completion path and needs
        // no sign-in screen.
        signInBySms("Вера");
        // This extra makes the profile finish once sign-in completes and echo the extra back in
        // its result.
        Intent intent = ProfileActivity.getIntent(mContext).putExtra("user_token_close_after_signup", true);
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        // The ordinal of the provider is what onAuthComplete takes, as the sign-in screens pass
        // it.
        profile.get().onAuthComplete(AuthProvider.SMS.ordinal());
        waitFor(profile.get()::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(profile.get()).getResultCode());
        assertTrue(shadowOf(profile.get()).getResultIntent().getBooleanExtra("user_token_close_after_signup", false));
        assertTrue(new UserAuthenticator(mContext).isAuthorized());
    }

    @Test
    public void theUploadQueueResendsAFailedUpload() throws Exception {
        ActivityController<ProfileActivity> profile = signedInProfile("Анна");
        UploadsStorage storage = new UploadsStorage(mContext);
        // The station's own price again, so that the stand-in's stations stay as other tests read them.
        storage.postPrice("s6", "Ладога Марьино", "АИ-92", Price.createWithValue((byte) 8, 49.5f, 0, 0));
        // Every pending upload is marked failed and saved back, so the queue shows the one price
        // as not sent and Send has something to resend.
        for (Upload upload : storage.getPending()) {
            upload.setFailed();
            storage.updateItem(upload);
        }

        // Runs the completion path on an already signed-in profile so that it loads, with its
        // rows, before the uploads row is clicked.
        profile.get().onAuthComplete(AuthProvider.SMS.ordinal());
        waitForProfile(profile.get());
        ViewGroup rows = (ViewGroup) profile.get().findViewById(R.id.info_cnt_container);
        // The last row of info_cnt_container opens the upload queue, as the assertion on the next
        // lines checks.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        idle();
        assertTrue(current(profile.get()) instanceof UploadsFragment);
        ListView list = (ListView) profile.get().findViewById(android.R.id.list);
        // The list fills asynchronously; exactly one item is expected because this test's new
        // application posted only one price.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(rowText(list).contains("Не отправлено"));

        View send = profile.get().findViewById(R.id.uploads_send);
        send.performClick();
        // Send stays disabled until the sync finishes.
        assertFalse(send.isEnabled());
        // the user leaves the screen while the sync runs, and comes back after it has finished
        profile.pause().stop();
        // Robolectric records the startService call but runs nothing, so the test runs the
        // recorded SyncService while the screen is stopped; idle then delivers what the service
        // posted.
        runStartedSyncService();
        idle();
        profile.start().resume();
        // The sync finished while the screen was stopped, so on resume the list must show the new
        // state and Send must be enabled again.
        waitFor(() -> rowText(list).contains("Отправлено") && send.isEnabled());
        assertFalse(rowText(list).contains("Не отправлено"));

        // Back on the profile, the server counts the price.
        profile.get().getSupportFragmentManager().popBackStackImmediate();
        waitForProfile(profile.get());
        // Row 1 of info_cnt_container is the prices row; the count comes from the server, so it
        // shows that the resend reached it.
        assertEquals("Цены (1)", text(row(profile.get(), 1), R.id.info_detail_name));
    }

    @Test
    public void syncSendsNothingWhenSignedOutAndDropsAnUploadTheServerRefuses() throws Exception {
        UploadsStorage storage = new UploadsStorage(mContext);
        // A station id the server does not know, so the upload is one the server refuses.
        storage.postPrice("no-such-station", "АЗС", "АИ-92", Price.createWithValue((byte) 7, 50.1f, 0, 0));
        List<String> finished = new ArrayList<>();
        // Records each finish broadcast that SyncService sends through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getAction());
            }
        }, new IntentFilter("ru.ralrorel.action.sync_service_finished"));

        // handleIntent runs the service synchronously; while signed out, the upload must stay
        // pending and no finish broadcast is sent.
        Robolectric.buildIntentService(SyncService.class).handleIntent();
        idle();
        assertEquals(1, storage.getPending().size());
        assertTrue(finished.isEmpty());

        // Once signed in, the refused upload is dropped rather than kept for a retry, and exactly
        // one finish broadcast is sent.
        signedInProfile("Олег");
        Robolectric.buildIntentService(SyncService.class).handleIntent();
        idle();
        assertTrue(storage.getPending().isEmpty());
        assertEquals(1, finished.size());
    }

    @Test
    public void theReceiverTakesTheCodeFromTheFirstPartOfAnSms() {
        List<String> codes = new ArrayList<>();
        // Collects the "extra_code" of every code broadcast that MessageReceiver sends through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("extra_code"));
            }
        }, new IntentFilter("action_code_received"));

        // Three broadcasts: a code after a colon, a code with no colon, and a code only in the
        // second part of a two-part SMS; only the first may yield a code.
        mContext.sendBroadcast(smsReceived("Ваш код: 4821. Мультитопливо"));
        mContext.sendBroadcast(smsReceived("Код 1234 без двоеточия"));
        mContext.sendBroadcast(smsReceived("Начало сообщения", "Код: 5555."));
        idle();
        assertEquals(List.of("4821"), codes);
    }

    /** Signs a new phone user in through the app's Api, then opens the profile as the host does. */
    private ActivityController<ProfileActivity> signedInProfile(String name) throws Exception {
        // Leaves the server and UserAuthenticator with a signed-in user before any screen exists.
        signInBySms(name);
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        // Called as a finished sign-in would call it, so the profile loads without going through
        // the sign-in screens.
        profile.get().onAuthComplete(AuthProvider.SMS.ordinal());
        waitForProfile(profile.get());
        return profile;
    }

    /**
     * The server ties the app's token to the user; the profile then stores it as the user token.
     * Off the main thread, as the app calls the Api: its replies come through the main looper.
     */
    private void signInBySms(String name) {
        // The instance setUp created for this test's application.
        Api api = ApiFactory.getInstance();
        String phone = newPhone();
        // A lambda cannot assign a local variable, so the worker stores its exception in this
        // array and the test thread asserts it afterwards.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                // The first call makes the server issue a code for the phone, which smsCode then
                // reads back for the second call; the holders' outputs are not used.
                api.postRegBySms(phone, new ObjectHolder<Integer>(null), new ObjectHolder<JSONObject>(null));
                api.postSmsCode(phone, sStandIns.app.smsCode(phone), name,
                        new ObjectHolder<Integer>(null), new ObjectHolder<JSONObject>(null));
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        // Polling instead of join(): the replies come through the main looper, which only this
        // thread idles, so join() would block the thread the worker is waiting on.
        waitFor(() -> !thread.isAlive());
        assertNull(failure[0]);
    }

    private void runStartedSyncService() {
        // getNextStartedService removes the recorded start from Robolectric's queue, so each start
        // can be run once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // Runs onHandleIntent synchronously with the intent that was actually sent, extras
        // included.
        Robolectric.buildIntentService(SyncService.class, started).handleIntent();
    }

    private static String newPhone() {
        // Math.random() * 8999999 truncates to 0..8999998, so the suffix is 1000000..9999998,
        // always seven digits; for example 0.5 gives 5499999 and the phone "79165499999".
        return "7916" + (1000000 + (int) (Math.random() * 8999999));
    }

    private static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void waitForProfile(FragmentActivity activity) {
        // profile_update being hidden marks the end of loading; without this check the assertions
        // could read fields before the server's data arrives.
        waitFor(() -> current(activity) instanceof ProfileFragment
                && activity.findViewById(R.id.profile_update).getVisibility() == View.GONE);
    }

    private static View row(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.info_cnt_container)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String rowText(ListView list) {
        // Building row 0 straight from the adapter, with no view to reuse, shows its current data
        // even when the ListView has not laid out.
        View row = list.getAdapter().getView(0, null, list);
        return text(row, R.id.upload_state);
    }

    private static ListView providers(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static int position(ListAdapter adapter, AuthProvider provider) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Identity comparison is enough because the adapter's items are the AuthProvider
            // constants themselves.
            if (adapter.getItem(i) == provider) return i;
        }
        return -1;
    }

    private static void clickProvider(Activity activity, AuthProvider provider) {
        // Runs pending work first so that the provider list has its adapter filled before it is
        // searched.
        idle();
        ListView list = providers(activity);
        int position = position(list.getAdapter(), provider);
        // Fails the test if the provider is not listed, instead of clicking at position -1.
        assertTrue(position >= 0);
        shadowOf(list).performItemClick(position);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time, because the server answers on other threads, not on
        // Robolectric's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass runs what has been posted to the main looper, so a condition that depends
            // on a reply can become true.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // A short sleep gives the background threads time to deliver the next reply.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An SMS_RECEIVED broadcast with one SMS-DELIVER PDU (3GPP, UCS-2) for each part. */
    private static Intent smsReceived(String... parts) {
        // One PDU per part, in order; the receiver is handed all parts in a single broadcast.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = deliverPdu(parts[i]);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // "pdus" and "format" are the extras that Telephony.Sms.Intents.getMessagesFromIntent
        // reads back into SmsMessage objects.
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        return intent;
    }

    private static byte[] deliverPdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = {
                0x00, // no service centre address
                0x04, // SMS-DELIVER
                0x0B, (byte) 0x91, (byte) 0x97, (byte) 0x99, 0x00, 0x10, 0x21, (byte) 0xF2, // +79990001122
                0x00, // protocol
                0x08, // UCS-2
                0x62, 0x21, 0x51, 0x10, 0x00, 0x00, 0x00}; // time stamp
        // UTF-16BE is the byte order of UCS-2 as the PDU declares it; each character takes two
        // bytes, so "Код 1234" gives 16.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(head, 0, head.length);
        // The user-data length is written as one byte: write(int) keeps only the low eight bits,
        // so the body must stay at 127 characters or fewer.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
