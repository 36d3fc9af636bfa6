package com.Renvomex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Shared steps of the job tests: the server stand-in, permissions, waiting on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    protected static final String OFF = "http://127.0.0.1:1";

    @Before
    public void startServer() {
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper (and the clock) until done holds; fails after about ten seconds. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) return;
            Thread.sleep(15);
        }
        fail("timed out");
    }

    /** Runs step with every request sent to server (OFF: refused, as with no network), then waits for done. */
    protected static void via(String server, Runnable step, Callable<Boolean> done) throws Exception {
        String stub = System.getProperty("stubs.server");
        System.setProperty("stubs.server", server);
        try {
            ShadowToast.reset();
            step.run();
            waitFor(done);
        } finally {
            System.setProperty("stubs.server", stub);
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static MainActivity main() {
        return start(MainActivity.class, null);
    }

    /** Starts MainActivity and waits for the app's settings: the notice on Home. */
    protected static MainActivity ready() throws Exception {
        MainActivity main = main();
        waitFor(() -> ((TextView) main.findViewById(R.id.newmsg)).length() > 0);
        return main;
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, or "" when it has none. */
    protected static String msg() {
        TextView t = dialog() == null ? null : (TextView) dialog().findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
