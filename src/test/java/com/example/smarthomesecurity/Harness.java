/*
 * Base class for the Robolectric tests. Before each test it starts a HubServer for HUB1 and saves
 * its address as both the server URL and the hub URL. After each test it destroys every tracked
 * activity and stops the server. The helpers read views, toasts and dialogs and call the server
 * directly. waitFor repeatedly idles the main looper and sleeps, because the app's HTTP replies
 * arrive on other threads.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.HubServer;

/** Each test runs the app against its own stand-in server (stubs/) for hub HUB1. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String HUB = "HUB1";
    /**
     * A single client shared by all tests for direct server calls, kept apart from the app's own
     * clients.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    final Application app = RuntimeEnvironment.getApplication();
    HubServer server;
    /**
     * Activities opened through track; stopAll destroys them so that no screen keeps polling into
     * the next test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server, started with port 0; the port it actually uses is read back
        // through port().
        server = new HubServer(0, HUB).start();
        pointAt("http://127.0.0.1:" + server.port());
    }

    @After
    public void stopAll() {
        // Activities are destroyed before the server stops, so their polls end first.
        for (ActivityController<?> c : opened) c.destroy();
        server.stop();
    }

    void pointAt(String url) {
        // commit() is used instead of apply() so that the URLs are on disk before the activity
        // under test reads them.
        prefs("SmartHomePrefs").edit().putString("SERVER_URL", url).putString("HUB_URL", url).commit();
    }

    SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE, the mode the app itself uses.
        return app.getSharedPreferences(name, 0);
    }

    <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        opened.add(c);
        return c;
    }

    <T extends Activity> T open(Class<T> cls, String id) {
        Intent i = new Intent(app, cls);
        if (id != null) i.putExtra("ID", id);
        // setup() takes the activity through create, start and resume, so its first requests are
        // already under way on return.
        return track(Robolectric.buildActivity(cls, i)).setup().get();
    }

    /** A call to the stand-in: webapp_control.php for HUB1, or the hub's side with "/hub?...". */
    String hub(String query) {
        // A query that starts with "/" is used as a path, as in "/hub?id=HUB1&zone=2&open=1". Any
        // other query is appended to the API for HUB1, so "action=on" requests
        // "/webapp_control.php?id=HUB1&action=on".
        String url = "http://127.0.0.1:" + server.port() + (query.startsWith("/") ? query : "/webapp_control.php?id=" + HUB + "&" + query);
        try (Response r = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().string();
        } catch (Exception e) {
            // Any network error fails the test at this point instead of returning a value.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 200 rounds, each one idling, checking and then sleeping 50 ms, which gives about ten
     * seconds before "timed out".
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            // A real sleep lets the app's HTTP threads finish; idling runs only the work already
            // posted to the main looper.
            pause(50);
        }
        fail("timed out");
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Null when no toast has been shown, which some tests use to prove that nothing was
        // reported.
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text fields of a dialog, in order. */
    static List<EditText> fields(Dialog d) {
        List<EditText> found = new ArrayList<>();
        collect(d.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Walks the view tree depth-first in child order, so the fields come back in the order they
     * were added.
     */
    private static void collect(View v, List<EditText> found) {
        if (v instanceof EditText) found.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }

    /**
     * The dialog must be an AndroidX AlertDialog, and the idle lets the button's handler finish
     * before the next check.
     */
    static void press(Dialog d, int which) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** The next started activity or service of that class, skipping the others. */
    Intent started(Class<?> cls) {
        Intent i;
        // Each call consumes recorded starts until it finds a match, dropping the others. The loop
        // ends with null once the queue is empty, which is how the tests clear old starts.
        while ((i = android.app.Service.class.isAssignableFrom(cls)
                ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }
}
