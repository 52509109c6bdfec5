/*
 * Drives the whole app under Robolectric as a device would, and prints what the screen shows after
 * each step. The static current activity is shared by every helper and by JobsTest: open replaces
 * it, and settle advances the main looper and opens each activity the app started. texts, tap and
 * show read only the windows of current, so they work only after launch or open.
 */
package com.mivelio.jimu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.StubServers;

/**
 * The start: plays the host's part (the device, the launcher, the permission prompt, opening each
 * activity the app starts), then the user's and the game's steps from -Dsteps, ';'-separated:
 * tap:TEXT taps what shows TEXT, event:ID or event:ID=DATA calls Event.SendEventToNative.
 * mvn -q test -Dtest=AppLaunch -Dsteps="tap:Agree;tap:Close;event:banner"
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    /**
     * Set only by open and never cleared, so it stays on the last activity opened even after that
     * one finishes.
     */
    static Activity current;

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        StubServers.start();
        launch(true);
        show();
        // With no -Dsteps the split yields one empty string, which is skipped, so the run only
        // launches, settles and prints the screen twice.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.startsWith("tap:")) {
                tap(step.substring(4));
            } else if (step.startsWith("event:")) {
                // Limit 2 keeps any further '=' in the data: event:a=b=c calls with id a and data
                // b=c.
                String[] event = step.substring(6).split("=", 2);
                String data = event.length > 1 ? event[1] : "";
                String[] answer = new String[1];
                // the game's scripts call from the engine's thread
                Thread game = new Thread(() -> answer[0] = Event.SendEventToNative(event[0], data));
                game.start();
                // join waits for the call to return before the answer is printed and the looper is
                // run.
                game.join();
                System.out.println("game: SendEventToNative(" + event[0] + ", " + data + ") returned \"" + answer[0] + "\"");
            } else if (!step.isEmpty()) {
                throw new IllegalArgumentException("unknown step " + step);
            }
            settle();
            show();
        }
        StubServers.stop();
    }

    /** Starts the app from the launcher and answers its permission prompt: allow or deny. */
    static void launch(boolean allow) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so the deviceid the app posts is the DEVICE value JobsTest expects.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Null when the app asked for no permissions, and then nothing is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                // Granting in the shadow application as well makes later permission checks agree
                // with the answer passed below; on deny nothing is granted.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            System.out.println("host: permissions " + Arrays.toString(request.requestedPermissions) + (allow ? " allowed" : " denied"));
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        settle();
    }

    static void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the app run a moment: its threads, the main looper, and each activity it starts. */
    static void settle() throws Exception {
        // Thirty rounds of 50 ms real sleep plus 50 ms of main-looper time: each call is worth 1.5
        // s of looper time, which tests add up to cross time-based rules.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each call takes one started intent off the queue, so at most thirty activity starts
            // are followed per settle; intents without a component are dropped.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
            }
        }
    }

    /** The text views shown in the current activity's windows, dialogs included. */
    static List<TextView> texts() {
        List<TextView> found = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            Context context = root.getContext();
            // Dialog windows can hold a wrapped context, so wrappers are peeled until an Activity
            // or a non-wrapper is reached.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == current || root == current.getWindow().getDecorView()) {
                collect(root, found);
            }
        }
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // An invisible view hides its whole subtree, and text views with empty text are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Taps the view showing text, as a finger would: the nearest clickable view under it. */
    static void tap(String text) throws Exception {
        for (TextView view : texts()) {
            if (view.getText().toString().equals(text)) {
                View target = view;
                // For the ad's "AD" label the walk climbs to its clickable panel; if no ancestor
                // is clickable, the topmost view reached is the one clicked.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                System.out.println("user: tap " + text);
                target.performClick();
                return;
            }
        }
        throw new AssertionError("nothing on screen shows " + text);
    }

    static List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (TextView view : texts()) {
            shown.add(view.getText().toString());
        }
        return shown;
    }

    static void show() {
        // This is the latest toast since the run began, so a toast from an earlier step is printed
        // again.
        System.out.println("screen: " + current.getClass().getSimpleName() + " " + shown()
                + (ShadowToast.getLatestToast() == null ? "" : " toast: " + ShadowToast.getTextOfLatestToast()));
    }
}
