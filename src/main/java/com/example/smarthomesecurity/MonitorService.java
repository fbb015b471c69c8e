/*
 * Watches one hub from a foreground service. A background thread reads the hub's state from the
 * cloud API about once a second and posts each reply to the main thread. On the main thread,
 * onReading decides when an alarm starts or ends. It keeps the alarm flag and message in
 * "SmartHomeAlarm" so that screens opened later can read them, broadcasts show and hide requests
 * within the app's package, and owns a looping MediaPlayer. onStartCommand may change hubId while
 * the loop runs, and the next poll uses the new ID. onDestroy clears running, which ends the loop.
 */
package com.example.smarthomesecurity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Watches the hub in the background while the app is connected: a foreground service that polls
 * the hub's state, raises the alarm overlay and sounds the alarm when the hub alarms, and clears
 * both once the hub is disarmed. Action "STOP_SOUND" only silences the alarm.
 */
public class MonitorService extends Service {

    private static final String CHANNEL_ID = "monitor";
    /**
     * Pause after every poll, including a failed one, so a lost network is retried no faster than
     * once a second.
     */
    private static final long POLL_INTERVAL_MS = 1000;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by onStartCommand on the main thread and read by the poll thread, so it is volatile
     * to make a change visible there.
     */
    private volatile String hubId;
    /**
     * Keeps a second start from spawning another poll thread, and lets readings that were already
     * queued be dropped once the service is destroyed.
     */
    private volatile boolean running = false;
    /**
     * Used only on the main thread; it is non-null exactly while the alarm sound is playing.
     */
    private MediaPlayer player;

    private SharedPreferences namePrefs, settingsPrefs, alarmPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        namePrefs = getSharedPreferences("SmartHomeNames", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("SmartHomeSettings", MODE_PRIVATE);
        alarmPrefs = getSharedPreferences("SmartHomeAlarm", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A silence request stops the sound but leaves the "IS_ALARMING" flag set. A service that
        // was started only for this request and is not polling stops again.
        if (intent != null && "STOP_SOUND".equals(intent.getAction())) {
            stopSound();
            if (!running) stopSelf(startId);
            return START_STICKY;
        }
        // A restart by the system brings no intent, so the saved hub is watched then.
        String id = intent != null ? intent.getStringExtra("ID") : null;
        // An explicit "ID" extra wins over the saved hub. The saved value is read again on each
        // start, so it follows the latest connection.
        if (id == null) id = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE).getString("ID", null);
        // With no ID from either source there is nothing to watch, and START_NOT_STICKY asks the
        // system not to recreate the service.
        if (id == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        hubId = id;
        // Called on every start, so the notification text shows the hub ID that is now being
        // watched.
        startForeground(1, buildNotification());
        // A repeated start only replaces hubId; the thread that is already running picks up the
        // new ID on its next request.
        if (!running) {
            running = true;
            new Thread(this::pollLoop).start();
        }
        return START_STICKY;
    }

    private Notification buildNotification() {
        // Notification channels exist only from Android O; creating a channel that already exists
        // is allowed, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Hub monitoring", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Smart Home Security")
                .setContentText("Monitoring hub " + hubId)
                .setOngoing(true)
                .build();
    }

    /**
     * Blocking network calls run on this thread only. Each reply is handed to the main thread, so
     * the preferences, broadcasts and the player are never touched from here.
     */
    private void pollLoop() {
        while (running) {
            try {
                // The ID is URL-encoded as a query value, so an ID containing spaces or "&" still
                // reaches the server as one parameter.
                Request request = new Request.Builder().url(ServerSettings.api(this) + "?device=read&id=" + Uri.encode(hubId)).build();
                try (Response response = client.newCall(request).execute()) {
                    // A non-2xx reply or an empty body is dropped silently, and the next poll is
                    // the only retry.
                    if (response.isSuccessful() && response.body() != null) {
                        String raw = response.body().string().trim();
                        handler.post(() -> onReading(raw));
                    }
                }
            } catch (Exception e) {
                // The hub or the network is away; the next poll tries again.
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends polling for good, even while running is still true.
                return;
            }
        }
    }

    /**
     * Reads "state,remotes,sensors,pairStatus,x,z1,z2,z3,z4|online". An alarm (state "2") with an
     * open zone that is not muted raises the alarm once; disarmed (state "0") ends it.
     */
    private void onReading(String raw) {
        // A reading posted just before onDestroy can run after it; this check keeps it from
        // raising an alarm in a stopped service.
        if (!running) return;
        // Only the text before "|" is split. For example "2,0,0,0,0,0,1,0,0|ONLINE" gives nine
        // fields, with state "2" in p[0] and zone 2 open in p[6].
        String[] p = raw.split("\\|")[0].split(",");
        // Replies with fewer than nine fields, such as "1,0,0", carry no zone data and are
        // ignored.
        if (p.length < 9) return;
        // The saved flag, not the reply, keeps an alarm from being raised again on every poll
        // while the state stays "2".
        boolean alarming = alarmPrefs.getBoolean("IS_ALARMING", false);

        if (p[0].equals("2") && !alarming) {
            StringBuilder openZones = new StringBuilder();
            boolean audible = false;
            for (int n = 1; n <= 4; n++) {
                // Zone n sits at p[4 + n], so zones 1 to 4 are read from p[5] to p[8].
                if (!p[4 + n].equals("1")) continue;
                if (openZones.length() > 0) openZones.append(", ");
                // A zone with no saved name appears as "Sensor n"; for example zones 1 and 3 open
                // give "INTRUDER: Front Door, Sensor 3" when only zone 1 is named.
                openZones.append(namePrefs.getString("Z" + n, "Sensor " + n));
                // One open zone that is not muted is enough to sound. For example, zones 1 and 3
                // open with only zone 3 muted still raises the alarm.
                if (!settingsPrefs.getBoolean("MUTE_Z" + n, false)) audible = true;
            }
            // When every open zone is muted, or no zone is open, nothing is saved, so the next
            // alarm reading is checked again from the start.
            if (!audible) return;
            String msg = "INTRUDER: " + openZones;
            alarmPrefs.edit().putBoolean("IS_ALARMING", true).putString("ALARM_MSG", msg).apply();
            // setPackage limits the broadcast to receivers inside this app.
            sendBroadcast(new Intent("SHOW_ALARM_OVERLAY").setPackage(getPackageName()).putExtra("MSG", msg));
            startSound();
        } else if (p[0].equals("0") && alarming) {
            alarmPrefs.edit().putBoolean("IS_ALARMING", false).apply();
            stopSound();
            sendBroadcast(new Intent("HIDE_ALARM_OVERLAY").setPackage(getPackageName()));
        }
    }

    private void startSound() {
        // A second start while the sound is playing is ignored, so only one player ever exists.
        if (player != null) return;
        player = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // MediaPlayer.create returns null when the alarm sound cannot be prepared; the alarm is
        // then still saved and broadcast, only without sound.
        if (player == null) return;
        player.setLooping(true);
        player.start();
    }

    private void stopSound() {
        if (player == null) return;
        // The player is released and then set to null, so the next startSound creates a new one
        // instead of reusing a released player.
        player.stop();
        player.release();
        player = null;
    }

    /** The system ends the service with its task: RestartBroadcastReceiver starts it again. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // An explicit broadcast aimed at the receiver class, sent as the task is removed.
        sendBroadcast(new Intent(this, RestartBroadcastReceiver.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling ends after the request or sleep that is in progress, and readings still queued
        // are then dropped by onReading.
        running = false;
        stopSound();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
