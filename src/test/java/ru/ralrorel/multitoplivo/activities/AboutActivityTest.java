/*
 * Walks from the main screen's menu to About and on to its privacy and terms screens, checking the
 * texts they show and the intents their rows start. setUp registers an installed browser for http
 * links and a mail app for mailto, so those intents resolve. Each screen is built from the intent
 * taken off the previous screen's shadow with build(), which keeps its controller in mBuilt for
 * tearDown.
 */
package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.StandIns;

import ru.ralrorel.multitoplivo.R;

/**
 * About: the version, the feedback mail, privacy and terms.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The controllers of every screen built in a test, in the order they were built.
     */
    private final List<ActivityController<?>> mBuilt = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // A browser and a mail app are installed.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // The browser filter accepts only the http scheme, which matches the privacy and terms
        // addresses checked below.
        view.addDataScheme("http");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browser, view);
        ComponentName mail = new ComponentName("org.example.mail", "Mail");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(mail, sendTo);
    }

    @Test
    public void aboutShowsTheVersionAndOpensPrivacyAndTerms() throws Exception {
        MainActivity main = build(MainActivity.class, MainActivity.getIntent(mApp));
        // The menu click only records the started intent on main's shadow; the About screen is
        // built from that intent on the next line.
        shadowOf(main).clickMenuItem(R.id.menu_about);
        AboutActivity about = build(AboutActivity.class, shadowOf(main).getNextStartedActivity());

        assertEquals("Версия 3.8a [431]", text(about, R.id.version));
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " РалРоРел", text(about, R.id.copyright));
        // No market app: the rate and other-apps rows are hidden.
        assertEquals(View.GONE, about.findViewById(R.id.review).getVisibility());

        about.findViewById(R.id.feedback).performClick();
        // The mail intent is only inspected and never started, so no mail screen is built.
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject's spaces are expected percent-encoded in the mailto address.
        assertEquals("mailto:support@multitoplivo.ru?subject=Отзыв%20о%20приложении%20Мультитопливо",
                mail.getData().toString());

        about.findViewById(R.id.privacy).performClick();
        PrivacyActivity privacy = build(PrivacyActivity.class, shadowOf(about).getNextStartedActivity());
        privacy.findViewById(R.id.privacy_details).performClick();
        assertEquals("http://multitoplivo.ru/privacy", shadowOf(privacy).getNextStartedActivity().getDataString());

        about.findViewById(R.id.terms_of_service).performClick();
        TermsOfServiceActivity terms = build(TermsOfServiceActivity.class, shadowOf(about).getNextStartedActivity());
        terms.findViewById(R.id.terms_of_service_details).performClick();
        assertEquals("http://multitoplivo.ru/terms", shadowOf(terms).getNextStartedActivity().getDataString());
        // Play services (the stand-in) are present: their licence text opens in a dialog.
        View license = terms.findViewById(R.id.terms_of_googleplay);
        assertEquals(View.VISIBLE, license.getVisibility());
        license.performClick();
        // The licence row's click is checked only by the latest dialog being on the screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the new activity through creation, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mBuilt.add(controller);
        return controller.get();
    }

    /** Their receivers stay in LocalBroadcastManager's process-wide instance until they stop. */
    @After
    public void tearDown() {
        // The controllers are taken down in the order they were built, each paused, stopped and
        // destroyed.
        for (ActivityController<?> c : mBuilt) c.pause().stop().destroy();
    }

    private static String text(Activity activity, int id) {
        // The view behind the id is expected to be a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
