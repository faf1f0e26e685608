/*
 * Drives the whole app as a device would, keeping its own back stack of activity controllers and
 * the one it counts as resumed. start() prepares the environment and calls launch(); then each
 * "clicks" step goes through act(), and follow() settles what the step caused. follow() loops over
 * finishing activities, services the app started and new activities until a pass changes nothing.
 * start(), close() and uncover() are the only methods that change mStack and mResumed, and they
 * keep the last stack entry as the top.
 */
package ru.ralrorel.multitoplivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandIns;

import ru.ralrorel.multitoplivo.provider.ToplivoContract;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * README's start command. It does the host's part: starts the stand-in servers, launches
 * StartActivity through Robolectric, follows each activity the app starts (finish, CLEAR_TOP and
 * SINGLE_TOP as Android does them), and for each screen prints the texts it shows and saves a PNG
 * under target/screens/. The property "clicks" plays a user's taps, comma separated: a view id
 * name (start_submit), "dialog:N" (item N of the open dialog's list), "menu:NAME" (an action bar
 * item; "home" is the drawer button), "back", and "restart" (the app started again; its stored
 * data stays). As the device does, it runs the services the app starts, has its storage mounted and
 * reports a position, the property "location" ("lat,lng"; by default the stand-in's city centre).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Activities from oldest to newest; the last entry is the top screen.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Null after the resumed activity was closed, which tells follow() to resume the one below it.
     */
    private ActivityController<? extends Activity> mResumed;
    private final File mDir = new File("target/screens");
    /**
     * Numbers the saved pictures in the order shown, so their file names sort in screen order.
     */
    private int mShots;
    /**
     * follow() sends a copy of this fix on every pass, with its times refreshed each time.
     */
    private Location mLocation;

    @Test
    public void start() throws Exception {
        mDir.mkdirs();
        StandIns.start();
        // Android tells the observers of a uri's descendants of its change too (the station list
        // and map watch stations/with_info, the store changes stations); Robolectric's resolver
        // doesn't, so the host does.
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The observer is registered without descendants, and it passes each change of the
        // stations uri on to the with_info uri by hand.
        resolver.registerContentObserver(ToplivoContract.Stations.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                resolver.notifyChange(ToplivoContract.Stations.buildWithInfoUri(), null);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The value is split on the comma, latitude first; a value without a comma fails on
        // position[1].
        String[] position = System.getProperty("location", "55.7539,37.6208").split(",");
        mLocation = new Location(LocationManager.GPS_PROVIDER);
        Location location = mLocation;
        location.setLatitude(Double.parseDouble(position[0]));
        location.setLongitude(Double.parseDouble(position[1]));
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(10);
        launch();
        // Each step is trimmed and empty steps are skipped, so "a, ,b" plays a and then b.
        for (String step : System.getProperty("clicks", "").split(",")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step.trim());
            // follow() runs only when act() reports that something happened; a restart has already
            // followed inside launch().
            if (!act(step.trim())) follow(true);
        }
    }

    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As the launcher does: the manifest's MAIN/LAUNCHER activity, StartActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // CLEAR_TASK makes start() close every stacked activity first, so a restart begins from an
        // empty stack.
        start(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        follow(true);
    }

    /** Plays one step; true when there is nothing to follow after it. */
    private boolean act(String step) throws Exception {
        // launch() follows on its own, so restart returns true and the caller does not follow a
        // second time.
        if (step.equals("restart")) {
            launch();
            return true;
        } else if (mStack.isEmpty()) {
            System.out.println("   (the app is closed)");
            return true;
        }
        Activity top = top();
        Dialog dialog = dialog();
        if (step.equals("back")) {
            // A dialog on the screen takes the back press; only without one does the top activity
            // get it.
            if (dialog != null) dialog.cancel(); else top.onBackPressed();
        } else if (step.startsWith("dialog:")) {
            // "dialog:" is 7 characters long, so "dialog:2" taps item 2; the step expects an open
            // AlertDialog.
            ListView list = ((AlertDialog) dialog).getListView();
            int i = Integer.parseInt(step.substring(7));
            // performItemClick needs an item view, so a fresh one is built from the adapter for
            // position i.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        } else if (step.startsWith("menu:")) {
            // "menu:" is 5 characters long; "menu:home" maps to android.R.id.home, and other names
            // are looked up as view ids.
            String name = step.substring(5);
            int id = name.equals("home") ? android.R.id.home : id(name);
            top.onOptionsItemSelected(new RoboMenuItem(id));
        } else {
            // While a dialog of the top activity is showing, taps go to its window rather than to
            // the activity's.
            View root = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            View v = root.findViewById(id(step));
            // A missing or hidden view is reported and not tapped, and true skips follow() because
            // nothing changed.
            if (v == null || !v.isShown()) {
                System.out.println("   (" + step + " is not on the screen)");
                return true;
            }
            v.performClick();
        }
        return false;
    }

    /** Follows what the app did: finished activities go, started ones come, the top is shown. */
    private void follow(boolean showTop) throws Exception {
        // This records whether a newly started activity was already printed, so the top screen is
        // not shown twice.
        boolean shown = false;
        while (true) {
            // the device's position, reported again as a receiver does every while
            mLocation.setTime(System.currentTimeMillis());
            mLocation.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(mLocation));
            idle();
            boolean changed = false;
            // The walk goes from the top down, so removing entry i does not shift entries that are
            // still to be checked.
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).get().isFinishing()) {
                    close(i);
                    changed = true;
                }
            }
            // Services run before new activities are built, and each one counts as a change, so
            // the loop makes another pass.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                runService(i);
                changed = true;
            }
            List<Intent> started = new ArrayList<>();
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(0, i); // the latest comes first
            }
            for (Intent next : started) {
                start(next);
                // Each idle() runs 20 frames of 50 ms, so four of them give the new screen about 4
                // s of looper time before it is shown.
                for (int i = 0; i < 4; i++) idle(); // it settles, as after a click
                show();
                shown = true;
            }
            // An activity that finished and took the resumed slot, with nothing new started,
            // leaves the one below to be resumed; the loop then runs again to see what that
            // caused.
            if (started.isEmpty() && mResumed == null && !mStack.isEmpty()) {
                uncover();
            } else if (started.isEmpty() && !changed) {
                for (int i = 0; i < 4; i++) idle(); // the network's answers
                break;
            }
        }
        // what the screen loads from the position (stations on the map and in the list) comes in
        for (int i = 0; showTop && i < 4; i++) idle();
        // The top is printed here only when no started activity was shown during the loop.
        if (showTop && !shown) {
            if (mStack.isEmpty()) System.out.println("   (the app is closed)"); else show();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int flags = intent.getFlags();
        // Entries are closed from the top down until the stack is empty.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) close(mStack.size() - 1);
        }
        // The search runs from the top for the nearest instance of the started class and closes
        // everything above it. For example, with [Main, List, Map] and CLEAR_TOP for List, Map
        // goes; without SINGLE_TOP that List goes too and a new one is built, and with SINGLE_TOP
        // the old List takes the intent in place.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (!type.isInstance(mStack.get(i).get())) continue;
                while (mStack.size() > i + 1) close(mStack.size() - 1);
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                    close(i);
                    break;
                }
                ActivityController<? extends Activity> c = mStack.get(i);
                // The resumed activity is paused around newIntent and resumed afterwards; if
                // closing the entries above cleared mResumed, uncover() resumes it from the
                // stopped state.
                if (c == mResumed) c.pause();
                c.newIntent(intent);
                if (c == mResumed) c.resume(); else uncover();
                return;
            }
        }
        // The covered activity is paused and stopped but stays on the stack until it finishes or
        // is cleared.
        if (mResumed != null) mResumed.pause().stop();
        mResumed = Robolectric.buildActivity(type, intent).setup();
        mStack.add(mResumed);
    }

    /** Runs a service the app started, as Android would. */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // The service is created and given one start command with flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Only the resumed controller needs pausing and stopping here, because covered ones were
     * already stopped in start().
     */
    private void close(int i) {
        ActivityController<? extends Activity> c = mStack.remove(i);
        if (c == mResumed) {
            c.pause().stop();
            mResumed = null;
        }
        c.destroy();
    }

    /** The activity under a closed one comes back. */
    private void uncover() {
        // Callers reach this only with a non-empty stack: follow() checks for it, and start()
        // calls it with the reused activity still on top.
        mResumed = mStack.get(mStack.size() - 1).restart().resume();
    }

    private Activity top() {
        return mStack.get(mStack.size() - 1).get();
    }

    private Dialog dialog() {
        // Only the most recent dialog is considered, so an older dialog that is still showing is
        // not found.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        // only a dialog of the top activity is on the screen
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c == top() ? d : null;
    }

    /** Prints the texts of the top screen (and of its open dialog) and saves their pictures. */
    private void show() throws Exception {
        Activity top = top();
        // The action bar's title is preferred, and the window title is used only when the activity
        // has no action bar.
        CharSequence title = top.getActionBar() != null ? top.getActionBar().getTitle() : top.getTitle();
        System.out.println("== " + top.getClass().getSimpleName() + " \u00ab" + title + "\u00bb");
        save(top.getWindow().getDecorView(), top.getClass().getSimpleName());
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog");
            save(dialog.getWindow().getDecorView(), top.getClass().getSimpleName() + "-dialog");
        }
    }

    private void save(View root, String name) throws Exception {
        print(root);
        // The texts are printed even for a root of zero size, but no picture is saved, since a
        // bitmap cannot have a zero width or height.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third picture, taken of MainActivity, becomes 03-MainActivity.png.
        File file = new File(mDir, String.format("%02d-%s.png", ++mShots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   [" + file + "]");
    }

    private void print(View v) {
        // A view that is not shown or has no visible area is skipped together with all its
        // children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    private int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", BuildConfig.APPLICATION_ID);
        // Zero means the app has no id by that name, so the step fails here instead of searching
        // for id 0.
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /**
     * Lets a second pass on the main looper, drawing frames as Android does, so animations end,
     * and lets the app's network threads answer meanwhile.
     */
    private void idle() throws InterruptedException {
        // Each call advances the looper by 20 × 50 ms = 1 s and sleeps 20 × 25 ms = 0.5 s of real
        // time for the other threads.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
            if (mResumed != null) {
                View root = mResumed.get().getWindow().getDecorView();
                // The resumed screen is drawn on each frame only once it has a size, because a
                // bitmap cannot be empty.
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
        }
    }
}
