/*
 * Drives MonitorService through Robolectric's ServiceController and checks four things: its
 * foreground notification, the alarm flags in SmartHomeAlarm, the overlay broadcasts and the alarm
 * MediaPlayer. The @Before hook makes the default alarm sound loadable and records every player
 * the service builds in players, so tests can assert on the first one. Each test starts the
 * service through start. start keeps the controller in monitor, which lets later steps send more
 * start commands to the same instance and lets @After destroy it.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class MonitorServiceTest extends Harness {
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<MonitorService> monitor;

    @Before
    public void alarmSound() {
        // ShadowMediaPlayer throws from setDataSource for a source it has no MediaInfo for, so
        // without this the service could not load the default alarm sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo());
        // Runs for every MediaPlayer constructed, so players.size() counts how many times the
        // service built a player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopMonitor() {
        // Guarded because a test may end without calling start. Where start ran twice, monitor
        // holds the later controller.
        if (monitor != null) monitor.destroy();
    }

    private MonitorService start(Intent intent) {
        // Delivers the intent to onStartCommand with flags 0 and start ID 1. Later commands sent
        // to the same controller use IDs 2 and 3.
        monitor = Robolectric.buildService(MonitorService.class, intent).create().startCommand(0, 1);
        return monitor.get();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Keeps every broadcast action in sending order, so a test can compare the whole sequence
        // rather than only the last one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void anAlarmRaisesFlagOverlayAndSoundOnce_disarmingClearsThem() {
        prefs("SmartHomeNames").edit().putString("Z2", "Garage").commit();
        MonitorService s = start(new Intent(app, MonitorService.class).putExtra("ID", HUB));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Monitoring hub HUB1", n.extras.getString(Notification.EXTRA_TEXT));

        hub("action=on");
        hub("/hub?id=HUB1&zone=2&open=1");
        // The flag is polled rather than read at once. The zone name Garage comes from the Z2
        // entry stored before the service started.
        waitFor(() -> prefs("SmartHomeAlarm").getBoolean("IS_ALARMING", false));
        assertEquals("INTRUDER: Garage", prefs("SmartHomeAlarm").getString("ALARM_MSG", null));
        // Index 0 is the alarm's broadcast because nothing was broadcast earlier in this test. The
        // intent must also be limited to the app's own package.
        Intent show = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("SHOW_ALARM_OVERLAY", show.getAction());
        assertEquals("INTRUDER: Garage", show.getStringExtra("MSG"));
        assertEquals(app.getPackageName(), show.getPackage());
        assertTrue(players.get(0).isPlaying());
        // With 1.5 s more and an idle, the player count must still be 1: a continuing alarm must
        // not build a second player.
        pause(1500);
        idle();
        assertEquals(1, players.size());

        hub("action=off");
        // Disarming must clear the flag and send HIDE_ALARM_OVERLAY as the only other broadcast.
        // It must also release the player, which leaves its shadow in END.
        waitFor(() -> !prefs("SmartHomeAlarm").getBoolean("IS_ALARMING", true));
        assertEquals(List.of("SHOW_ALARM_OVERLAY", "HIDE_ALARM_OVERLAY"), broadcasts());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void anAlarmWhoseOpenZonesAreAllMutedStaysSilent() {
        // Only zone 1 is muted. Opening it while armed must leave the flag false, send no
        // broadcast and build no player, even after 2.5 s.
        prefs("SmartHomeSettings").edit().putBoolean("MUTE_Z1", true).commit();
        start(new Intent(app, MonitorService.class).putExtra("ID", HUB));
        hub("action=on");
        hub("/hub?id=HUB1&zone=1&open=1");
        pause(2500);
        idle();
        assertFalse(prefs("SmartHomeAlarm").getBoolean("IS_ALARMING", false));
        assertTrue(broadcasts().isEmpty());
        assertTrue(players.isEmpty());

        // Once unmuted zone 3 opens, the alarm fires and the message lists every open zone, muted
        // zone 1 included. Both zones show as Sensor N because no names were stored.
        hub("/hub?id=HUB1&zone=3&open=1");
        waitFor(() -> prefs("SmartHomeAlarm").getBoolean("IS_ALARMING", false));
        assertEquals("INTRUDER: Sensor 1, Sensor 3", prefs("SmartHomeAlarm").getString("ALARM_MSG", null));
    }

    @Test
    public void stopSoundSilencesTheAlarmAndByItselfStartsNoMonitoring() {
        // A STOP_SOUND start without an ID must neither go foreground nor keep running.
        MonitorService s = start(new Intent(app, MonitorService.class).setAction("STOP_SOUND"));
        assertNull(shadowOf(s).getLastForegroundNotification());
        assertTrue(shadowOf(s).isStoppedBySelf());

        hub("action=on");
        hub("/hub?id=HUB1&zone=1&open=1");
        // The same instance gets a monitoring intent as start ID 2. A player appearing shows that
        // the alarm sound started.
        monitor.withIntent(new Intent(app, MonitorService.class).putExtra("ID", HUB)).startCommand(0, 2);
        waitFor(() -> !players.isEmpty());
        // STOP_SOUND must end the player yet leave IS_ALARMING true: silencing is not disarming.
        monitor.withIntent(new Intent(app, MonitorService.class).setAction("STOP_SOUND")).startCommand(0, 3);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(prefs("SmartHomeAlarm").getBoolean("IS_ALARMING", false));
    }

    @Test
    public void aRemovedTaskRestartsTheMonitorWithTheSavedIdOnly_theAppsOwnStopDoesNot() {
        start(new Intent(app, MonitorService.class).putExtra("ID", HUB));
        // An ordinary destroy must send no broadcast.
        monitor.destroy();
        assertTrue(broadcasts().isEmpty());

        // Calling started until it yields null drains the earlier start records, so the null check
        // after onTaskRemoved sees only what that call started.
        MonitorService s = start(new Intent(app, MonitorService.class).putExtra("ID", HUB));
        while (started(MonitorService.class) != null) ;
        // A removed task must hand off through an explicit broadcast to RestartBroadcastReceiver
        // and must not start MonitorService directly.
        s.onTaskRemoved(null);
        idle();
        Intent handOn = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(RestartBroadcastReceiver.class.getName(), handOn.getComponent().getClassName());
        assertNull(started(MonitorService.class));

        // The receiver must restart the service with the ID saved under SmartHomePrefs as its ID
        // extra.
        prefs("SmartHomePrefs").edit().putString("ID", HUB).commit();
        new RestartBroadcastReceiver().onReceive(app, handOn);
        assertEquals(HUB, started(MonitorService.class).getStringExtra("ID"));
    }
}
