/*
 * Checks WifiConfigActivity's countdown and its refusal of an empty SSID. It also checks that
 * credentials go to HUB_URL only once a network callback reports a network available, and that
 * factory reset waits for the dialog's positive button. The first test serves HUB_URL from a
 * MockWebServer queued with one OK reply, so the saved request can be read back.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class WifiConfigActivityTest extends Harness {

    @Test
    public void countsDown_refusesAnEmptySsid_sendsTheCredentialsOnceTheHubsNetworkIsUp() throws Exception {
        MockWebServer hubNetwork = new MockWebServer();
        hubNetwork.enqueue(new MockResponse().setBody("OK"));
        hubNetwork.start();
        // The trailing slash is stripped so that appending a path such as /save gives no double
        // slash.
        prefs("SmartHomePrefs").edit().putString("HUB_URL", hubNetwork.url("/").toString().replaceAll("/$", "")).commit();
        WifiConfigActivity a = open(WifiConfigActivity.class, HUB);
        // After 31 s on the main looper's clock the timer must read 01:2x, meaning 80 to 89 s
        // remain. The countdown therefore began between 111 and 120 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(text(a, R.id.txtTimer).startsWith("01:2"));

        a.findViewById(R.id.btnSaveWifi).performClick();
        assertEquals("Enter Wi-Fi Name", toast());
        ((EditText) a.findViewById(R.id.inpSsid)).setText("Home Net");
        ((EditText) a.findViewById(R.id.inpPass)).setText("p&ss");
        a.findViewById(R.id.btnSaveWifi).performClick();
        idle();
        // Save with both fields filled must send nothing yet, because no network has been reported
        // available.
        assertEquals(0, hubNetwork.getRequestCount());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback is told a network is up, which must release the pending save.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onAvailable(ShadowNetwork.newInstance(1));
        idle();
        RecordedRequest saved = hubNetwork.takeRequest(5, TimeUnit.SECONDS);
        // The space and the ampersand are percent-encoded, so p&ss arrives as one pass value and
        // is not split into a second parameter.
        assertEquals("/save?ssid=Home%20Net&pass=p%26ss", saved.getPath());
        waitFor(a::isFinishing);
        assertEquals("Saved! Hub Rebooting...", toast());
        hubNetwork.shutdown();
    }

    @Test
    public void factoryResetSendsResetWifiAfterTheConfirmation() {
        WifiConfigActivity a = open(WifiConfigActivity.class, HUB);
        a.findViewById(R.id.btnFactoryReset).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertTrue(hub("get_history=true").contains("Wi-Fi settings reset"));
    }
}
