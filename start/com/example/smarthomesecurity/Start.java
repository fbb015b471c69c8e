/*
 * Seeds SmartHomePrefs with SERVER_URL, HUB_URL and ID before MainActivity is built, so they are
 * in place when it is created. It then waits for the status line and dumps every visible text.
 */
package com.example.smarthomesecurity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.HubServer;

/**
 * The start: runs the stand-in server from stubs/ for one hub, points the app's settings at it,
 * opens MainActivity from the launcher under Robolectric and prints the texts the screen shows
 * once the first reading is in. The hub ID is -Dhub (default HUB-1001); see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String id = System.getProperty("hub", "HUB-1001");
        // Port 0 lets the system pick a free port, and port() reports the one chosen. That is why
        // the URL is built only after the server starts.
        HubServer server = new HubServer(0, id).start();
        String url = "http://127.0.0.1:" + server.port();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SmartHomePrefs", 0);
        prefs.edit().putString("SERVER_URL", url).putString("HUB_URL", url).putString("ID", id).commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        TextView status = app.get().findViewById(R.id.txtStatus);
        // Waits at most 100 rounds of 100 ms, about 10 s, for txtStatus to get text. Each round
        // sleeps in real time for the HTTP reply and then idles the main looper so that posted UI
        // updates run.
        for (int i = 0; i < 100 && status.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("---- screen: MainActivity, stand-in at " + url + " ----");
        print(app.get().getWindow().getDecorView());
        app.pause().stop().destroy();
        server.stop();
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree. Any non-empty TextView prints, buttons included,
        // with newlines turned into spaces so each text stays on one line.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
