/*
 * Drives the hub dashboard: it picks a hub ID, checks it with one server read, then polls the same
 * read URL about every 500 ms and draws the arm state and four zone cards from each reply.
 * onCreate binds the views and chooses the ID. attemptLogin confirms it and, on the main thread,
 * saves it, shows the dashboard, starts MonitorService, syncs zone names and starts the polling
 * loop. The polling thread hands each raw reply to updateUi through the main-looper handler, so
 * the latch arrays and all animators are only touched on the main thread. Commands and uploads are
 * asynchronous OkHttp calls whose results are mostly ignored. The alarm overlay is shown by state
 * "2", by a saved alarm flag on resume, or by local broadcasts while the activity is resumed.
 */
package com.example.smarthomesecurity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * API endpoint from ServerSettings; every request appends its own query string starting with
     * '?'.
     */
    private String baseUrl;
    private String logoUrl;
    /**
     * Window after a zone first latches during which its card flashes; after it the card stays a
     * steady light red.
     */
    private static final long FLASH_DURATION_MS = 15000; 

    /**
     * All per-zone arrays below use index 0..3 for zones 1..4, while preference keys and extras
     * use the one-based number.
     */
    private LinearLayout layoutLogin, layoutDashboard;
    private FrameLayout layoutAlarmOverlay;
    private EditText inpDeviceId;
    private TextView txtStatus, txtCurrentId, txtOnlineStatus, txtAlarmMsg; 
    private ImageView imgShield, imgPulse, imgLoginLogo, ivAlarmPulse;
    private ImageView btnSettings, btnManualRefresh; 
    private Button btnConnect, btnStopAlarmOverlay;
    private ImageView[] sIcons = new ImageView[4];
    private TextView[] sTexts = new TextView[4];
    private View[] sCards = new View[4];
    private ImageView[] sMutes = new ImageView[4];
    private ImageView[] sEdits = new ImageView[4];

    // Per-sensor flash animators
    private ObjectAnimator[] flashAnims = new ObjectAnimator[4];
    /**
     * Null means no pulse is running; startPulse uses that to choose between creating the animator
     * and only recoloring it.
     */
    private ObjectAnimator pulseAnim;
    private ObjectAnimator alarmPulseAnim;
    
    /**
     * Empty until a login succeeds, so commands or reads sent before then carry an empty id
     * parameter.
     */
    private String currentId = "";
    private OkHttpClient client;
    /**
     * Main-looper handler used by background threads and OkHttp callbacks to run UI work on the
     * main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the polling thread reads these. pollRun is a generation counter: a loop
     * started with run 1 exits once a later startUiPolling raises pollRun to 2.
     */
    private volatile boolean isPolling = false;
    private volatile int pollRun = 0;
    
    /**
     * A zone latches when seen open while the system is not disarmed, and stays latched even after
     * it closes until a "0" state arrives. breachTimers holds the wall-clock time of the latch.
     */
    private boolean[] zoneLatched = {false, false, false, false};
    private long[] breachTimers = {0, 0, 0, 0};

    /**
     * mainPrefs keeps the last hub under "ID", namePrefs the zone names under "Z1".."Z4",
     * settingsPrefs the sensor types and mute flags, alarmPrefs the background alarm flag and
     * message.
     */
    private SharedPreferences mainPrefs, namePrefs, settingsPrefs, alarmPrefs;

    /**
     * Binds views, wires listeners and chooses which hub to open. Order matters: the prefs and
     * baseUrl must exist before attemptLogin, which runs a thread using them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception in setup shows a toast with its message instead of crashing, and every
        // step after the failing one is skipped.
        try {
            setContentView(R.layout.activity_main);

            checkPermissions();
            client = new OkHttpClient();

            mainPrefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
            baseUrl = ServerSettings.api(this);
            // The logo is taken from the server root, not from the API path used for data.
            logoUrl = ServerSettings.server(this) + "/wp-content/uploads/logo.png";
            namePrefs = getSharedPreferences("SmartHomeNames", MODE_PRIVATE);
            settingsPrefs = getSharedPreferences("SmartHomeSettings", MODE_PRIVATE);
            alarmPrefs = getSharedPreferences("SmartHomeAlarm", MODE_PRIVATE);

            layoutLogin = findViewById(R.id.layoutLogin);
            layoutDashboard = findViewById(R.id.layoutDashboard);
            layoutAlarmOverlay = findViewById(R.id.layoutAlarmOverlay);
            
            inpDeviceId = findViewById(R.id.inpDeviceId);
            txtStatus = findViewById(R.id.txtStatus);
            txtCurrentId = findViewById(R.id.txtCurrentId);
            txtOnlineStatus = findViewById(R.id.txtOnlineStatus);
            imgShield = findViewById(R.id.imgShield);
            imgPulse = findViewById(R.id.imgPulse);
            imgLoginLogo = findViewById(R.id.imgLoginLogo);
            txtAlarmMsg = findViewById(R.id.txtAlarmMsg);
            ivAlarmPulse = findViewById(R.id.ivAlarmPulse);
            
            btnConnect = findViewById(R.id.btnConnect);
            btnStopAlarmOverlay = findViewById(R.id.btnStopAlarmOverlay);
            btnSettings = findViewById(R.id.btnSettings);
            btnManualRefresh = findViewById(R.id.btnManualRefresh); 

            sIcons[0] = findViewById(R.id.s1_icon); sTexts[0] = findViewById(R.id.s1_text);
            sIcons[1] = findViewById(R.id.s2_icon); sTexts[1] = findViewById(R.id.s2_text);
            sIcons[2] = findViewById(R.id.s3_icon); sTexts[2] = findViewById(R.id.s3_text);
            sIcons[3] = findViewById(R.id.s4_icon); sTexts[3] = findViewById(R.id.s4_text);
            
            sCards[0] = findViewById(R.id.cardSensor1); sCards[1] = findViewById(R.id.cardSensor2);
            sCards[2] = findViewById(R.id.cardSensor3); sCards[3] = findViewById(R.id.cardSensor4);
            
            sMutes[0] = findViewById(R.id.s1_mute); sMutes[1] = findViewById(R.id.s2_mute);
            sMutes[2] = findViewById(R.id.s3_mute); sMutes[3] = findViewById(R.id.s4_mute);
            
            sEdits[0] = findViewById(R.id.s1_edit); sEdits[1] = findViewById(R.id.s2_edit);
            sEdits[2] = findViewById(R.id.s3_edit); sEdits[3] = findViewById(R.id.s4_edit);

            // Cards get click handlers with the one-based zone number. Edit icons are only wired
            // when their card exists, and the saved name or "Sensor n" is shown at once.
            for (int i=0; i<4; i++) {
                final int idx = i + 1;
                if(sCards[i] != null) {
                    sCards[i].setOnClickListener(v -> openSensorDetail(idx));
                    if(sEdits[i] != null) {
                        sEdits[i].setColorFilter(Color.parseColor("#2563EB")); 
                        sEdits[i].setOnClickListener(v -> showRenameDialog(idx));
                    }
                    String defName = "Sensor " + idx;
                    String savedName = namePrefs.getString("Z"+idx, defName);
                    if(sTexts[i] != null) sTexts[i].setText(savedName);
                }
            }

            loadLogos();

            // ID precedence: a non-empty extra wins, then any saved ID, else the hub picker opens
            // and this activity finishes. The return skips all listener wiring below.
            String intentId = getIntent().getStringExtra("ID");
            String savedId = mainPrefs.getString("ID", null);
            
            if (intentId != null && !intentId.isEmpty()) {
                attemptLogin(intentId);
            } else if (savedId != null) {
                attemptLogin(savedId);
            } else {
                startActivity(new Intent(this, HubSelectionActivity.class));
                finish();
                return;
            }

            // Manual entry only tries a login when the trimmed text is not empty.
            if(btnConnect != null) btnConnect.setOnClickListener(v -> {
                String idVal = inpDeviceId.getText().toString().trim();
                if (!idVal.isEmpty()) attemptLogin(idVal);
            });

            findViewById(R.id.btnArm).setOnClickListener(v -> sendCommand("on"));
            findViewById(R.id.btnDisarm).setOnClickListener(v -> sendCommand("off")); 
            
            // Sends "off" and hides the overlay at once, without waiting for the server to report
            // the disarmed state.
            if(btnStopAlarmOverlay != null) btnStopAlarmOverlay.setOnClickListener(v -> {
                sendCommand("off");
                hideAlarmOverlay();
            });

            if(btnSettings != null) btnSettings.setOnClickListener(this::showSettingsMenu);
            
            // Re-syncs names and does a single read outside the polling loop, so the screen
            // updates even when the loop has stopped.
            if (btnManualRefresh != null) {
                btnManualRefresh.setOnClickListener(v -> {
                    Toast.makeText(this, "Refreshing...", Toast.LENGTH_SHORT).show();
                    syncNamesFromServer();
                    new Thread(this::fetchDataForRefresh).start();
                });
            }

            View btnHistory = findViewById(R.id.btnHistory);
            if(btnHistory != null) btnHistory.setOnClickListener(v -> openActivity(HistoryActivity.class));
            
            View btnDevices = findViewById(R.id.btnDevices);
            if(btnDevices != null) btnDevices.setOnClickListener(v -> openActivity(DevicesActivity.class));
            
            refreshMuteIcons();

        } catch (Exception e) {
            Toast.makeText(this, "Startup Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * A new, different hub ID stops the current loop through isPolling and logs in again; a
     * successful login then starts a fresh loop with a higher pollRun. The same or an empty ID is
     * ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String newId = intent.getStringExtra("ID");
        if(newId != null && !newId.isEmpty() && !newId.equals(currentId)) {
            isPolling = false;
            attemptLogin(newId);
        }
    }

    /**
     * Choices are matched by their title text, so a menu label and its branch in the listener have
     * to change together.
     */
    private void showSettingsMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add("Activity Log");
        popup.getMenu().add("Device Manager");
        popup.getMenu().add("Wi-Fi Setup");
        popup.getMenu().add("GSM Configuration"); 
        popup.getMenu().add("Logout");
        
        popup.setOnMenuItemClickListener(item -> {
            String t = item.getTitle().toString();
            if(t.equals("Activity Log")) openActivity(HistoryActivity.class);
            else if(t.equals("Device Manager")) openActivity(DevicesActivity.class);
            else if(t.equals("Wi-Fi Setup")) openActivity(WifiConfigActivity.class);
            else if(t.equals("GSM Configuration")) showGsmDialog(); 
            else if(t.equals("Logout")) logout();
            return true;
        });
        popup.show();
    }

    /**
     * Five phone fields are joined with commas, skipping blanks: "111", "", "222" gives "111,222".
     * If all fields are blank an empty list is uploaded.
     */
    private void showGsmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GSM Alert Numbers");
        builder.setMessage("Enter up to 5 mobile numbers for SMS/Call alerts.");
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        final EditText[] inputs = new EditText[5];
        for (int i = 0; i < 5; i++) {
            inputs[i] = new EditText(this);
            inputs[i].setHint("Mobile Number " + (i + 1));
            inputs[i].setInputType(android.text.InputType.TYPE_CLASS_PHONE);
            layout.addView(inputs[i]);
        }
        
        builder.setView(layout);
        
        builder.setPositiveButton("SAVE & SYNC", (dialog, which) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                String num = inputs[i].getText().toString().trim();
                if (!num.isEmpty()) {
                    if (sb.length() > 0) sb.append(",");
                    sb.append(num);
                }
            }
            uploadGsmConfig(sb.toString());
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Uploads the number list for the current hub and, only after an HTTP success, sends the
     * SYNC_GSM command to the hub.
     */
    private void uploadGsmConfig(String csvNumbers) {
        // Numbers are encoded so that '+', '&' or '#' reach the server intact
        String url = baseUrl + "?set_gsm=" + Uri.encode(csvNumbers) + "&id=" + Uri.encode(currentId);
        Request request = new Request.Builder().url(url).build();
        
        Toast.makeText(this, "Uploading Numbers...", Toast.LENGTH_SHORT).show();
        
        client.newCall(request).enqueue(new Callback() {
            // Runs on an OkHttp thread, so the toast is posted to the main handler.
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> Toast.makeText(MainActivity.this, "Failed to send to cloud", Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onResponse(Call call, Response response) {
                // The body is closed first; the status code is still readable after close.
                response.close();
                if (!response.isSuccessful()) {
                    // Non-2xx replies reuse the failure path and its toast.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                sendCommand("SYNC_GSM"); 
                handler.post(() -> Toast.makeText(MainActivity.this, "Numbers Saved! Syncing Hub...", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Parses "<data>|<online>". The data part is comma-separated with at least nine fields: p[0]
     * is the state ("0" disarmed, "1" armed, "2" alarm) and p[5]..p[8] are zone flags, where "1"
     * means open. For "1,a,b,c,d,0,1,0,0|ONLINE" the label turns green, the status shows ARMED,
     * and zone 2 latches and flashes. With fewer than nine fields only the online label changes,
     * and any parse error is swallowed.
     */
    private void updateUi(String rawResponse) {
        try {
            String[] mainSplit = rawResponse.split("\\|");
            String dataPart = mainSplit[0];
            String onlineStatus = (mainSplit.length > 1) ? mainSplit[1] : "UNKNOWN";

            if(txtOnlineStatus != null) {
                txtOnlineStatus.setText(onlineStatus);
                if("ONLINE".equals(onlineStatus)) txtOnlineStatus.setTextColor(Color.parseColor("#059669"));
                else txtOnlineStatus.setTextColor(Color.parseColor("#EF4444"));
            }

            String[] p = dataPart.split(",");
            if (p.length < 9) return;
            String s = p[0];
            
            int colorPrimary = Color.parseColor("#D97706"); 
            int colorAlert = Color.parseColor("#DC2626");   
            int colorSafe = Color.parseColor("#059669");    
            int colorDim = Color.parseColor("#475569");     

            // Disarm is the only place latches, timers and flashes are cleared, so breaches stay
            // visible until this state arrives.
            if (s.equals("0")) {
                txtStatus.setText("DISARMED");
                txtStatus.setTextColor(colorSafe);
                stopPulse();
                hideAlarmOverlay(); 
                
                for(int i=0; i<4; i++) {
                    zoneLatched[i] = false;
                    breachTimers[i] = 0;
                    stopSensorFlash(i);
                }
            } else if (s.equals("1")) {
                txtStatus.setText("ARMED");
                txtStatus.setTextColor(colorPrimary);
                startPulse(colorPrimary);
            } else if (s.equals("2")) {
                txtStatus.setText("⚠️ ALARM");
                txtStatus.setTextColor(colorAlert);
                startPulse(colorAlert);
                // In the alarm state this runs on every poll; showAlarmOverlay only creates its
                // animator once.
                showAlarmOverlay("INTRUDER DETECTED"); 
            }

            for (int i = 0; i < 4; i++) {
                if (sCards[i] == null || sTexts[i] == null || sIcons[i] == null) continue;

                String defName = "Sensor " + (i + 1);
                // Names and sensor types are re-read on every poll, so renames and type changes
                // made elsewhere show up within one cycle.
                String zoneName = namePrefs.getString("Z" + (i + 1), defName);
                sTexts[i].setText(zoneName);
                
                String sensorType = settingsPrefs.getString("TYPE_Z" + (i + 1), "Default");
                // Unknown or "Default" types keep the crop icon.
                int iconResId = android.R.drawable.ic_menu_crop;
                if (sensorType.equals("Door")) iconResId = android.R.drawable.ic_menu_agenda;
                else if (sensorType.equals("Window")) iconResId = android.R.drawable.ic_menu_gallery;
                else if (sensorType.equals("Safe")) iconResId = android.R.drawable.ic_lock_idle_lock;
                else if (sensorType.equals("Motion")) iconResId = android.R.drawable.ic_menu_mylocation;
                else if (sensorType.equals("Shutter")) iconResId = android.R.drawable.ic_menu_sort_by_size;
                
                sIcons[i].setImageResource(iconResId);

                String rawVal = p[5 + i];
                boolean isOpenNow = rawVal.equals("1");

                // Latching is skipped while disarmed, and the timer is only set on the first open
                // reading, so a zone that stays open does not restart its flash window.
                if (!s.equals("0")) {
                    if (isOpenNow) {
                        if (!zoneLatched[i]) {
                            zoneLatched[i] = true; 
                            breachTimers[i] = System.currentTimeMillis();
                        }
                    }
                }

                // Only a zone that is both closed and unlatched returns to normal. A latched zone
                // that has closed reads BREACH while flashing and CHECK afterwards.
                if (!isOpenNow && !zoneLatched[i]) {
                    sIcons[i].setColorFilter(colorDim);
                    sTexts[i].setText(zoneName + "\nCLOSED");
                    sTexts[i].setTextColor(Color.parseColor("#4CAF50")); 
                    stopCardFlash(sCards[i], i);
                } else {
                    sIcons[i].setColorFilter(colorAlert);
                    sTexts[i].setTextColor(colorAlert);

                    // While disarmed an open zone has timer 0, so this difference is huge. It
                    // skips flashing and shows OPEN on a steady red card.
                    long timeSinceBreach = System.currentTimeMillis() - breachTimers[i];
                    
                    // Example: latched at 10 000 ms; a poll at 24 900 ms (14 900 elapsed) flashes,
                    // a poll at 25 000 ms (15 000 elapsed) switches to steady.
                    if (timeSinceBreach < FLASH_DURATION_MS) {
                        sTexts[i].setText(zoneName + (isOpenNow ? "\nOPEN" : "\nBREACH"));
                        startCardFlash(sCards[i], i);
                    } else {
                        stopSensorFlash(i);
                        sTexts[i].setText(zoneName + (isOpenNow ? "\nOPEN" : "\nCHECK"));
                        // Set after stopSensorFlash, which restores the glass drawable, so the
                        // steady red replaces it again on each poll.
                        sCards[i].setBackgroundColor(Color.parseColor("#FEE2E2")); 
                    }
                }
            }
        } catch (Exception e) {}
    }
    
    // --- LIGHT RED CARD FLASH ---
    private void startCardFlash(View card, int index) {
        // Creates one looping animator per zone. Later calls while it exists do nothing, so
        // polling every 500 ms does not restart the flash. With REVERSE repeat, a white-red-white
        // cycle takes 600 ms.
        if (sCards[index] == null) return; // Safety check
        
        if (flashAnims[index] == null) {
            // ArgbEvaluator for smooth color transitions
            ObjectAnimator anim = ObjectAnimator.ofObject(
                sCards[index],
                "backgroundColor",
                new ArgbEvaluator(),
                Color.parseColor("#FFFFFF"), // White
                Color.parseColor("#FECACA")  // Light Red
            );
            
            anim.setDuration(300); // Speed of flash
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.start();
            
            flashAnims[index] = anim;
        }
    }
    
    /**
     * Cancels and forgets the zone's animator and always puts back the card_glass background,
     * whether or not a flash was running.
     */
    private void stopSensorFlash(int index) {
        if (flashAnims[index] != null) {
            flashAnims[index].cancel();
            flashAnims[index] = null;
            
            // Restore original XML background
            if (sCards[index] != null) {
                sCards[index].setBackgroundResource(R.drawable.card_glass); 
            }
        } else {
             // Fallback restore if animator is null but view needs reset
             if (sCards[index] != null) sCards[index].setBackgroundResource(R.drawable.card_glass);
        }
    }
    
    /**
     * Same effect as stopSensorFlash; the view argument is not used.
     */
    private void stopCardFlash(View card, int index) {
         stopSensorFlash(index); // Redirect to our unified stopper
    }

    /**
     * Creates the pulse only once. Later calls just change the tint, so moving from armed to alarm
     * recolors the pulse without restarting it. The animator runs from the view's current values
     * to 1.2x scale and 0.1 alpha, restarting every 1.5 s.
     */
    private void startPulse(int color) {
        if(imgPulse == null) return;
        if (pulseAnim == null) {
            imgPulse.setColorFilter(color);
            pulseAnim = ObjectAnimator.ofPropertyValuesHolder(
                imgPulse,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f),
                PropertyValuesHolder.ofFloat("alpha", 0.1f)
            );
            pulseAnim.setDuration(1500);
            pulseAnim.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnim.setRepeatMode(ValueAnimator.RESTART);
            pulseAnim.start();
        } else {
            imgPulse.setColorFilter(color);
        }
    }

    /**
     * Resets scale to 1 and alpha to 0.1 so the idle image matches the pulse's end value.
     */
    private void stopPulse() {
        if (pulseAnim != null) {
            pulseAnim.cancel();
            pulseAnim = null;
            if(imgPulse != null) {
                imgPulse.setScaleX(1f);
                imgPulse.setScaleY(1f);
                imgPulse.setAlpha(0.1f);
            }
        }
    }

    /**
     * index is one-based. Empty input is ignored; otherwise the name is saved locally, shown on
     * the card and the whole name set is uploaded.
     */
    private void showRenameDialog(int index) {
        EditText input = new EditText(this);
        input.setHint("Name");
        new AlertDialog.Builder(this).setTitle("Rename Sensor " + index).setView(input)
                .setPositiveButton("Save", (dialog, whichButton) -> {
                    if(!input.getText().toString().isEmpty()) {
                        namePrefs.edit().putString("Z" + index, input.getText().toString()).apply();
                        if(sTexts[index-1] != null) sTexts[index-1].setText(input.getText().toString());
                        uploadNames();
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Sends every zone name in one request via DevicesActivity.encodeNames. The toast appears
     * right after the request is queued, whatever the server replies.
     */
    private void uploadNames() {
        Request req = new Request.Builder().url(baseUrl + "?set_names=" + DevicesActivity.encodeNames(namePrefs) + "&id=" + Uri.encode(currentId)).build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
        Toast.makeText(this, "Name updated.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called at startup and again after a login; any Glide exception is ignored.
     */
    private void loadLogos() {
        try {
            if(imgLoginLogo != null) {
                Glide.with(this)
                    .load(logoUrl)
                    .into(imgLoginLogo);
            }
            
            if(imgShield != null) {
                // Shield small logo load logic
                Glide.with(this)
                    .load(logoUrl)
                    .into(imgShield);
            }
        } catch (Exception e) {}
    }
    
    /**
     * A mute icon is visible only when its MUTE_Zn flag is true. It runs from onCreate and
     * onResume, so changes made in other screens appear on return.
     */
    private void refreshMuteIcons() {
        if(settingsPrefs == null) return;
        for (int i=0; i<4; i++) {
            boolean isMuted = settingsPrefs.getBoolean("MUTE_Z"+(i+1), false);
            if(sMutes[i] != null) sMutes[i].setVisibility(isMuted ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Can be called again and again: it updates the message each time but builds the overlay pulse
     * only once, scaling 1 to 1.5 while fading out every 800 ms.
     */
    private void showAlarmOverlay(String msg) {
        if(layoutAlarmOverlay != null) {
            layoutAlarmOverlay.setVisibility(View.VISIBLE);
            if(txtAlarmMsg != null) txtAlarmMsg.setText(msg);
            
            if(alarmPulseAnim == null && ivAlarmPulse != null) {
                alarmPulseAnim = ObjectAnimator.ofPropertyValuesHolder(
                    ivAlarmPulse,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 1.5f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 1.5f),
                    PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
                );
                alarmPulseAnim.setDuration(800);
                alarmPulseAnim.setRepeatCount(ValueAnimator.INFINITE);
                alarmPulseAnim.start();
            }
        }
    }
    
    /**
     * Besides hiding the overlay, it sends STOP_SOUND to MonitorService on every call. That
     * includes each poll that reports the disarmed state.
     */
    private void hideAlarmOverlay() {
        if(layoutAlarmOverlay != null) layoutAlarmOverlay.setVisibility(View.GONE);
        if(alarmPulseAnim != null) {
            alarmPulseAnim.cancel();
            alarmPulseAnim = null;
        }
        Intent i = new Intent(this, MonitorService.class);
        i.setAction("STOP_SOUND");
        startService(i);
    }

    /**
     * Every child screen receives the current hub ID under "ID".
     */
    private void openActivity(Class<?> cls) {
        Intent i = new Intent(this, cls);
        i.putExtra("ID", currentId);
        startActivity(i);
    }

    /**
     * INDEX is the one-based zone number.
     */
    private void openSensorDetail(int index) {
        Intent i = new Intent(this, SensorDetailActivity.class);
        i.putExtra("ID", currentId);
        i.putExtra("INDEX", index);
        startActivity(i);
    }

    /**
     * Opens the system overlay-permission screen if the app cannot draw over other apps. On API 33
     * and up it asks for notification permission with request code 101.
     */
    private void checkPermissions() {
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    /**
     * Forgets the saved hub, stops polling, the monitor service and the pulse, then clears the
     * task so back navigation cannot return to this dashboard.
     */
    private void logout() {
        mainPrefs.edit().remove("ID").apply();
        isPolling = false;
        stopService(new Intent(this, MonitorService.class));
        stopPulse();
        Intent intent = new Intent(this, HubSelectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Confirms the ID with one read on a background thread; any 2xx reply counts as valid,
     * whatever its body. currentId is set on the main thread before syncNamesFromServer and
     * startUiPolling, because both build their URLs from it. A non-2xx reply shows "Invalid ID",
     * and any exception shows "Connection Error".
     */
    private void attemptLogin(String id) {
        Toast.makeText(this, "Connecting...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                Request request = new Request.Builder().url(baseUrl + "?device=read&id=" + Uri.encode(id)).build();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        handler.post(() -> {
                            currentId = id;
                            mainPrefs.edit().putString("ID", currentId).apply();
                            layoutLogin.setVisibility(View.GONE);
                            layoutDashboard.setVisibility(View.VISIBLE);
                            txtCurrentId.setText("HUB: " + currentId);
                            
                            loadLogos();

                            Intent serviceIntent = new Intent(this, MonitorService.class);
                            serviceIntent.putExtra("ID", currentId);
                            // From Android O, a service started from here must be started as a
                            // foreground service.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent);
                            else startService(serviceIntent);
                            
                            syncNamesFromServer(); 
                            startUiPolling();
                        });
                    } else handler.post(() -> Toast.makeText(this, "Invalid ID", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) { handler.post(() -> Toast.makeText(this, "Connection Error", Toast.LENGTH_SHORT).show()); }
        }).start();
    }
    
    /**
     * Expects "Z1:Front|Z2:Back". Each pair with exactly one colon is stored under its key as
     * given, so "Z3:a:b" is skipped. An empty body changes nothing, and the four card labels are
     * refreshed on the main thread.
     */
    private void syncNamesFromServer() {
        new Thread(() -> {
            try {
                Request req = new Request.Builder().url(baseUrl + "?get_names=true&id=" + Uri.encode(currentId)).build();
                try (Response resp = client.newCall(req).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        String data = resp.body().string();
                        if (!data.isEmpty()) {
                            String[] pairs = data.split("\\|");
                            SharedPreferences.Editor editor = namePrefs.edit();
                            for (String pair : pairs) {
                                String[] kv = pair.split(":");
                                if (kv.length == 2) editor.putString(kv[0], kv[1]);
                            }
                            editor.apply();
                            handler.post(() -> {
                                for(int i=0; i<4; i++) {
                                    if(sTexts[i] != null) sTexts[i].setText(namePrefs.getString("Z"+(i+1), "Sensor "+(i+1)));
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {}
        }).start();
    }

    /**
     * Asynchronous call whose result is ignored. The null check covers calls before onCreate has
     * created the client.
     */
    private void sendCommand(String action) {
        if(client == null) return;
        Request req = new Request.Builder().url(baseUrl + "?action=" + Uri.encode(action) + "&id=" + Uri.encode(currentId)).build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
    }
    
    private void startUiPolling() {
        isPolling = true;
        // The counter is raised before the thread starts, so the captured run identifies this loop
        // and every older loop sees a mismatch.
        int run = ++pollRun;
        new Thread(() -> {
            // The loop ends when isPolling is cleared, a newer loop starts or the dashboard is
            // hidden. Each read is posted to updateUi on the main thread, and the thread then
            // pauses 500 ms, after a failed read too.
            while(isPolling && run == pollRun && layoutDashboard.getVisibility() == View.VISIBLE) {
                try {
                    Request request = new Request.Builder().url(baseUrl + "?device=read&id=" + Uri.encode(currentId)).build();
                    try (Response response = client.newCall(request).execute()) {
                        // The body is used whatever the HTTP status. updateUi drops replies with
                        // fewer than nine data fields, apart from the online label.
                        if (response.body() != null) {
                            String raw = response.body().string().trim();
                            handler.post(() -> updateUi(raw)); 
                        }
                    }
                } catch (Exception e) {}
                try { Thread.sleep(500); } catch (InterruptedException e) {}
            }
        }).start();
    }
    
    /**
     * One read on the calling thread; the refresh button runs it on its own thread. The reply goes
     * through the same updateUi path as polling.
     */
    private void fetchDataForRefresh() {
        try {
            Request request = new Request.Builder().url(baseUrl + "?device=read&id=" + Uri.encode(currentId)).build();
            try (Response response = client.newCall(request).execute()) {
                if (response.body() != null) {
                    String raw = response.body().string().trim();
                    handler.post(() -> updateUi(raw)); 
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Ending the activity also stops polling and the monitor service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isPolling = false;
        stopService(new Intent(this, MonitorService.class));
        stopPulse();
    }

    /**
     * Runs on each return to the foreground. The receiver is registered here and removed in
     * onPause, so overlay broadcasts arrive only while resumed. On API 33 and up it is registered
     * as not exported.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshMuteIcons();
        
        // Check if alarm was triggered while app was in background
        if (alarmPrefs.getBoolean("IS_ALARMING", false)) {
            String msg = alarmPrefs.getString("ALARM_MSG", "INTRUDER");
            showAlarmOverlay(msg);
        }

        IntentFilter f = new IntentFilter();
        f.addAction("SHOW_ALARM_OVERLAY");
        f.addAction("HIDE_ALARM_OVERLAY");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(alarmReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alarmReceiver, f);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Exceptions, such as the receiver not being registered, are ignored.
        try { unregisterReceiver(alarmReceiver); } catch(Exception e) {}
    }

    /**
     * SHOW_ALARM_OVERLAY shows the overlay with the MSG extra, and a missing extra leaves the
     * message empty. HIDE_ALARM_OVERLAY also stops the service sound through hideAlarmOverlay.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            if("SHOW_ALARM_OVERLAY".equals(i.getAction())) {
                String msg = i.getStringExtra("MSG");
                showAlarmOverlay(msg);
            }
            else if("HIDE_ALARM_OVERLAY".equals(i.getAction())) hideAlarmOverlay();
        }
    };
}
