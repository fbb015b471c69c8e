/*
 * Runs MainActivity against the test server, and in some tests against a MockWebServer with
 * scripted replies. It covers connecting with a saved, typed or unknown ID, the dashboard's
 * status, zones, names, icons and mute marks, the breach latch, the alarm overlay and its
 * broadcasts, the settings menu, and the GSM upload. Most tests first wait for "DISARMED", which
 * shows that the first reading has arrived. They then change the hub through hub(...) and wait for
 * a later poll to update the screen.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class MainActivityTest extends Harness {

    /**
     * A nine-field reading with every field zero, meaning disarmed with no zone open, followed by
     * "ONLINE" after the bar.
     */
    private static final String IDLE = "0,0,0,0,0,0,0,0,0|ONLINE";

    /**
     * Opens with HUB1 and returns only once the first reading has set the status text.
     */
    private MainActivity connect() {
        MainActivity a = open(MainActivity.class, HUB);
        waitFor(() -> text(a, R.id.txtStatus).equals("DISARMED"));
        return a;
    }

    /**
     * Opens the settings popup and clicks the item whose title matches exactly; an unknown title
     * clicks nothing and does not fail.
     */
    private void menu(MainActivity a, String title) {
        a.findViewById(R.id.btnSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu m = popup.getMenu();
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(m.getItem(i));
        idle();
    }

    @Test
    public void withoutAnIdThePickerOpensAndMainEnds_aSavedIdConnects() {
        MainActivity first = open(MainActivity.class, null);
        // With no extra and no saved ID, the screen finishes and starts the hub picker.
        assertTrue(first.isFinishing());
        assertNotNull(started(HubSelectionActivity.class));

        // Once an ID is saved, an open without an extra connects to that ID.
        prefs("SmartHomePrefs").edit().putString("ID", HUB).commit();
        MainActivity a = open(MainActivity.class, null);
        waitFor(() -> text(a, R.id.txtCurrentId).equals("HUB: HUB1"));
    }

    @Test
    public void typedIdConnects_unknownIdIsRefused_emptyFieldDoesNothing() {
        // The server refuses "NOPE", which leaves the login form showing with the "Invalid ID"
        // toast.
        MainActivity a = open(MainActivity.class, "NOPE");
        waitFor(() -> "Invalid ID".equals(toast()));
        // The toast is reset so the next check can prove that an empty field raises none.
        ShadowToast.reset();
        a.findViewById(R.id.btnConnect).performClick();
        assertNull(toast());

        ((EditText) a.findViewById(R.id.inpDeviceId)).setText(" HUB1 ");
        a.findViewById(R.id.btnConnect).performClick();
        waitFor(() -> a.findViewById(R.id.layoutDashboard).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals(HUB, prefs("SmartHomePrefs").getString("ID", null));
        assertEquals(HUB, started(MonitorService.class).getStringExtra("ID"));
    }

    @Test
    public void noServerGivesConnectionError() {
        // The server is stopped before the screen opens, so every request fails.
        server.stop();
        MainActivity a = open(MainActivity.class, HUB);
        waitFor(() -> "Connection Error".equals(toast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutLogin).getVisibility());
    }

    @Test
    public void dashboardShowsStatusOnlineZonesNamesIconsAndMutes() {
        prefs("SmartHomeNames").edit().putString("Z1", "Front Door").commit();
        // Type "Door" gives zone 1 the ic_menu_agenda icon, and muting zone 3 shows only that
        // zone's mute mark.
        prefs("SmartHomeSettings").edit().putString("TYPE_Z1", "Door").putBoolean("MUTE_Z3", true).commit();
        MainActivity a = connect();
        assertEquals("ONLINE", text(a, R.id.txtOnlineStatus));
        assertEquals("Front Door\nCLOSED", text(a, R.id.s1_text));
        assertEquals(android.R.drawable.ic_menu_agenda,
                shadowOf(((ImageView) a.findViewById(R.id.s1_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.s3_mute).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.s1_mute).getVisibility());

        // Opens zone 4 on the hub side while the system is disarmed.
        hub("/hub?id=HUB1&zone=4&open=1");
        waitFor(() -> text(a, R.id.s4_text).equals("Sensor 4\nOPEN"));
        // Open while disarmed: no latch, so a static card and no flash.
        assertEquals(0xFFFEE2E2, ((ColorDrawable) a.findViewById(R.id.cardSensor4).getBackground()).getColor());
        assertEquals("DISARMED", text(a, R.id.txtStatus));
    }

    @Test
    @Config(instrumentedPackages = "com.example.smarthomesecurity")
    public void aBreachLatchesFlashesFifteenSecondsThenShowsCheckUntilDisarmed() {
        // The app package is instrumented so that the app's own clock reads follow
        // ShadowSystemClock.advanceBy.
        MainActivity a = connect();
        hub("action=on");
        waitFor(() -> text(a, R.id.txtStatus).equals("ARMED"));
        hub("/hub?id=HUB1&zone=2&open=1");
        waitFor(() -> text(a, R.id.s2_text).equals("Sensor 2\nOPEN"));
        // An open zone while armed turns the status into the alarm label.
        assertEquals("⚠️ ALARM", text(a, R.id.txtStatus));
        hub("/hub?id=HUB1&zone=2&open=0");
        // Once closed after the alarm, the card stays latched as "BREACH" instead of going back to
        // "CLOSED".
        waitFor(() -> text(a, R.id.s2_text).equals("Sensor 2\nBREACH"));
        // Moving the clock on by fifteen seconds turns the latch from "BREACH" into "CHECK".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        waitFor(() -> text(a, R.id.s2_text).equals("Sensor 2\nCHECK"));
        hub("action=off");
        // Disarming clears the latch, and the zone shows "CLOSED" again.
        waitFor(() -> text(a, R.id.s2_text).equals("Sensor 2\nCLOSED"));
    }

    /** A mock server in place of the stand-in, answering each request path as told. */
    private MockWebServer serve(Function<String, MockResponse> answer) throws Exception {
        // Answers are chosen by request path, so one server can return different bodies for the
        // names and for the readings.
        MockWebServer mock = new MockWebServer();
        mock.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                return answer.apply(r.getPath());
            }
        });
        mock.start();
        // The trailing slash is removed because ServerSettings appends "/webapp_control.php"
        // directly.
        pointAt(mock.url("/").toString().replaceAll("/$", ""));
        return mock;
    }

    @Test
    public void aShortReplyChangesOnlyTheOnlineLabel_namesWithAColonAreSkipped() throws Exception {
        // Readings come back as "1,0,0|OFFLINE", which has fewer than nine fields. Names come back
        // with Z1 and with a Z2 whose name contains a second colon.
        MockWebServer mock = serve(path -> new MockResponse().setBody(path.contains("get_names") ? "Z1:Hall|Z2:Back:Door" : "1,0,0|OFFLINE"));
        MainActivity a = open(MainActivity.class, HUB);
        waitFor(() -> text(a, R.id.txtOnlineStatus).equals("OFFLINE") && text(a, R.id.s1_text).equals("Hall"));
        // The short reading sets only the online label, so the status stays empty and no zone gets
        // an open or closed line.
        assertEquals("", text(a, R.id.txtStatus));
        // The Z2 entry with the extra colon is skipped, so zone 2 keeps its default label.
        assertEquals("Sensor 2", text(a, R.id.s2_text));
        mock.shutdown();
    }

    @Test
    public void aFailedReadWaitsForTheNextPoll() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // The first read gets a normal reply, and every later read is cut off after the request.
        MockWebServer mock = serve(path -> path.contains("device=read") && reads.incrementAndGet() > 1
                ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : new MockResponse().setBody(IDLE));
        open(MainActivity.class, HUB);
        waitFor(() -> reads.get() > 1);
        pause(1000);
        // More than a second of failures must give fewer than 20 reads, which shows that failed
        // reads still wait for the next poll.
        assertTrue(reads.get() + " reads", reads.get() < 20);
        mock.shutdown();
    }

    @Test
    public void armAndDisarmSendOnAndOff() {
        MainActivity a = connect();
        a.findViewById(R.id.btnArm).performClick();
        waitFor(() -> text(a, R.id.txtStatus).equals("ARMED"));
        a.findViewById(R.id.btnDisarm).performClick();
        waitFor(() -> text(a, R.id.txtStatus).equals("DISARMED"));
        assertTrue(hub("get_history=true").contains("Disarmed"));
    }

    @Test
    public void alarmOverlayShowsOnAlarm_itsStopButtonDisarmsHidesAndSilences() {
        MainActivity a = connect();
        hub("action=on");
        // The system is armed and then zone 3 is opened to set off the alarm.
        hub("/hub?id=HUB1&zone=3&open=1");
        View overlay = a.findViewById(R.id.layoutAlarmOverlay);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("INTRUDER DETECTED", text(a, R.id.txtAlarmMsg));
        while (started(MonitorService.class) != null) ;
        // The starts recorded earlier were drained just above, so the next started service is this
        // button's.
        a.findViewById(R.id.btnStopAlarmOverlay).performClick();
        // The overlay hides at once, a "STOP_SOUND" start goes to MonitorService, and the disarm
        // reaches the server, whose reading then starts with "0,".
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("STOP_SOUND", started(MonitorService.class).getAction());
        waitFor(() -> hub("device=read").startsWith("0,"));
    }

    @Test
    public void theMonitorsBroadcastsAndSavedFlagShowAndHideTheOverlay() {
        ActivityController<MainActivity> c = track(Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("ID", HUB))).setup();
        MainActivity a = c.get();
        waitFor(() -> text(a, R.id.txtStatus).equals("DISARMED"));
        // The server is stopped so that no poll reply changes the overlay during the broadcast
        // checks.
        server.stop();
        View overlay = a.findViewById(R.id.layoutAlarmOverlay);
        a.sendBroadcast(new Intent("SHOW_ALARM_OVERLAY").setPackage(a.getPackageName()).putExtra("MSG", "INTRUDER: Hall"));
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("INTRUDER: Hall", text(a, R.id.txtAlarmMsg));
        a.sendBroadcast(new Intent("HIDE_ALARM_OVERLAY").setPackage(a.getPackageName()));
        idle();
        assertEquals(View.GONE, overlay.getVisibility());

        // The saved alarm flag and message are read again on resume, so a pause and resume shows
        // the overlay with the saved text.
        prefs("SmartHomeAlarm").edit().putBoolean("IS_ALARMING", true).putString("ALARM_MSG", "INTRUDER: Garage").commit();
        c.pause().resume();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("INTRUDER: Garage", text(a, R.id.txtAlarmMsg));
    }

    @Test
    public void manualRefreshSyncsNames() {
        MainActivity a = connect();
        // The name is changed only on the server; the manual refresh pulls it down to the screen.
        hub("set_names=Z2%3AGarage");
        a.findViewById(R.id.btnManualRefresh).performClick();
        waitFor(() -> text(a, R.id.s2_text).equals("Garage\nCLOSED"));
    }

    @Test
    public void aZoneRenamedOnTheDashboardReachesTheServerAndSurvivesASync() {
        // "Old" is on the server before connecting, so the rename must replace it there.
        hub("set_names=Z1%3AOld");
        MainActivity a = connect();
        waitFor(() -> text(a, R.id.s1_text).startsWith("Old"));
        a.findViewById(R.id.s1_edit).performClick();
        Dialog d = dialog();
        fields(d).get(0).setText("Hall");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> hub("get_names=true").equals("Z1:Hall|"));
        a.findViewById(R.id.btnManualRefresh).performClick();
        // The pause lets the refresh's name sync finish, and the check then shows that the sync
        // kept "Hall" instead of bringing back "Old".
        pause(500);
        waitFor(() -> text(a, R.id.s1_text).equals("Hall\nCLOSED"));
    }

    @Test
    public void settingsMenuOpensEachScreen_logoutClearsTheIdAndOpensThePicker() {
        MainActivity a = connect();
        menu(a, "Activity Log");
        assertEquals(HUB, started(HistoryActivity.class).getStringExtra("ID"));
        menu(a, "Device Manager");
        assertNotNull(started(DevicesActivity.class));
        menu(a, "Wi-Fi Setup");
        assertNotNull(started(WifiConfigActivity.class));
        menu(a, "GSM Configuration");
        // The GSM dialog has five number fields.
        assertEquals(5, fields(dialog()).size());
        menu(a, "Logout");
        assertNull(prefs("SmartHomePrefs").getString("ID", null));
        assertNotNull(started(HubSelectionActivity.class));
        // Logout also stops MonitorService, besides clearing the ID and opening the picker.
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void gsmNumbersSkipBlanksAreUploadedThenSynced() {
        MainActivity a = connect();
        menu(a, "GSM Configuration");
        Dialog d = dialog();
        List<EditText> numbers = fields(d);
        numbers.get(0).setText("+123");
        // Blank fields are skipped and padding is trimmed, so fields 1 and 3 upload as "+123,456".
        numbers.get(2).setText(" 456 ");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> hub("get_history=true").contains("GSM numbers sent to hub: +123,456"));
    }

    @Test
    public void aRefusedGsmUploadIsReportedAndNotSynced() throws Exception {
        List<String> paths = new CopyOnWriteArrayList<>();
        MockWebServer mock = serve(path -> {
            paths.add(path);
            // Every request gets IDLE with status 200, except "set_gsm", which gets a 500.
            return new MockResponse().setResponseCode(path.contains("set_gsm") ? 500 : 200).setBody(IDLE);
        });
        MainActivity a = connect();
        menu(a, "GSM Configuration");
        Dialog d = dialog();
        fields(d).get(0).setText("123");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Failed to send to cloud".equals(toast()));
        // A short wait, so that any sync request sent after the failure would already be recorded.
        pause(200);
        assertFalse(paths.toString().contains("SYNC_GSM"));
        mock.shutdown();
    }
}
